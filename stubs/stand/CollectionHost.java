// Stand-in for the uc channel analytics collection host (https://beta.example, not served from here): takes the
// uploads of com.elsavia.tagent.TagentUploader (POST /collect?qid&rid&chk&zip&enc, body gzip then AES/CBC with the
// SDK's agreed secret), checks chk, undoes the encryption and compression, keeps and prints each event line with its
// common parameters and answers {"status":0}; a request it cannot read gets another status. POST /session (from
// com.elsavia.service.detect.SessionSender, `app_id=..`utdid=..`st=..``) is kept and answered with the device's
// session count, whether it is the device's first session, and vip = the device has a successful pay line here.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CollectionHost {
    public static final String HOST = "beta.example";
    /** the secret the SDK encrypts with (GismSDK.SECRET) and the checksum salt (TagentUploader) */
    static final String SECRET = "gism-tagent-7f3a";
    static final String SALT = "CHECKSUM_SALT_PLACEHOLDER";

    /** event lines as received, each `key=value`` pairs: the common parameters, then the event */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    /** query strings of the uploads it accepted */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    /** sessions as received (app_id, utdid, st) */
    public final List<Map<String, String>> sessions = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** why each refused request was refused */
    public final List<String> refused = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer server;

    public static CollectionHost start() {
        CollectionHost h = new CollectionHost();
        h.server = Tls.serve(HOST, h::handle);
        return h;
    }

    public void stop() {
        server.stop(0);
    }

    /** @return the lines parsed into key -> value, in arrival order */
    public List<Map<String, String>> events() {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines) {
                out.add(parse(line));
            }
        }
        return out;
    }

    /** `a=1`b=2`` -> {a=1, b=2} */
    public static Map<String, String> parse(String line) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : line.split("`")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        byte[] body = Tls.readAll(ex.getRequestBody());
        String answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IllegalArgumentException("method " + ex.getRequestMethod());
            }
            answer = path.equals("/session") ? session(new String(body, StandardCharsets.UTF_8)) : collect(path, query, body);
        } catch (Exception e) {
            refused.add(path + ": " + e.getMessage());
            System.out.println("[collection] " + ex.getRequestMethod() + " " + path + " refused: " + e.getMessage());
            answer = "{\"status\":" + (e instanceof SecurityException ? 2 : 1) + ",\"msg\":\"" + e.getMessage() + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String collect(String path, String query, byte[] body) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : String.valueOf(query).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        String qid = q.get("qid");
        if (qid == null || qid.length() < 3) {
            throw new IllegalArgumentException("no qid");
        }
        String salted = qid + SALT;
        if (!md5Hex((salted.substring(3) + salted.substring(0, 3)).getBytes(StandardCharsets.UTF_8)).equals(q.get("chk"))) {
            throw new SecurityException("bad chk");
        }
        if (q.containsKey("enc")) {
            if (!"aes".equals(q.get("enc"))) {
                throw new IllegalArgumentException("enc " + q.get("enc"));
            }
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(SECRET.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(body, 0, 16));
            body = c.doFinal(body, 16, body.length - 16);
        }
        if ("1".equals(q.get("zip"))) {
            body = Tls.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        List<String> got = new ArrayList<>();
        for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                got.add(line);
            }
        }
        if (got.isEmpty()) {
            throw new IllegalArgumentException("no lines");
        }
        System.out.println("[collection] POST " + path + "?" + query + " " + got.size() + " lines");
        for (String line : got) {
            System.out.println("[collection]   " + line);
        }
        queries.add(query);
        lines.addAll(got);
        return "{\"status\":0}";
    }

    private String session(String body) {
        Map<String, String> s = parse(body.trim());
        String device = s.get("utdid");
        if (device == null || device.isEmpty() || !String.valueOf(s.get("st")).matches("\\d+")) {
            throw new IllegalArgumentException("bad session " + body);
        }
        int count = 1;
        synchronized (sessions) {
            for (Map<String, String> old : sessions) {
                if (device.equals(old.get("utdid"))) {
                    count++;
                }
            }
            sessions.add(s);
        }
        boolean vip = false;
        for (Map<String, String> e : events()) {
            vip |= device.equals(e.get("utdid")) && "pay".equals(e.get("ev_ac")) && "1".equals(e.get("pay_suc"));
        }
        System.out.println("[collection] POST /session " + body.trim() + " -> count " + count + (vip ? " vip" : ""));
        return "{\"status\":0,\"count_time\":" + count + ",\"vip\":" + vip + ",\"init\":" + (count == 1) + "}";
    }

    private static byte[] md5(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String md5Hex(byte[] data) throws IOException {
        return Tls.hex(md5(data));
    }
}
