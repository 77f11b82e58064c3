/*
 * Checks the HTTPS client against a local TLS server. Requests to a listed host return the echoed
 * body, with the status and headers placed in the response map. A host outside the list, or a
 * listed host whose certificate does not name it, gives null. The server echoes the method, URI,
 * body and X-App header, so one string shows that each part of the request arrived. The trusted
 * host list is swapped by reflection and restored in a finally block.
 */
package org.braretro;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stand.Tls;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // 只需 TextUtils, 不启动整个 app
public class HttpsClientTest {

    /** alpha.example:443 上的 HTTPS 服务, 回应 "方法 路径 请求体 X-App" */
    private static HttpsServer serve() {
        return Tls.serve("alpha.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String body = new String(HttpUtils.readStream(ex.getRequestBody()), StandardCharsets.UTF_8);
                byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body
                        + " " + ex.getRequestHeaders().getFirst("X-App")).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("X-Echo", "yes");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
    }

    @Test
    public void answersFromTrustedHostAndRefusesOthers() throws Exception {
        HttpsServer alpha = serve();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-App", "a1");
            Map<String, String> response = new HashMap<>();
            byte[] got = HttpsClient.sendGet("https://alpha.example/ping?x=1", 5000, headers, response);
            assertEquals("GET /ping?x=1  a1", new String(got, StandardCharsets.UTF_8));
            // The status code is stored as a string under the key "status".
            assertEquals("200", response.get("status"));
            // The header sent as X-Echo is read back under X-echo, so the map keys follow the
            // client's own casing.
            assertEquals("yes", response.get("X-echo"));

            // A null response map is accepted when the caller does not need headers.
            got = HttpsClient.sendPost("https://alpha.example/login", "{\"a\":1}".getBytes(StandardCharsets.UTF_8), 5000, headers, null);
            assertEquals("POST /login {\"a\":1} a1", new String(got, StandardCharsets.UTF_8));

            // 同一服务, 以不在名单内的主机名(IP)访问: 被拒绝.
            // (JDK 的 HttpsURLConnection 只在证书主机名不符时才询问 HostnameVerifier, 故不用证书含有的 localhost)
            response.clear();
            // An IP that is not in the list makes both methods return null.
            assertNull(HttpsClient.sendGet("https://127.0.0.2/ping", 5000, null, response));
            assertNull(HttpsClient.sendPost("https://127.0.0.2/login", new byte[]{1}, 5000, null, response));
            // Refused requests put nothing into the response map, not even a status.
            assertTrue(response.isEmpty());

            // 名单内的主机, 出示的证书却是签发给其他域名的(证书里没有这个地址): 同样被拒绝
            Field hosts = HttpsClient.class.getDeclaredField("trustedHosts");
            hosts.setAccessible(true);
            Object listed = hosts.get(null);
            // Listing the IP makes the name check pass, so a refusal here comes only from the
            // certificate not covering 127.0.0.2.
            hosts.set(null, new String[]{"127.0.0.2"});
            try {
                assertNull(HttpsClient.sendGet("https://127.0.0.2/ping", 5000, null, null));
            } finally {
                // Restored so that other tests see the original list.
                hosts.set(null, listed);
            }
        } finally {
            alpha.stop(0);
        }
    }
}
