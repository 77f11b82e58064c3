/*
 * Mutable holder for one request's inputs: action type, string payload, an opaque extra object and
 * a timeout. The setters do no validation, so any field may be left null or zero. OxRequestResult
 * has a field of this type so the parameters can be returned alongside the result.
 */
package org.ox.base;

/**
 * SDK请求参数：请求类型、字符串数据、附带对象（结果中原样带回）、超时时间
 */
public class OxRequestParam {
    private String actionType;
    private String strData;
    private Object extra;
    // 超时：小于100按秒计，小于1000毫秒时使用SDK默认超时
    private int timeout;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getStrData() {
        return strData;
    }

    public void setStrData(String strData) {
        this.strData = strData;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
