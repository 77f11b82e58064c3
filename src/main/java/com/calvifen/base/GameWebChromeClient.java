package com.calvifen.base;

import com.calvifen.tools.Logger;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/*
 * 网页的Chrome客户端：加载进度到100时关闭splash，网页控制台输出写入日志
 */
public class GameWebChromeClient extends WebChromeClient {
    private static final String TAG = "GameWebChromeClient";
    private GameActivity gameActivity;

    public GameWebChromeClient(GameActivity gameActivity) {
        this.gameActivity = gameActivity;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        super.onProgressChanged(webView, progress);
        if (progress >= 100) gameActivity.removeSplash();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        Logger.d(TAG, msg.sourceId() + ":" + msg.lineNumber() + " " + msg.message());
        return super.onConsoleMessage(msg);
    }
}
