/*
 * Routes the same three requests to UniAccountHelper, tagging results with operator_type "3", and
 * answers with code 65040 when disabled. A one-key login first runs a pre-login through login().
 * On success, the access code and phone number are saved in static fields and OxLoginActivity is
 * started with loginParams as string extras. The login is finished later by resumeLogin, which
 * runs login() again with the saved timeout and sends the outcome to the saved callback. Because
 * that state is static, it is shared by every instance. Each one-key call overwrites the previous
 * callback and taskId.
 */
package org.ox.carrier.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ox.base.OxLoginActivity;
import org.ox.animation.LoginLauncher;
import org.ox.auth.login.AuthCallback;
import org.ox.auth.login.ResultCodes;
import org.ox.sdk.log.Logger2;
import org.ox.ui.statusbar.JsonUtils;

public class UnicomAuthProvider extends BaseAuth {
    // State kept between the pre-login and the login started from the login activity
    private static AuthCallback pendingCallback;
    /**
     * Set by each pre-login reporting resultCode 0, even when empty, and handed to
     * requestLoginToken by resumeLogin.
     */
    private static String accessCode;
    /**
     * Every value must be a String, since startLoginActivity casts each one. Keys are never
     * removed here, so values from an earlier pre-login stay until overwritten.
     */
    private static HashMap<String, Object> loginParams = new HashMap<>();
    /**
     * Stays at 3000 until the first getOnekeyLoginToken call replaces it.
     */
    private static int loginTimeout = 3000;
    @Override
    public void init(Context context, JSONObject json) {
        super.init(context, json);
        try {
            if (isEnabled()) {
                String appId = getAppId();
                String appKey = getAppKey();
                String appSecret = getAppSecret();
                // The channel tag decides whether the app key or the app secret is passed as the
                // second credential. The boolean returned by the helper's init becomes the enabled
                // flag.
                if ("zw".equals(getChannelTag())) {
                    setEnabled(UniAccountHelper.getInstance().init(getContext(), appId, appKey));
                } else {
                    setEnabled(UniAccountHelper.getInstance().init(getContext(), appId, appSecret));
                }
            }
        } catch (Throwable tr) {
            Logger2.debug("OxCuccAuth", "Cucc init error");
            setEnabled(false);
        }
    }

    @Override
    public void getMobileAuthToken(String taskId, int timeout, AuthCallback callback) {
        if (!isEnabled()) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", "65040");
            result.put("operator_type", "3");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(taskId, result, null);
            return;
        }

        // The result of mobileAuth arrives through UnicomMobileVerifyListener, which sets the
        // callback before the request starts.
        UnicomMobileVerifyListener listener = new UnicomMobileVerifyListener(taskId);
        listener.setCallback(callback);
        UniAccountHelper.getInstance().mobileAuth(timeout, listener);
    }

    @Override
    public void getOnekeyLoginToken(String taskId, int timeout, AuthCallback callback) {
        // These are stored before the enabled check, so even a disabled call replaces the pending
        // callback and taskId.
        loginTimeout = timeout;
        pendingCallback = callback;
        loginParams.put("taskId", taskId);
        if (!isEnabled()) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", "65040");
            result.put("operator_type", "3");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(taskId, result, null);
            return;
        }

        // While pending, the login activity is started with the loginParams saved by the earlier
        // pre-login.
        if (isPending()) {
            startLoginActivity(UnicomAuthProvider.loginParams);
        } else {
            // The caller's callback sees only a failed pre-login. On success the login activity
            // opens instead, and the result comes later through resumeLogin.
            UnicomPreLoginListener unicomPreLoginListener = new UnicomPreLoginListener(taskId, new AuthCallback() {
                @Override
                public void onResult(String taskId, Map<String, Object> result, String detail) {
                    String code = (String) result.get("code");
                    if (ResultCodes.SUCCESS.equals(code)) {
                        startLoginActivity(UnicomAuthProvider.loginParams);
                    } else {
                        callback.onResult(taskId, result, detail);
                    }
                }
            });
            UniAccountHelper.getInstance().login(timeout, unicomPreLoginListener);
        }
    }

    /**
     * Completes a one-key login with the callback saved by the last getOnekeyLoginToken. The
     * result is reported under the taskId given here.
     */
    public void resumeLogin(String taskId, String action) {
        requestLoginToken(taskId, accessCode, pendingCallback);
    }

    @Override
    public void getPreLogin(String taskId, int timeout, AuthCallback callback) {
        if (!isEnabled()) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", "65040");
            result.put("operator_type", "3");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(taskId, result, null);
            return;
        }

        UnicomPreLoginListener unicomPreLoginListener = new UnicomPreLoginListener(taskId, callback);
        UniAccountHelper.getInstance().login(timeout, unicomPreLoginListener);
    }

    /**
     * Uses loginTimeout from the most recent getOnekeyLoginToken, not a timeout of its own, and
     * routes the result to UnicomLoginTokenListener.
     */
    private void requestLoginToken(String taskId, String accessCode, AuthCallback callback) {
        UnicomLoginTokenListener loginTokenListener = new UnicomLoginTokenListener(taskId);
        loginTokenListener.setCallback(callback);
        UniAccountHelper.getInstance().login(loginTimeout, loginTokenListener);
    }

    private class UnicomMobileVerifyListener implements ResultListener {
        private String taskId;
        private AuthCallback callback;

        private UnicomMobileVerifyListener(String taskId) {
            this.taskId = taskId;
        }

        private void setCallback(AuthCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(String json) {
            Logger2.info("mobileVerify", "result:" + json);
            Map<String, Object> map = new HashMap<>();
            JSONObject jsonObject = JsonUtils.toJsonObject(json);
            // The failure code is preset, so unparseable JSON reaches the callback as 65037 with
            // no msg.
            map.put("code", "65037");
            map.put("operator_type", "3");
            map.put("supplier_tag", getSupplierTag());
            if (jsonObject != null) {
                int resultCode = jsonObject.optInt("resultCode");
                String msg = jsonObject.optString("resultMsg");
                if (resultCode == 0) {
                    // On success only the access code is returned, as dev_token.
                    String accessCode = jsonObject.optJSONObject("resultData").optString("accessCode");
                    map.put("code", ResultCodes.SUCCESS);
                    map.put("dev_token", accessCode);
                } else {
                    map.put("code", "65037");
                    map.put("msg", msg);
                }
            }
            callback.onResult(taskId, map, json);
        }
    }

    private class UnicomPreLoginListener implements ResultListener {
        String taskId;
        private AuthCallback callback;

        private UnicomPreLoginListener(String taskId, AuthCallback callback) {
            this.taskId = taskId;
            this.callback = callback;
        }

        @Override
        public void onResult(String json) {
            Logger2.info("UnicomManager", "unicom get PreLogin:" + json);
            Map<String, Object> map = new HashMap<>();
            map.put("code", "65037");
            map.put("operator_type", "3");
            map.put("supplier_tag", getSupplierTag());
            JSONObject jsonObject = JsonUtils.toJsonObject(json);

            if (jsonObject != null) {
                int resultCode = jsonObject.optInt("resultCode");
                String msg = jsonObject.optString("resultMsg");
                if (resultCode == 0) {
                    JSONObject resultData = jsonObject.optJSONObject("resultData");
                    String securityphone = resultData.optString("mobile");
                    // The static access code is overwritten before the emptiness check. A
                    // resultCode of 0 with an empty code therefore clears it.
                    UnicomAuthProvider.accessCode = resultData.optString("accessCode");
                    // Success needs a non-empty access code. Only then is loginParams filled for
                    // the login activity and a 600000 ms (ten minute) reset scheduled.
                    if (!TextUtils.isEmpty(UnicomAuthProvider.accessCode)) {
                        UnicomAuthProvider.loginParams.put("securityphone", securityphone);
                        UnicomAuthProvider.loginParams.put("operator_type", "3");
                        UnicomAuthProvider.loginParams.put("supplier_tag", getSupplierTag());
                        map.put("code", ResultCodes.SUCCESS);
                        scheduleReset(600000L);
                    } else {
                        map.put("code", "65037");
                        map.put("msg", msg);
                    }
                } else {
                    map.put("code", "65037");
                    map.put("msg", msg);
                }
            }
            callback.onResult(taskId, map, json);
        }
    }

    private void startLoginActivity(HashMap<String, Object> params) {
        // Only a call that finds the inProgress flag false launches the activity. Other calls
        // return without reporting anything.
        if (!inProgress.getAndSet(true)) {
            LoginLauncher launcher = new LoginLauncher();
            Intent loginIntent = new Intent(getContext(), OxLoginActivity.class);
            for (String s : params.keySet()) {
                // putExtra(String, String) is chosen by the cast, so a non-String value in
                // loginParams would throw ClassCastException here.
                loginIntent.putExtra(s, (String) params.get(s));
            }
            launcher.launch(getContext(), loginIntent);
        }
    }

    private class UnicomLoginTokenListener implements ResultListener {
        String taskId;
        private AuthCallback callback;

        private UnicomLoginTokenListener(String taskId) {
            this.taskId = taskId;
        }

        private void setCallback(AuthCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(String json) {
            // The reset is cancelled before parsing, so any login result, including a failure or
            // unparseable JSON, stops the scheduled reset.
            cancelReset();
            Logger2.info("UnicomManager", "unicom LoginToken:" + json);
            Map<String, Object> map = new HashMap<>();
            map.put("code", "65037");
            map.put("operator_type", "3");
            map.put("supplier_tag", getSupplierTag());
            JSONObject jsonObject = JsonUtils.toJsonObject(json);

            if (jsonObject != null) {
                int resultCode = jsonObject.optInt("resultCode");
                String msg = jsonObject.optString("resultMsg");
                if (resultCode == 0) {
                    JSONObject resultData = jsonObject.optJSONObject("resultData");
                    String accessCode = resultData.optString("accessCode");
                    // An empty access code counts as a failure even when resultCode is 0.
                    if (!TextUtils.isEmpty(accessCode)) {
                        map.put("code", ResultCodes.SUCCESS);
                        map.put("operator_type", "3");
                        map.put("dev_token", accessCode);
                        map.put("supplier_tag", getSupplierTag());
                    } else {
                        map.put("code", "65037");
                        map.put("msg", msg);
                    }
                } else {
                    map.put("code", "65037");
                    map.put("msg", msg);
                }
            }
            callback.onResult(taskId, map, json);
        }
    }
}
