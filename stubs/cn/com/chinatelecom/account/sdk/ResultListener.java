// Stand-in for China Telecom's account SDK (cn.com.chinatelecom.account, not served by any registry
// here): the listener the SDK answers with its result JSON.
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String result);
}
