// Stand-in for China Mobile's number-auth SDK (com.cmic.sso.sdk, not served by any registry here):
// the SDK's auth page: the masked number (field n), the privacy box and the login button (id 0x4444).
package com.cmic.sso.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.sso.sdk.AuthThemeConfig;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.LoginClickListener;

public class LoginAuthActivity extends Activity implements View.OnClickListener {
    private static final int LOGIN_BUTTON = 0x4444;

    private AuthnHelper helper;
    private CheckBox privacy;
    private String n;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = AuthnHelper.getInstance(this);
        n = helper.pageShown();
        if (n == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView number = new TextView(this);
        number.setText(n);
        privacy = new CheckBox(this);
        privacy.setText("同意《中国移动认证服务条款》");
        privacy.setChecked(helper.getAuthThemeConfig().isPrivacyState());
        Button login = new Button(this);
        login.setId(LOGIN_BUTTON);
        login.setText("本机号码一键登录");
        login.setOnClickListener(this);
        root.addView(number);
        root.addView(privacy);
        root.addView(login);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != LOGIN_BUTTON) {
            return;
        }
        if (!privacy.isChecked()) {
            Toast.makeText(this, "请勾选同意服务条款", Toast.LENGTH_SHORT).show();
            return;
        }
        AuthThemeConfig config = helper.getAuthThemeConfig();
        LoginClickListener l = config.getLogBtnClickListener();
        if (l != null) {
            l.onLoginClickStart(this, null);
        }
        org.json.JSONObject r = helper.pageResult(true);
        if (l != null) {
            l.onLoginClickComplete(this, r);
        }
    }

    @Override
    public void onBackPressed() {
        helper.pageResult(false);
        super.onBackPressed();
    }
}
