/*
 * Activity that receives WeChat SDK callbacks and passes each intent to
 * GameActivity.main.api.handleIntent. On an auth response it stores the code in GameActivity.main
 * and calls sendCode. It finishes after every request or response, and finishes at once when no
 * handler accepts the intent.
 */
package com.calvifen.base.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calvifen.base.GameActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调入口：微信把登录授权结果发到 <包名>.wxapi.WXEntryActivity，
 * 这里把授权码交给GameActivity，再由sendCode()回调网页
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback when the activity instance is
        // reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // 游戏界面未启动时没有接收方，直接关闭
        if (GameActivity.main == null || GameActivity.main.api == null
                || !GameActivity.main.api.handleIntent(intent, this)) {
            Log.e(TAG, "微信回调未处理");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "微信回调 type=" + resp.getType() + " errCode=" + resp.errCode);
        // Only auth responses are forwarded to the game; any other response type just closes the
        // activity.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 用户拒绝或取消授权时没有code，网页按无code回调处理
            GameActivity.main.code = resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null;
            GameActivity.main.sendCode();
        }
        finish();
    }
}
