package com.calvifen.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.calvifen.tools.Logger;
import com.calvifen.tools.WebUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class GameWebViewClient extends WebViewClient {
    private static final String TAG = "GameWebViewClient";
    private GameActivity gameActivity;

    public GameWebViewClient(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Logger.d(TAG, "shouldOverrideUrlLoading：" + url);
        try {
            // 微信h5支付页面需带Referer加载
            if (url != null && url.startsWith("https://wx.tenpay.com")) {
                final Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "http://api.dcoopay.com");
                webView.loadUrl(url, extraHeaders);
                return true;
            }
            else if (url != null && url.startsWith("weixin://")) {
                //微信专用
                Logger.d(TAG, "调起微信支付：" + url);
                final  Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // The intent is final so the Runnable can capture it, and the launch is posted
                // through gameActivity onto the UI thread.
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getContext().startActivity(intent);
                    }
                });
                return true;
            }

            else if (url.startsWith("alipays://")) {
                Logger.d(TAG, "调起支付宝支付：" + url);
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getContext().startActivity(intent);
                    }
                });
                return true;
            }

            // Every other URL loads in this same view, so links never open an outside browser;
            // URLs containing tel: are dropped.
            if (url != null && !url.contains("tel:")) {
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            // Any exception while handling the URL shows this toast and is logged.
            Toast.makeText(gameActivity, "调起支付应用失败", Toast.LENGTH_LONG).show();
            Logger.d(TAG, "调起支付失败");
        }
        // Always true, so the engine never navigates by itself; each URL is either loaded above or
        // ignored.
        return true;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        // removeSplash also runs at page finish, so whichever event comes first dismisses the
        // splash, and later page loads call it again.
        gameActivity.removeSplash();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // The elapsed time is now minus gameActivity.mStartTime; for example, a start at t and a
        // finish at t+1500 logs 1500.
        Logger.d(TAG, "页面加载完成" + (System.currentTimeMillis() - gameActivity.mStartTime) + "毫秒：" + url);
        gameActivity.removeSplash();
        CookieManager cookieManager = CookieManager.getInstance();
        //允许接收cookie，包括第三方cookie
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.setAcceptCookie(true);
        if (GameApplication.isInDebug) {
            String cookieToken = cookieManager.getCookie(url);
            Toast.makeText(gameActivity, "cookieToken:" + cookieToken, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // A null result from WebUtil means it has no local response, so the engine fetches the URL
        // normally.
        WebResourceResponse response=WebUtil.CreateResponse(url);
        if (response == null)
            return super.shouldInterceptRequest(webView, url);
        else
            return response;
    }
}
