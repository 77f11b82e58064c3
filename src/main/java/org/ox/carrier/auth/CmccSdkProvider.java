/*
 * Wraps the carrier's AuthnHelper SDK for operator type "1": init gets the helper only when the
 * provider is enabled, and disables the provider if that throws. When disabled, each of the three
 * request methods answers 65039. When enabled, each sets the SDK timeout and calls getPhoneInfo
 * for pre-login, mobileAuth for a token, or loginAuth for the themed login page. PreLoginListener
 * maps the SDK result straight into a callback map. AuthListener also runs a main-thread timer
 * that reports 55019 when neither the page nor a token has arrived in time, and drops later token
 * results once it has fired.
 */
package org.ox.carrier.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmic.sso.sdk.AuthThemeConfig;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.LoginClickListener;
import com.cmic.sso.sdk.auth.LoginPageInListener;
import com.cmic.sso.sdk.auth.TokenListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.ox.auth.login.AuthCallback;
import org.ox.auth.login.ResultCodes;
import org.ox.sdk.log.Logger2;

/**
 * <p>
 * 中国移动authentication provider
 *
 */
public class CmccSdkProvider extends BaseAuth {

    /**
     * Assigned only in init while the provider is enabled; the request methods touch it only after
     * isEnabled passes.
     */
    private AuthnHelper authHelper;

    @Override
    public void init(Context context, JSONObject properties) {
        super.init(context, properties);
        // Catching Throwable means errors such as missing SDK classes also disable the provider
        // instead of escaping init.
        try {
            if (isEnabled()) {
                setDebugMode(Logger2.debugEnabled);
                authHelper = AuthnHelper.getInstance(context);
            }
        } catch (Throwable e) {
            Logger2.error("OxCmccAuth", "Cucc init error");
            setEnabled(false);
        }
    }

    @Override
    public void getMobileAuthToken(String requestKey, int timeout, AuthCallback cb) {
        if (!isEnabled()) {
            // 移动SDK初始化异常，回调客户端进行后续操作
            Map<String, Object> m = new HashMap<>();
            m.put("code", "65039");
            m.put("operator_type", "1");
            m.put("supplier_tag", getSupplierTag());
            cb.onResult(requestKey, m, null);
        } else {
            // AuthListener's constructor starts the local timer; since mobileAuth shows no page,
            // 55019 is reported unless a token arrives first.
            authHelper.setOverTime(timeout);
            AuthListener callback = new AuthListener(requestKey, timeout, cb);
            authHelper.mobileAuth(getAppId(), getAppKey(), callback);
        }
    }

    @Override
    public void getOnekeyLoginToken(String requestKey, int timeout, AuthCallback cb) {
        if (!isEnabled()) {
            // 移动SDK初始化异常，回调客户端进行后续操作
            Map<String, Object> m = new HashMap<>();
            m.put("code", "65039");
            m.put("operator_type", "1");
            m.put("supplier_tag", getSupplierTag());
            cb.onResult(requestKey, m, null);
        } else {
            // The page-in listener lets AuthListener see the page appear, which stops the timeout
            // from applying. loginAuth runs only when inProgress was false, but the listener and
            // its timer are created either way.
            authHelper.setAuthThemeConfig(buildThemeConfig());
            authHelper.setOverTime(timeout);
            AuthListener l = new AuthListener(requestKey, timeout, cb);
            authHelper.setPageInListener(l);
            if (!inProgress.getAndSet(true)) {
                authHelper.loginAuth(getAppId(), getAppKey(), l);
            }
        }
    }

    @Override
    public void getPreLogin(String requestKey, int timeout, AuthCallback cb) {
        if (!isEnabled()) {
            // 移动SDK初始化异常，回调客户端进行后续操作
            Map<String, Object> m = new HashMap<>();
            m.put("code", "65039");
            m.put("operator_type", "1");
            m.put("supplier_tag", getSupplierTag());
            cb.onResult(requestKey, m, null);
        } else {
            authHelper.setOverTime(timeout);
            // PreLoginListener has no local timer, so only the SDK's own timeout applies here.
            authHelper.getPhoneInfo(getAppId(), getAppKey(), new PreLoginListener(requestKey, cb));
        }
    }


    /**
     * 设置Debug调试模式
     */
    public void setDebugMode(boolean isDebug) {
        AuthnHelper.setDebugMode(isDebug);
    }

    /**
     * 自定义授权页面UI
     */
    private AuthThemeConfig buildThemeConfig() {
        // The privacy state is preset to true, and both login-button hooks are left empty.
        AuthThemeConfig.Builder builder = new AuthThemeConfig.Builder();
        builder.setPrivacyState(true);
        builder.setLogBtnClickListener(new LoginClickListener() {
            @Override
            public void onLoginClickStart(Context context, JSONObject jsonObject) {
            }

            @Override
            public void onLoginClickComplete(Context context, JSONObject jsonObject) {
            }
        });
        return builder.build();
    }

    /**
     * 闪验结果回调类
     */
    final class PreLoginListener implements TokenListener {

        AuthCallback callback;
        String requestKey;

        private PreLoginListener(String key, AuthCallback cb) {
            callback = cb;
            requestKey = key;
        }

        /**
         * The code is mapped through ResultCodes.fromCmcc in every case; 103000 sets msg to
         * "success", and any other code passes on the SDK's "desc".
         */
        @Override
        public void onGetTokenComplete(int code, JSONObject jsonObject) {
            Logger2.info("cmcc", "preLogin" + jsonObject.toString());
            String resultCode = jsonObject.optString("resultCode");
            String msg = jsonObject.optString("desc");
            Map<String, Object> m = new HashMap<>();
            m.put("code", ResultCodes.fromCmcc(resultCode));
            m.put("operator_type", "1");
            m.put("supplier_tag", getSupplierTag());
            if (resultCode.equals("103000")) {
                m.put("msg", "success");
            } else {
                m.put("msg", msg);
            }
            callback.onResult(requestKey, m, jsonObject.toString());
        }
    }

    /**
     * 闪验结果回调类 <br>
     * 授权页面拉起监听类
     */
    final class AuthListener implements LoginPageInListener, TokenListener {

        AuthCallback callback;
        String requestKey;
        /**
         * Both start false in the constructor before the timer is posted, because timeoutTask
         * unboxes them.
         */
        Boolean pageShown, tokenReceived;
        // 本地超时已回调过失败
        boolean timedOut;

        private Handler handler;

        /**
         * Runs on the main looper after the timeout. It reports 55019 only while neither flag is
         * set, and it sets timedOut first so onGetTokenComplete stops forwarding results.
         */
        private Runnable timeoutTask = new Runnable() {

            @Override
            public void run() {
                if (!pageShown && !tokenReceived) {
                    timedOut = true;
                    Map<String, Object> m = new HashMap<>();
                    m.put("code", "55019");
                    m.put("operator_type", "1");
                    m.put("supplier_tag", getSupplierTag());
                    callback.onResult(requestKey, m, null);
                }
            }
        };

        private AuthListener(String key, int timeout, AuthCallback cb) {
            callback = cb;
            requestKey = key;
            pageShown = tokenReceived = false;
            startTimeout(key, timeout);
        }

        /**
         * Cancels the timer, which the constructor already created. 103000 returns the token as
         * dev_token; other codes return the mapped code with "resultDesc". A 200020 result is
         * never forwarded, nor is any result after a local timeout, but tokenReceived is set in
         * all cases.
         */
        @Override
        public void onGetTokenComplete(int code, JSONObject jsonObject) {
            Logger2.info("cmcc", "getToken" + jsonObject.toString());
            handler.removeCallbacks(timeoutTask);
            Map<String, Object> m = new HashMap<>();
            String resultCode = jsonObject.optString("resultCode");
            if (resultCode.equals("103000")) {
                String token = jsonObject.optString("token");
                m.put("code", ResultCodes.SUCCESS);
                m.put("operator_type", "1");
                m.put("supplier_tag", getSupplierTag());
                m.put("dev_token", token);
            } else {
                String msg = jsonObject.optString("resultDesc");
                m.put("code", ResultCodes.fromCmcc(resultCode));
                m.put("msg", msg);
                m.put("operator_type", "1");
                m.put("supplier_tag", getSupplierTag());
            }
            if (!"200020".equals(resultCode) && !timedOut) {
                callback.onResult(requestKey, m, jsonObject.toString());
            }
            tokenReceived = true;
        }

        @Override
        public void onLoginPageInComplete(String code, JSONObject jsonObject) {
            // Only code 200087 marks the page as shown; any other code leaves pageShown false.
            if (code.equals("200087")) {
                pageShown = true;
                Logger2.debug("CM SDK", "cm auth page show in---------------");
            }
        }

        /**
         * Creates the main-looper handler on first use; removing the pending task before posting
         * means a second call restarts the countdown, whose delay is in milliseconds.
         */
        void startTimeout(String requestKey, int timeout) {
            if (null == handler) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, timeout);
        }
    }
}
