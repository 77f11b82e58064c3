// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// China Unicom's pre-login and its auth page.
package com.sdk.mobile.manager.login.cucc;

import android.content.Context;

import com.sdk.base.api.CallBack;
import com.sdk.base.api.UiOauthListener;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.manager.login.manager.UiConfig;

import stand.CarrierGateway;

public class UiOauthManager extends SDKManager {
    private static UiOauthManager manager;

    private UiOauthManager(Context context) {
        super(context, CarrierGateway.CUCC);
    }

    public static synchronized UiOauthManager getInstance(Context context) {
        if (manager == null) {
            manager = new UiOauthManager(context);
        }
        manager.context = context.getApplicationContext();
        return manager;
    }

    /** 拉起联通授权页（OauthActivity），timeout 为秒 */
    public void openActivity(UiConfig config, int timeout, UiOauthListener listener) {
        openPage(config, timeout, listener, OauthActivity.class);
    }

    /** 预取号：掩码号码，timeout 为秒 */
    public <T> void login(int timeout, CallBack<T> callBack) {
        request(timeout, 0, callBack);
    }
}
