// Stand-in for China Telecom's account SDK (cn.com.chinatelecom.account, not served by any registry
// here): pre-login (masked number, access code) and one-key login through the SDK's auth page,
// answered from the device's SIM; the apps registered with the carrier are set through register().
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.TraceLogger;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stand.CarrierGateway;

public class CtAuth {
    private static final String TAG = "CtAuth";
    private static final Map<String, String> apps = new ConcurrentHashMap<>();
    private static final CtAuth instance = new CtAuth();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private String appSecret;
    private TraceLogger logger;
    // 授权页
    private AuthPageConfig pageConfig;
    private ResultListener pageListener;

    /** 开发者后台：登记应用的 appId 与 appSecret */
    public static void register(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    public static CtAuth getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appSecret, TraceLogger logger) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
        this.logger = logger;
        trace("init appId=" + appId);
    }

    /** 预取号：掩码号码与 accessCode */
    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        trace("requestPreLogin " + setting);
        JSONObject r = check();
        if (r == null) {
            String number = CarrierGateway.numberOf(context);
            r = result(0, "成功", data(number, "number", CarrierGateway.mask(number), "operatorType", "CT"));
        }
        answer(listener, r);
    }

    /** 拉起授权页，用户点击登录后返回 accessCode 与 authCode */
    public void openAuthActivity(Context context, AuthPageConfig config, ResultListener listener) {
        trace("openAuthActivity");
        JSONObject r = check();
        if (r != null) {
            answer(listener, r);
            return;
        }
        pageConfig = config;
        pageListener = listener;
        Intent i = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    // ---- 授权页（AuthActivity）回调 ----

    public AuthPageConfig getPageConfig() {
        return pageListener == null ? null : pageConfig;
    }

    public String getPageNumber() {
        return CarrierGateway.mask(CarrierGateway.numberOf(context));
    }

    /** 登录（0）、关闭授权页（80200）或切换账号（80201） */
    public void pageResult(int code) {
        ResultListener l = pageListener;
        pageListener = null;
        if (code == 0) {
            String number = CarrierGateway.numberOf(context);
            answer(l, result(0, "成功", data(number, "authCode", CarrierGateway.issueToken(CarrierGateway.CTCC, appId, number))));
        } else {
            answer(l, result(code, code == 80200 ? "用户关闭界面" : "用户切换账号", null));
        }
    }

    private JSONObject check() {
        String op = context == null ? null : CarrierGateway.operatorOf(context);
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            return result(-8002, "请求参数错误", null);
        } else if (!apps.containsKey(appId)) {
            return result(-20006, "应用不存在", null);
        } else if (!apps.get(appId).equals(appSecret)) {
            return result(-20005, "sign-appId无效", null);
        } else if (op == null) {
            return result(-8004, "未检测到SIM卡", null);
        } else if (!CarrierGateway.CTCC.equals(op) || TextUtils.isEmpty(CarrierGateway.numberOf(context))) {
            return result(30002, "无法识别用户网络", null);
        }
        return null;
    }

    private JSONObject data(String number, String... pairs) {
        try {
            JSONObject d = new JSONObject().put("accessCode", CarrierGateway.issueToken(CarrierGateway.CTCC, appId, number))
                    .put("expiredTime", 3600);
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                d.put(pairs[i], pairs[i + 1]);
            }
            return d;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject result(int code, String msg, JSONObject data) {
        try {
            JSONObject r = new JSONObject().put("result", code).put("msg", msg);
            return data == null ? r : r.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void trace(String msg) {
        if (logger != null) {
            logger.info(TAG, msg);
        }
    }

    // SDK 在主线程回调
    private void answer(final ResultListener listener, JSONObject r) {
        final String json = r.toString();
        if (logger != null && r.optInt("result") != 0) {
            logger.warn(TAG, json, null);
        }
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(json);
                }
            });
        }
    }
}
