/*
 * Tracks the app's current Activity through one set of lifecycle callbacks registered on the
 * Application: creating or resuming an activity records it, and destroying the recorded one clears
 * it. Nothing is recorded until track is called. Calling track with a different Application moves
 * the registration to it. The reference is weak, so an activity that has been collected reads as
 * null.
 */
package org.ox.ui.statusbar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 记录应用当前（最近创建或恢复）的 Activity
 */
public class DeviceInfo {
    /**
     * Weak so that recording an activity doesn't keep a finished one from being garbage collected;
     * the reference is replaced, never changed in place.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static Application tracked;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            current = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            current = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The identity check leaves a newer current activity in place when an older one is
            // destroyed afterwards.
            if (current.get() == activity) {
                current = new WeakReference<>(null);
            }
        }
    };

    /**
     * 开始跟踪 context 所在应用的 Activity；context 本身是 Activity 时先记为当前
     */
    public static synchronized void track(Context context) {
        if (context instanceof Activity && current.get() == null) {
            current = new WeakReference<>((Activity) context);
        }
        // The cast requires getApplicationContext to return an Application, otherwise it throws
        // ClassCastException.
        Application app = (Application) context.getApplicationContext();
        if (tracked != app) {
            if (tracked != null) {
                tracked.unregisterActivityLifecycleCallbacks(callbacks);
            }
            app.registerActivityLifecycleCallbacks(callbacks);
            tracked = app;
        }
    }

    public static Activity getCurrentActivity() {
        return current.get();
    }
}
