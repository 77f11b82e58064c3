/*
 * Routes SDK logging to android.util.Log and keeps a bounded in-memory buffer of formatted lines
 * for upload. Debug and info output appear only while debugEnabled is set. Warn and error always
 * go to Log, but keep buffers a line only while debug is on. The buffer holds at most 1000 lines,
 * dropping the oldest, and getLines with dropLines form a snapshot-then-trim pair that uses the
 * evicted counter so trimming never removes lines added after the snapshot.
 */
package org.ox.sdk.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import cn.com.chinatelecom.account.api.TraceLogger;

/**
 * SDK日志：一个调试开关控制全部输出；调试模式下输出的日志行同时缓存，供 LogUploader 上传
 */
public class Logger2 {
    private static final String TAG = "OxSdk";
    private static final int MAX_LINES = 1000;

    /**
     * Public and unsynchronized; read by every log call and again inside keep.
     */
    public static boolean debugEnabled = false;

    private static final List<String> lines = new ArrayList<>();
    // 上次 getLines 之后因缓存满丢弃的行数
    private static int evicted;

    // 传给电信SDK的日志接口，转到本类输出
    public static TraceLogger traceLogger = new TraceLogger() {
        @Override
        public void debug(String tag, String msg) {
            Logger2.debug(tag, msg);
        }

        @Override
        public void info(String tag, String msg) {
            Logger2.info(tag, msg);
        }

        @Override
        public void warn(String tag, String msg, Throwable throwable) {
            Logger2.warn(tag, msg, throwable);
        }
    };

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, msg, tr);
            keep("D", tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
            keep("I", tag, msg, null);
        }
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        keep("W", tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        keep("E", tag, msg, tr);
    }

    /**
     * 缓存中尚未上传的日志行
     */
    public static synchronized List<String> getLines() {
        // Resetting here makes evicted count only the lines dropped after this snapshot.
        evicted = 0;
        return new ArrayList<>(lines);
    }

    /**
     * 上传成功后移除 getLines 取出的 count 行（其间缓存满时已丢弃的最早几行不再重复移除）
     */
    public static synchronized void dropLines(int count) {
        // Example: getLines returns 1000 lines and resets evicted; 5 new lines arrive, each
        // evicting one old line, so evicted is 5; dropLines(1000) then clears 995 from the head,
        // leaving exactly the 5 new lines. The clamp keeps the range within 0 to size.
        lines.subList(0, Math.min(Math.max(count - evicted, 0), lines.size())).clear();
    }

    private static synchronized void keep(String level, String tag, String msg, Throwable tr) {
        if (!debugEnabled) {
            return;
        }
        // At the cap the oldest line is removed and counted, so dropLines can subtract it.
        if (lines.size() >= MAX_LINES) {
            lines.remove(0);
            evicted++;
        }
        lines.add(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + (tr == null ? "" : " " + tr));
    }
}
