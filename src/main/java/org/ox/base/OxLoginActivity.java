package org.ox.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * SDK 自带的一键登录授权页。
 * 页面内容由 LoginAuthController 在 onResume 时按 OxLoginThemeConfig 加载，这里只提供无标题的窗口。
 */
public class OxLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
