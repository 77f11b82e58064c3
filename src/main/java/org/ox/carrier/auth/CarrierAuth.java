/*
 * Contract for a carrier authentication channel. init takes a context and a JSON config, and each
 * request method takes a task id and timeout and reports through an AuthCallback.
 */
package org.ox.carrier.auth;

import android.content.Context;

import org.json.JSONObject;
import org.ox.auth.login.AuthCallback;

/**
 * 运营商认证通道：本机号码校验、一键登录、预取号三种请求
 */
public interface CarrierAuth {

    void init(Context context, JSONObject config);

    void getMobileAuthToken(String taskId, int timeout, AuthCallback cb);

    void getOnekeyLoginToken(String taskId, int timeout, AuthCallback cb);

    void getPreLogin(String taskId, int timeout, AuthCallback cb);
}
