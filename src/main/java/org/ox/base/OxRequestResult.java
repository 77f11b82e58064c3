/*
 * Plain mutable result passed to OxNotifier.onActionResult: the action type, the result as a JSON
 * string and the request parameters it answers. No setter validates, so any field may be null.
 */
package org.ox.base;

/**
 * SDK请求结果：请求类型、结果JSON字符串、对应的请求参数
 */
public class OxRequestResult {
    private String actionType;
    private String strData;
    private OxRequestParam param;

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

    public OxRequestParam getParam() {
        return param;
    }

    public void setParam(OxRequestParam param) {
        this.param = param;
    }
}
