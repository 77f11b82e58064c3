/*
 * Hooks the login SDK's authorization page so that, once its layout is built, an optional
 * alternative-login button closes the page, reports the fallback and hands control back to the
 * game with a null argument.
 */
package com.calvifen.base.sdk;

import android.app.Activity;
import android.view.View;

import com.calvifen.base.AndroidUtil;
import com.calvifen.base.GameActivity;
import com.calvifen.base.R;

import org.json.JSONException;
import org.ox.base.OxAuthLoginActivityCallbacks;
import org.ox.face.OxClientEntry;

/**
 * 授权页回调，可对授权页中添加自定义控件
 */
public class SaiAuthActivityDelegate extends OxAuthLoginActivityCallbacks {

    private Activity mActivity;
    private View otherLoginBtn;//其他登录方式按钮
    private int screenRotation = -1;

    public SaiAuthActivityDelegate(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * 授权页布局加载完成后回调此方法，可对授权页中添加自定义控件，或修改某些控件样式
     * @param activity 授权页所在的Activity
     * @param contentView 授权页面的界面
     */
    @Override
    public void onLayoutCompleted(Activity activity, View contentView) {
        // The button id may be absent from the page layout, so a null result leaves the page
        // unchanged.
        otherLoginBtn = contentView.findViewById(R.id.other_login_btn);
        if(otherLoginBtn != null){
            otherLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The page is closed before the report and the callback into the game. A
                        // JSONException from these calls is only printed, so any remaining steps
                        // are skipped.
                        OxClientEntry.finishAuthActivity();
                        AndroidUtil.reportError("一键登录失败 用户使用其他方式登录");
                        GameActivity.main.sendOneKey(null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 授权页布局加载失败后，调起此方法
     * @param errCode 错误码
     * @param errMsg 错误描述
     */
    @Override
    public void onLayoutError(String errCode, Exception errMsg) {
    }
}
