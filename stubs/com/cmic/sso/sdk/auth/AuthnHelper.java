// Stand-in for China Mobile's number-auth SDK (com.cmic.sso.sdk, not served by any registry here):
// pre-login (masked number), number-check token and one-key login through the SDK's auth page,
// answered from the device's SIM; the apps registered with the carrier are set through register().
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cmic.sso.sdk.AuthThemeConfig;
import com.cmic.sso.sdk.activity.LoginAuthActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stand.CarrierGateway;

public class AuthnHelper {
    private static final Map<String, String> apps = new ConcurrentHashMap<>();
    private static AuthnHelper instance;
    private static boolean debug;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private long overTime = 8000;
    private int requestCode = 3000;
    private AuthThemeConfig themeConfig = new AuthThemeConfig.Builder().build();
    private LoginPageInListener pageInListener;
    // 授权页上等待用户点击登录的请求
    private String pageAppId;
    private String pageNumber;
    private TokenListener pageListener;
    private Runnable pageTimeout;

    /** 开发者后台：登记应用的 appId 与 appKey */
    public static void register(String appId, String appKey) {
        apps.put(appId, appKey);
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static void setDebugMode(boolean isDebug) {
        debug = isDebug;
    }

    public void setOverTime(long overTime) {
        this.overTime = overTime;
    }

    public void setAuthThemeConfig(AuthThemeConfig config) {
        themeConfig = config;
    }

    public AuthThemeConfig getAuthThemeConfig() {
        return themeConfig;
    }

    public void setPageInListener(LoginPageInListener listener) {
        pageInListener = listener;
    }

    /** 预取号：掩码号码 */
    public void getPhoneInfo(String appId, String appKey, TokenListener listener) {
        JSONObject r = check(appId, appKey, "desc");
        if (r == null) {
            r = result("103000", "desc", "true", "securityphone", CarrierGateway.mask(CarrierGateway.numberOf(context)));
        }
        answer(listener, r);
    }

    /** 本机号码校验 token */
    public void mobileAuth(String appId, String appKey, TokenListener listener) {
        JSONObject r = check(appId, appKey, "resultDesc");
        answer(listener, r != null ? r : token(appId, CarrierGateway.numberOf(context)));
    }

    /** 一键登录：拉起授权页，用户点击登录后返回 token */
    public void loginAuth(String appId, String appKey, TokenListener listener) {
        JSONObject r = check(appId, appKey, "resultDesc");
        if (r != null) {
            answer(listener, r);
            return;
        }
        pageAppId = appId;
        pageNumber = CarrierGateway.numberOf(context);
        pageListener = listener;
        main.removeCallbacks(pageTimeout);
        // 授权页未能在超时内拉起
        pageTimeout = new Runnable() {
            @Override
            public void run() {
                TokenListener l = pageListener;
                pageListener = null;
                answer(l, result("200023", "resultDesc", "请求超时"));
            }
        };
        main.postDelayed(pageTimeout, overTime);
        Intent i = new Intent(context, LoginAuthActivity.class).putExtra("appid", appId);
        context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ---- 授权页（LoginAuthActivity）回调 ----

    /** 授权页拉起：返回掩码号码，无等待中的请求为 null */
    public String pageShown() {
        if (pageListener == null) {
            return null;
        }
        main.removeCallbacks(pageTimeout);
        if (pageInListener != null) {
            final JSONObject r = result("200087", "resultDesc", "授权页成功调起");
            main.post(new Runnable() {
                @Override
                public void run() {
                    pageInListener.onLoginPageInComplete("200087", r);
                }
            });
        }
        return CarrierGateway.mask(pageNumber);
    }

    /** 用户点击登录（login 为 true）或取消 */
    public JSONObject pageResult(boolean login) {
        TokenListener l = pageListener;
        pageListener = null;
        JSONObject r = login ? token(pageAppId, pageNumber) : result("200020", "resultDesc", "用户取消登录");
        answer(l, r);
        return r;
    }

    private JSONObject check(String appId, String appKey, String descKey) {
        String op = CarrierGateway.operatorOf(context);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return result("102203", descKey, "输入参数错误");
        } else if (!apps.containsKey(appId)) {
            return result("103119", descKey, "appid不存在");
        } else if (!apps.get(appId).equals(appKey)) {
            return result("103101", descKey, "请求签名错误");
        } else if (op == null) {
            return result("200010", descKey, "无法识别sim卡或没有sim卡");
        } else if (CarrierGateway.CTCC.equals(op)) {
            return result("105012", descKey, "不支持电信取号");
        } else if (CarrierGateway.CUCC.equals(op)) {
            return result("105013", descKey, "不支持联通取号");
        } else if (!CarrierGateway.CMCC.equals(op) || TextUtils.isEmpty(CarrierGateway.numberOf(context))) {
            return result("105002", descKey, "移动取号失败");
        }
        return null;
    }

    private JSONObject token(String appId, String number) {
        return result("103000", "resultDesc", "success", "token", CarrierGateway.issueToken(CarrierGateway.CMCC, appId, number));
    }

    private static JSONObject result(String code, String... pairs) {
        JSONObject r = new JSONObject();
        try {
            r.put("resultCode", code);
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                r.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return r;
    }

    // SDK 在主线程回调
    private void answer(final TokenListener listener, final JSONObject r) {
        if (debug) {
            Log.d("AuthnHelper", r.toString());
        }
        if (listener == null) {
            return;
        }
        final int code = ++requestCode;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(code, r);
            }
        });
    }
}
