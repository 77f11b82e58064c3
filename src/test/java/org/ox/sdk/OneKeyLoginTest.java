/*
 * Runs the one-key login through OxClientEntry and GameActivity under Robolectric, with OxStand
 * providing the login server, the carrier gateway and SDK resets. The first test logs in once per
 * SIM operator, clicks the authorization page and checks the token against the server. The second
 * test covers the entry point's queries, the privacy checkbox state and the debug-log upload.
 * prelogins counts pre-login success lines in ShadowLog so each round can confirm exactly one
 * pre-login.
 */
package org.ox.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.calvifen.base.GameActivity;
import com.calvifen.base.GameJavascript;
import com.calvifen.base.GameWebView;
import com.calvifen.base.R;
import com.calvifen.start.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ox.base.OxRequestParam;
import org.ox.base.OxRequestResult;
import org.ox.face.OxClientEntry;
import org.ox.logupload.LogUploader;
import org.ox.sdk.log.Logger2;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import stand.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {
    private final OxStand stand = new OxStand();

    @After
    public void tearDown() {
        stand.stop();
    }

    /** 游戏页 mobileQuickLogin：授权页点登录后收到 {"type":1,"access_token":服务器签发的令牌} */
    @Test
    public void mobileQuickLoginOnEachOperator() throws Exception {
        stand.server.useProviders("CmccSdkProvider", "UnicomAuthProvider", "TelecomAuthProvider");
        // Each pair is a SIM operator and the number the server must resolve the issued token back
        // to.
        String[][] sims = {{"46001", "13012345678"}, {"46000", "13812345678"}, {"46003", "13312345678"}};
        for (String[] sim : sims) {
            // SDK state and logs are reset each round, so the prelogins count below sees only this
            // round.
            OxStand.reset();
            ShadowLog.clear();
            Device.sim(sim[0], sim[1]);
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
            GameActivity game = controller.get();
            // Init state 1 is the successful state, and the test waits for it together with
            // exactly one pre-login.
            OxStand.await(() -> OxSdk.getInstance().getInitState() == 1 && prelogins() == 1);

            new GameJavascript(game, (GameWebView) game.findViewById(R.id.mainX5WebView)).mobileQuickLogin();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            OxStand.await(() -> app.peekNextStartedActivity() != null);
            Intent page = app.getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Activity auth = Robolectric.buildActivity((Class<Activity>) Class.forName(page.getComponent().getClassName()), page).setup().get();
            // The button is found by its resource name in the authorization page's own package.
            auth.findViewById(auth.getResources().getIdentifier("umcsdk_login_btn_lay", "id", auth.getPackageName())).performClick();

            WebView web = (WebView) ((GameWebView) game.findViewById(R.id.mainX5WebView)).getView();
            OxStand.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:mobileQuickLoginCallBack"));
            String url = shadowOf(web).getLastLoadedUrl();
            // Cuts from the first '{' to the last '}' inclusive, which leaves the JSON object
            // passed to the callback.
            JSONObject cb = new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
            assertEquals(sim[0], 1, cb.getInt("type"));
            assertEquals(sim[1], stand.server.phoneOf(cb.getString("access_token")));
            // The authorization page must finish after the login, and the login must not trigger a
            // second pre-login.
            OxStand.await(auth::isFinishing);
            assertEquals(1, prelogins());
            controller.destroy();
        }
        List<JSONObject> inits = stand.server.received(LoginServer.PATH_INIT);
        // One init request reaches the server per round; the first one carries app id "300011".
        assertEquals(3, inits.size());
        assertEquals("300011", inits.get(0).getString("app_id"));
    }

    /** OxClientEntry 的其他入口与定时上传的调试日志 */
    @Test
    public void entryCallsAndLogUpload() throws Exception {
        Device.sim("46003", "13312345678");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made active, so network_type reads "wifi" while
        // operator_type "2" is asserted for the "46003" SIM.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<OxRequestResult> results = OxStand.init("a1b2c3d4e5f60718");
        OxStand.await(() -> results.size() == 1);
        assertEquals(1, OxClientEntry.getSdkInitState());
        JSONObject net = new JSONObject(OxClientEntry.getNetworkType());
        assertEquals("wifi", net.getString("network_type"));
        assertEquals("2", net.getString("operator_type"));
        JSONObject env = OxClientEntry.getLocalDevEnv();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), env.getString("package_name"));
        assertEquals("46003", env.getString("sim_operator"));
        // The checkbox status is read back through the theme config's privacy state, in both
        // directions.
        OxClientEntry.setCheckBoxStatus(true);
        assertTrue(OxClientEntry.getLoginThemeConfig().isPrivacyState());
        OxClientEntry.setCheckBoxStatus(false);
        assertFalse(OxClientEntry.getLoginThemeConfig().isPrivacyState());

        Logger2.info("probe", "line to upload");
        // Calling onRetry directly triggers the upload without waiting for a timer. The server
        // then holds the line in "I/tag: message" form, and Logger2's buffer no longer holds it.
        new LogUploader().onRetry("debug_log", null, System.currentTimeMillis());
        assertTrue(String.join("\n", stand.server.logs).contains("I/probe: line to upload"));
        assertFalse(String.join("\n", Logger2.getLines()).contains("line to upload"));

        OxClientEntry.deinit();
        OxRequestParam param = new OxRequestParam();
        param.setActionType("pre_login");
        // After deinit, a request returns -45042 at once, yet the theme config is still available.
        assertEquals(-45042, OxClientEntry.requestAction(param));
        assertNotNull(OxClientEntry.getLoginThemeConfig());
    }

    /**
     * Counts ShadowLog entries under that tag whose message equals the pre-login success text, and
     * returns zero when none were logged.
     */
    static int prelogins() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("=====================")) {
            n += "预取号成功".equals(item.msg) ? 1 : 0;
        }
        return n;
    }
}
