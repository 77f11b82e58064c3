/*
 * Drives each one-key login provider end to end under Robolectric against a LoginServer and a
 * CarrierGateway, with every carrier SDK helper registered with the credentials the server hands
 * out. quickLogin starts GameActivity with the server limited to one provider, calls
 * mobileQuickLogin from the game page, clicks login on any authorization page that opens, and
 * parses the JSON passed to the page callback. The second test calls provider objects directly and
 * reads the single result map each one reports. Both tests share the static BaseAuth.inProgress
 * flag and SDK state, which tearDown and the test steps reset.
 */
package org.ox.carrier.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calvifen.base.GameActivity;
import com.calvifen.base.GameConfig;
import com.calvifen.base.GameJavascript;
import com.calvifen.base.GameWebView;
import com.calvifen.base.R;
import com.calvifen.base.sdk.SaiSDK;
import com.calvifen.start.Device;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.sdk.base.module.manager.SDKManager;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import cn.com.chinatelecom.account.sdk.CtAuth;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.braretro.TaskQueue;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ox.auth.login.AuthCallback;
import org.ox.face.OxClientEntry;
import org.ox.ui.statusbar.DeviceInfo;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stand.CarrierGateway;
import stand.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class CarrierProvidersTest {
    private static final String NUMBER = "13800138000";
    private final LoginServer server = LoginServer.start();
    private final CarrierGateway gateway = CarrierGateway.start();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server.knowApp(GameConfig.OneKeyAppId, GameConfig.OneKeySecret);
        // 运营商开发者后台：登记登录服务器下发的供应商凭证
        AuthnHelper.register(LoginServer.CMCC_SDK.appId, LoginServer.CMCC_SDK.appKey);
        // The one-key channel's credentials, together with the customer id, go to the gateway
        // instead of to an SDK helper.
        gateway.register(LoginServer.CMCC_ONE_KEY.appId, LoginServer.CMCC_ONE_KEY.appKey, LoginServer.CMCC_CUST_ID);
        SDKManager.register(LoginServer.UNICOM_SDK.appId, LoginServer.UNICOM_SDK.appKey);
        SDKManager.register(LoginServer.TELECOM_SDK.appId, LoginServer.TELECOM_SDK.appKey);
        UniAccountHelper.register(LoginServer.UNICOM_XIAOWO.appId, LoginServer.UNICOM_XIAOWO.appKey);
        CtAuth.register(LoginServer.TELECOM_CT.appId, LoginServer.TELECOM_CT.appKey);
        // Attaching the application lets the gateway recognize the number; attach(null) in the
        // first test makes that recognition fail.
        gateway.attach(app);
    }

    @After
    public void tearDown() {
        server.stop();
        gateway.stop();
        OxClientEntry.deinit();
        BaseAuth.inProgress.set(false);
    }

    private void sim(String operator) {
        // A null operator removes the SIM and leaves no number; otherwise the number gets the
        // "+86" prefix, for example "+8613800138000".
        Device.sim(operator, operator == null ? null : "+86" + NUMBER);
    }

    /**
     * Checks the condition first, then runs up to 500 rounds of main-looper idling plus a 20 ms
     * sleep, about 10 s of sleeping in all, and fails the test if the condition never holds.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        boolean ok = done.call();
        for (int i = 0; i < 500 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            ok = done.call();
        }
        assertTrue(ok);
    }

    /** 登录服务器只启用 provider；游戏页 mobileQuickLogin，在拉起的授权页点击登录；返回页面回调的参数 */
    private JSONObject quickLogin(String provider) throws Exception {
        // Both SaiSDK flags are cleared so the wait below sees isPre set by this activity's
        // start-up and not left over from an earlier run.
        SaiSDK.isPre = false;
        SaiSDK.initOK = false;
        server.useProviders(provider);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        final GameWebView web = game.get().findViewById(R.id.mainX5WebView);
        // Waits until SaiSDK.isPre is set and the TaskQueue has no pending tasks before the login
        // is started.
        await(() -> SaiSDK.isPre && !TaskQueue.getInstance().hasTasks());
        new GameJavascript(game.get(), web).mobileQuickLogin();
        // Reads the last URL loaded into the underlying WebView and returns it only when it is the
        // mobileQuickLoginCallBack call, otherwise null.
        final Callable<String> callback = () -> {
            String url = shadowOf((android.webkit.WebView) web.getView()).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:mobileQuickLoginCallBack") ? url : null;
        };
        final Intent[] page = new Intent[1];
        // Stops on whichever comes first: a started activity (the authorization page) or a
        // callback already delivered without one. The one-element array lets the lambda hand the
        // intent out.
        await(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null || callback.call() != null);
        if (page[0] != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(page[0].getComponent().getClassName());
            // The page class is loaded by name from the intent and built with that intent, and
            // then its login button is clicked.
            Robolectric.buildActivity(type, page[0]).setup().get().findViewById(R.id.umcsdk_login_btn_lay).performClick();
            // After the click, any pending network callback is given a cellular network, which the
            // CmccOneKeyProvider path waits on.
            Device.cellularAvailable();
        }
        await(() -> callback.call() != null);
        String url = callback.call();
        game.pause().stop().destroy();
        OxClientEntry.deinit();
        // Takes the text between "('" and the last "')". For example,
        // javascript:mobileQuickLoginCallBack('{"type":1}') yields {"type":1}.
        return new JSONObject(url.substring(url.indexOf("('") + 2, url.lastIndexOf("')")));
    }

    @Test
    public void eachProviderLogsInThroughItsAuthPage() throws Exception {
        // Each pair is a provider tag and the SIM operator inserted for it; the server enables
        // only that provider for the run.
        String[][] cases = {{"CmccSdkProvider", "46000"}, {"CmccOneKeyProvider", "46007"}, {"UnicomAuth", "46001"},
                {"UnicomAuthProvider", "46009"}, {"TelecomAuth", "46003"}, {"TelecomAuthProvider", "46011"}};
        for (String[] c : cases) {
            sim(c[1]);
            JSONObject r = quickLogin(c[0]);
            assertEquals(c[0], 1, r.getInt("type"));
            assertEquals(c[0], NUMBER, server.phoneOf(r.getString("access_token")));
        }
        // The first request the gateway received must carry the one-key channel's appId.
        assertTrue(gateway.received().get(0).contains("appId=" + LoginServer.CMCC_ONE_KEY.appId));
        // 取号后注销蜂窝网络的请求
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());

        // 手机不在移动网络上，网关认不出号码；无 SIM 卡
        gateway.attach(null);
        sim("46000");
        // Type 2 is what the callback reports in these failure cases, against type 1 on success.
        assertEquals(2, quickLogin("CmccOneKeyProvider").getInt("type"));
        sim(null);
        assertEquals(2, quickLogin("TelecomAuthProvider").getInt("type"));
        // Across all runs in this method, exactly two requests reached the gateway.
        assertEquals(2, gateway.received().size());
    }

    private JSONObject config(LoginServer.Supplier s) throws Exception {
        return new JSONObject().put("supplier_tag", s.tag).put("supplier_app_id", s.appId).put("supplier_app_key", s.appKey)
                .put("supplier_app_secret", s.appSecret).put("channel_tag", s.channelTag);
    }

    private interface Call {
        void run(AuthCallback cb) throws Exception;
    }

    /** 运营商通道的回调（只回调一次） */
    private static Map<String, Object> first(Call call, Duration wait) throws Exception {
        final List<Map<String, Object>> results = new ArrayList<>();
        // Collects every result map the callback receives, so a second callback would fail the
        // size check below.
        call.run((taskId, result, detail) -> results.add(result));
        // Duration.ZERO runs only what is already due on the main looper; a longer wait advances
        // the looper clock so that timeouts can fire.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void providersAnswerCarrierFailuresWithTheirCodes() throws Exception {
        // 中国移动：电信卡预取号为异网取号失败；授权页未在超时内拉起
        sim("46003");
        final CmccSdkProvider cmcc = new CmccSdkProvider();
        cmcc.init(app, config(LoginServer.CMCC_SDK));
        assertEquals("55020", first(cb -> cmcc.getPreLogin("t1", 3000, cb), Duration.ZERO).get("code"));
        sim("46000");
        // The authorization page is started but never clicked, so once the 3000 ms timeout has
        // been idled through, the provider answers 55019.
        assertEquals("55019", first(cb -> cmcc.getOnekeyLoginToken("t2", 3000, cb), Duration.ofMillis(3000)).get("code"));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Cleared by hand so the next provider starts with the flag unset.
        BaseAuth.inProgress.set(false);

        // 联通（聚合 SDK）：无 SIM 卡
        sim(null);
        final UnicomAuth cucc = new UnicomAuth();
        cucc.init(app, config(LoginServer.UNICOM_SDK));
        Map<String, Object> r = first(cb -> cucc.getOnekeyLoginToken("t3", 3000, cb), Duration.ZERO);
        assertEquals("45017", r.get("code"));
        assertEquals("未检测到SIM卡", r.get("msg"));
        BaseAuth.inProgress.set(false);

        // 联通小沃：运营商后台的密钥与下发的不符
        sim("46001");
        // Re-registers the xiaowo app id with a key that differs from the one in config, so the
        // credentials are rejected with 65037.
        UniAccountHelper.register(LoginServer.UNICOM_XIAOWO.appId, "another-key");
        final UnicomAuthProvider xiaowo = new UnicomAuthProvider();
        xiaowo.init(app, config(LoginServer.UNICOM_XIAOWO));
        r = first(cb -> xiaowo.getPreLogin("t4", 3000, cb), Duration.ZERO);
        assertEquals("65037", r.get("code"));
        assertEquals("appId或appSecret错误", r.get("msg"));

        // 电信（聚合 SDK）：未下发 appId 的通道不可用
        final TelecomAuth ctc = new TelecomAuth();
        // An empty supplier_app_id makes getMobileAuthToken answer 65041 at once, with
        // operator_type "2" in the result.
        ctc.init(app, config(LoginServer.TELECOM_SDK).put("supplier_app_id", ""));
        r = first(cb -> ctc.getMobileAuthToken("t5", 3000, cb), Duration.ZERO);
        assertEquals("65041", r.get("code"));
        assertEquals("2", r.get("operator_type"));

        // 电信（聚合 SDK）：以应用初始化，且没有可拉起授权页的 Activity
        DeviceInfo.track(app);
        Robolectric.buildActivity(Activity.class).setup().destroy();
        final TelecomAuth ctcPage = new TelecomAuth();
        ctcPage.init(app, config(LoginServer.TELECOM_SDK));
        assertEquals("45017", first(cb -> ctcPage.getOnekeyLoginToken("t7", 3000, cb), Duration.ZERO).get("code"));
        // The failure also releases the in-progress flag, without a manual reset.
        assertFalse(BaseAuth.inProgress.get());

        // 天翼账号：联通卡无法识别为电信网络
        final TelecomAuthProvider ct = new TelecomAuthProvider();
        ct.init(app, config(LoginServer.TELECOM_CT));
        r = first(cb -> ct.getPreLogin("t6", 3000, cb), Duration.ZERO);
        // The SIM is still "46001" here, so TelecomAuthProvider answers 45019.
        assertEquals("45019", r.get("code"));
        assertEquals("无法识别用户网络", r.get("msg"));
    }
}
