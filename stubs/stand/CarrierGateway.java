// Stand-in for the carriers' network side (not served by any registry here): China Mobile's one-key
// gateway that CmccOneKeyProvider reaches over the cellular network (its supplier_url), on
// https://delta.example:443, and the carriers' token office the carrier SDK stand-ins share
// (which SIM the device holds, the masked number, the tokens a carrier issues to a registered app).
package stand;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CarrierGateway {
    public static final String HOST = "delta.example";
    /** CmccOneKeyProvider 的 supplier_url */
    public static final String URL = "https://" + HOST + "/openapi/onekey/getSessionId";
    /** SIM 的运营商（与 operator_type 一致）：无 SIM 为 null，"0" 为其他运营商 */
    public static final String CMCC = "1", CTCC = "2", CUCC = "3";

    private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private volatile Context device;
    private HttpsServer server;

    public static CarrierGateway start() {
        CarrierGateway g = new CarrierGateway();
        g.server = Tls.serve(HOST, g::handle);
        return g;
    }

    public void stop() {
        server.stop(0);
    }

    /** 开发者后台：登记应用的 appId、appKey 与客户号 */
    public void register(String appId, String appKey, String custId) {
        apps.put(appId, new String[]{appKey, custId});
    }

    /** 手机接入运营商网络：网关按其 SIM 认出蜂窝网络上来的请求的号码（null 为未接入） */
    public void attach(Context device) {
        this.device = device;
    }

    /** 收到的请求，每条 "POST 路径 appId=… seqId=… 请求体" */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange ex) {
        try {
            String body = new String(Tls.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String appId = ex.getRequestHeaders().getFirst("appId");
            String sign = ex.getRequestHeaders().getFirst("Authorization");
            String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                    + " appId=" + appId + " seqId=" + ex.getRequestHeaders().getFirst("seqId") + " " + body;
            received.add(line);
            System.out.println("[carrier-gateway] " + line);
            JSONObject resp = answer(ex.getRequestURI().getPath(), appId, sign, body);
            byte[] out = resp.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(URL.endsWith(ex.getRequestURI().getPath()) ? 200 : 404, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String path, String appId, String sign, String body) throws Exception {
        JSONObject r = new JSONObject();
        String[] app = appId == null ? null : apps.get(appId);
        Context d = device;
        String subscriber = d != null && CMCC.equals(operatorOf(d)) ? numberOf(d) : null;
        String custId = new JSONObject(body.isEmpty() ? "{}" : body).optString("custId");
        long signedAt = app == null ? -1 : signedAt(appId, app[0], sign);
        if (!URL.endsWith(path)) {
            return r.put("code", "103412").put("msg", "无效的请求");
        } else if (app == null) {
            return r.put("code", "103119").put("msg", "appid不存在");
        } else if (signedAt < 0 || Math.abs(System.currentTimeMillis() - signedAt) > 600000L) {
            return r.put("code", "103101").put("msg", "请求签名错误");
        } else if (!app[1].equals(custId)) {
            return r.put("code", "103412").put("msg", "无效的请求");
        } else if (TextUtils.isEmpty(subscriber)) {
            return r.put("code", "103111").put("msg", "网关IP错误");
        }
        return r.put("code", "103000").put("msg", "success")
                .put("data", new JSONObject().put("sessionId", issueToken(CMCC, appId, subscriber)));
    }

    // 签名 = hex(AES/ECB(appId + 毫秒时间, md5(appKey)[3,19)))；返回签名时间，不符为 -1
    private static long signedAt(String appId, String appKey, String sign) {
        try {
            String key = Tls.hex(MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8))).substring(3, 19);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] raw = new byte[sign.length() / 2];
            for (int i = 0; i < raw.length; i++) raw[i] = (byte) Integer.parseInt(sign.substring(2 * i, 2 * i + 2), 16);
            String plain = new String(c.doFinal(raw), StandardCharsets.UTF_8);
            return plain.startsWith(appId) ? Long.parseLong(plain.substring(appId.length())) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // ---- 各运营商共用：设备所插 SIM、号码掩码、令牌 ----

    /** 设备 SIM 所属运营商：CMCC/CTCC/CUCC，"0" 为其他运营商，无 SIM 为 null */
    public static String operatorOf(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY || TextUtils.isEmpty(op)) {
            return null;
        }
        if (op.matches("4600[02478]")) return CMCC;
        if (op.matches("460(03|05|11)")) return CTCC;
        if (op.matches("460(01|06|09)")) return CUCC;
        return "0";
    }

    /** 设备的本机号码（不含 +86） */
    public static String numberOf(Context context) {
        String n = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        return n == null ? null : n.replaceFirst("^\\+?86", "");
    }

    /** 138****0000 */
    public static String mask(String number) {
        return number == null || number.length() < 7 ? number : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /** 运营商为 appId 签发的号码令牌，由 appId、号码与时间生成 */
    public static String issueToken(String operator, String appId, String number) {
        long now = System.currentTimeMillis();
        try {
            String t = "STsid" + operator + Tls.hex(MessageDigest.getInstance("SHA-256")
                    .digest((appId + "|" + number + "|" + now + "|" + tokens.size()).getBytes(StandardCharsets.UTF_8))).substring(0, 40);
            tokens.put(t, new String[]{operator, appId, number, String.valueOf(now)});
            return t;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 服务端换号：令牌对应的 {operator, appId, number, time}，未签发为 null */
    public static String[] redeem(String token) {
        // Tokens in this stub never expire, and the same token can be redeemed any number of
        // times. The carriers' tokens are short-lived and valid for one use only.
        return token == null ? null : tokens.get(token);
    }
}
