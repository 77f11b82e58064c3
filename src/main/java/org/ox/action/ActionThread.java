/*
 * Runs one login request keyed by token: it loads the cached parameters, hands the request to
 * LoginManager, blocks until a carrier result, a timeout or abandonment, and for successful token
 * requests trades the carrier credential for an access_token. The JSON result is cached under the
 * token before OxSdk is notified; an abandoned or interrupted wait removes the parameters and
 * notifies nobody.
 */
package org.ox.action;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.braretro.BackgroundTask;
import org.json.JSONException;
import org.json.JSONObject;
import org.ox.auth.login.AuthCallback;
import org.ox.auth.login.LoginManager;
import org.ox.auth.login.ResultCodes;
import org.ox.base.OxRequestParam;
import org.ox.carrier.auth.BaseAuth;
import org.ox.sdk.OxSdk;
import org.ox.sdk.log.Logger2;
import org.ox.storage.CacheManager;
import org.ox.ui.statusbar.HttpClient;
import org.ox.ui.statusbar.JsonUtils;

/**
 * 执行一个SDK请求：经 LoginManager 交给运营商通道，登录凭证向登录服务器换取 access_token，
 * 结果JSON按 token 保存后通知 OxSdk。超时未有结果时以 55019 结束；授权页打开期间等待用户操作。
 */
public class ActionThread extends BackgroundTask {
    private static final String TAG = "ActionThread";

    /**
     * Key of the cached parameters and result, and the task id used with LoginManager.
     */
    private final String token;
    /**
     * Serves as the carrier timeout, the wait deadline and the HTTP timeout of the token exchange.
     */
    private final int timeoutMs;
    /**
     * Counted down once by the carrier callback, which writes answer first, so the waiting thread
     * reads the delivered map.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile Map<String, Object> answer;

    public ActionThread(String token, int timeoutMs) {
        this.token = token;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public void run() {
        OxRequestParam param = CacheManager.getInstance().getParam(token);
        if (param == null) {
            return;
        }
        String action = param.getActionType();
        JSONObject json;
        if (!LoginManager.PRE_LOGIN.equals(action) && !LoginManager.ONE_KEY_LOGIN.equals(action)
                && !LoginManager.MOBILE_AUTH.equals(action)) {
            json = InitThread.codeJson("00001", "参数错误: " + action);
        } else {
            LoginManager.getInstance().request(action, token, timeoutMs, new AuthCallback() {
                @Override
                public void onResult(String taskId, Map<String, Object> result, String detail) {
                    Logger2.debug(TAG, taskId + " carrier result: " + result + " " + detail);
                    answer = result;
                    answered.countDown();
                }
            });
            // false means LoginManager dropped the request through release, or the thread was
            // interrupted.
            if (!await()) {
                Logger2.debug(TAG, token + " released");
                CacheManager.getInstance().removeParam(token);
                return;
            }
            json = toJson(action, answer);
        }
        CacheManager.getInstance().putJson(token, json);
        OxSdk.getInstance().notifyResult(token);
    }

    // 等到结果（true）或请求被放弃（false）；超时时放入 55019
    private boolean await() {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            // Polls in 50 ms steps to notice abandonment and the deadline; with timeoutMs 5000 the
            // timeout fires within about 50 ms after five seconds, but only once
            // BaseAuth.inProgress is false, so an open authorization flow keeps the wait going
            // past the deadline.
            while (!answered.await(50, TimeUnit.MILLISECONDS)) {
                if (!LoginManager.getInstance().isWaiting(token)) {
                    // LoginManager.deliver calls the callback before clearing the waiting entry,
                    // so a delivered result always shows here as a counted-down latch; a cleared
                    // entry with the latch still at 1 means the request was forgotten.
                    return answered.getCount() == 0;
                }
                if (System.currentTimeMillis() >= deadline && !BaseAuth.inProgress.get()) {
                    // Forgetting first makes LoginManager drop any carrier result that arrives
                    // after the timeout.
                    LoginManager.getInstance().forget(token);
                    Map<String, Object> timeout = new HashMap<>();
                    timeout.put("code", "55019");
                    timeout.put("msg", "运营商请求超时");
                    answer = timeout;
                    return true;
                }
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private JSONObject toJson(String action, Map<String, Object> result) {
        String code = String.valueOf(result.get("code"));
        // A missing code becomes the string "null" and takes the error branch; pre-login success
        // returns only code, msg and operator_type, and putOpt omits a null operator_type.
        if (ResultCodes.SUCCESS.equals(code) && !LoginManager.PRE_LOGIN.equals(action)) {
            return exchange(result);
        }
        JSONObject json = InitThread.codeJson(code, result.get("msg") == null ? "" : String.valueOf(result.get("msg")));
        try {
            json.putOpt("operator_type", result.get("operator_type"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // 运营商凭证换取登录服务器的 access_token
    private JSONObject exchange(Map<String, Object> result) {
        Map<String, Object> params = new HashMap<>();
        // Only keys the carrier actually returned are forwarded, plus the secure phone when one
        // was set.
        for (String key : new String[]{"dev_token", "operator_type", "supplier_tag", "telecom_code"}) {
            if (result.get(key) != null) {
                params.put(key, result.get(key));
            }
        }
        if (LoginManager.getInstance().getSecurePhone() != null) {
            params.put("securephone", LoginManager.getInstance().getSecurePhone());
        }
        OxSdk.fillCommonParams(params);
        OxSdk sdk = OxSdk.getInstance();
        String resp = HttpClient.postSync(sdk.buildUrl(sdk.getServiceUrl("path_create_access_token")),
                new JSONObject(params).toString(), timeoutMs, null, null);
        JSONObject json = JsonUtils.toJsonObject(resp);
        // No response, a non-JSON body, or a server answer without code all yield 45030; on
        // success the result is just code and access_token.
        if (json == null) {
            return InitThread.codeJson("45030", "access token请求失败");
        }
        JSONObject out = InitThread.codeJson(json.optString("code", "45030"), json.optString("msg"));
        try {
            if (ResultCodes.SUCCESS.equals(json.optString("code"))) {
                out.remove("msg");
                out.put("access_token", json.optString("access_token"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
