// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the SDK's set-up and its requests (pre-login with the masked number, authorisation code, the auth
// page), answered from the device's SIM for the manager's carrier; apps are registered through register().
package com.sdk.base.module.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sdk.base.api.CallBack;
import com.sdk.base.api.UiOauthListener;
import com.sdk.base.framework.bean.OauthResultMode;
import com.sdk.mobile.handler.UiHandler;
import com.sdk.mobile.manager.login.manager.UiConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stand.CarrierGateway;

public class SDKManager {
    private static final Map<String, String> apps = new ConcurrentHashMap<>();
    // 取号结果缓存（运营商+类型），ToolUtils.clearCache 清除
    private static final Map<String, String> cache = new ConcurrentHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static String appId;
    private static String appKey;
    // 当前授权页
    private static SDKManager pageOwner;
    private static UiConfig pageConfig;
    private static UiOauthListener pageListener;
    private static Runnable pageTimeout;

    protected Context context;
    private final String operator;

    protected SDKManager(Context context, String operator) {
        this.context = context.getApplicationContext();
        this.operator = operator;
    }

    /** 开发者后台：登记应用的 appId 与 appKey */
    public static void register(String id, String key) {
        apps.put(id, key);
    }

    public static void init(Context context, String id, String key) {
        if (context == null || TextUtils.isEmpty(id) || TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("appId/appKey 不能为空");
        }
        appId = id;
        appKey = key;
    }

    public static void clearCache() {
        cache.clear();
    }

    /** type 0：取号（含掩码号码）；1：授权码。timeout 为秒 */
    protected <T> void request(int timeout, final int type, final CallBack<T> callBack) {
        final Runnable timer = new Runnable() {
            @Override
            public void run() {
                callBack.onFailed(1, 101005, "超时", seq());
            }
        };
        main.postDelayed(timer, (timeout <= 0 ? 30 : timeout) * 1000L);
        final String[] r = answer(type);
        main.post(new Runnable() {
            @Override
            public void run() {
                main.removeCallbacks(timer);
                if (r[0] == null) {
                    callBack.onFailed(1, Integer.parseInt(r[1]), r[2], seq());
                } else {
                    @SuppressWarnings("unchecked") T data = (T) r[0];
                    callBack.onSuccess(0, "成功", 100, data, seq());
                }
            }
        });
    }

    /** 拉起授权页 page；页面需在 timeout 秒内拉起 */
    protected void openPage(UiConfig config, int timeout, final UiOauthListener listener, Class<? extends Activity> page) {
        String[] r = answer(0);
        if (r[0] == null) {
            pageAnswer(listener, new OauthResultMode(1, r[2], Integer.parseInt(r[1]), null, seq()));
            return;
        }
        pageOwner = this;
        pageConfig = config;
        pageListener = listener;
        main.removeCallbacks(pageTimeout);
        pageTimeout = new Runnable() {
            @Override
            public void run() {
                pageListener = null;
                pageAnswer(listener, new OauthResultMode(1, "超时", 101005, null, seq()));
            }
        };
        main.postDelayed(pageTimeout, (timeout <= 0 ? 30 : timeout) * 1000L);
        context.startActivity(new Intent(context, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ---- 授权页回调 ----

    /** 授权页拉起：返回其配置，无等待中的请求为 null */
    public static UiConfig pageShown() {
        main.removeCallbacks(pageTimeout);
        return pageListener == null ? null : pageConfig;
    }

    public static String pageMobile() {
        return pageOwner == null ? null : CarrierGateway.mask(CarrierGateway.numberOf(pageOwner.context));
    }

    /** 用户点击登录（true）或取消 */
    public static void pageResult(boolean login) {
        UiOauthListener l = pageListener;
        pageListener = null;
        if (l == null) {
            return;
        }
        String[] r = login ? pageOwner.answer(1) : new String[]{null, "101008", "用户取消登录"};
        pageAnswer(l, r[0] == null ? new OauthResultMode(1, r[2], Integer.parseInt(r[1]), null, seq())
                : new OauthResultMode(0, "成功", 100, r[0], seq()));
    }

    private static void pageAnswer(final UiOauthListener listener, final OauthResultMode mode) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (mode.getCode() == 0) {
                    listener.onSuccess(mode, new UiHandler());
                } else {
                    listener.onFailed(mode, new UiHandler());
                }
            }
        });
    }

    // {数据 JSON, null, null} 或 {null, 状态码, 信息}
    private String[] answer(int type) {
        String op = CarrierGateway.operatorOf(context);
        String number = op == null ? null : CarrierGateway.numberOf(context);
        if (TextUtils.isEmpty(appId) || !apps.containsKey(appId) || !apps.get(appId).equals(appKey)) {
            return new String[]{null, "101007", "appId或appKey错误"};
        } else if (op == null) {
            return new String[]{null, "302002", "未检测到SIM卡"};
        } else if (!operator.equals(op) || TextUtils.isEmpty(number)) {
            return new String[]{null, "302003", CarrierGateway.CUCC.equals(operator) ? "非联通号码" : "非电信号码"};
        }
        String key = operator + type + appId + number;
        String data = cache.get(key);
        if (data == null) {
            try {
                JSONObject d = new JSONObject().put("accessCode", CarrierGateway.issueToken(operator, appId, number)).put("expires", 600);
                data = (type == 0 ? d.put("fakeMobile", CarrierGateway.mask(number)) : d).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            cache.put(key, data);
        }
        return new String[]{data, null, null};
    }

    private static String seq() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }
}
