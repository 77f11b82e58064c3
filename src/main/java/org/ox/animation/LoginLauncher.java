/*
 * Starts an activity from any thread and any Context, switching to the main thread when needed.
 */
package org.ox.animation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * 拉起授权页：任意 Context、任意线程均可调用
 */
public class LoginLauncher {

    /**
     * The flag is added to the caller's own Intent; on the main thread the activity starts before
     * launch returns, elsewhere only once the posted Runnable runs.
     */
    public void launch(final Context context, final Intent intent) {
        if (!(context instanceof Activity)) {
            // 非 Activity 的 Context 启动页面需要新任务栈
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            context.startActivity(intent);
            return;
        }
        // 网络回调等子线程中，切到主线程启动
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }
}
