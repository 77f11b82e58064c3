/*
 * Gates Logcat output behind a single volatile flag, so a change made on one thread is seen by
 * every logging thread; a null message is logged as "null".
 */
package com.elsavia.tool;

import android.util.Log;

/**
 * SDK 的调试日志，GismSDK.debug() 打开后才输出
 */
public final class DebugLog {
    public static volatile boolean enabled = false;

    public static void log(String msg) {
        logWithTag("GismSDK", msg);
    }

    public static void logWithTag(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
