package org.ox.auth.login;

import java.util.Map;

/**
 * 运营商通道的请求结果回调。
 * result 的键：code（SDK码，"00000"为成功）、msg、operator_type（1移动 2电信 3联通）、
 * supplier_tag、dev_token（运营商凭证）、telecom_code
 */
public interface AuthCallback {
    /**
     * Called at most once per taskId. detail is null for results that LoginManager builds itself.
     */
    void onResult(String taskId, Map<String, Object> result, String detail);
}
