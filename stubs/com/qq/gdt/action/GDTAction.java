// Stand-in for Tencent GDT user-action SDK (com.qq.gdt.action, not served by any registry here):
// keeps and prints each init and each reported action with its parameters, so a run or a test can see what the app reported.
package com.qq.gdt.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class GDTAction {
    /** Each call, as printed: "init <setId> <secretKey> <package>" or "logAction <type> <params>". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String userActionSetId, String secretKey) {
        keep("init " + userActionSetId + " " + secretKey + " " + context.getPackageName());
    }

    public static void logAction(String type) {
        keep("logAction " + type + " {}");
    }

    /**
     * Only records it, while the real GDT SDK uploads each action.
     */
    public static void logAction(String type, JSONObject params) {
        keep("logAction " + type + " " + params);
    }

    private static void keep(String line) {
        received.add(line);
        System.out.println("[gdt] " + line);
    }
}
