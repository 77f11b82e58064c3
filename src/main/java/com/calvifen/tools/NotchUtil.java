/*
 * Reports whether the display has a cutout, using the Display API on Android 10 and later and the
 * window insets on Android 9.
 */
package com.calvifen.tools;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.WindowInsets;

// 刘海屏判断
public class NotchUtil {

    /**
     * 屏幕是否有刘海（挖孔）区域，Android 9 以下按无刘海处理
     */
    public static boolean hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            return display.getCutout() != null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            // getRootWindowInsets returns null until the decor view is attached, so an early call
            // on Android 9 reports no notch.
            return insets != null && insets.getDisplayCutout() != null;
        }
        return false;
    }
}
