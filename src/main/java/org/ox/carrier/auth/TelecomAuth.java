/*
 * Adapts the SDK's Ctc managers to the CarrierAuth interface, tagging every result with
 * operator_type "2" and the configured supplier tag. init runs the base config parsing and, only
 * when that leaves the auth enabled, initializes SDKManager and builds the private Impl that makes
 * the real calls. Each public request checks isEnabled first and otherwise answers at once with
 * code 65041. When enabled, it forwards to Impl, whose SDK callbacks turn responses into a map
 * holding code plus msg or dev_token. One-key login also uses BaseAuth's static inProgress flag to
 * open at most one auth page at a time.
 */
package org.ox.carrier.auth;

import android.app.Activity;
import android.content.Context;

import com.sdk.base.api.CallBack;
import com.sdk.base.api.ToolUtils;
import com.sdk.base.api.UiOauthListener;
import com.sdk.base.framework.bean.OauthResultMode;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.handler.UiHandler;
import com.sdk.mobile.manager.login.ctc.UiOauthManagerCtc;
import com.sdk.mobile.manager.login.manager.UiConfig;
import com.sdk.mobile.manager.oauth.ctc.OauthManagerCtc;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ox.auth.login.AuthCallback;
import org.ox.auth.login.ResultCodes;
import org.ox.sdk.log.Logger2;
import org.ox.ui.statusbar.DeviceInfo;
import org.ox.ui.statusbar.JsonUtils;

public class TelecomAuth extends BaseAuth {

    /**
     * Stays null until init succeeds. The request methods reach it only after isEnabled, and init
     * leaves that false whenever impl was not built.
     */
    private CarrierAuth impl;

    @Override
    public void init(Context context, JSONObject config) {
        super.init(context, config);
        if (!isEnabled()) {
            return;
        }

        // Any Throwable from the SDK, including linkage errors when its classes are absent, turns
        // the auth off instead of escaping from init.
        try {
            SDKManager.init(context, getAppId(), getAppKey());
            impl = new Impl(context, getSupplierTag());
        } catch (Throwable throwable) {
            Logger2.info("OxBJUnicomCtAuth", "Cucc init error");
            setEnabled(false);
        }
    }

    @Override
    public void getMobileAuthToken(final String requestId, int timeout, final AuthCallback callback) {
        Map<String, Object> result = new HashMap<>();
        // A disabled request never touches impl. The callback runs synchronously on the caller's
        // thread, with no msg and a null third argument.
        if (!isEnabled()) {
            result.put("code", "65041");
            result.put("operator_type", "2");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(requestId, result, null);
            return;
        }
        impl.getMobileAuthToken(requestId, timeout, callback);

    }

    @Override
    public void getOnekeyLoginToken(String requestId, int timeout, final AuthCallback callback) {
        Map<String, Object> result = new HashMap<>();
        if (!isEnabled()) {
            result.put("code", "65041");
            result.put("operator_type", "2");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(requestId, result, null);
            return;
        }
        impl.getOnekeyLoginToken(requestId, timeout, callback);
    }

    @Override
    public void getPreLogin(String requestId, int timeout, final AuthCallback callback) {
        Map<String, Object> result = new HashMap<>();
        if (!isEnabled()) {
            result.put("code", "65041");
            result.put("operator_type", "2");
            result.put("supplier_tag", getSupplierTag());
            callback.onResult(requestId, result, null);
            return;
        }
        impl.getPreLogin(requestId, timeout, callback);
    }


    /**
     * A fresh config is built for each page launch, with system-bar adaptation, the loading
     * indicator and the protocol check box all switched off.
     */
    private static UiConfig createUiConfig() {
        UiConfig config = new UiConfig();
        config.setAdapterSystemBar(false);
        config.setShowLoading(false);
        config.setShowProtocolBox(false);
        return config;
    }

    /**
     * Makes the SDK calls using the Context and supplier tag given at construction. Its own init
     * is empty because the outer init does all setup.
     */
    private static class Impl implements CarrierAuth {

        Context context;
        String supplierTag;

        /**
         * This is the value passed to the SDK as type when the caller's timeout is 1000 or less.
         */
        public int defaultType = 3;

        private Impl(Context context, String supplierTag) {
            this.context = context;
            this.supplierTag = supplierTag;
        }

        @Override
        public void init(Context context, JSONObject config) {

        }

        @Override
        public void getMobileAuthToken(final String requestId, int timeout, final AuthCallback callback) {
            int type = defaultType;
            // Divides by 1000 only above 1000: 5000 gives 5 and 1500 gives 1, while 1000, 0 or a
            // negative timeout keeps defaultType 3.
            if (timeout > 1000) {
                type = timeout / 1000;
            }
            CallBack<Object> callBack = new CallBack<Object>() {
                @Override
                public void onSuccess(int op, String resultCode, int eCode, Object data, String msg) {
                    Map<String, Object> result = new HashMap<>();
                    // An op of 0 counts as success. The data object is turned into text, parsed as
                    // JSON, and its accessCode value becomes dev_token.
                    if (op == 0) {
                        JSONObject dataJson = JsonUtils.toJsonObject(data.toString());
                        String token = dataJson.optString("accessCode");
                        result.put("code", ResultCodes.SUCCESS);
                        result.put("operator_type", "2");
                        result.put("supplier_tag", supplierTag);
                        result.put("dev_token", token);
                    } else {
                        result.put("code", "45017");
                        result.put("msg", resultCode);
                        result.put("operator_type", "2");
                        result.put("supplier_tag", supplierTag);
                    }

                    callback.onResult(requestId, result, resultCode);
                    // The SDK cache is cleared after the callback in both branches of onSuccess,
                    // but onFailed does not clear it.
                    ToolUtils.clearCache(context);
                }

                @Override
                public void onFailed(int code, int resultCode, String responseText, String msg) {
                    Logger2.debug("cu onFailed", "msg:" + responseText);

                    Map<String, Object> result = new HashMap<>();
                    result.put("code", "45017");
                    result.put("msg", responseText);
                    result.put("operator_type", "2");
                    result.put("supplier_tag", supplierTag);
                    // The third argument joins the numeric code and the response text; resultCode
                    // -1 with text timeout gives code:-1,msg:timeout.
                    callback.onResult(requestId, result, "code:" + resultCode + ",msg:" + responseText);
                }
            };
            // The call is asynchronous: the result arrives later through callBack, and this method
            // returns nothing.
            OauthManagerCtc.getInstance(context).getAuthoriseCode(type, callBack);
        }

        @Override
        public void getOnekeyLoginToken(final String requestId, final int timeout, final AuthCallback callback) {
            // The listener is built before the launch check so both launch branches share it.
            // Success and failure each report through callback with mode.toString() as the third
            // argument.
            UiOauthListener uiListener = new UiOauthListener() {
                @Override
                public void onSuccess(OauthResultMode mode, UiHandler mUiHandler) {
                    Logger2.debug("cu onSuccess", "" + mode.toString());

                    Map<String, Object> result = new HashMap<>();
                    if (mode.getCode() == 0) {
                        JSONObject dataJson = JsonUtils.toJsonObject(mode.getObject().toString());
                        String token = dataJson.optString("accessCode");
                        result.put("code", ResultCodes.SUCCESS);
                        result.put("operator_type", "2");
                        result.put("supplier_tag", supplierTag);
                        result.put("dev_token", token);

                        // Unlike the mobile-token path, the cache is cleared only when the code is
                        // 0, and before the callback runs.
                        ToolUtils.clearCache(context);
                    } else {
                        String responseText = mode.getMsg();
                        result.put("code", "45017");
                        result.put("msg", responseText);
                        result.put("operator_type", "2");
                        result.put("supplier_tag", supplierTag);
                    }

                    // Logs the app's MD5 value from ToolUtils on every onSuccess, whatever the
                    // code.
                    Logger2.info("MD5", "" + ToolUtils.getAppMd5(context));
                    callback.onResult(requestId, result, mode.toString());
                }

                @Override
                public void onFailed(OauthResultMode mode, UiHandler mUiHandler) {
                    Logger2.debug("cu onFailed", "" + mode.toString());

                    String responseText = mode.getMsg();
                    Map<String, Object> result = new HashMap<>();
                    result.put("code", "45017");
                    result.put("msg", responseText);
                    result.put("operator_type", "2");
                    result.put("supplier_tag", supplierTag);
                    callback.onResult(requestId, result, mode.toString());
                }
            };
            int type = defaultType;
            if (timeout > 1000) {
                type = timeout / 1000;
            }
            Context context = this.context;
            // getAndSet claims the shared flag atomically. If another one-key login already holds
            // it, this call returns without opening a page and without invoking callback.
            if (!inProgress.getAndSet(true)) {
                if (context instanceof Activity) {
                    UiOauthManagerCtc.getInstance(this.context).openActivity(createUiConfig(), type, uiListener);
                } else {
                    // the auth page needs an Activity; fall back to the current one
                    Activity activity = DeviceInfo.getCurrentActivity();
                    // The found Activity replaces only the local context used to get the manager;
                    // the stored this.context is unchanged for later calls.
                    if (activity != null) {
                        context = activity;
                        UiOauthManagerCtc.getInstance(context).openActivity(createUiConfig(), type, uiListener);
                    } else {
                        // 没有可用的 Activity, 授权页无法拉起
                        inProgress.set(false);
                        // With no page opened, the flag was released just above so a later call
                        // can try again. The answer uses failure code 45017 and a fixed msg.
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", "45017");
                        result.put("msg", "no activity for the auth page");
                        result.put("operator_type", "2");
                        result.put("supplier_tag", supplierTag);
                        callback.onResult(requestId, result, null);
                    }
                }
            }
        }

        @Override
        public void getPreLogin(final String requestId, final int timeout, final AuthCallback callback) {
            // Uses the same timeout-to-type rule as the other requests; 3000 gives 3.
            int type = defaultType;
            if (timeout > 1000) {
                type = timeout / 1000;
            }
            CallBack<Object> callBack = new CallBack<Object>() {
                @Override
                public void onSuccess(int op, String resultCode, int eCode, Object data, String msg) {
                    Map<String, Object> result = new HashMap<>();
                    // A pre-login success carries no token: only code, plus msg for a non-zero op,
                    // is set before the shared operator_type and supplier_tag.
                    if (op == 0) {
                        result.put("code", ResultCodes.SUCCESS);
                    } else {
                        result.put("code", "45017");
                        result.put("msg", resultCode);
                    }
                    result.put("operator_type", "2");
                    result.put("supplier_tag", supplierTag);
                    callback.onResult(requestId, result, resultCode);
                }

                @Override
                public void onFailed(int code, int resultCode, String responseText, String msg) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("code", "45017");
                    result.put("operator_type", "2");
                    result.put("msg", responseText);
                    result.put("supplier_tag", supplierTag);
                    callback.onResult(requestId, result, "code:" + resultCode + ",msg:" + responseText);
                }
            };
            // Uses the UI manager's login rather than OauthManagerCtc, and leaves inProgress
            // untouched.
            UiOauthManagerCtc.getInstance(context).login(type, callBack);
        }
    }

}
