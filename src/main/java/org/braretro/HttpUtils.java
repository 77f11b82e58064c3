/*
 * Two helpers: one drains an input stream into a byte array and closes it, the other copies a
 * connection's status and headers into a caller-supplied map.
 */
package org.braretro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class HttpUtils {

    /**
     * 读取整个输入流并关闭
     */
    public static byte[] readStream(InputStream in) throws IOException {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads 4096-byte chunks until read returns -1; an empty stream gives a zero-length
            // array, and the finally closes the stream even when a read throws.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * 把状态码和响应头写入调用方的 outResponse (为 null 时不写)
     */
    public static void handleResponse(HttpURLConnection conn, Map<String, String> outResponse, int status) {
        if (outResponse == null) return;
        outResponse.put("status", String.valueOf(status));
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection keeps the status line under a null key, so that entry is skipped;
            // several values are joined with commas, e.g. Set-Cookie values a and b become "a,b".
            if (entry.getKey() == null || entry.getValue() == null) continue;
            StringBuilder value = new StringBuilder();
            for (String v : entry.getValue()) {
                if (value.length() > 0) value.append(",");
                value.append(v);
            }
            outResponse.put(entry.getKey(), value.toString());
        }
    }
}
