/*
 * Builds a full-window dialog in code: a navigation bar, styled from the LoginManager theme
 * config, with a centered page title and a back button, above a WebView that fills the rest. The
 * WebChromeClient copies each page title into the bar, the back key walks WebView history before
 * closing, and dismiss destroys the WebView, so a dismissed instance has no usable page.
 */
package org.ox.auth.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ox.base.OxLoginThemeConfig;
import org.ox.ui.statusbar.DensityUtil;

/**
 * 协议页：按 OxLoginThemeConfig 的协议页主题显示导航栏（返回按钮、网页标题），下方加载协议网页
 */
public class AuthWebDialog extends Dialog {

    private final WebView webView;
    private final TextView titleView;

    public AuthWebDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        // getThemeConfig creates a default config when none was set, so this is never null.
        OxLoginThemeConfig config = LoginManager.getInstance().getThemeConfig();

        // 导航栏
        RelativeLayout navBar = new RelativeLayout(activity);
        navBar.setBackgroundColor(config.getClausePageNavColor());
        titleView = new TextView(activity);
        titleView.setTextColor(config.getClausePageNavTextColor());
        titleView.setSingleLine(true);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        navBar.addView(titleView, titleParams);

        // 返回按钮：图片作背景，上面写“返回”
        TextView backView = new TextView(activity);
        backView.setText("返回");
        backView.setGravity(Gravity.CENTER);
        backView.setTextColor(config.getClausePageNavTextColor());
        // Background priority: a drawable set on the config, then a positive resource id, then the
        // platform close icon.
        if (config.getClausePageBackImgResDrawable() != null) {
            backView.setBackground(config.getClausePageBackImgResDrawable());
        } else if (config.getClausePageBackImgResId() > 0) {
            backView.setBackgroundResource(config.getClausePageBackImgResId());
        } else {
            backView.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        // 44 dp is the fallback for both back-button dimensions and the bar's minimum height; a
        // width or height at or below 0 uses it.
        int defaultSize = DensityUtil.dip2px(activity, 44);
        int width = config.getClausePageBackImgParamsWidth();
        if (width <= 0) width = defaultSize;
        int height = config.getClausePageBackImgParamsHeight();
        // 标题两侧让出返回按钮的宽度，长标题截断而不被按钮盖住
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Equal margins keep the title centered whichever side the button sits on; a 44 dp button
        // on a 360 dp bar leaves 272 dp for the title.
        titleParams.leftMargin = titleParams.rightMargin = width;
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                width, height > 0 ? height : defaultSize);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.addRule(config.isClausePageBackImgAlignParentLeft() ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        navBar.addView(backView, backParams);
        navBar.setMinimumHeight(defaultSize);

        // 网页
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.addView(navBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the WebView all the height left under the bar.
        content.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        if (getWindow() != null) {
            // Makes the dialog window span the screen instead of wrapping its content.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setGravity(Gravity.CENTER);
        }
    }

    public void loadUrl(String url) {
        // The URL stands in as the title until onReceivedTitle reports the page title.
        titleView.setText(url);
        webView.loadUrl(url);
    }

    /**
     * 返回键：网页可后退时后退，否则关闭协议页
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        webView.destroy();
    }
}
