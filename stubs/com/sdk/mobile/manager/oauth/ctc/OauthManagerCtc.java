// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// China Telecom's authorisation code (number check) without a page.
package com.sdk.mobile.manager.oauth.ctc;

import android.content.Context;

import com.sdk.base.api.CallBack;

import com.sdk.base.module.manager.SDKManager;

import stand.CarrierGateway;

public class OauthManagerCtc extends SDKManager {
    private static OauthManagerCtc manager;

    private OauthManagerCtc(Context context) {
        super(context, CarrierGateway.CTCC);
    }

    public static synchronized OauthManagerCtc getInstance(Context context) {
        if (manager == null) {
            manager = new OauthManagerCtc(context);
        }
        manager.context = context.getApplicationContext();
        return manager;
    }

    /** 授权码（本机号码认证），timeout 为秒 */
    public <T> void getAuthoriseCode(int timeout, CallBack<T> callBack) {
        request(timeout, 1, callBack);
    }
}
