/*
 * Chrome client that calls GameActivity.removeSplash whenever a page reports full load progress.
 */
package com.calvifen.base;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/*
 * 网页的Chrome客户端：加载进度到100时关闭splash
 */
public class GameWebChromeClient extends WebChromeClient {
    private GameActivity gameActivity;

    public GameWebChromeClient(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        super.onProgressChanged(webView, progress);
        // Every callback at 100 or above calls removeSplash, so it runs again on later page loads.
        if (progress >= 100) gameActivity.removeSplash();
    }
}
