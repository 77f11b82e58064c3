package org.ox.carrier.auth;

import android.content.Context;

import org.json.JSONObject;
import org.ox.auth.login.AuthCallback;

/**
 * 运营商认证通道。
 * 请求有两套名称：requestAccessCode/getMobileAuthToken（本机号码校验）、
 * openAuthPage/getOnekeyLoginToken（一键登录）、login2/getPreLogin（预取号）。
 * 每个实现各覆写每对中的一个，另一个名称转到它，所以两套名称都可调用。
 */
public interface CarrierAuth {

    void init2(Context context, JSONObject config);

    default void requestAccessCode(String key, int timeout, AuthCallback cb) {
        getMobileAuthToken(key, timeout, cb);
    }

    default void openAuthPage(String key, int timeout, AuthCallback cb) {
        getOnekeyLoginToken(key, timeout, cb);
    }

    default void login2(String key, int timeout, AuthCallback cb) {
        getPreLogin(key, timeout, cb);
    }

    default void getMobileAuthToken(String taskId, int timeout, AuthCallback cb) {
        requestAccessCode(taskId, timeout, cb);
    }

    default void getOnekeyLoginToken(String taskId, int timeout, AuthCallback cb) {
        openAuthPage(taskId, timeout, cb);
    }

    default void getPreLogin(String taskId, int timeout, AuthCallback cb) {
        login2(taskId, timeout, cb);
    }
}
