// Stand-in for the game's web and pay server (https://gamma.example, not reachable from here): serves the game's
// files that the start or a test put in, a plain index.html, 404 for the rest, and the pay hand-off of a payjumpurl
// (https://gamma.example/pay?type=wxpay|alipay&order=<id>&amount=<n>): a 302 to a tenpay page holding the quoted
// weixin:// link (only when the request carries a Referer, as wx.tenpay.com checks) or to an alipay URL whose
// `scheme` parameter holds the alipays:// link, both made from the request.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    public static final String HOST = "gamma.example";
    public static final String BASE = "https://" + HOST;
    private static final String INDEX = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>H5游戏</title></head>\n"
            + "<body><div id=\"game\">loading</div></body></html>\n";

    /** One request as received. */
    public static final class Hit {
        public final String method, uri, referer;

        Hit(String method, String uri, String referer) {
            this.method = method;
            this.uri = uri;
            this.referer = referer;
        }

        @Override
        public String toString() {
            return method + " " + uri + " referer=" + referer;
        }
    }

    public final List<Hit> received = Collections.synchronizedList(new ArrayList<Hit>());
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpsServer server;

    public static GameServer start() {
        GameServer s = new GameServer();
        s.server = Tls.serve(HOST, s::handle);
        System.out.println("[game-server] listening on " + BASE);
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves bytes at a path such as "/res/a.png" (replaces the default index.html for "/index.html"). */
    public void put(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString(), path = ex.getRequestURI().getPath();
        Hit hit = new Hit(ex.getRequestMethod(), uri, ex.getRequestHeaders().getFirst("Referer"));
        received.add(hit);
        System.out.println("[game-server] " + hit);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/pay")) {
                pay(ex, q);
            } else if (path.startsWith("/tenpay/")) {
                String prepay = q.get("prepay_id");
                // This stub only checks that a Referer is present. wx.tenpay.com also requires the
                // Referer's domain to match the one the merchant registered for H5 pay, and shows
                // this same error page when it does not.
                String body = hit.referer == null || prepay == null ? "<p>商家参数格式有误，请联系商家解决</p>"
                        : "<script>var url=\"weixin://wap/pay?prepayid%3D" + prepay + "&package=" + q.get("package") + "\";\n"
                        + "top.location.href=url;</script>";
                send(ex, 200, "text/html; charset=utf-8", html(body));
            } else if (path.startsWith("/alipay/")) {
                send(ex, 200, "text/html; charset=utf-8", html("<p>正在打开支付宝 " + q.get("order") + "</p>"));
            } else {
                byte[] b = files.get(path);
                if (b == null && path.equals("/index.html")) b = INDEX.getBytes(StandardCharsets.UTF_8);
                if (b == null) send(ex, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/octet-stream", b);
            }
        } finally {
            ex.close();
        }
    }

    // 下单跳转：按type与order生成最终支付页的地址
    private void pay(HttpExchange ex, Map<String, String> q) throws IOException {
        String order = q.get("order"), type = q.get("type"), amount = q.containsKey("amount") ? q.get("amount") : "";
        String location;
        if (order == null || order.isEmpty()) location = null;
        else if ("wxpay".equals(type)) location = BASE + "/tenpay/checkmweb?prepay_id=wx" + enc(order) + "&package=" + enc(amount);
        else if ("alipay".equals(type)) location = BASE + "/alipay/h5pay?order=" + enc(order) + "&scheme="
                + enc("alipays://platformapi/startapp?appId=20000125&orderSuffix=" + enc(order) + "&amount=" + enc(amount));
        else location = null;
        if (location == null) {
            send(ex, 400, "text/plain", ("bad order: type=" + type + " order=" + order).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static byte[] html(String body) {
        return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n" + body + "\n</body></html>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
