/*
 * A WebView subclass from com.tencent.smtt that hosts the H5 game. Only the (Context,
 * AttributeSet) constructor, the one used for layout inflation, registers the JavaScript bridge
 * and applies the settings; the other constructors just call super and log.
 */
package com.calvifen.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.calvifen.tools.Logger;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;

/*
 * 网页控制器
 */
public class GameWebView extends WebView{

    private static final String TAG = "GameWebView";

    public GameWebView(Context context) {
        super(context);
        Logger.d(TAG, "super(context)");
    }

    public GameWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Logger.d(TAG, "super(context, attributeSet)");

        // The bridge is registered during construction, before any page loads, under the name
        // funjoy that page scripts use.
        this.addJavascriptInterface(new GameJavascript(getContext(),this), "funjoy");//注册与Js交互接口
        initWebViewSetting();
        this.getView().setClickable(true);
    }

    public GameWebView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Logger.d(TAG, "super(context, attributeSet, i)");
    }

    public GameWebView(Context context, AttributeSet attributeSet, int i, boolean b) {
        super(context, attributeSet, i, b);
        Logger.d(TAG, "super(context, attributeSet, i, b)");
    }

    public GameWebView(Context context, AttributeSet attributeSet, int i, Map<String, Object> map, boolean b) {
        super(context, attributeSet, i, map, b);
        Logger.d(TAG, "super(context, attributeSet, i, map, b)");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSetting() {
        // JavaScript must be on for both the game and the funjoy bridge. DOM storage and the app
        // cache under filesDir/cache/ keep game state and assets between runs, and the cache has
        // no size cap (Long.MAX_VALUE).
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);

        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);//允许js自动打开窗口

        webSetting.setAllowFileAccess(true);

        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);

        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);

        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSetting.setMediaPlaybackRequiresUserGesture(false);
        String appCachePath = getContext().getFilesDir().getAbsolutePath() + "/cache/";
        webSetting.setAppCachePath(appCachePath);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setAppCacheEnabled(true);
    }
}
