/*
 * Gets carrier one-key authentication for operator type "1" by combining the SDK's own backend
 * with a direct request to a supplier endpoint. init starts fetchConfig, whose asynchronous answer
 * in handleConfig sets the enabled flag and caches the encoded channel config under
 * "sp_key_cmcc_api_channel_config". getMobileAuthToken later reads that cache and, when it yields
 * a supplier_app_id, requestMobileToken asks the supplier for a session id over a cellular
 * network. Pre-login posts the common parameters, AES-encrypted when a key is available, and
 * decodes the returned number; it then either reports back or opens the login activity.
 * getOnekeyLoginToken saves its arguments so retryLogin can rerun the token path with them.
 */
package org.ox.carrier.auth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.braretro.StringHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.ox.base.OxLoginActivity;
import org.ox.face.OxClientEntry;
import org.ox.sdk.OxSdk;
import org.ox.auth.login.AuthCallback;
import org.ox.auth.login.ResultCodes;
import org.ox.animation.LoginLauncher;
import org.ox.sdk.log.Logger2;
import org.ox.storage.CacheManager;
import org.ox.ui.statusbar.HttpClient;
import org.ox.ui.statusbar.JsonUtils;
import org.ox.ui.statusbar.token.AesUtils;
import org.ox.ui.statusbar.token.TokenGenerator;

/**
 * <p>
 * 中国移动authentication provider
 *
 */
public class CmccOneKeyProvider extends BaseAuth {

    /**
     * Saved by getOnekeyLoginToken for retryLogin; callback stays null until that method has run
     * once, so retryLogin does nothing before then.
     */
    AuthCallback callback;
    String requestKey;
    int timeout;


    /**
     * fetchConfig answers asynchronously, so right after init the cached channel config may not be
     * present yet and getMobileAuthToken then reports 65039.
     */
    @Override
    public void init(Context context, JSONObject properties) {
        super.init(context, properties);
        fetchConfig();
    }

    @Override
    public void getMobileAuthToken(String requestKey, int timeout, AuthCallback cb) {
        // The supplier is only called when the provider is enabled, the channel tag is
        // "financialshield", and the cached config parses to JSON with a non-empty
        // supplier_app_id; in every other case zwConfig or zwKey stays null and the else branch
        // answers 65039.
        JSONObject zwConfig = null;
        String zwKey = null;
        if (isEnabled() && "financialshield".equals(getChannelTag())) {
            // The cache holds the still-encoded "result" string stored by handleConfig, so it must
            // be decoded before it is parsed.
            String apiConfig = (String) CacheManager.getInstance().getObject("sp_key_cmcc_api_channel_config");
            apiConfig = TokenGenerator.decode(apiConfig);

            zwConfig = JsonUtils.toJsonObject(apiConfig);

            if (!TextUtils.isEmpty(apiConfig) && null != zwConfig) {
                zwKey = zwConfig.optString("supplier_app_id");
            }
        }
        if (null != zwConfig && !TextUtils.isEmpty(zwKey)) {
            requestMobileToken(requestKey, timeout, zwConfig, cb);
        } else {
            // 移动SDK初始化异常或没有可用的移动通道配置，回调客户端进行后续操作
            Map<String, Object> m = new HashMap<>();
            m.put("code", "65039");
            m.put("operator_type", "1");
            m.put("supplier_tag", getSupplierTag());
            cb.onResult(requestKey, m, null);
        }
    }

    /**
     * Saves the arguments for retryLogin, then runs pre-login with autoLogin true, so a good
     * lookup opens the login page instead of answering the callback.
     */
    @Override
    public void getOnekeyLoginToken(String requestKey, int timeout, AuthCallback cb) {
        callback = cb;
        this.requestKey = requestKey;
        this.timeout = timeout;
        preLogin(requestKey, true, timeout, cb);
    }

    /**
     * Same pre-login request, but with autoLogin false the callback gets a code and no page is
     * opened.
     */
    @Override
    public void getPreLogin(String requestKey, int timeout, AuthCallback cb) {
        preLogin(requestKey, false, timeout, cb);
    }

    /**
     * Retries through the supplier token path rather than pre-login, reusing the key, timeout and
     * callback from the last getOnekeyLoginToken.
     */
    public void retryLogin() {
        if (null != callback) {
            getMobileAuthToken(this.requestKey, this.timeout, this.callback);
        }
    }


    /**
     * Asks for the channel config under the fixed supplier tag plus the SDK's common parameters;
     * only onSuccess is overridden, so a failed request leaves the enabled flag and the cache as
     * they were.
     */
    private void fetchConfig() {
        String url = OxSdk.getInstance().buildUrl(OxSdk.getInstance().getServiceUrl("path_fetch_one_key_config"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("supplier_tag", "FinancialShield_Onekey_Cmcc");
        OxSdk.fillCommonParams(params);

        HttpClient.post(url, new JSONObject(params).toString(), OxSdk.getInstance().getTimeout(), new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data, Map<String, String> params) {
                JSONObject result = JsonUtils.toJsonObject(data);

                handleConfig(result);
            }
        });
    }


    /**
     * A null result is ignored, and nothing changes when "result" is empty. Otherwise
     * is_prepare_login decides the flag: "0" disables, any other value, absent included, enables.
     * The raw encoded string, not the decoded one, is cached, and only when it decodes to
     * something non-empty; otherwise an earlier cached value is kept.
     */
    private void handleConfig(JSONObject result) {
        if (null == result) {
            return;
        }

        String jsonStr = result.optString("result");
        if (!StringHelper.isEmpty(jsonStr)) {
            String configStr = TokenGenerator.decode(jsonStr);
            if ("0".equals(result.optString("is_prepare_login"))) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }

            if (null != configStr && configStr.length() > 0) {
                CacheManager.getInstance().putObject("sp_key_cmcc_api_channel_config", jsonStr);
            }
        }
    }


    /**
     * 预登陆，获取手机号码
     *
     * @param autoLogin 是否直接拉起授权页面
     */
    private void preLogin(final String key, final boolean autoLogin, final int timeout, final AuthCallback cb) {
        // The body is the common parameters plus the SDK version.
        final Map<String, Object> params = new HashMap<>();
        params.put("version", OxClientEntry.SDK_VERSION);

        OxSdk.fillCommonParams(params);

        String url = OxSdk.getInstance().buildUrl(OxSdk.getInstance().getServiceUrl("path_prepare_login"));
        Logger2.info("post", "preLogin:" + new JSONObject(params).toString());
        // A null result here means no AES key or a failed encryption; the plain JSON is then
        // posted to the unwrapped url, while the encrypted form goes to wrapUrl(url) through
        // postEncrypted.
        String encryptParam = encryptParam(new JSONObject(params).toString());


        HttpClient.HttpCallback callback = new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String result, Map<String, String> headers) {
                Logger2.info("oxPrelogin", "onSuccess result:" + result);
                // No JSON or an empty "text" field gives 45018 with "Network request error."; the
                // raw response still goes to the callback.
                JSONObject data = JsonUtils.toJsonObject(result);
                Map<String, Object> m = new HashMap<>();
                if (null == data || StringHelper.isEmpty(data.optString("text"))) {
                    m.put("code", "45018");
                    m.put("msg", "Network request error.");
                    m.put("operator_type", "1");
                    cb.onResult(key, m, result);
                    return;
                }

                String tel = data.optString("text");
                tel = TokenGenerator.decode(tel);
                Logger2.info("oxPrelogin", "tel is:" + tel);
                // A decoded value that is empty or at most three characters is refused with 45018;
                // for example "abc" (length 3) fails and "abcd" passes on to the next step.
                if (StringHelper.isEmpty(tel) || tel.length() <= 3) {
                    m.put("code", "45018");
                    m.put("operator_type", "1");
                    m.put("msg", "access token failed.");
                    m.put("supplier_tag", getSupplierTag());
                    cb.onResult(key, m, result);
                    return;
                }


                // With autoLogin the callback is not called here. getAndSet flips inProgress to
                // true atomically, so only a call that found it false opens the page, and a second
                // pre-login running at the same time gets no page and no callback.
                if (autoLogin) {
                    if (!inProgress.getAndSet(true)) {
                        launchLogin(tel);
                    }
                } else {
                    // The success map carries no number; the raw response is passed as the third
                    // argument instead.
                    m.put("code", ResultCodes.SUCCESS);
                    m.put("operator_type", "1");
                    m.put("supplier_tag", getSupplierTag());
                    cb.onResult(key, m, result);
                }
            }
        };
        if (null != encryptParam) {
            HttpClient.postEncrypted(HttpClient.wrapUrl(url), encryptParam, timeout, callback);
        } else {
            HttpClient.post(url, new JSONObject(params).toString(), timeout, callback);
        }
    }

    /**
     * 拉起原生授权页面
     *
     * @param securityPhone 预登录获取的手机号码
     */
    private void launchLogin(String securityPhone) {
        // The number goes in as the "securityphone" extra only when non-empty, next to
        // operator_type and supplier_tag; LoginLauncher then starts OxLoginActivity with these
        // extras.
        final Map<String, String> params = new HashMap<>();
        LoginLauncher l = new LoginLauncher();
        Intent i = new Intent(this.getContext(), OxLoginActivity.class);

        if (!StringHelper.isEmpty(securityPhone)) {
            params.put("securityphone", securityPhone);
        }
        params.put("operator_type", "1");
        params.put("supplier_tag", getSupplierTag());

        for (String key : params.keySet()) {
            i.putExtra(key, params.get(key));
        }

        l.launch(this.getContext(), i);
    }

    /**
     * Returns the cached uid followed by the AES/ECB/PKCS5Padding ciphertext of param under the
     * SDK's AES key. It returns null when the key is empty or any step throws. When "uid" is not
     * cached, StringBuilder appends the text "null" in its place.
     */
    private String encryptParam(String param) {
            OxSdk sdk = OxSdk.getInstance();
            StringBuilder sb = new StringBuilder();
            String aesKey = null;
            Object uid = null;
            String result = null;
            try {
                aesKey = sdk.getAesKey();
                if (!TextUtils.isEmpty(aesKey)) {
                    uid = CacheManager.getInstance().getObject("uid");
                    result = sb.append(uid).append(AesUtils.encrypt(param, aesKey, "AES/ECB/PKCS5Padding")).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return result;
    }


    private void requestMobileToken(String key, int timeout, JSONObject zwConfig, AuthCallback cb) {
        Map<String, Object> params = new HashMap<>();

        JSONObject jo;
        String appId;
        String appKey;
        String url;
        String custId;
        String seqId;
        String sign;

        try {

            // Each field is read with optString, so a missing key becomes "" rather than an
            // exception.
            url = zwConfig.optString("supplier_url");
            appId = zwConfig.optString("supplier_app_id");
            appKey = zwConfig.optString("supplier_app_key");
            custId = zwConfig.optString("supplier_cust_id");

            jo = new JSONObject();
            jo.put("custId", custId);
            // The sign is the lowercase hex AES encryption of appId followed by the current time
            // in milliseconds. Its key is characters 3 to 18 of the lowercased hash of appKey, 16
            // characters in all, so it changes with every call.
            sign = AesUtils.encryptHex(appId + String.valueOf(System.currentTimeMillis()), StringHelper.hash(appKey).substring(3, 19).toLowerCase()).toLowerCase();
            String bodyText = jo.toString();


            // On API 21 and above, requestNetwork returns at once and the answer comes later from
            // CmccNetworkCallback.onAvailable, which rebuilds url, sign and body from the cache
            // itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 通过蜂窝网络发起请求
                ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                NetworkRequest request = builder.build();
                ConnectivityManager.NetworkCallback callback = new CmccNetworkCallback(key, timeout, cb);
                manager.requestNetwork(request, callback);

            } else {

                // Below API 21 the post runs synchronously on the current default network, with
                // the device uuid as seqId and the app id and sign as headers.
                seqId = OxSdk.getInstance().getDevUuid();
                Map<String, String> headers = new HashMap<>();
                headers.put("seqId", seqId);
                headers.put("appId", appId);
                headers.put("Authorization", sign);

                String resp = HttpClient.postSync(url, bodyText, timeout, headers, null);

                JSONObject json = JsonUtils.toJsonObject(resp);
                JSONObject data = null == json ? null : json.optJSONObject("data");
                // A missing "data" object or a sessionId equal to the string "null" gives 45030;
                // otherwise sessionId is returned as dev_token with the success code.
                if (null == data || data.optString("sessionId") == null || "null".equals(data.optString("sessionId"))) {
                    params.put("code", "45030");
                    params.put("operator_type", "1");
                    params.put("supplier_tag", getSupplierTag());
                    cb.onResult(key, params, resp);
                } else {
                    String token = data.optString("sessionId");
                    params.put("code", ResultCodes.SUCCESS);
                    params.put("operator_type", "1");
                    params.put("supplier_tag", getSupplierTag());
                    params.put("dev_token", token);
                    cb.onResult(key, params, resp);
                }

            }

        } catch (JSONException e) {
            // A JSONException, for example from jo.put, is reported as 45029 with no raw response.
            e.printStackTrace();
            params.put("code", "45029");
            params.put("operator_type", "1");
            params.put("supplier_tag", getSupplierTag());
            cb.onResult(key, params, null);
        }
    }

    /**
     * Joins lines with no separator, so line breaks in the body are dropped.
     */
    private String readStream(InputStream inputStream) throws IOException {
        StringBuilder resp = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
            resp.append(line);
        }
        return resp.toString();
    }

    /**
     * Serves one token request; completed is set after a result is sent, so a repeated onAvailable
     * before unregistration takes effect cannot report twice.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class CmccNetworkCallback extends ConnectivityManager.NetworkCallback {

        AuthCallback callback;
        String requestKey;
        int timeout;

        boolean completed;

        private CmccNetworkCallback(String requestKey, int timeout, AuthCallback cb) {
            this.callback = cb;
            this.requestKey = requestKey;
            this.timeout = timeout;
            completed = false;
        }


        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            try {
                if (!completed) {
                    // The config is read from the cache again at callback time, so a config
                    // refreshed by handleConfig in between is used.
                    String apiConfig = (String) CacheManager.getInstance().getObject("sp_key_cmcc_api_channel_config");
                    apiConfig = TokenGenerator.decode(apiConfig);

                    JSONObject zwConfig = JsonUtils.toJsonObject(apiConfig);

                    String url = zwConfig.optString("supplier_url");
                    String appId = zwConfig.optString("supplier_app_id");
                    String appKey = zwConfig.optString("supplier_app_key");
                    String custId = zwConfig.optString("supplier_cust_id");

                    JSONObject jo = new JSONObject();
                    jo.put("custId", custId);
                    String sign = AesUtils.encryptHex(appId + String.valueOf(System.currentTimeMillis()), StringHelper.hash(appKey).substring(3, 19).toLowerCase()).toLowerCase();
                    String bodyText = jo.toString();

                    // Opening through network binds the connection to the requested cellular
                    // network and not to the default route.
                    URL uri = new URL(url);
                    HttpURLConnection connection;

                    if (url.startsWith("https://")) {
                        connection = (HttpsURLConnection) network.openConnection(uri);
                    } else {
                        connection = (HttpURLConnection) network.openConnection(uri);
                    }

                    // The timeout is passed unchanged as the read timeout in milliseconds.
                    connection.setReadTimeout(timeout);
                    connection.setRequestProperty("Content-type", "application/json;chartset=UTF-8");
                    connection.setRequestProperty("seqId", OxSdk.getInstance().getDevUuid());
                    connection.setRequestProperty("appId", appId);
                    connection.setRequestProperty("Authorization", sign);
                    connection.setRequestMethod("POST");

                    // The UTF-8 JSON body is written before getResponseCode sends the request and
                    // reads the status.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                    writer.write(bodyText);
                    writer.close();
                    connection.connect();
                    int resultCode = connection.getResponseCode();
                    // Only status 200 is parsed; any other status gives 10110 with no response
                    // text.
                    if (resultCode == 200) {
                        InputStream inputStream = connection.getInputStream();
                        String resp = readStream(inputStream);

                        JSONObject data = JsonUtils.toJsonObject(resp).optJSONObject("data");

                        Map<String, Object> params = new HashMap<>();
                        if (null == data || data.optString("sessionId") == null || "null".equals(data.optString("sessionId"))) {
                            params.put("code", "45030");
                            params.put("operator_type", "1");
                            params.put("supplier_tag", getSupplierTag());
                            callback.onResult(requestKey, params, resp);
                            completed = true;
                        } else {
                            String token = data.optString("sessionId");
                            params.put("code", ResultCodes.SUCCESS);
                            params.put("operator_type", "1");
                            params.put("supplier_tag", getSupplierTag());
                            params.put("dev_token", token);
                            callback.onResult(requestKey, params, resp);
                            completed = true;
                        }
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("code", "10110");
                        params.put("operator_type", "1");
                        params.put("supplier_tag", getSupplierTag());
                        callback.onResult(requestKey, params, null);
                        completed = true;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as an uncached config, a bad URL or an I/O error, also gives
                // 10110; the finally block below unregisters after success and failure alike.
                Map<String, Object> params = new HashMap<>();
                params.put("code", "10110");
                params.put("operator_type", "1");
                params.put("supplier_tag", getSupplierTag());
                callback.onResult(requestKey, params, null);
                completed = true;
            } finally {
                // 一次请求只用一次蜂窝网络
                ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this);
            }
        }
    }
}
