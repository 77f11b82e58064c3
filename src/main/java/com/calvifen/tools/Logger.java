/*
 * Thin wrapper over android.util.Log that builds the tag and the message from varargs. d output
 * depends on IsDebug, while e and w always log; for example, e("Pay", "fail", 3) logs tag "Pay"
 * with message "fail 3".
 */
package com.calvifen.tools;

import android.util.Log;

// 日志工具：只给一个值时用默认TAG，多个值时第一个值作TAG，其余用空格拼成内容（可为null）
public class Logger {
    private static final String TAG = "FJWL";
    // 调试开关，由GameApplication按debuggable设置；关闭时不输出d级日志
    public static boolean IsDebug = false;

    public static void d(Object... a) {
        if (IsDebug) Log.d(tag(a), msg(a));
    }

    public static void e(Object... a) {
        Log.e(tag(a), msg(a));
    }

    public static void w(Object... a) {
        Log.w(tag(a), msg(a));
    }

    private static String tag(Object[] a) {
        // A null array or a single value uses the default TAG.
        return a == null || a.length < 2 ? TAG : String.valueOf(a[0]);
    }

    private static String msg(Object[] a) {
        if (a == null) return "null";
        StringBuilder sb = new StringBuilder();
        // The loop skips the first value as the tag only when there are two or more values, and
        // null elements print as "null".
        for (int i = a.length < 2 ? 0 : 1; i < a.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(a[i]);
        }
        return sb.toString();
    }
}
