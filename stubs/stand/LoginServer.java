// Stand-in for the one-key login SDK's login server (https://alpha.example, not served by any registry here):
// Developer/init checks the app id and its signed secret against the apps it knows and hands out the session
// (app_token, uid, aes_key, server time), the extra service path_prepare_login and the carrier channels it
// enables; fetchOneKeyConfig gives CmccOneKeyProvider its gateway config; prepareLogin (body encrypted with the
// session's aes_key) answers the masked number the request's device environment carries; createAccessToken
// redeems the carrier token at the carriers' token office and issues an access_token made from it; Log/uploadLog
// keeps the SDK's log lines. Every request but init must carry a valid app_token and temp_code.
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginServer {
    public static final String HOST = "alpha.example";
    public static final String PATH_INIT = "/req/api/client/Developer/init";
    public static final String PATH_ONE_KEY_CONFIG = "/req/api/client/Sdk/fetchOneKeyConfig";
    public static final String PATH_PREPARE_LOGIN = "/req/api/client/Sdk/prepareLogin";
    public static final String PATH_ACCESS_TOKEN = "/req/api/client/Sdk/createAccessToken";
    public static final String PATH_LOG = "/req/api/client/Log/uploadLog";

    /** 登录服务器为一个运营商通道下发的供应商凭证 */
    public static final class Supplier {
        public final String provider, operatorType, appId, appKey, appSecret, tag, channelTag;

        Supplier(String provider, String operatorType, String appId, String appKey, String appSecret, String tag, String channelTag) {
            this.provider = provider;
            this.operatorType = operatorType;
            this.appId = appId;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.tag = tag;
            this.channelTag = channelTag;
        }
    }

    public static final Supplier CMCC_SDK = new Supplier("CmccSdkProvider", "1", "300012001", "cmccSdkKey01", "cmccSdkSecret01", "Cmcc_Onekey", "");
    public static final Supplier CMCC_ONE_KEY = new Supplier("CmccOneKeyProvider", "1", "300012002", "cmccFsKey02", "cmccFsSecret02", "FinancialShield_Onekey_Cmcc", "financialshield");
    public static final Supplier UNICOM_SDK = new Supplier("UnicomAuth", "3", "99166001", "cuccSdkKey01", "cuccSdkSecret01", "Cucc_Onekey", "");
    public static final Supplier UNICOM_XIAOWO = new Supplier("UnicomAuthProvider", "3", "99166002", "cuccZwKey02", "cuccZwSecret02", "Xiaowo_Onekey_Cucc", "zw");
    public static final Supplier TELECOM_SDK = new Supplier("TelecomAuth", "2", "8138001", "ctccSdkKey01", "ctccSdkSecret01", "Ctcc_Onekey", "");
    public static final Supplier TELECOM_CT = new Supplier("TelecomAuthProvider", "2", "8138002", "ctccAcKey02", "ctccAcSecret02", "Ctcc_Account_Onekey", "");
    public static final List<Supplier> SUPPLIERS = Collections.unmodifiableList(Arrays.asList(
            CMCC_SDK, CMCC_ONE_KEY, UNICOM_SDK, UNICOM_XIAOWO, TELECOM_SDK, TELECOM_CT));
    /** CmccOneKeyProvider 在移动网关（CarrierGateway）的客户号 */
    public static final String CMCC_CUST_ID = "FS20001";

    /** 收到的一个请求（加密请求体为解密后的 JSON） */
    public static final class Hit {
        public final String path;
        public final JSONObject body;

        Hit(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    public final List<Hit> received = new CopyOnWriteArrayList<>();
    /** 上传的日志行 */
    public final List<String> logs = new CopyOnWriteArrayList<>();

    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();   // uid -> {appId, appToken, aesKey}
    private final Map<String, String> issued = new ConcurrentHashMap<>();       // access_token -> 号码
    private volatile List<Supplier> enabled = Arrays.asList(CMCC_ONE_KEY, UNICOM_XIAOWO, TELECOM_CT);
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public static LoginServer start() {
        LoginServer s = new LoginServer();
        s.server = Tls.serve(HOST, s::handle);
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** 开发者后台：登记应用 */
    public void knowApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    /** init 下发的通道（按 Supplier.provider 名，依次；默认 CmccOneKeyProvider、UnicomAuthProvider、TelecomAuthProvider） */
    public void useProviders(String... providerSimpleNames) {
        List<Supplier> list = new ArrayList<>();
        for (String name : providerSimpleNames) {
            list.add(supplier(name));
        }
        enabled = list;
    }

    public static Supplier supplier(String providerSimpleName) {
        for (Supplier s : SUPPLIERS) {
            if (s.provider.equals(providerSimpleName)) {
                return s;
            }
        }
        throw new IllegalArgumentException("no provider " + providerSimpleName);
    }

    /** 收到的、路径为 path 的请求体 */
    public List<JSONObject> received(String path) {
        List<JSONObject> out = new ArrayList<>();
        for (Hit h : received) {
            if (h.path.equals(path)) {
                out.add(h.body);
            }
        }
        return out;
    }

    /** access_token 对应的本机号码，未签发为 null */
    public String phoneOf(String accessToken) {
        return accessToken == null ? null : issued.get(accessToken);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            boolean encrypted = query != null && query.contains("encrypt=1");
            String raw = new String(Tls.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String[] session = encrypted && raw.length() > 8 ? sessions.get(raw.substring(0, 8)) : null;
            JSONObject body;
            try {
                body = new JSONObject(session != null ? aes(Cipher.DECRYPT_MODE, raw.substring(8), session[2]) : raw);
            } catch (Exception e) {
                body = new JSONObject();
            }
            received.add(new Hit(path, body));
            System.out.println("[login-server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            JSONObject resp = answer(path, body);
            int status = resp == null ? 404 : 200;
            if (resp == null) {
                resp = code("00009", "请求失败");
            }
            String text = resp.toString();
            if (encrypted) {
                text = session == null ? "" : aes(Cipher.ENCRYPT_MODE, text, session[2]);
            }
            byte[] out = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", encrypted ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException {
        if (PATH_INIT.equals(path)) {
            return init(body);
        }
        if (!Arrays.asList(PATH_ONE_KEY_CONFIG, PATH_PREPARE_LOGIN, PATH_ACCESS_TOKEN, PATH_LOG).contains(path)) {
            return null;
        }
        String[] session = session(body);
        if (session == null) {
            return code("15002", "appToken 无效,错误");
        } else if (!tempCodeValid(body)) {
            return code("20124", "temp_code错误");
        } else if (PATH_LOG.equals(path)) {
            JSONArray lines = body.optJSONArray("logs");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                logs.add(lines.optString(i));
            }
            return code("00000", "成功");
        } else if (PATH_ACCESS_TOKEN.equals(path)) {
            return accessToken(body);
        } else if (!enabled.contains(CMCC_ONE_KEY)) {
            return code("65039", "没有配置移动运营商能力");
        } else if (PATH_ONE_KEY_CONFIG.equals(path)) {
            JSONObject conf = new JSONObject().put("supplier_url", CarrierGateway.URL).put("supplier_app_id", CMCC_ONE_KEY.appId)
                    .put("supplier_app_key", CMCC_ONE_KEY.appKey).put("supplier_cust_id", CMCC_CUST_ID);
            return code("00000", "成功").put("result", encode(conf.toString())).put("is_prepare_login", "1");
        }
        // prepareLogin：请求所带设备环境中的本机号码，掩码后下发
        JSONObject extra = body.optJSONObject("extra");
        String number = extra == null ? "" : extra.optString("mobile").replaceFirst("^\\+?86", "");
        if (extra == null || !"1".equals(extra.optString("operator_type"))) {
            return code("55020", "异网取号失败");
        } else if (number.isEmpty()) {
            return code("21038", "获取手机号失败");
        }
        return code("00000", "成功").put("text", encode(CarrierGateway.mask(number)));
    }

    private JSONObject init(JSONObject body) throws JSONException {
        String appId = body.optString("app_id");
        String secret = apps.get(appId);
        long timestamp = body.optLong("timestamp");
        if (secret == null) {
            return code("11001", "appID 错误");
        } else if (!md5(appId + secret + timestamp).equals(body.optString("sign"))) {
            return code("14023", "开发者验证失败");
        } else if (Math.abs(System.currentTimeMillis() - timestamp) > 600000L) {
            return code("00116", "请求签名超时");
        }
        String uid = String.valueOf(10000000 + sessions.size());
        String[] session = {appId, randomText(32), randomText(16)};
        sessions.put(uid, session);
        JSONArray channels = new JSONArray();
        for (Supplier s : enabled) {
            channels.put(new JSONObject().put("supplier_tag", s.tag).put("supplier_app_id", s.appId).put("supplier_app_key", s.appKey)
                    .put("supplier_app_secret", s.appSecret).put("channel_tag", s.channelTag));
        }
        JSONObject data = new JSONObject().put("app_token", session[1]).put("uid", uid).put("aes_key", session[2])
                .put("server_time", System.currentTimeMillis())
                .put("services", new JSONObject().put("path_prepare_login", PATH_PREPARE_LOGIN))
                .put("channels", channels);
        return code("00000", "成功").put("data", data);
    }

    // 运营商令牌在令牌处兑换：须由该通道的供应商 appId 为同一运营商签发
    private JSONObject accessToken(JSONObject body) throws JSONException {
        String devToken = body.optString("dev_token");
        String[] redeemed = CarrierGateway.redeem(devToken);
        Supplier supplier = null;
        for (Supplier s : enabled) {
            if (s.tag.equals(body.optString("supplier_tag"))) {
                supplier = s;
            }
        }
        if (devToken.isEmpty() || supplier == null) {
            return code("00001", "参数错误");
        } else if (redeemed == null || !redeemed[0].equals(supplier.operatorType) || !redeemed[1].equals(supplier.appId)
                || !supplier.operatorType.equals(body.optString("operator_type"))) {
            return code("00996", "token 无效");
        }
        String token = "OXAT" + sha256(body.optString("app_id") + "|" + body.optString("uid") + "|" + redeemed[0] + "|" + redeemed[2] + "|" + devToken).substring(0, 40);
        issued.put(token, redeemed[2]);
        return code("00000", "成功").put("access_token", token).put("operator_type", redeemed[0]);
    }

    private String[] session(JSONObject body) {
        String[] s = sessions.get(body.optString("uid"));
        return s != null && s[0].equals(body.optString("app_id")) && s[1].equals(body.optString("app_token")) ? s : null;
    }

    // temp_code = md5(version|app_id|服务器分钟数)，允许相邻一分钟
    private static boolean tempCodeValid(JSONObject body) {
        long minute = System.currentTimeMillis() / 60000L;
        for (long m = minute - 1; m <= minute + 1; m++) {
            if (md5(body.optString("version") + "|" + body.optString("app_id") + "|" + m).equals(body.optString("temp_code"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject code(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** SDK 的 TokenGenerator.decode 所解的编码：UTF-8 文本的 Base64 */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String aes(int mode, String text, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(c.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String md5(String s) {
        return digest("MD5", s);
    }

    private static String sha256(String s) {
        return digest("SHA-256", s);
    }

    private static String digest(String algorithm, String s) {
        try {
            return Tls.hex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
