/*
 * Robolectric tests for how the game's WebView gets its resources: request interception from app
 * assets, an on-disk cache and a GameServer, the copying of asset files to external storage, and
 * the responses WebResponseUtil builds for each file extension. Each test launches GameActivity
 * through startGame and calls the WebViewClient's shouldInterceptRequest directly. Counting the
 * server's recorded hits tells a cache read from a download.
 */
package com.calvifen.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvifen.base.GameActivity;
import com.calvifen.base.GameJavascript;
import com.calvifen.start.Device;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stand.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {
    /**
     * SetURL receives this root without the trailing slash, and the stored value is expected to
     * end with one.
     */
    private static final String ROOT = "https://gamma.example/res/";
    private static GameServer server;
    private GameActivity game;
    private WebView view;
    private WebViewClient client;

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private GameJavascript startGame() {
        Device.freeStorage();
        WebUtil.HasNetwork = true; // 新进程：在线（前面的测试可能留下断网状态）
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        view = (WebView) game.mGameWebView.getView();
        ShadowWebView web = shadowOf(view);
        client = web.getWebViewClient();
        return (GameJavascript) web.getJavascriptInterface("funjoy");
    }

    private byte[] fetch(String path) throws IOException {
        // A null response means the client leaves the request to the WebView itself.
        WebResourceResponse r = client.shouldInterceptRequest(view, ROOT + path);
        if (r == null) return null;
        try (InputStream in = r.getData()) {
            // try-with-resources closes the response stream once it has been read.
            return in.readAllBytes();
        }
    }

    @Test
    public void gameFilesComeFromAssetsTheCacheOrTheServer() throws Exception {
        GameJavascript page = startGame();
        page.SetURL("https://gamma.example/res");
        File ini = new File(WebUtil.CachePath, "url_cache.ini");
        // SetURL writes the root to url_cache.ini with a trailing slash added.
        assertEquals(ROOT, new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8));
        // 应用assets中的文件，查询参数不影响查找
        assertEquals("application/json", client.shouldInterceptRequest(view, ROOT + "funjob.json?v=1.0.3").getMimeType());
        assertTrue(new String(fetch("funjob.json"), StandardCharsets.UTF_8).contains("\"Channel\""));
        // 缓存未命中：下载、存入缓存，之后从缓存读取
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.put("/res/img/hero.png", png);
        int hits = server.received.size();
        assertArrayEquals(png, fetch("img/hero.png"));
        File cached = new File(WebUtil.CachePath, "img/hero.png");
        assertArrayEquals(png, Files.readAllBytes(cached.toPath()));
        assertArrayEquals(png, fetch("img/hero.png"));
        // Only the first fetch reached the server; the second was read from the cache.
        assertEquals(hits + 1, server.received.size());
        // 404只请求一次；缓存目录之外的路径不处理
        assertNull(fetch("img/none.png"));
        assertNull(fetch("img/none.png"));
        // A path that climbs out of the cache directory is not handled at all.
        assertNull(fetch("img/../../../escape.png"));
        // Two hits in total so far: the download of hero.png and a single request for none.png;
        // the escaping path caused none.
        assertEquals(hits + 2, server.received.size());
        // 清缓存后重新下载
        page.CleanCache();
        assertFalse(cached.exists());
        assertArrayEquals(png, fetch("img/hero.png"));
        // After CleanCache the file is downloaded again, which adds one hit.
        assertEquals(hits + 3, server.received.size());
        // SetURL("")：忘记资源根地址，不再从缓存或服务器取
        page.SetURL("");
        assertFalse(ini.exists());
        assertNull(fetch("img/hero.png"));
        // Once the root is forgotten the ini file is gone, and no hit is added.
        assertEquals(hits + 3, server.received.size());
    }

    @Test
    public void assetFileCopiesToExternalStorageOrFailsWithNull() throws Exception {
        startGame();
        FileUtil.Init(game);
        File copied = new File(FileUtil.GetFilePath("funjob.json"));
        assertArrayEquals(FileUtil.ReadFile("funjob.json"), Files.readAllBytes(copied.toPath()));
        // 外部存储写不进去（目标目录的位置被一个文件占着）
        File dir = copied.getParentFile();
        // Deleting the copy and its directory, then creating a file where the directory was, makes
        // the next copy fail, so GetFilePath returns null.
        assertTrue(copied.delete() && dir.delete() && dir.createNewFile());
        assertNull(FileUtil.GetFilePath("funjob.json"));
    }

    /**
     * Builds a response from a stream and an extension and checks the type, encoding and headers;
     * every response must have status 200, a wildcard CORS header and a cache age of 2592000 s,
     * that is 30 × 86400 s or 30 days.
     */
    private static void assertType(String ext, String mime, String encoding, boolean ranges) {
        com.tencent.smtt.export.external.interfaces.WebResourceResponse r =
                WebResponseUtil.Create(new ByteArrayInputStream(new byte[1]), ext);
        assertEquals(ext, mime, r.getMimeType());
        assertEquals(ext, encoding, r.getEncoding());
        assertEquals(200, r.getStatusCode());
        Map<String, String> h = r.getResponseHeaders();
        // Range support is expected only for the binary types, not for json or text.
        assertEquals(ext, ranges ? "bytes" : null, h.get("Accept-Ranges"));
        assertEquals("*", h.get("Access-Control-Allow-Origin"));
        assertEquals("max-age=2592000", h.get("Cache-Control"));
    }

    @Test
    public void assetResponsesByExtensionWithTheQueryDropped() {
        startGame();
        assertType(".png", "image/png", null, true);
        assertType(".jpge", "image/jpeg", null, true);
        assertType(".fnt", "application/json", "UTF-8", false);
        assertType(".txt", "text/html", "UTF-8", false);
        assertType(".pack", "application/octet-stream", "gzip", true);
        assertType(".mp3", "audio/mpeg", null, true);
        assertType(".wav", "audio/wav", null, true);
        // An extension with no mapping gives null instead of a response.
        assertNull(WebResponseUtil.Create(new ByteArrayInputStream(new byte[1]), ".exe"));
        // Init sets the root so the URL form can map a URL to an asset: the query is dropped, and
        // a name without an extension or one not found in assets gives null.
        WebResponseUtil.Init(ROOT);
        assertNotNull(WebResponseUtil.Create(ROOT + "funjob.json?t=1"));
        assertNull(WebResponseUtil.Create(ROOT + "funjob"));
        assertNull(WebResponseUtil.Create(ROOT + "other.json?t=1"));
    }
}
