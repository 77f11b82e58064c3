/*
 * Wraps org.braretro.HttpsClient for POST requests. postSync blocks the caller and returns the
 * UTF-8 body, or null when HttpsClient returns nothing. post and postEncrypted run postSync on a
 * new daemon thread and report through HttpCallback. postEncrypted sends its body as text/plain
 * and decrypts the reply with the SDK AES key before calling back. All callbacks run on that
 * background thread.
 */
package org.ox.ui.statusbar;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.braretro.HttpsClient;
import org.ox.sdk.OxSdk;
import org.ox.sdk.log.Logger2;
import org.ox.ui.statusbar.token.AesUtils;

/**
 * SDK的HTTPS请求（经 org.braretro.HttpsClient）；异步请求在后台线程执行并回调
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * 请求回调；失败时默认以 null 结果回调 onSuccess，由调用方按无数据处理
     */
    public abstract static class HttpCallback {
        public abstract void onSuccess(String result, Map<String, String> headers);

        public void onFailure(String error, Map<String, String> headers) {
            // Default failure handling calls onSuccess(null, headers), so subclasses that don't
            // override onFailure must accept a null result.
            Logger2.warn(TAG, "request failed: " + error);
            onSuccess(null, headers);
        }
    }

    /**
     * 标记请求体已用 aes_key 加密（服务端以同一密钥加密应答）
     */
    public static String wrapUrl(String url) {
        // Picks ? or & depending on whether a query already exists: "a?x=1" becomes
        // "a?x=1&encrypt=1".
        return url + (url.contains("?") ? "&" : "?") + "encrypt=1";
    }

    public static String postSync(String url, String body, int timeoutMs, Map<String, String> headers, Map<String, String> outHeaders) {
        Map<String, String> h = new HashMap<>();
        // Default JSON content type; an entry in headers replaces it, as plainText does for
        // encrypted bodies.
        h.put("Content-Type", "application/json;charset=UTF-8");
        if (headers != null) {
            h.putAll(headers);
        }
        Logger2.debug(TAG, "POST " + url);
        byte[] resp = HttpsClient.sendPost(url, body == null ? null : body.getBytes(StandardCharsets.UTF_8), timeoutMs, h, outHeaders);
        return resp == null ? null : new String(resp, StandardCharsets.UTF_8);
    }

    public static void post(String url, String body, int timeoutMs, HttpCallback cb) {
        send(url, body, timeoutMs, null, cb);
    }

    /**
     * body 已由调用方加密（uid + 密文）；应答以 aes_key 解密后回调
     */
    public static void postEncrypted(String url, String body, int timeoutMs, HttpCallback cb) {
        send(url, body, timeoutMs, OxSdk.getInstance().getAesKey(), cb);
    }

    private static void send(final String url, final String body, final int timeoutMs, final String aesKey, final HttpCallback cb) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> headers = new HashMap<>();
                // Response headers are collected into headers and passed to both the success and
                // failure callbacks.
                String result = postSync(url, body, timeoutMs, aesKey == null ? null : plainText(), headers);
                if (result == null) {
                    cb.onFailure("no response from " + url, headers);
                    return;
                }
                // Only postEncrypted supplies a key; a decryption error goes to onFailure instead
                // of passing the ciphertext on.
                if (aesKey != null) {
                    try {
                        result = AesUtils.decrypt(result.trim(), aesKey, "AES/ECB/PKCS5Padding");
                    } catch (Exception e) {
                        cb.onFailure("undecryptable response: " + e, headers);
                        return;
                    }
                }
                cb.onSuccess(result, headers);
            }
        }, "OxHttp");
        // Daemon, so a pending request doesn't keep the process from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static Map<String, String> plainText() {
        Map<String, String> h = new HashMap<>();
        h.put("Content-Type", "text/plain;charset=UTF-8");
        return h;
    }
}
