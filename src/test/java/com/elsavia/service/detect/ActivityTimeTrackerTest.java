/*
 * Checks that the activity time tracker reports elapsed foreground time once per timer interval
 * and once more when the activity pauses, and that it then stops its timer. A recording listener
 * stores each duration pair and log string. Wall-clock readings taken around real sleeps bound
 * each reported value from below and above.
 */
package com.elsavia.service.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTimeTrackerTest {

    @Test
    public void reportsTimeSpentPerTickAndAfterPause() throws Exception {
        // The tracker is created before the activity is built. The assertion after setup shows
        // that the timer starts from the activity's lifecycle alone.
        ActivityTimeTracker tracker = new ActivityTimeTracker(RuntimeEnvironment.getApplication());
        final List<long[]> durations = new ArrayList<>();
        final List<String> logs = new ArrayList<>();
        tracker.reporter = new TrackerListener() {
            @Override
            public void onDurations(long totalDuration, long sessionStart, String log) {
                durations.add(new long[]{totalDuration, sessionStart});
                logs.add(log);
            }

            @Override
            public void onSessionResult(long countTime, boolean isVip, boolean isInit) {
            }
        };
        long before = System.currentTimeMillis();
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(tracker.timerHandler.running);
        Thread.sleep(300);
        long ticked = System.currentTimeMillis();
        // idleFor advances the main looper's clock by one interval so the timer's tick runs. The
        // Thread.sleep above supplies the real elapsed time that gets measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tracker.timerHandler.interval));
        assertEquals(1, durations.size());// 每个 interval 报一次这段时间
        // The lower bound is the 300 ms sleep. The upper bound is the real time since before,
        // which is that sleep plus the setup time.
        assertTrue(durations.get(0)[0] >= 300 && durations.get(0)[0] <= System.currentTimeMillis() - before);
        assertTrue(durations.get(0)[1] >= before);
        // The log is the class name and two numbers separated by colons, ending with a pipe.
        assertTrue(logs.get(0).matches("android\\.app\\.Activity:\\d+:\\d+\\|"));

        Thread.sleep(200);
        ac.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tracker.timerHandler.interval));
        assertEquals(2, durations.size());// 暂停前的 200ms，之后计时停止
        // The second report covers only the time since the first tick, so it is bounded by now
        // minus ticked, and from below by the 200 ms sleep.
        assertTrue(durations.get(1)[0] >= 200 && durations.get(1)[0] <= System.currentTimeMillis() - ticked);
        assertFalse(tracker.timerHandler.running);
        ac.stop().destroy();
        // Stopping and destroying the activity adds no report, because the timer already stopped
        // at pause.
        assertEquals(2, durations.size());
        // The activity count is back to zero after destroy, so the increments and decrements
        // balance.
        assertEquals(0, tracker.activityDepth);
    }
}
