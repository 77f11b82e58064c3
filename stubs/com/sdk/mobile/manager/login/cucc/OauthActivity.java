// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the SDK's auth page (China Unicom): the masked number (getMobile()) and its login (login()).
package com.sdk.mobile.manager.login.cucc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.manager.login.manager.UiConfig;

public class OauthActivity extends Activity {
    private CheckBox protocol;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiConfig config = SDKManager.pageShown();
        if (config == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(config.isAdapterSystemBar());
        TextView number = new TextView(this);
        number.setText(getMobile());
        root.addView(number);
        if (config.isShowProtocolBox()) {
            protocol = new CheckBox(this);
            protocol.setText("同意《认证服务协议》");
            root.addView(protocol);
        }
        if (config.isShowLoading()) {
            loading = new ProgressBar(this);
            loading.setVisibility(View.GONE);
            root.addView(loading);
        }
        Button button = new Button(this);
        button.setText("本机号码一键登录");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        root.addView(button);
        setContentView(root);
    }

    /** 掩码号码 */
    public String getMobile() {
        return SDKManager.pageMobile();
    }

    /** 登录：取授权码并回调授权页的监听 */
    public void login() {
        if (protocol != null && !protocol.isChecked()) {
            Toast.makeText(this, "请先同意认证服务协议", Toast.LENGTH_SHORT).show();
            return;
        }
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
        SDKManager.pageResult(true);
    }

    @Override
    public void onBackPressed() {
        SDKManager.pageResult(false);
        super.onBackPressed();
    }
}
