/*
 * Measures how long each resumed activity stays in the foreground and passes the accumulated time
 * to a listener. Created and destroyed callbacks keep a depth count that starts and ends a
 * session. Resumed opens a record keyed by the activity's hash code and starts a repeating timer.
 * Paused closes that record and adds its elapsed time to a running total and a text log. Each
 * timer tick closes and reopens the current record, so time is reported in slices, and then hands
 * the total, the session start and the log to the reporter and clears them. Starting a session
 * asks the sender once for a result, which comes back through onResult.
 */
package com.elsavia.service.detect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.elsavia.tool.DebugLog;

/**
 * 监控app进入/退出时间
 */
public final class ActivityTimeTracker implements Application.ActivityLifecycleCallbacks, SessionSender.Callback, TimerHandler.Callback {
    /**
     * Number of activities created and not yet destroyed; going from 0 to 1 starts a session and
     * returning to 0 ends it.
     */
    public int activityDepth = 0;
    private Context appContext;
    private SessionSender sessionSender;
    private long sessionStart = 0;
    /**
     * Milliseconds summed from closed records since the last report; reportSession sends only when
     * this is positive.
     */
    private long totalDuration;
    /**
     * Holds entries of the form name:duration:firstSeen| appended by closeActivity; an activity
     * shown for 5000 ms adds "Name:5000:<firstSeen>|".
     */
    private StringBuffer durationLog;
    /**
     * Open records keyed by Activity.hashCode(); an entry exists from resume until pause, or is
     * replaced by a tick's reopen.
     */
    private SparseArray<ActivityRecord> activeRecords = new SparseArray<>();
    /**
     * Hash code of the most recently resumed activity; onTick closes and reopens only this record.
     */
    public volatile int currentActivityId = 0;
    /**
     * Set once sessionSender.send has been called, so later startSession calls return early until
     * resetState clears it.
     */
    private volatile boolean reportScheduled = false;
    public TrackerListener reporter;
    public TimerHandler timerHandler;

    public ActivityTimeTracker(Application app) {
        appContext = app.getApplicationContext();
        sessionSender = new SessionSender(appContext);
        // Bound to the main looper, so ticks run on the same thread as the lifecycle callbacks and
        // never interleave with them.
        timerHandler = new TimerHandler(Looper.getMainLooper(), this);
        // Only lifecycle events after this registration are seen, so activityDepth counts from
        // zero at this point.
        app.registerActivityLifecycleCallbacks(this);
        //默认
        resetState();
    }

    private void resetState() {
        currentActivityId = 0;
        activeRecords.clear();
        clearDurationLog();
        reportScheduled = false;
        sessionStart = 0;
    }

    private void clearDurationLog() {
        totalDuration = 0;
        durationLog = new StringBuffer();
    }

    /**
     * The log is cleared even when nothing is sent, so time closed while no reporter is set is
     * dropped.
     */
    private void reportSession() {
        if (reporter != null && totalDuration > 0) {
            reporter.onDurations(totalDuration, sessionStart, durationLog.toString());
        }
        clearDurationLog();
    }

    /**
     * @return {@code true} if a record for the activity was closed
     */
    public final boolean closeActivity(int activityId, boolean reopen) {
        long at = System.currentTimeMillis();
        ActivityRecord record = activeRecords.get(activityId);
        // The strict comparison leaves a record that opened in this same millisecond untouched, so
        // zero-length slices are never logged.
        if (record != null && record.resumedAt < at) {
            activeRecords.remove(activityId);

            if (reopen) {
                activeRecords.append(activityId, new ActivityRecord(record.activityName, record.resumeCount + 1, record.firstSeen, at));
            }
            long duration = at - record.resumedAt;
            totalDuration += duration;
            durationLog.append(record.activityName)
                       .append(":").append(duration)
                       .append(":").append(record.firstSeen)
                       .append("|");
            return true;
        }
        return false;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // The first created activity opens a session with the permission check applied.
        if (activityDepth == 0) {
            startSession(true);
        }
        activityDepth++;

        DebugLog.log("onActivityCreated: " + activityDepth);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        long now = System.currentTimeMillis();

        int aid = activity.hashCode();
        currentActivityId = aid;
        // SparseArray.append replaces any existing entry for this key, so a second resume restarts
        // the slice with resumeCount 0 and firstSeen = resumedAt = now.
        activeRecords.append(aid, new ActivityRecord(activity.getClass().getName(), 0, now, now));

        // Starts the timer only once; the first tick arrives after interval ms as message 1.
        if (!timerHandler.running) {
            DebugLog.logWithTag("TimerHandler", "start");
            timerHandler.running = true;
            timerHandler.sendEmptyMessageDelayed(1, timerHandler.interval);
        }

        DebugLog.log("onActivityResumed: " + activeRecords.size());
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // Closes without reopening, so the paused activity stops counting; the next tick finds no
        // record for currentActivityId and stops the timer.
        closeActivity(activity.hashCode(), false);
        DebugLog.log("onActivityPaused: " + activeRecords.size());
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // When the last activity is destroyed, endSession reports what has been closed and clears
        // all state.
        activityDepth--;
        if (activityDepth == 0) {
            endSession();
        }

        DebugLog.log("onActivityDestroyed: " + activityDepth);
    }

    /**
     * Starts a session without the permission check and keeps sessionStart if it was already set.
     */
    static void retrySession(ActivityTimeTracker tracker) {
        tracker.startSession(false);
    }

    @Override
    public final void onResult(long countTime, boolean isVip, boolean isInit) {
        if (reporter != null) {
            reporter.onSessionResult(countTime, isVip, isInit);
        }
    }

    @Override
    public final void onTick() {
        if (!closeActivity(currentActivityId, true)) {
            timerHandler.stop();
        }
        reportSession();
    }

    /**
     * Records that are still open are dropped by resetState without being closed, so their time
     * since the last close is not counted.
     */
    public final void endSession() {
        timerHandler.stop();

        reportSession();
        resetState();
    }


    /**
     * sessionStart is set only on the first call after a reset, so a later retry reuses the
     * earlier time. A foreground call without the permission returns before reportScheduled is
     * set, which leaves retrySession free to send later.
     */
    final void startSession(boolean foreground) {
        if (reportScheduled) {
            return;
        }
        if (sessionStart == 0) {
            sessionStart = System.currentTimeMillis();
        }
        //判断是否有权限
        if (foreground && !hasPhoneStatePermission()) {
            return;
        }

        reportScheduled = true;
        sessionSender.send(sessionStart, this);
    }


    private boolean hasPhoneStatePermission() {
        // Below API 23 permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return appContext.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One open time slice: the activity class name, how many times ticks have reopened it, when it
     * was first resumed, and when the current slice began.
     */
    final class ActivityRecord {
        String activityName;
        int resumeCount;
        long firstSeen;
        long resumedAt;

        public ActivityRecord(String name, int count, long first, long resume) {
            activityName = name;
            resumeCount = count;
            firstSeen = first;
            resumedAt = resume;
        }
    }

}
