// Stand-in for China Unicom's xiaowo account SDK (com.unicom.xiaowo.account.shield, not served by any
// registry here): the listener the SDK answers with its result JSON.
package com.unicom.xiaowo.account.shield;

public interface ResultListener {
    void onResult(String json);
}
