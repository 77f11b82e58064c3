/*
 * Sends one session record to the /session path of TagentUtils.host on a new background thread,
 * and reports the server's reply through Callback on the main thread. The request body is built
 * from CommonParams values, so app_id and utdid are non-empty only after CommonParams has been
 * initialized. post performs a blocking HTTP POST and returns the response body as a UTF-8 string.
 */
package com.elsavia.service.detect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elsavia.tagent.CommonParams;
import com.elsavia.tagent.TagentUtils;
import com.elsavia.tool.DebugLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 把会话（设备、app 与开始时间）发到采集服务器的 /session，服务器回复这台设备的会话次数、是否付费用户、是否首次会话
 */
public final class SessionSender {

    public interface Callback {
        void onResult(long countTime, boolean isVip, boolean isInit);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SessionSender(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 在后台线程发送（失败重试 3 次），结果在主线程回调 */
    public void send(final long sessionStart, final Callback cb) {
        final String url = "https://" + TagentUtils.host(context) + "/session";
        // As an example, with sessionStart 1000 the body ends with "st=1000`", after the app_id
        // and utdid pairs.
        final String body = CommonParams.formatParam("app_id") + CommonParams.formatParam("utdid") + "st=" + sessionStart + "`";
        new Thread(() -> {
            // At most three attempts are made, back to back with no delay; if all three fail, the
            // callback is never called.
            for (int retry = 3; retry > 0; retry--) {
                try {
                    final JSONObject result = new JSONObject(post(url, body));
                    // A reply that is not JSON or has no status throws and counts as a failed
                    // attempt, just like a non-zero status.
                    if (result.getInt("status") == 0) {
                        // optLong and optBoolean return 0 and false for missing fields.
                        mainHandler.post(() -> cb.onResult(result.optLong("count_time"), result.optBoolean("vip"),
                                result.optBoolean("init")));
                        return;
                    }
                    DebugLog.logWithTag("SessionSender", "refused: " + result);
                } catch (Exception e) {
                    DebugLog.logWithTag("SessionSender", "send failed: " + e);
                }
            }
        }, "SessionSender").start();
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // getInputStream throws for HTTP error statuses, and send catches that as a failed
            // attempt.
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    bos.write(buf, 0, n);
                }
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // disconnect runs on both success and failure, so the connection is released either
            // way.
            conn.disconnect();
        }
    }
}
