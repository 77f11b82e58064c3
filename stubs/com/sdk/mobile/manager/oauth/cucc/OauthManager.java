// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// China Unicom's authorisation code (number check) without a page.
package com.sdk.mobile.manager.oauth.cucc;

import android.content.Context;

import com.sdk.base.api.CallBack;

import com.sdk.base.module.manager.SDKManager;

import stand.CarrierGateway;

public class OauthManager extends SDKManager {
    private static OauthManager manager;

    private OauthManager(Context context) {
        super(context, CarrierGateway.CUCC);
    }

    public static synchronized OauthManager getInstance(Context context) {
        if (manager == null) {
            manager = new OauthManager(context);
        }
        manager.context = context.getApplicationContext();
        return manager;
    }

    /** 授权码（本机号码认证），timeout 为秒 */
    public <T> void getAuthoriseCode(int timeout, CallBack<T> callBack) {
        request(timeout, 1, callBack);
    }
}
