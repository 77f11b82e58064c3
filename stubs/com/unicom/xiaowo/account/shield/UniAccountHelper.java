// Stand-in for China Unicom's xiaowo account SDK (com.unicom.xiaowo.account.shield, not served by any
// registry here): pre-login / login (masked number and access code) and mobile auth, answered from
// the device's SIM; the apps registered with the carrier are set through register().
package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import stand.CarrierGateway;

public class UniAccountHelper {
    private static final Map<String, String> apps = new ConcurrentHashMap<>();
    private static final UniAccountHelper instance = new UniAccountHelper();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String appId;
    private String appSecret;

    /** 开发者后台：登记应用的 appId 与密钥 */
    public static void register(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    public static UniAccountHelper getInstance() {
        return instance;
    }

    public boolean init(Context context, String appId, String appSecret) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            return false;
        }
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
        return true;
    }

    /** 取号：掩码号码与一次性 accessCode */
    public void login(int timeoutMs, ResultListener listener) {
        // timeoutMs is ignored in this stub, both here and in mobileAuth, and the result is posted
        // at once. Unicom's SDK instead gives up and reports a failure when the timeout runs out.
        answer(listener, true);
    }

    /** 本机号码认证：accessCode */
    public void mobileAuth(int timeoutMs, ResultListener listener) {
        answer(listener, false);
    }

    private void answer(final ResultListener listener, boolean withMobile) {
        JSONObject r = new JSONObject();
        try {
            String op = context == null ? null : CarrierGateway.operatorOf(context);
            String number = op == null ? null : CarrierGateway.numberOf(context);
            if (context == null) {
                r.put("resultCode", 1).put("resultMsg", "SDK未初始化");
            } else if (!apps.containsKey(appId) || !apps.get(appId).equals(appSecret)) {
                r.put("resultCode", 1).put("resultMsg", "appId或appSecret错误");
            } else if (op == null) {
                r.put("resultCode", 2).put("resultMsg", "未检测到SIM卡");
            } else if (!CarrierGateway.CUCC.equals(op) || TextUtils.isEmpty(number)) {
                r.put("resultCode", 3).put("resultMsg", "非联通号码，取号失败");
            } else {
                JSONObject data = new JSONObject().put("accessCode", CarrierGateway.issueToken(op, appId, number)).put("expires", 600);
                if (withMobile) {
                    data.put("mobile", CarrierGateway.mask(number));
                }
                r.put("resultCode", 0).put("resultMsg", "成功").put("resultData", data);
            }
        } catch (JSONException ignored) {
        }
        final String json = r.toString();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json);
            }
        });
    }
}
