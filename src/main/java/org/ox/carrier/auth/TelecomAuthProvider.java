/*
 * Routes three requests (mobile auth token, one-key login token and pre-login) to the CtAuth SDK.
 * It turns the SDK's JSON string results into maps carrying code, msg, operator_type "2" and the
 * supplier tag, which go to the caller's AuthCallback. When the provider is disabled, each request
 * answers at once with code 65041. A successful one-key or pre-login result sets the pending flag
 * and schedules a reset. While pending, a later one-key request skips the pre-login and opens the
 * SDK's auth activity directly. The auth activity's result reaches TelecomLoginTokenListener,
 * which cancels that reset.
 */
package org.ox.carrier.auth;

import android.app.Activity;
import android.content.Context;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ox.auth.login.AuthCallback;
import org.ox.auth.login.ResultCodes;
import org.ox.sdk.log.Logger2;
import org.ox.ui.statusbar.DeviceInfo;
import org.ox.ui.statusbar.JsonUtils;
import org.ox.ui.statusbar.ResourceUtils;

public class TelecomAuthProvider extends BaseAuth {

    @Override
    public void init(Context context, JSONObject json) {
        super.init(context, json);
        // Any Throwable from the SDK init, such as a missing class or native library error, turns
        // the provider off. Later requests then answer with the disabled code instead of calling
        // into CtAuth.
        try {
            if (isEnabled()) {
                CtAuth.getInstance().init(context, getAppId(), getAppKey(), Logger2.traceLogger);
            }
        } catch (Throwable tr) {
            setEnabled(false);
        }
    }

    @Override
    public void getMobileAuthToken(final String taskId, int timeout, final AuthCallback callback) {
        if (!isEnabled()) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", "65041");
            result.put("operator_type", "2");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(taskId, result, null);
            return;
        }

        // The third value is double the timeout: a timeout of 3000 gives 3000, 3000 and 6000.
        CtSetting ctSetting = new CtSetting(timeout, timeout, timeout * 2);
        // The wrapper adds supplier_tag and operator_type to the listener's map in place, then
        // hands that same map on with its dev_token intact.
        AuthCallback telecomCallback = new AuthCallback() {
            @Override
            public void onResult(String taskId, Map<String, Object> params, String SDKResult) {
                params.put("supplier_tag", getSupplierTag());
                params.put("operator_type", "2");
                callback.onResult(taskId, params, SDKResult);
            }
        };
        // This action name is not one that sets the pending flag, so fetching a mobile auth token
        // never lets a later one-key login skip its pre-login.
        TelecomPreLoginListener preLoginListener = new TelecomPreLoginListener("get_mobile_auth_token", taskId, telecomCallback);
        CtAuth.getInstance().requestPreLogin(ctSetting, preLoginListener);
    }

    @Override
    public void getOnekeyLoginToken(final String taskId, int timeout, final AuthCallback callback) {
        if (!isEnabled()) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", "65041");
            result.put("operator_type", "2");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(taskId, result, null);
            return;
        }

        CtSetting ctSetting = new CtSetting(timeout, timeout, timeout * 2);
        // The one listener serves both branches below, so either way the login result arrives
        // through TelecomLoginTokenListener.
        final ResultListener listener = new TelecomLoginTokenListener(taskId, callback);
        // Pending means an earlier pre-login succeeded and its reset has not fired yet, so the SDK
        // is asked straight for the auth page.
        if (isPending()) {
            openAuthActivity(listener);
        } else {
            AuthCallback telecomCallback = new AuthCallback() {
                @Override
                public void onResult(String taskId, Map<String, Object> params, String SDKResult) {
                    // Only code and msg are copied, so the pre-login's dev_token is not passed on.
                    // On success the caller's callback is not called here; it is called later by
                    // the login token listener.
                    String code = (String) params.get("code");
                    String msg = (String) params.get("msg");
                    Map<String, Object> result = new HashMap<>();
                    result.put("code", code);
                    result.put("msg", msg);
                    result.put("supplier_tag", getSupplierTag());
                    result.put("operator_type", "2");
                    if (ResultCodes.SUCCESS.equals(code)) {
                        openAuthActivity(listener);
                    } else {
                        callback.onResult(taskId, result, SDKResult);
                    }
                }
            };
            TelecomPreLoginListener preLoginListener = new TelecomPreLoginListener("get_onekey_login_token", taskId, telecomCallback);
            CtAuth.getInstance().requestPreLogin(ctSetting, preLoginListener);
        }
    }

    private void openAuthActivity(ResultListener listener) {
        Logger2.debug("openAuthActivity");
        Context context = getContext();
        // getAndSet(true) lets only the call that finds the flag false open the page. Any call
        // that finds it already true returns without invoking the listener.
        if (!inProgress.getAndSet(true)) {
            // The SDK is given an Activity. If the stored context is not one, the current
            // foreground activity from DeviceInfo is used instead.
            if (context instanceof Activity) {
                CtAuth.getInstance().openAuthActivity(getContext(), buildAuthPageConfig(), listener);
            } else {
                Activity activity = DeviceInfo.getCurrentActivity();
                if (activity == null) {
                    Logger2.debug("context is null......");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // With no activity, the failure is reported as a JSON string in the SDK's
                        // own shape. TelecomLoginTokenListener then reads its "result", maps it
                        // through ResultCodes.fromCtcc and passes it to the caller.
                        jsonObject.put("result", "45032");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    listener.onResult(jsonObject.toString());
                    return;
                }
                // Storing the activity makes buildAuthPageConfig resolve its resources against it,
                // and lets later calls take the first branch.
                setContext(activity);
                CtAuth.getInstance().openAuthActivity(activity, buildAuthPageConfig(), listener);
            }
        }
    }

    @Override
    public void getPreLogin(String taskId, int timeout, final AuthCallback callback) {
        if (!isEnabled()) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", "65041");
            result.put("operator_type", "2");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(taskId, result, null);
            return;
        }

        // As in the one-key path, a fresh map keeps only code and msg, so the caller gets no
        // dev_token from a pre-login.
        AuthCallback telecomCallback = new AuthCallback() {
            @Override
            public void onResult(String taskId, Map<String, Object> params, String SDKResult) {
                String code = (String) params.get("code");
                String msg = (String) params.get("msg");
                Map<String, Object> result = new HashMap<>();
                result.put("code", code);
                result.put("msg", msg);
                result.put("supplier_tag", getSupplierTag());
                result.put("operator_type", "2");
                callback.onResult(taskId, result, SDKResult);
            }
        };
        CtSetting ctSetting = new CtSetting(timeout, timeout, timeout * 2);
        TelecomPreLoginListener preLoginListener = new TelecomPreLoginListener("pre_login", taskId, telecomCallback);
        CtAuth.getInstance().requestPreLogin(ctSetting, preLoginListener);

    }

    /**
     * Parses the pre-login JSON, marks the provider pending after a successful one-key or
     * pre-login, and reports a translated code plus the access code on success.
     */
    private class TelecomPreLoginListener implements ResultListener {
        private AuthCallback callback;
        private String actionName;
        private String taskId;

        private TelecomPreLoginListener(String actionName, String taskId, AuthCallback callback) {
            this.actionName = actionName;
            this.taskId = taskId;
            this.callback = callback;
        }

        @Override
        public void onResult(String result) {
            Logger2.info("ctcc", "RequestPreLogin result:" + result);
            Map<String, Object> map = new HashMap<>();
            map.put("operator_type", "2");
            JSONObject resultObject = JsonUtils.toJsonObject(result);
            // Unparseable output yields code 45019 with only operator_type. The wrapping callbacks
            // add the supplier tag.
            if (resultObject == null) {
                map.put("code", "45019");
                callback.onResult(taskId, map, result);
                return;
            }
            // optInt with a default of -1 means a missing or non-numeric "result" becomes "-1",
            // while a numeric 0 becomes "0" and counts as success.
            String code = String.valueOf(resultObject.optInt("result", -1));
            String msg = resultObject.optString("msg");
            if ("0".equals(code)) {
                // The 540000 ms reset is nine minutes, after which the pending state is cleared by
                // the base class's scheduled reset.
                if ("get_onekey_login_token".equals(actionName) || "pre_login".equals(actionName)) {
                    TelecomAuthProvider.this.setPending(true);
                    TelecomAuthProvider.this.scheduleReset(540000L);
                }
                // The accessCode is read from "data" only for code "0".
                map.put("dev_token", resultObject.optJSONObject("data").optString("accessCode"));
            }
            // Every outcome, success included, has its code translated through
            // ResultCodes.fromCtcc.
            map.put("code", ResultCodes.fromCtcc(code));
            map.put("msg", msg);
            callback.onResult(taskId, map, result);
        }
    }

    /**
     * Handles the auth activity's result, the last step of a one-key login.
     */
    private class TelecomLoginTokenListener implements ResultListener {
        private String taskId;
        private AuthCallback callback;

        private TelecomLoginTokenListener(String taskId, AuthCallback callback) {
            this.taskId = taskId;
            this.callback = callback;
        }

        @Override
        public void onResult(String result) {
            Logger2.info("ctcc", "loginToken result:" + result);
            Map<String, Object> map = new HashMap<>();
            map.put("operator_type", "2");
            JSONObject resultObject = JsonUtils.toJsonObject(result);
            // Stays 45019 when the result cannot be parsed. Otherwise it holds the raw SDK code,
            // which the filter below tests before any translation.
            String code = "45019";
            if (resultObject != null) {
                // The code is read as a string here, unlike the optInt used for the pre-login, so
                // both numeric and string "0" match.
                code = resultObject.optString("result");
                String msg = resultObject.optString("msg");
                if ("0".equals(code)) {
                    JSONObject dataJson = resultObject.optJSONObject("data");
                    if (dataJson != null) {
                        String accessToken = dataJson.optString("accessCode");
                        String authorizationCode = dataJson.optString("authCode");
                        // Success carries two values: accessCode as dev_token and authCode as
                        // telecom_code.
                        map.put("code", ResultCodes.SUCCESS);
                        map.put("dev_token", accessToken);
                        map.put("telecom_code", authorizationCode);
                    } else {
                        map.put("code", "45019");
                        map.put("msg", "电信 SDK 登录异常");
                    }
                } else {
                    map.put("code", ResultCodes.fromCtcc(code));
                    map.put("msg", msg);
                }
            } else {
                map.put("code", "45019");
                map.put("msg", "电信 SDK 登录异常");
            }
            map.put("supplier_tag", getSupplierTag());
            map.put("operator_type", "2");
            // Results with codes 80200 and -8200 are not passed on
            if (!"80200".equals(code) && !"-8200".equals(code)) {
                callback.onResult(taskId, map, result);
                TelecomAuthProvider.this.cancelReset();
            }
        }
    }

    private AuthPageConfig buildAuthPageConfig() {
        // Resource names are resolved against whatever context is stored when the page is built.
        ResourceUtils resourceUtils = new ResourceUtils(getContext());
        // The slogan view id fills five of the nine view id slots given to the builder.
        int sloganId = resourceUtils.getViewId("umcsdk_slogan_tv");

        AuthPageConfig authPageConfig = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(resourceUtils.getLayoutId("umcsdk_login_auth"))
                .setAuthActivityViewIds(sloganId,
                        resourceUtils.getViewId("umcsdk_mobile_number"),
                        sloganId,
                        resourceUtils.getViewId("umcsdk_login_btn_lay"),
                        resourceUtils.getViewId("umcsdk_btn_loading_animation"),
                        sloganId,
                        sloganId,
                        resourceUtils.getViewId("umcsdk_service_checkbox"),
                        sloganId)
                .build();
        return authPageConfig;
    }
}
