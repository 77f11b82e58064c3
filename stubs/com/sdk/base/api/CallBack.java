// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the listener a request is answered with (code 0 success / 1 failure, status, data, sequence id).
package com.sdk.base.api;

public interface CallBack<T> {
    void onSuccess(int code, String msg, int status, T response, String seq);

    void onFailed(int code, int status, String msg, String seq);
}
