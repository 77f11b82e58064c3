// Stand-in for China Telecom's account SDK (cn.com.chinatelecom.account, not served by any registry here):
// the logger the SDK writes its trace through; the host app hands one in through CtAuth.init.
package cn.com.chinatelecom.account.api;

public interface TraceLogger {
    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg, Throwable throwable);
}
