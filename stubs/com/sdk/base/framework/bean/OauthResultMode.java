// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the auth page's result: code (0 success), message, status, data and sequence id.
package com.sdk.base.framework.bean;

public class OauthResultMode {
    private final int code;
    private final String msg;
    private final int status;
    private final Object object;
    private final String seq;

    public OauthResultMode(int code, String msg, int status, Object object, String seq) {
        this.code = code;
        this.msg = msg;
        this.status = status;
        this.object = object;
        this.seq = seq;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "OauthResultMode{code=" + code + ", msg='" + msg + "', status=" + status + ", object=" + object + ", seq='" + seq + "'}";
    }
}
