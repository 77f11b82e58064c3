/*
 * Singleton entry point of the SDK. It holds the application context, the caller's notifier, the
 * default timeout, the base URL and a map from service names to URL paths. init checks its
 * arguments, sets up the cache, login and a log-upload RetryGate, then queues an InitThread whose
 * callback marks the SDK ready and forwards the result. sendRequest stores each request in
 * CacheManager under a generated token and queues an ActionThread. notifyResult later pairs that
 * stored param with the stored JSON reply and reports it to the notifier, and release clears
 * caches, queues and state.
 */
package org.ox.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.braretro.IdGenerator;
import org.braretro.RequestQueue;
import org.braretro.RetryGate;
import org.braretro.TaskQueue;
import org.ox.action.ActionThread;
import org.ox.action.InitThread;
import org.ox.auth.login.LoginManager;
import org.ox.auth.login.ResultCodes;
import org.ox.face.OxClientEntry;
import org.ox.sdk.log.Logger2;
import org.ox.logupload.LogUploader;
import org.ox.ui.statusbar.token.TokenGenerator;
import org.ox.storage.CacheManager;
import org.ox.storage.SecurePrefs;
import org.json.JSONObject;
import org.ox.ui.statusbar.ChannelInfo;
import org.ox.ui.statusbar.JsonUtils;
import org.ox.ui.statusbar.NetworkUtils2;
import org.ox.base.OxNotifier;
import org.ox.base.OxRequestParam;
import org.ox.base.OxRequestResult;

public class OxSdk {
    /**
     * Created lazily by the synchronized getInstance. The static fillCommonParams reads it
     * directly, so getInstance must have run first.
     */
    private static OxSdk instance;

    /**
     * Default of 3000 ms, used when setTimeout or a request supplies an unusable value.
     */
    private int timeoutMs = 3000;
    private String deviceToken = "";
    private String baseUrl = "";

    private boolean initializing = false; //init operation is running
    private boolean ready = false; //Sdk is initialized OK
    /**
     * 0 before init and after release, 2 while InitThread is pending, 1 after a successful init, 3
     * after a failed one.
     */
    private int initState = 0; //init state
    private Context context = null;
    private OxNotifier notifier = null;
    /**
     * Filled by loadServices; getServiceUrl casts the values to String.
     */
    private HashMap<String, Object> services = new HashMap<>();

    private RequestQueue requestQueue;
    public static synchronized OxSdk getInstance() {
        if (instance == null) {
            instance = new OxSdk();
        }
        return instance;
    }

    /**
     * The first getInstance call sets TaskQueue to a concurrency of 1 and starts it, before any
     * init or action thread is queued.
     */
    private OxSdk() {
        TaskQueue.setConcurrency(1);
        TaskQueue.getInstance().start();
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getTimeout() {
        return timeoutMs;
    }
    /**
     * Values under 100 are taken as seconds. For example, 5 becomes 5000 ms, 50 becomes 50000 ms
     * and 2500 stays 2500 ms, while 500, 0 or any negative value ends below 1000 and falls back to
     * 3000.
     */
    public void setTimeout(int timeout) {
        if(timeout < 100){
            timeout = timeout * 1000;
        }
        if (timeout < 1000) {
            this.timeoutMs = 3000;
        } else {
            this.timeoutMs = timeout;
        }

    }
    /**
     * Also called by release.
     */
    public void clearPhoneScript() {
        CacheManager.getInstance().removeObject("oxPhoneScript");
    }

    /**
     * Switches both the logger and LoginManager, so log output and login debugging change
     * together.
     */
    public void setDebug(boolean debug) {
        Logger2.setDebug(debug);
        LoginManager.getInstance().setDebugMode(debug);
    }

    public String getAesKey() {
        return (String) CacheManager.getInstance().getObject("aes_key");
    }

    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Context getContext() {
        return context;
    }

    public String getServiceUrl(String serviceName) {
        String url = (String) services.get(serviceName);
        if (TextUtils.isEmpty(url)) {
            Logger2.warn("url services", serviceName + " : Non-existent network services");
        }
        return url;
    }

    /**
     * Return codes: -45040 for a context that is neither an Activity nor an Application, or a null
     * notifier, param or param string data; -45041 while an init is running; 1 when already ready;
     * 0 when init was queued. The notifier and context are replaced even in the -45041 and 1
     * cases.
     */
    public int init(Context context, OxRequestParam param, OxNotifier notifier) {
        if ((context instanceof Activity || context instanceof Application) == false
                || notifier == null || param == null || param.getStrData() == null)
            return -45040;
        this.notifier = notifier;
        this.context = context.getApplicationContext();//单例不持有 Activity
        if (initializing) {
            return -45041;
        }
        if (ready) {
            return 1;
        }

        // initComponents runs first, so CacheManager is initialized with the context before
        // requestInit stores the init param in it.
        initComponents();
        requestInit(param,this.notifier);
        return 0;
    }

    private void initComponents() {
        CacheManager.getInstance().init(this.context);
        LoginManager.getInstance().init(this.context);
        //init save log task
        enqueue(new RetryGate(new LogUploader(), "debug_log", null, 300000L));
    }

    private void requestInit(OxRequestParam param, OxNotifier notifier) {
        // The flags are set before queueing, so a second init returns -45041 and sendRequest is
        // accepted while init is still pending.
        this.initializing = true;
        this.ready = false;
        this.initState = 2;
        CacheManager.getInstance().putParam("app_init_params", param);
        InitThread actionThread = new InitThread(param, new OxNotifier() {
            @Override
            public void onActionResult(OxRequestResult result) {
                initializing = false;
                // Any code other than ResultCodes.SUCCESS, including a missing one, sets state 3.
                // The result goes to the notifier passed into requestInit, not the field, so a
                // later change of this.notifier does not redirect it.
                JSONObject json = JsonUtils.toJsonObject(result.getStrData());
                String code = json.optString("code");
                if (ResultCodes.SUCCESS.equals(code)) {
                    ready = true;
                    initState = 1;
                    LoginManager.getInstance().initChannels();
                } else {
                    initState = 3;
                }
                notifier.onActionResult(result);
            }
        });
        TaskQueue.getInstance().enqueue(actionThread);
    }

    /**
     * Return codes: -45042 when the SDK is neither ready nor initializing, -45040 when the action
     * type is missing, -45043 when the task queue reports more than one task, and 0 when the
     * request was queued.
     */
    public int sendRequest(OxRequestParam param) {
        if (ready == false && initializing == false) {
            return -45042;
        }
        if (param.getActionType() == null) {
            return -45040;
        }
        if (TaskQueue.getInstance().getCount() > 1) {
            return -45043;
        }
        // The token is the millisecond time plus four random digits. notifyResult later uses the
        // same token as the key for both the stored param and the JSON reply.
        String token = IdGenerator.generateId();
        CacheManager.getInstance().putParam(token, param);
        int timeout = param.getTimeout();
        // Same seconds rule as setTimeout, but the fallback is the current timeoutMs: a param
        // timeout of 0 or 500 uses timeoutMs, and 30 becomes 30000.
        if(timeout < 100){
            timeout = timeout * 1000;
        }
        if (timeout < 1000) {
            timeout = timeoutMs;
        }

        ActionThread actionThread = new ActionThread(token, timeout);
        TaskQueue.getInstance().enqueue(actionThread);
        return 0;
    }

    /**
     * 加载服务Url
     */
    public void loadServices(JSONObject objServices) {
        // Defaults are loaded only into an empty map, and the server's entries are added after
        // them, so a server entry replaces a default with the same name. An exception is logged,
        // and whatever was already put stays in the map.
        try {
            loadDefaultServices();
            if (objServices != null) {
                Map<String, Object> urlMap = JsonUtils.toMap(objServices);
                services.putAll(urlMap);
            }
        } catch (Exception ex) {
            Logger2.warn("apiMap", "", ex);
        }
    }

    public String getNetworkType() {
        return NetworkUtils2.getNetworkInfoJson(context);
    }

    public int getInitState() {
        return initState;
    }

    public JSONObject getDeviceInfo() {
        return ChannelInfo.getChannelInfo(context);
    }

    /**
     * The RequestQueue is created on first use and started only if it is not already running.
     */
    private void enqueue(RetryGate retryGate) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue();
        }
        requestQueue.add(retryGate);
        if (requestQueue.isRunning() == false) {
            requestQueue.start();
        }
    }
    public void release() {
        // Once the notifier is cleared, notifyResult reports nothing until init sets a notifier
        // again. The TaskQueue is only cleared here, not stopped.
        this.notifier = null;
        clearPhoneScript();
        CacheManager.getInstance().clear();
        services.clear();
        if (TaskQueue.getInstance().hasTasks()) {
            TaskQueue.getInstance().clear();
        }
        if (requestQueue != null && requestQueue.isRunning()) {
            requestQueue.stop();
        }
        this.ready = false;
        this.initializing = false;
        this.initState = 0;
    }

    public void notifyResult(String token) {
        // Reports only when the notifier, the param and the JSON reply are all present. The cache
        // entries are removed only after onActionResult returns, so a missing reply or a throwing
        // notifier leaves them cached.
        try {
            OxRequestParam param = CacheManager.getInstance().getParam(token);
            JSONObject json = CacheManager.getInstance().getJson(token);
            if (notifier != null && param != null && json != null) {
                OxRequestResult result = new OxRequestResult();
                result.setActionType(param.getActionType());
                result.setStrData(json.toString());
                result.setParam(param);
                notifier.onActionResult(result);
                CacheManager.getInstance().removeParam(token);
                CacheManager.getInstance().removeJson(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("notifyResult","Exception",e);
        }
    }


    public static void fillCommonParams(Map<String, Object> params) {
        // The cached time_diff must be a Long, because the cast unboxes it, and app_id is turned
        // into text with String.valueOf, so a missing one becomes "null".
        params.put("extra", ChannelInfo.getChannelInfo(instance.context));
        params.put("app_token", CacheManager.getInstance().getObject("appToken"));
        params.put("uid", CacheManager.getInstance().getObject("uid"));
        params.put("app_id", CacheManager.getInstance().getObject("app_id"));
        params.put("version", OxClientEntry.SDK_VERSION);
        params.put("os_type", "a");
        params.put("temp_code", TokenGenerator.makeToken(OxClientEntry.SDK_VERSION, String.valueOf(CacheManager.getInstance().getObject("app_id")), (long) CacheManager.getInstance().getObject("time_diff")));
    }

    private void loadDefaultServices() {
        // Runs only while the map is empty, so built-in defaults never overwrite entries that are
        // already loaded.
        if (!services.isEmpty()) return;
        //base64 encoded
        String json_text = "eyJwYXRoX3ZlcmlmeV9ieV9zYWkiOiJcL3JlcVwvYXBpXC9jbGllbnRcL1Nka1wvdmVyaWZ5QnlTYWkiLCJwYXRoX3ZlcmlmeV9ieV9zbXNfc3RhcnQiOiJcL3JlcVwvYXBpXC9jbGllbnRcL1Nka1wvdmVyaWZ5QnlTbXNTdGFydCIsInBhdGhfY2xpZW50X2xvZyI6IlwvcmVxXC9hcGlcL2NsaWVudFwvTG9nXC91cGxvYWRMb2ciLCJwYXRoX3JlZyI6IlwvcmVxXC9hcGlcL2NsaWVudFwvU2RrXC9yZWciLCJwYXRoX2ZldGNoX2NvbmZpZyI6IlwvcmVxXC9hcGlcL2NsaWVudFwvU2RrXC9mZXRjaENvbmZpZyIsInBhdGhfc2Vjb25kX251bWJlcl9jaGVjayI6IlwvcmVxXC9hcGlcL2NsaWVudFwvU2RrXC9zZWNvbmROdW1iZXJDaGVjayIsInBhdGhfY3JlYXRlX2FjY2Vzc190b2tlbiI6IlwvcmVxXC9hcGlcL2NsaWVudFwvU2RrXC9jcmVhdGVBY2Nlc3NUb2tlbiIsInBhdGhfdmVyaWZ5X2J5X3ZvaWNlX2NoZWNrIjoiXC9yZXFcL2FwaVwvY2xpZW50XC9TZGtcL3ZlcmlmeUJ5Vm9pY2VDaGVjayIsInBhdGhfZmV0Y2hfb25lX2tleV9jb25maWciOiJcL3JlcVwvYXBpXC9jbGllbnRcL1Nka1wvZmV0Y2hPbmVLZXlDb25maWciLCJwYXRoX3ZlcmlmeV9ieV9vbmVfa2V5IjoiXC9yZXFcL2FwaVwvY2xpZW50XC9TZGtcL3ZlcmlmeUJ5T25lS2V5IiwicGF0aF92ZXJpZnlfYnlfbmFtZV9pZF9tb2IiOiJcL3JlcVwvYXBpXC9jbGllbnRcL1Nka1wvdmVyaWZ5QnlOYW1lSWROb01vYmlsZSIsInBhdGhfdmVyaWZ5X2J5X25hbWVfaWQiOiJcL3JlcVwvYXBpXC9jbGllbnRcL1Nka1wvdmVyaWZ5QnlOYW1lSWRObyIsInBhdGhfZ2V0X3RlbF9ieV9vcGVyYXRvciI6IlwvcmVxXC9hcGlcL2NsaWVudFwvU2RrXC9nZXRUZWxCeU9wZXJhdG9yIiwicGF0aF91cGxvYWRfbG9nX2ZpbGUiOiJcL3JlcVwvYXBpXC9jbGllbnRcL0xvZ1wvdXBsb2FkTG9nIiwicGF0aF9iaW5kX3RlbCI6IlwvcmVxXC9hcGlcL2NsaWVudFwvU2RrXC9iaW5kVGVsIiwicGF0aF9uZXR3b3JrX2NoZWNrIjoiXC9yZXFcL2FwaVwvY2xpZW50XC9OZXR3b3JrXC9jaGVjayIsInBhdGhfY2hlY2tfZmFjdG9yM19uYW1lX2lkX21vYiI6IlwvcmVxXC9hcGlcL2NsaWVudFwvU2RrXC92ZXJpZnlCeU5hbWVJZE5vTW9iaWxlIiwicGF0aF9jaGVja19mYWN0b3IyX25hbWVfaWQiOiJcL3JlcVwvYXBpXC9jbGllbnRcL1Nka1wvdmVyaWZ5QnlOYW1lSWRObyIsInBhdGhfc2RrX2luaXQiOiJcL3JlcVwvYXBpXC9jbGllbnRcL0RldmVsb3BlclwvaW5pdCIsInBhdGhfdmVyaWZ5X2J5X3ZvaWNlX3N0YXJ0IjoiXC9yZXFcL2FwaVwvY2xpZW50XC9TZGtcL3ZlcmlmeUJ5Vm9pY2VDb2RlU3RhcnQiLCJwYXRoX3ZlcmlmeV9ieV9zbXNfY2hlY2siOiJcL3JlcVwvYXBpXC9jbGllbnRcL1Nka1wvdmVyaWZ5QnlTbXNDaGVjayIsInBhdGhfY29tbWFuZF9wdXNoIjoiXC9yZXFcL2FwaVwvY2xpZW50XC9Db21tYW5kXC9jb21tYW5kUHVzaCIsInBhdGhfdmVyaWZ5X2RldmVsb3BlciI6IlwvcmVxXC9hcGlcL2NsaWVudFwvRGV2ZWxvcGVyXC92ZXJpZnkiLCJwYXRoX3ZlcmlmeV9ieV9zZWNvbmRfbnVtYmVyX2NoZWNrIjoiXC9yZXFcL2FwaVwvY2xpZW50XC9TZGtcL3NlY29uZE51bWJlckNoZWNrIn0=";
        // The text is Base64-decoded with NO_WRAP and parsed into a name-to-path map; if parsing
        // yields null, nothing is added.
        json_text = new String(Base64.decode(json_text, Base64.NO_WRAP));
        Map<String, Object> map = JsonUtils.parseMap(json_text);

        if (map != null) {
            services.putAll(map);
        }
    }

    public String buildUrl(String url) {
        // Joins baseUrl, the path and a version query with no separators added: base B and path P
        // give B + P + "?version=" + SDK_VERSION. A path that already has a query gets a second
        // "?", and with the default empty baseUrl only the path remains.
        return baseUrl + url + "?version=" + OxClientEntry.SDK_VERSION;
    }

    public String getDevUuid() {
        // When no id has been stored, or the stored one is empty, a random UUID is generated and
        // saved through SecurePrefs, so later calls return the same value.
        String uuid = SecurePrefs.readWithDefault("dev_uuid", null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = TokenGenerator.randomUuid();
            SecurePrefs.save("dev_uuid", uuid);
        }
        return uuid;
    }
}
