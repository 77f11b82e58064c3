/*
 * Runs the whole analytics path under Robolectric, configured the way the app sets itself up for
 * the uc channel. It launches the game activity, sends register and pay calls through the web
 * bridge, presses back, and then checks the events that reached a local collection host. A wrapped
 * tracker listener counts session results, so the test only goes on once the session event exists.
 * Every event received must carry the same app identity and package, and the same device id as the
 * first session the host recorded.
 */
package com.elsavia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.KeyEvent;

import com.calvifen.base.GameActivity;
import com.calvifen.base.GameConfig;
import com.calvifen.base.GameJavascript;
import com.calvifen.base.GameWebView;
import com.calvifen.base.R;
import com.elsavia.service.detect.TrackerListener;
import com.elsavia.tagent.TagentManagerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stand.CollectionHost;

@RunWith(RobolectricTestRunner.class)
public class GismSDKTest {
    /**
     * A new collection host is started for each test instance, because JUnit 4 builds a new
     * instance per test method. stopHost shuts it down afterwards so a later test can start its
     * own.
     */
    private final CollectionHost host = CollectionHost.start();

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void ucChannelEventsAndSessionReachCollectionHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before any SDK call, so everything from init onward runs with
        // it already present.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // 与 GameApplication.onCreate 的 uc 分支相同
        GameConfig.Channel = "uc";
        // Called before init, so debug mode is already set when init runs.
        GismSDK.debug();
        GismSDK.init(GismConfig.newBuilder(app).appID(GameConfig.UcAppId).appName(GameConfig.UcappName)
                .appChannel("channel").build());

        // 会话结果在主线程交给 reporter 后才成为事件, 等到那时再退出
        final TrackerListener reporter = GismSDK.tracker.reporter;
        // A one-element array lets the anonymous listener change a counter captured from the
        // method, which must be effectively final.
        final int[] sessions = {0};
        // Replaces the reporter with a delegating wrapper. Each callback is forwarded to the
        // original so events are still produced, and session results are also counted.
        GismSDK.tracker.reporter = new TrackerListener() {
            @Override
            public void onDurations(long totalDuration, long sessionStart, String log) {
                reporter.onDurations(totalDuration, sessionStart, log);
            }

            @Override
            public void onSessionResult(long countTime, boolean isVip, boolean isInit) {
                reporter.onSessionResult(countTime, isVip, isInit);
                // The count is raised after forwarding, so when it reaches one the original
                // reporter has already handled the result.
                sessions[0]++;
            }
        };
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Waits for exactly one session result. The await helper idles the main looper while it
        // polls, and that is what lets the main-thread handoff run.
        TagentManagerTest.await(() -> sessions[0] == 1);
        GameJavascript js = new GameJavascript(activity, (GameWebView) activity.findViewById(R.id.mainX5WebView));
        js.userRegister("{}");
        // The amount 6.5 is expected to arrive as pay_amt "6", so the assertions below rely on the
        // amount being reduced to an integer string.
        js.userPay("{\"transactionId\":\"t1\",\"paymentType\":\"wx\",\"currencyType\":\"CNY\",\"currencyAmount\":6.5}");
        // Lets at least 300 ms pass, so the duration event checked below can report dur of 300 or
        // more.
        Thread.sleep(300);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The test relies on this pair of back presses to produce the exit and duration events.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Waits for at least six uploaded lines, one for each action checked below: launch,
        // register, pay, exit, duration and session.
        TagentManagerTest.await(() -> host.lines.size() >= 6);

        // Keyed by ev_ac. If an action arrives more than once, the last event received wins.
        Map<String, Map<String, String>> byAction = new HashMap<>();
        for (Map<String, String> e : host.events()) {
            byAction.put(e.get("ev_ac"), e);
            assertEquals(GameConfig.UcAppId, e.get("app_id"));
            assertEquals(GameConfig.UcappName, e.get("app_name"));
            assertEquals("channel", e.get("app_ch"));
            assertEquals(app.getPackageName(), e.get("prd_pkg"));
            // Every event must use the device id of the first recorded session, so all events
            // share one device identity.
            assertEquals(host.sessions.get(0).get("utdid"), e.get("utdid"));
        }
        assertEquals("gism", byAction.get("launch").get("ev_ct"));
        assertEquals("mobile", byAction.get("register").get("reg_type"));
        assertEquals("1", byAction.get("register").get("reg_suc"));
        assertEquals("6", byAction.get("pay").get("pay_amt"));
        assertEquals("1", byAction.get("pay").get("pay_suc"));
        assertTrue(byAction.containsKey("exit"));
        // The count must include at least the 300 ms slept above.
        assertTrue(Long.parseLong(byAction.get("duration").get("dur")) >= 300);
        // The pages value begins with the activity class name and a colon, the same name:number
        // form that ActivityTimeTrackerTest checks.
        assertTrue(byAction.get("duration").get("pages").startsWith(GameActivity.class.getName() + ":"));
        assertEquals("1", byAction.get("session").get("init"));
        assertEquals("1", byAction.get("session").get("cnt"));
    }
}
