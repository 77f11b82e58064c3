/*
 * Wraps the AppLog analytics SDK: init builds its config from GameConfig, starts the SDK and then
 * registers an OAID observer, while the two event methods forward registration and purchase
 * reports to GameReportHelper. The observer stores the loaded OAID in a shared static field.
 */
package com.calvifen.base.sdk;

import android.content.Context;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;
import com.calvifen.base.GameConfig;
import com.calvifen.tools.Logger;

public class RangersAppLog {

    private static final String TAG = "RangersAppLog";
    private static final boolean enable = true;

    /**
     * Stays empty until the SDK delivers an OAID through the observer, so readers must tolerate ""
     * early in the session.
     */
    public static String oaid = "";

    /**
     * 初始化
     * @param context
     */
    public static void init(Context context){
        InitConfig config = new InitConfig(GameConfig.AppId, GameConfig.Channel);
        config.setUriConfig(0);
        // 开启logcat 调试日志
        config.setLogger((s, throwable) -> {
            // SDK log lines are routed to the app Logger under a fixed tag, and the throwable is
            // dropped.
            Logger.d("RangersAppLogtest:", s);
        });
        config.setEnablePlay(true);
        // 开启ABTest功能
        config.setAbEnable(true);
        config.setAutoStart(true);
        // 拿到config后再调用此方法初始化
        AppLog.init(context, config);
        // Registered only after AppLog.init, so the observer is attached to an SDK that has
        // already been initialized.
        setOaid();
    }

    /**
     * 注册事件(用户注册成功)
     * @param eventName
     */
    public static void onEventRegister(String eventName) {
        // The second argument reports the registration as successful on every call.
        GameReportHelper.onEventRegister(eventName, true);
    }

    /**
     * 支付事件(支付成功)
     * @param contentType
     * @param contentName
     * @param contentId
     * @param contentNumber
     * @param paymentChannel
     * @param currency
     * @param isSuccess
     * @param currencyAmount
     */
    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber, String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        GameReportHelper.onEventPurchase(contentType, contentName, contentId, contentNumber, paymentChannel, currency, isSuccess, currencyAmount);
    }

    /**
     * 设置oaid
     */
    public static void setOaid(){
        AppLog.setOaidObserver(new IOaidObserver() {
            @Override
            public void onOaidLoaded(Oaid oaid) {
                // 注意，为了保证尽量上传oaid，可以存起来，等到后续上传数据时一起发给服务端。
                RangersAppLog.oaid = oaid.id;
            }
        });
    }
}
