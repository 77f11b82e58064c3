/*
 * Static facade for the statistics SDK. init builds a TagentConfig from the GismConfig and creates
 * a TagentManager with an AES encoder. It also creates an ActivityTimeTracker whose listener turns
 * duration and session results into "detect" events, and it schedules SessionRetry on the main
 * thread. onLaunchApp, onEvent and onExitApp all go through send, which tags each map with its
 * category and hands it to manager.onEvent; before init, events are dropped with a debug log. All
 * state lives in static fields shared by every caller.
 */
package com.elsavia.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elsavia.service.detect.ActivityTimeTracker;
import com.elsavia.service.detect.SessionRetry;
import com.elsavia.service.detect.TrackerListener;
import com.elsavia.tagent.TagentConfig;
import com.elsavia.tagent.TagentDebug;
import com.elsavia.tagent.TagentEncoder;
import com.elsavia.tagent.TagentManager;
import com.elsavia.tagent.TagentUtils;
import com.elsavia.tool.DebugLog;

import java.util.HashMap;

/**
 * uc 渠道的统计 SDK：事件交给 TagentManager 缓存、落盘、上报；ActivityTimeTracker 统计页面停留时间与会话
 */
public final class GismSDK {
    public static final String SDK_VERSION = "1.0.0";
    /** 与采集服务器约定的加密口令 */
    public static final String SECRET = "gism-tagent-7f3a";
    /** 没有电话权限时，启动后多久补发会话（毫秒） */
    static final long SESSION_RETRY_DELAY = 5_000L;

    private static Context appContext;
    static TagentManager manager;
    static ActivityTimeTracker tracker;

    /**
     * Turns on both debug switches; TagentDebug.enabled also makes RecordEventTask count events in
     * MonitorStats.
     */
    public static void debug() {
        TagentDebug.enabled = true;
        DebugLog.enabled = true;
    }

    public static synchronized void init(GismConfig config) {
        // The application context serves as the identity for the repeat-init check and, cast to
        // Application, as the tracker's context.
        Context context = config.context.getApplicationContext();
        if (tracker != null && appContext == context) {// 同一个 app 只初始化一次
            DebugLog.log("already initialized");
            return;
        }
        appContext = context;
        TagentConfig tc = new TagentConfig();
        // No scheme is added here; the stored value is the host followed by /collect.
        tc.uploadHost = TagentUtils.host(context) + "/collect";
        tc.appId = config.appId;
        tc.appName = config.appName;
        tc.channel = config.channel;
        tc.sdkVersion = SDK_VERSION;
        manager = new TagentManager(context, new TagentEncoder(SECRET));
        manager.init(context, tc);

        tracker = new ActivityTimeTracker((Application) context);
        // Both callbacks turn their arguments into string parameters: for example,
        // onSessionResult(3, true, false) sends action "session" with cnt "3", vip "1" and init
        // "0" under category "detect".
        tracker.reporter = new TrackerListener() {
            @Override
            public void onDurations(long totalDuration, long sessionStart, String log) {
                event("detect", "duration", "dur", String.valueOf(totalDuration), "st", String.valueOf(sessionStart), "pages", log);
            }

            @Override
            public void onSessionResult(long countTime, boolean isVip, boolean isInit) {
                event("detect", "session", "cnt", String.valueOf(countTime), "vip", isVip ? "1" : "0", "init", isInit ? "1" : "0");
            }
        };
        // 没有电话权限时 onActivityCreated 不发会话，稍后补发
        new Handler(Looper.getMainLooper()).postDelayed(new SessionRetry(tracker), SESSION_RETRY_DELAY);
        DebugLog.log("init " + tc);
    }

    /** @param kv 参数的 key, value 依次排列 */
    static void event(String category, String action, String... kv) {
        HashMap<String, String> params = new HashMap<>();
        // Keys and values are read two at a time, and a trailing key without a value is dropped,
        // so ("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        send(category, action, params);
    }

    private static void send(String category, String action, HashMap<String, String> params) {
        if (manager == null) {
            DebugLog.log("not initialized, drop " + action);
            return;
        }
        // ev_ct is written last, so it overrides any ev_ct already present in the parameters.
        params.put("ev_ct", category);
        manager.onEvent(action, params);
    }

    public static void onLaunchApp() {
        event("gism", "launch");
    }

    public static void onEvent(GismEvent event) {
        // The copy keeps the added ev_ct key out of the caller's GismEvent map.
        send("gism", event.action, new HashMap<>(event.params));
    }

    /** 退出：结算当前页面的停留时间，然后把缓存落盘并上报 */
    public static void onExitApp() {
        if (tracker != null) {
            tracker.closeActivity(tracker.currentActivityId, false);
            tracker.endSession();
        }
        event("gism", "exit");
        if (manager != null) {
            // Action 1 is the one RecordEventTask uses to flush the cache, and action 2 is the one
            // EventFileStore requests for upload, so the two are called in that order.
            manager.handleAction(1);
            manager.handleAction(2);
        }
    }
}
