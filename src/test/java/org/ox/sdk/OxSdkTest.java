/*
 * Checks how OxClientEntry reports a failed init and the rules it applies to requests, using
 * OxStand's server and gateway. One test starts GameActivity with a wrong secret and counts the
 * failure report in AppLog.received. The other runs a sequence of requests in one SDK session
 * where every result is appended to the same list, so each asserted index depends on the order of
 * the steps before it.
 */
package org.ox.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.bytedance.applog.AppLog;
import com.calvifen.base.GameActivity;
import com.calvifen.base.GameConfig;
import com.calvifen.base.sdk.SaiSDK;
import com.calvifen.start.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ox.auth.login.LoginManager;
import org.ox.base.OxRequestParam;
import org.ox.base.OxRequestResult;
import org.ox.carrier.auth.BaseAuth;
import org.ox.face.OxClientEntry;
import org.ox.storage.CacheManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stand.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class OxSdkTest {
    private final OxStand stand = new OxStand();

    @After
    public void tearDown() {
        stand.stop();
    }

    private static OxRequestParam param(String action, int timeout) {
        OxRequestParam p = new OxRequestParam();
        p.setActionType(action);
        p.setTimeout(timeout);
        return p;
    }

    /**
     * Result data is a JSON string, and only its "code" field is compared.
     */
    private static String code(OxRequestResult r) throws Exception {
        return new JSONObject(r.getStrData()).getString("code");
    }

    /** 错误的应用密钥：上报一次 OxSdkCode 的说明，不预取号，之后的请求为 -45042 */
    @Test
    public void wrongSecretReportsOnceWithoutPreLogin() throws Exception {
        Device.sim("46001", "13012345678");
        GameConfig.OneKeySecret = "0000000000000000";
        // Cleared so that reports() counts only lines from this run.
        AppLog.received.clear();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // 以 GameActivity 初始化：单例持有的是应用，不是 Activity
        assertSame(RuntimeEnvironment.getApplication(), OxSdk.getInstance().getContext());
        // Waits for the first report, then sleeps 200 ms so that a second report, if one were
        // sent, would show in the count.
        OxStand.await(() -> reports() > 0);
        Thread.sleep(200);
        OxStand.await(() -> true); // 送出主线程上排队的结果
        assertEquals(1, reports());
        // Init state 3 follows the failed verification, and SaiSDK.isPre stays false.
        assertEquals(3, OxClientEntry.getSdkInitState());
        assertFalse(SaiSDK.isPre);
        assertEquals(-45042, OxClientEntry.requestAction(param("pre_login", 0)));
        game.destroy();
    }

    private static int reports() {
        int n = 0;
        for (String line : AppLog.received) {
            n += line.contains("一键登录初始化失败 开发者验证失败") ? 1 : 0;
        }
        return n;
    }

    /** 请求规则：-45040、无 SIM 卡、忙时 -45043、授权页打开时等待用户、取消、按秒计的超时 */
    @Test
    public void requestRules() throws Exception {
        // Timeouts are set in seconds and read back in milliseconds: 2 gives 2000, while 500 comes
        // back as 3000.
        OxClientEntry.setDefaultTimeout(2);
        assertEquals(2000, OxSdk.getInstance().getTimeout());
        OxClientEntry.setDefaultTimeout(500);
        assertEquals(3000, OxSdk.getInstance().getTimeout());
        OxClientEntry.setDefaultTimeout(1500);
        List<OxRequestResult> results = OxStand.init("a1b2c3d4e5f60718");
        OxStand.await(() -> results.size() == 1);
        assertEquals("00000", code(results.get(0)));
        // A request without an action type is refused synchronously with -45040.
        assertEquals(-45040, OxClientEntry.requestAction(param(null, 0)));

        Device.sim(null, null);
        // With no SIM the request is still accepted (0), and the 45004 failure arrives as the
        // second result.
        assertEquals(0, OxClientEntry.requestAction(param("pre_login", 0)));
        OxStand.await(() -> results.size() == 2);
        assertEquals("45004", code(results.get(1)));

        // 联通：授权页拉起后超过超时仍等待用户；其后一个请求排队，再一个为 -45043
        Device.sim("46001", "13012345678");
        assertEquals(0, OxClientEntry.requestAction(param("get_onekey_login_token", 0)));
        // Waits until getUnicomChannel is set and the shared flag shows a login in progress, then
        // sleeps 1.7 s to confirm that no result arrives while the page stays open.
        OxStand.await(() -> LoginManager.getInstance().getUnicomChannel() != null && BaseAuth.inProgress.get());
        Thread.sleep(1700);
        assertEquals(2, results.size());
        // While the SDK is busy, one request is accepted and queued, and a second one is refused
        // with -45043.
        assertEquals(0, OxClientEntry.requestAction(param("pre_login", 0)));
        assertEquals(-45043, OxClientEntry.requestAction(param("pre_login", 0)));
        LoginManager.getInstance().cancelOneKeyLogin();
        OxClientEntry.finishAuthActivity();
        // Cancelling and closing the page yields 45009 for the token request. The queued pre-login
        // then runs and succeeds with 00000.
        OxStand.await(() -> results.size() == 4);
        assertEquals("get_onekey_login_token", results.get(2).getActionType());
        assertEquals("45009", code(results.get(2)));
        assertEquals("00000", code(results.get(3)));

        // 移动网关不应答（无蜂窝网络）：本机号码校验在请求的 1 秒超时时结束
        Device.sim("46000", "13812345678");
        long start = System.currentTimeMillis();
        assertEquals(0, OxClientEntry.requestAction(param("get_mobile_auth_token", 1)));
        OxStand.await(() -> results.size() == 5);
        long took = System.currentTimeMillis() - start;
        assertEquals("55019", code(results.get(4)));
        // The 1 s request timeout must end the check between 1000 and 1500 ms. 300 ms later no
        // second result may appear, and no access-token request may have reached the server.
        assertTrue(took + "ms", took >= 1000 && took < 1500);
        Thread.sleep(300);
        assertEquals(5, results.size());
        assertEquals(0, stand.server.received(LoginServer.PATH_ACCESS_TOKEN).size());

        // Android 5.0 以下直接请求移动网关：网关无应答时回调 45030
        stand.gateway.stop();
        List<Map<String, Object>> direct = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 19 only around this call and restored in finally, so later code
        // sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            LoginManager.getInstance().getFinancialChannel().getMobileAuthToken("t1", 1000, (id, r, detail) -> direct.add(r));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The list is read without waiting, so the callback must have run before
        // getMobileAuthToken returned.
        assertEquals("45030", direct.get(0).get("code"));

        // 移动通道已启用，缓存中却没有它的网关配置：立即回调 65039，不等到超时
        CacheManager.getInstance().putObject("sp_key_cmcc_api_channel_config", null);
        assertEquals(0, OxClientEntry.requestAction(param("get_mobile_auth_token", 1)));
        OxStand.await(() -> results.size() == 6);
        assertEquals("65039", code(results.get(5)));
    }
}
