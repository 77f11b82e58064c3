/*
 * Prepares an authorization page's window so content runs under a coloured status bar, sets the
 * status and navigation bar colours, can hide the navigation bar, and reads the status bar height.
 * The methods read the decor view's current system UI flags and add or remove single bits, so they
 * can be called in any order without undoing each other. getStatusBarHeight lets callers pad
 * content that now lies beneath the status bar.
 */
package org.ox.ui.statusbar;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 授权页状态栏、导航栏处理
 */
public class StatusBarUtils {

    /**
     * 内容延伸到状态栏下方（状态栏仍显示）
     */
    public static void setFullScreen(Window window) {
        // Translucent status has to be cleared and bar backgrounds drawn by the window, or the
        // colour set by setStatusBarColor is not shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // LAYOUT_FULLSCREEN lays content out behind the status bar while it stays visible;
        // LAYOUT_STABLE keeps the insets steady when bars show or hide.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * 状态栏颜色及文字颜色
     *
     * @param darkText 状态栏文字是否显示为深灰色
     */
    public static void applyStatusBarStyle(Window window, int color, boolean darkText) {
        window.setStatusBarColor(color);
        // The light status bar flag exists only from API 23, so on older devices only the colour
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Setting the light flag gives dark icons, and clearing it restores light ones; other
            // bits are kept.
            flags = darkText ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    public static void setNavigationBarColor(Window window, int color) {
        window.setNavigationBarColor(color);
    }

    /**
     * 沉浸式：隐藏导航栏，滑动时临时显示
     */
    public static void setImmersiveMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // With IMMERSIVE_STICKY a swipe shows the bars for a short time, and they hide again by
        // themselves.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the platform dimension is missing the result is 0, not an exception.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
