/*
 * Process-wide link between login requests and carrier channels. initChannels turns the array
 * cached by InitThread into at most one channel per operator type; request picks the channel for
 * the SIM's operator and registers the task before calling it. Carrier results and local failures
 * both go through deliver, which calls the caller's callback at most once. forget and release drop
 * tasks so later results are discarded, which ActionThread notices by polling isWaiting. init must
 * come first, since requests and channel setup use its context.
 */
package org.ox.auth.login;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ox.base.OxAuthLoginActivityCallbacks;
import org.ox.base.OxLoginThemeConfig;
import org.ox.carrier.auth.BaseAuth;
import org.ox.carrier.auth.CarrierAuth;
import org.ox.carrier.auth.CmccOneKeyProvider;
import org.ox.carrier.auth.CmccSdkProvider;
import org.ox.carrier.auth.TelecomAuth;
import org.ox.carrier.auth.TelecomAuthProvider;
import org.ox.carrier.auth.UnicomAuth;
import org.ox.carrier.auth.UnicomAuthProvider;
import org.ox.sdk.log.Logger2;
import org.ox.storage.CacheManager;
import org.ox.ui.statusbar.DeviceInfo;
import org.ox.ui.statusbar.NetworkUtils2;

/**
 * 一键登录管理：授权页配置与回调、运营商通道的创建、按SIM卡运营商分发请求、取消与关闭
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    /** CacheManager 中服务端下发的通道配置（JSONArray） */
    public static final String KEY_CHANNELS = "oxChannels";

    public static final String PRE_LOGIN = "pre_login";
    public static final String ONE_KEY_LOGIN = "get_onekey_login_token";
    public static final String MOBILE_AUTH = "get_mobile_auth_token";

    private static LoginManager instance;

    private Context context;
    private OxLoginThemeConfig themeConfig;
    private String securePhone;
    // 运营商类型 -> 通道，服务端配置中每个运营商的第一个通道
    private final Map<String, CarrierAuth> channels = new HashMap<>();
    // 等待运营商结果的请求：taskId -> 请求类型
    private final Map<String, String> waiting = new LinkedHashMap<>();
    /**
     * An entry lives until the task's result is delivered or forgotten; deliver removes it first,
     * so it guards against a second delivery.
     */
    private final Map<String, AuthCallback> callbacks = new HashMap<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // The context also goes to LoginAuthController and DeviceInfo.
        LoginAuthController.getInstance().attachContext(context);
        DeviceInfo.track(context);
    }

    public void setThemeConfig(OxLoginThemeConfig config) {
        this.themeConfig = config;
    }

    public synchronized OxLoginThemeConfig getThemeConfig() {
        if (themeConfig == null) {
            themeConfig = new OxLoginThemeConfig();
        }
        return themeConfig;
    }

    public void setLoginCallbacks(OxAuthLoginActivityCallbacks callbacks) {
        LoginAuthController.getInstance().setAuthCallbacks(callbacks);
    }

    /**
     * 隐私协议复选框的勾选状态
     */
    public void setPrivacyChecked(boolean checked) {
        // Written to both the theme config and the controller, keeping the two in step.
        getThemeConfig().setPrivacyState(checked);
        LoginAuthController.getInstance().setPrivacyChecked(checked);
    }

    public synchronized void setDebugMode(boolean debug) {
        for (CarrierAuth c : channels.values()) {
            // Only CmccSdkProvider channels take a debug flag.
            if (c instanceof CmccSdkProvider) {
                ((CmccSdkProvider) c).setDebugMode(debug);
            }
        }
    }

    public void setSecurePhone(String phone) {
        this.securePhone = phone;
    }

    public String getSecurePhone() {
        return securePhone;
    }

    /**
     * 按服务端下发的通道配置创建并初始化运营商通道
     */
    public void initChannels() {
        // Built in a local map and swapped in under the lock, so request never sees a half-built
        // set; a missing or non-array config clears all channels, and a null entry gets tag "" and
        // is skipped.
        Map<String, CarrierAuth> created = new HashMap<>();
        Object conf = CacheManager.getInstance().getObject(KEY_CHANNELS);
        JSONArray list = conf instanceof JSONArray ? (JSONArray) conf : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            String tag = c == null ? "" : c.optString("supplier_tag");
            CarrierAuth auth = create(tag);
            if (auth == null) {
                Logger2.warn(TAG, "unknown supplier_tag " + tag);
                continue;
            }
            try {
                auth.init(context, c);
            } catch (RuntimeException e) {
                Logger2.error(TAG, "init " + tag, e);
                // A channel whose init throws is skipped, so a later entry for the same operator
                // can take its place; Cmcc_Onekey failing before FinancialShield_Onekey_Cmcc
                // succeeds maps "1" to CmccOneKeyProvider.
                continue;
            }
            String operator = operatorOf(tag);
            if (!created.containsKey(operator)) {
                created.put(operator, auth);
            }
        }
        synchronized (this) {
            channels.clear();
            channels.putAll(created);
        }
        setDebugMode(Logger2.debugEnabled);
    }

    // supplier_tag -> 通道实现
    private static CarrierAuth create(String tag) {
        switch (tag) {
            case "Cmcc_Onekey": return new CmccSdkProvider();
            case "FinancialShield_Onekey_Cmcc": return new CmccOneKeyProvider();
            case "Cucc_Onekey": return new UnicomAuth();
            case "Xiaowo_Onekey_Cucc": return new UnicomAuthProvider();
            case "Ctcc_Onekey": return new TelecomAuth();
            case "Ctcc_Account_Onekey": return new TelecomAuthProvider();
            default: return null;
        }
    }

    // supplier_tag -> 运营商类型
    private static String operatorOf(String tag) {
        // Checked in order: Cmcc gives "1", else Ctcc gives "2", else "3"; "Xiaowo_Onekey_Cucc"
        // gives "3".
        return tag.contains("Cmcc") ? "1" : tag.contains("Ctcc") ? "2" : "3";
    }

    /**
     * 把请求交给SIM卡运营商的通道；结果经 cb 回调一次
     */
    public void request(String action, final String taskId, int timeout, AuthCallback cb) {
        String operator = NetworkUtils2.getOperatorType(context);
        CarrierAuth channel;
        synchronized (this) {
            channel = channels.get(operator);
            // Registered before any branch, so the local failures below reach the caller through
            // deliver like carrier results; a repeated taskId replaces the earlier callback.
            waiting.put(taskId, action);
            callbacks.put(taskId, cb);
        }
        if (operator.isEmpty()) {
            fail(taskId, "45004", "未安装SIM卡", operator);
        } else if ("0".equals(operator)) {
            fail(taskId, "65034", "无法识别卡运营商", operator);
        } else if (channel == null) {
            // The code depends on the operator: 65039 for "1", 65041 for "2", 65040 otherwise.
            fail(taskId, "1".equals(operator) ? "65039" : "2".equals(operator) ? "65041" : "65040", "没有配置运营商能力", operator);
        } else {
            AuthCallback once = new AuthCallback() {
                @Override
                public void onResult(String id, Map<String, Object> result, String detail) {
                    // Routed by this request's taskId, whatever id the channel reports.
                    deliver(taskId, result, detail);
                }
            };
            try {
                if (PRE_LOGIN.equals(action)) {
                    channel.getPreLogin(taskId, timeout, once);
                } else if (ONE_KEY_LOGIN.equals(action)) {
                    channel.getOnekeyLoginToken(taskId, timeout, once);
                } else {
                    channel.getMobileAuthToken(taskId, timeout, once);
                }
            } catch (RuntimeException e) {
                Logger2.error(TAG, action + " failed", e);
                // A carrier result arriving after this failure is dropped, since deliver has
                // already removed the callback.
                fail(taskId, "65043", "运营商 SDK 内部错误", operator);
            }
        }
    }

    /**
     * 请求是否仍在等待运营商结果（未回调、未被 release 放弃）
     */
    public synchronized boolean isWaiting(String taskId) {
        return waiting.containsKey(taskId);
    }

    /**
     * 不再等待该请求（超时后），之后到达的结果被丢弃
     */
    public synchronized void forget(String taskId) {
        waiting.remove(taskId);
        callbacks.remove(taskId);
    }

    /**
     * 取消等待中的一键登录，其结果为 45009 登录取消
     */
    public void cancelOneKeyLogin() {
        // Each cancelled task receives 45009 with the current SIM's operator type; pre-login and
        // mobile-auth tasks are untouched.
        for (String taskId : pendingLogins()) {
            fail(taskId, "45009", "登录取消", NetworkUtils2.getOperatorType(context));
        }
    }

    /**
     * 关闭授权页；等待中的一键登录被放弃，不再回调
     */
    public void release() {
        for (String taskId : pendingLogins()) {
            // isWaiting turns false while the ActionThread latch stays at 1, so those threads
            // abandon the request without a result.
            forget(taskId);
        }
        // Clearing inProgress lets waits already past their deadline time out.
        BaseAuth.inProgress.set(false);
        LoginAuthController.getInstance().finishAuthActivity();
    }

    public synchronized CarrierAuth getUnicomChannel() {
        return find(UnicomAuthProvider.class);
    }

    public synchronized CarrierAuth getFinancialChannel() {
        return find(CmccOneKeyProvider.class);
    }

    /**
     * Callers hold the instance lock; returns the first chosen channel of the given type, or null.
     */
    private CarrierAuth find(Class<? extends CarrierAuth> type) {
        for (CarrierAuth c : channels.values()) {
            if (type.isInstance(c)) {
                return c;
            }
        }
        return null;
    }

    private synchronized String[] pendingLogins() {
        // Filtered on a copy and returned as an array, so callers iterate without the lock while
        // fail and forget take it again; removing through values() drops each non-one-key entry,
        // and insertion order puts the oldest task first.
        Map<String, String> copy = new LinkedHashMap<>(waiting);
        copy.values().retainAll(Collections.singleton(ONE_KEY_LOGIN));
        return copy.keySet().toArray(new String[0]);
    }

    private void fail(String taskId, String code, String msg, String operator) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("operator_type", operator);
        deliver(taskId, result, null);
    }

    private void deliver(String taskId, Map<String, Object> result, String detail) {
        AuthCallback cb;
        synchronized (this) {
            // Taking the callback under the lock gives it to only the first of competing
            // deliveries; calling it outside the lock leaves other threads free to poll isWaiting
            // meanwhile.
            cb = callbacks.remove(taskId);
        }
        if (cb == null) {
            Logger2.debug(TAG, "late result dropped: " + taskId + " " + result);
            return;
        }
        cb.onResult(taskId, result, detail);
        synchronized (this) {
            // Cleared only after the callback returns, so a caller that sees isWaiting turn false
            // after a delivery already has the result.
            waiting.remove(taskId);
        }
    }
}
