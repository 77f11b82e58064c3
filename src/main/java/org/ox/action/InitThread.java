/*
 * Initializes the SDK against the login server: it sets the base URL, signs the app credentials
 * from the request data, posts them to path_sdk_init, and on success caches session values, the
 * clock offset and the channel array, then reloads services from the server. Each outcome,
 * including exceptions from init, reaches the notifier as code/msg JSON in an OxRequestResult.
 */
package org.ox.action;

import android.content.Context;

import org.braretro.BackgroundTask;
import org.braretro.StringHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.ox.auth.login.LoginManager;
import org.ox.auth.login.ResultCodes;
import org.ox.base.OxNotifier;
import org.ox.base.OxRequestParam;
import org.ox.base.OxRequestResult;
import org.ox.face.OxClientEntry;
import org.ox.sdk.OxSdk;
import org.ox.sdk.log.Logger2;
import org.ox.storage.CacheManager;
import org.ox.ui.statusbar.ChannelInfo;
import org.ox.ui.statusbar.HttpClient;
import org.ox.ui.statusbar.JsonUtils;

/**
 * SDK初始化：加载服务地址，向登录服务器校验应用并保存下发的会话信息和通道配置
 */
public class InitThread extends BackgroundTask {
    private static final String TAG = "InitThread";
    /** 登录服务器地址的字符串资源名（res/values/ox_config.xml） */
    public static final String SERVER_URL_RES = "ox_server_url";

    private final OxRequestParam param;
    private final OxNotifier notifier;

    public InitThread(OxRequestParam param, OxNotifier notifier) {
        this.param = param;
        this.notifier = notifier;
    }

    @Override
    public void run() {
        JSONObject answer;
        try {
            answer = init();
        } catch (Exception e) {
            Logger2.error(TAG, "init failed", e);
            // Any exception, parsing or network, becomes the same 10110 answer, so the notifier is
            // still called.
            answer = codeJson("10110", "网络请求异常");
        }
        OxRequestResult result = new OxRequestResult();
        result.setActionType(param.getActionType());
        result.setStrData(answer.toString());
        result.setParam(param);
        notifier.onActionResult(result);
    }

    private JSONObject init() throws JSONException {
        OxSdk sdk = OxSdk.getInstance();
        Context context = sdk.getContext();
        // Services are loaded twice: with null here before path_sdk_init is resolved, and with the
        // server's services object after a successful response.
        sdk.loadServices(null);
        int res = context.getResources().getIdentifier(SERVER_URL_RES, "string", context.getPackageName());
        // A missing ox_server_url resource leaves the base URL empty.
        sdk.setBaseUrl(res == 0 ? "" : context.getString(res));

        JSONObject app = JsonUtils.toJsonObject(param.getStrData());
        // Missing or unparseable request data, or an empty app_id, fails with 00001 before any
        // network call.
        if (app == null || app.optString("app_id").isEmpty()) {
            return codeJson("00001", "参数错误");
        }
        String appId = app.optString("app_id");
        long timestamp = System.currentTimeMillis();
        JSONObject body = new JSONObject();
        body.put("app_id", appId);
        body.put("timestamp", timestamp);
        // The MD5 of app_id, app_secret and timestamp concatenated as text, in lowercase; e.g.
        // app_id "a1", secret "s", timestamp 1000 hashes "a1s1000", and a missing secret adds
        // nothing.
        body.put("sign", StringHelper.hash(appId + app.optString("app_secret") + timestamp).toLowerCase());
        body.put("dev_uuid", sdk.getDevUuid());
        body.put("version", OxClientEntry.SDK_VERSION);
        body.put("os_type", "a");
        body.put("extra", ChannelInfo.getChannelInfo(context));
        String resp = HttpClient.postSync(sdk.buildUrl(sdk.getServiceUrl("path_sdk_init")), body.toString(), sdk.getTimeout(), null, null);
        JSONObject json = JsonUtils.toJsonObject(resp);
        if (json == null) {
            return codeJson("10110", "网络请求异常");
        }
        JSONObject data = json.optJSONObject("data");
        // A success code without a data object is returned unchanged with nothing cached.
        if (ResultCodes.SUCCESS.equals(json.optString("code")) && data != null) {
            CacheManager cache = CacheManager.getInstance();
            cache.putObject("appToken", data.optString("app_token"));
            cache.putObject("uid", data.optString("uid"));
            cache.putObject("app_id", appId);
            cache.putObject("aes_key", data.optString("aes_key"));
            // Server time minus local time: server_time 1500 with local 1000 gives 500, and a
            // missing server_time gives 0.
            cache.putObject("time_diff", data.optLong("server_time", timestamp) - timestamp);
            // The array LoginManager.initChannels reads.
            cache.putObject(LoginManager.KEY_CHANNELS, data.optJSONArray("channels"));
            sdk.loadServices(data.optJSONObject("services"));
        }
        // The server's code and msg pass through; a response without code reports 10112.
        return codeJson(json.optString("code", "10112"), json.optString("msg"));
    }

    static JSONObject codeJson(String code, String msg) {
        // Package-visible so ActionThread builds its results the same way; the JSONException is
        // rethrown unchecked, so callers need no handling.
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
