// Stand-in for ByteDance Rangers AppLog (com.bytedance.applog, not served by any registry here):
// keeps and prints each init, onResume/onPause and event with its values, and passes its log lines to the
// InitConfig logger. The OAID comes from the device's OAID provider (MSA's MdidSdkHelper); the observer is
// called only once there is one, which a device without a provider never gives.
package com.bytedance.applog;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AppLog {
    /** Each call, as printed: "init <config>", "onResume <Activity>", "onPause <Activity>", "onEventV3 <event> <params>". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static InitConfig config;
    private static IOaidObserver.Oaid oaid;
    private static IOaidObserver oaidObserver;

    public static void init(Context context, InitConfig initConfig) {
        config = initConfig;
        keep("init " + initConfig);
        MdidSdkHelper.InitSdk(context, true, (support, supplier) -> {
            String id = supplier == null ? null : supplier.getOAID();
            if (id != null && !id.isEmpty()) {
                oaid = new IOaidObserver.Oaid(id);
                notifyOaid();
            } else {
                keep("oaid unavailable (support=" + support + ")");
            }
        });
    }

    public static void setOaidObserver(IOaidObserver observer) {
        oaidObserver = observer;
        notifyOaid();
    }

    public static void onResume(Context context) {
        keep("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        keep("onPause " + context.getClass().getSimpleName());
    }

    /**
     * Only records the event, while the real AppLog also queues the event and uploads it to its
     * collection server.
     */
    public static void onEventV3(String event, JSONObject params) {
        keep("onEventV3 " + event + " " + params);
    }

    private static synchronized void notifyOaid() {
        if (oaid != null && oaidObserver != null) {
            keep("oaid " + oaid.id);
            oaidObserver.onOaidLoaded(oaid);
        }
    }

    private static void keep(String line) {
        received.add(line);
        System.out.println("[applog] " + line);
        if (config != null && config.logger != null) config.logger.log(line, null);
    }
}
