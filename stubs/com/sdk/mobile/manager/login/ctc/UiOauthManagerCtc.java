// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// China Telecom's pre-login and its auth page.
package com.sdk.mobile.manager.login.ctc;

import android.content.Context;

import com.sdk.base.api.CallBack;
import com.sdk.base.api.UiOauthListener;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.manager.login.manager.UiConfig;

import stand.CarrierGateway;

public class UiOauthManagerCtc extends SDKManager {
    private static UiOauthManagerCtc manager;

    private UiOauthManagerCtc(Context context) {
        super(context, CarrierGateway.CTCC);
    }

    public static synchronized UiOauthManagerCtc getInstance(Context context) {
        if (manager == null) {
            manager = new UiOauthManagerCtc(context);
        }
        manager.context = context.getApplicationContext();
        return manager;
    }

    /** 拉起电信授权页（OauthActivityCtc），timeout 为秒 */
    public void openActivity(UiConfig config, int timeout, UiOauthListener listener) {
        openPage(config, timeout, listener, OauthActivityCtc.class);
    }

    /** 预取号：掩码号码，timeout 为秒 */
    public <T> void login(int timeout, CallBack<T> callBack) {
        request(timeout, 0, callBack);
    }
}
