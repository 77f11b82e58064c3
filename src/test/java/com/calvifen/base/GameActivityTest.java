/*
 * Robolectric tests that launch GameActivity before each test, take its WebView and the bridge
 * object registered as "funjoy", and drive the app through that bridge, the WebView clients, key
 * events and broadcasts. One GameServer per class answers HTTP requests and records each hit in
 * received. Shared static state is cleared in startApp so every test starts like a fresh launch.
 * The assertions then check recorded AppLog and GDTAction events, started intents, toasts, dialogs
 * and loaded URLs.
 */
package com.calvifen.base;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.bytedance.applog.AppLog;
import com.calvifen.base.sdk.RangersAppLog;
import com.calvifen.base.wxapi.WXEntryActivity;
import com.calvifen.start.Device;
import com.calvifen.tools.Logger;
import com.calvifen.tools.PlatformUtil;
import com.calvifen.tools.WebUtil;
import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stand.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Shared by every test in the class; it is started before the first test and stopped after the
     * last one.
     */
    private static GameServer server;
    private GameActivity activity;
    private WebView view;
    private ShadowWebView web;
    /**
     * The object the page calls into; the tests call its methods directly, as the page's script
     * would.
     */
    private GameJavascript page;

    @BeforeClass
    public static void startServer() {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() throws Exception {
        // 像手机一样：存储已挂载、有空闲空间；每个测试都是新进程
        Device.freeStorage();
        // The recorders are static lists that outlive a single test, so they are emptied before
        // each launch.
        AppLog.received.clear();
        GDTAction.received.clear();
        // Static state is reset before the activity is built, so the new activity sees none of the
        // data saved by earlier tests.
        newProcess();
        startActivity();
    }

    private void startActivity() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        view = (WebView) activity.mGameWebView.getView();
        web = shadowOf(view);
        page = (GameJavascript) web.getJavascriptInterface("funjoy");
    }

    private static void newProcess() throws Exception {
        // Empties both static collections by reflection; each field holds either a List or a Map,
        // and any other type would fail the cast.
        for (String name : new String[]{"_savePath", "_saveData"}) {
            Field f = PlatformUtil.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof List) ((List<?>) v).clear();
            else ((Map<?, ?>) v).clear();
        }
        Field f = PlatformUtil.class.getDeclaredField("_initPath");
        f.setAccessible(true);
        // Sets _initPath back to false, the value a freshly loaded class would hold.
        f.set(null, false);
    }

    @Test
    public void startUpShowsTheGameAndKeepsTheSplashTwoSeconds() {
        assertEquals("https://gamma.example/index.html", GameConfig.URL);
        assertEquals(GameConfig.URL, web.getLastLoadedUrl());
        assertTrue(Logger.IsDebug);
        assertEquals(activity.getString(R.string.app_name), GameApplication.appName);
        assertTrue(AppLog.received.stream().anyMatch(l -> l.startsWith("init {appId=180001, channel=toutiao")));
        assertTrue(AppLog.received.contains("onResume GameActivity"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // A nonzero masked value means the window was made fullscreen.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 页面在启动后立刻开始、结束加载：splash仍要满2秒才关闭
        activity.mStartTime = System.currentTimeMillis();
        web.getWebViewClient().onPageStarted(view, GameConfig.URL, null);
        web.getWebChromeClient().onProgressChanged(view, 100);
        // At 1900 ms the splash must still show, and after 2100 ms in total it must be gone, so
        // the minimum splash time lies between those two bounds.
        ShadowLooper.idleMainLooper(1900, MILLISECONDS);
        assertEquals(View.VISIBLE, activity.mSplashImageView.getVisibility());
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(View.GONE, activity.mSplashImageView.getVisibility());
    }

    @Test
    public void linksOpenPaymentAppsOrLoadInTheWebView() {
        android.webkit.WebViewClient client = web.getWebViewClient();
        String tenpay = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=wx1";
        // The tenpay URL is claimed by the client (true), yet it is still loaded in the WebView
        // with an added Referer header.
        assertTrue(client.shouldOverrideUrlLoading(view, tenpay));
        assertEquals(tenpay, web.getLastLoadedUrl());
        assertEquals("http://api.dcoopay.com", web.getLastAdditionalHttpHeaders().get("Referer"));
        for (String app : new String[]{"weixin://wap/pay?prepayid%3Dwx1", "alipays://platformapi/startapp?appId=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, app));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(app, intent.getDataString());
        }
        // A tel: link is neither loaded nor opened: the last URL stays the tenpay page and no
        // intent is started.
        client.shouldOverrideUrlLoading(view, "tel:10086");
        assertEquals(tenpay, web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        client.shouldOverrideUrlLoading(view, "https://gamma.example/next.html");
        assertEquals("https://gamma.example/next.html", web.getLastLoadedUrl());
    }

    @Test
    public void mobileInfoFallsBackFromImeiToOaidToAndroidId() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // Gives the Android id a known value so the fallback chain has something to return.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject info = new JSONObject(page.getMobileInfo());
        assertEquals(Build.BRAND, info.getString("deviceBrand"));
        assertEquals(Build.MODEL, info.getString("systemModel"));
        assertEquals("4g", info.getString("networkType"));
        assertEquals("a1b2c3", info.getString("androidId"));
        // With no phone permission and an empty OAID, imei falls back to the Android id.
        assertEquals("", info.getString("oaid"));
        assertEquals("a1b2c3", info.getString("imei"));
        assertTrue(info.has("mac"));
        try {
            // A known OAID replaces the Android id; after that, granting the phone permission and
            // setting a device id outranks both.
            RangersAppLog.oaid = "oa-77";
            assertEquals("oa-77", new JSONObject(page.getMobileInfo()).getString("imei"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
            shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("860001");
            shadowOf(cm).setActiveNetworkInfo(null);
            info = new JSONObject(page.getMobileInfo());
            assertEquals("860001", info.getString("imei"));
            assertEquals("none", info.getString("networkType"));
        } finally {
            // Restores the static OAID even if an assertion fails, so later tests see the empty
            // value.
            RangersAppLog.oaid = "";
        }
    }

    private void pay(String order, double amount) {
        // The JSON is built by concatenation, so a double amount prints as 6.0 or 128.0.
        page.userPay("{\"transactionId\":\"" + order + "\",\"paymentType\":\"wxpay\",\"currencyType\":\"CNY\",\"currencyAmount\":" + amount + "}");
    }

    @Test
    public void registerAndPayReachTheChannelWithTheAmountRule() throws Exception {
        page.userRegister("{}");
        assertTrue(AppLog.received.contains("onEventV3 register {\"method\":\"account\",\"is_success\":\"yes\"}"));
        assertTrue(AppLog.received.contains("onEventV3 regist {\"amount\":0,\"order_id\":\"\"}"));
        // Each row pairs a paid amount with the integer amount that is reported: 0.5 is raised to
        // 1, and the others are truncated, so 1.02 gives 1 and 6.99 gives 6.
        double[][] rule = {{0.5, 1}, {1.01, 1}, {1.02, 1}, {6.99, 6}, {128, 128}};
        for (double[] r : rule) {
            AppLog.received.clear();
            pay("T" + r[0], r[0]);
            assertTrue(AppLog.received.contains("onEventV3 pay {\"amount\":" + (int) r[1] + ",\"order_id\":\"T" + r[0] + "\"}"));
            assertTrue(AppLog.received.contains("onEventV3 purchase {\"content_type\":null,\"content_name\":null,\"content_id\":null,"
                    + "\"content_number\":1,\"payment_channel\":\"wxpay\",\"currency\":\"CNY\",\"is_success\":\"yes\",\"currency_amount\":" + (int) r[1] + "}"));
        }
        GameConfig.Channel = "gdt";
        for (double[] r : rule) {
            pay("G1", r[0]);
            // The cast binds before the multiplication, so 6.99 is reported as 6 * 100 = 600.
            assertEquals("logAction PURCHASE {\"value\":" + (int) r[1] * 100 + "}", GDTAction.received.get(GDTAction.received.size() - 1));
        }
        AppLog.received.clear();
        GDTAction.received.clear();
        // Under "uc" a valid payment reaches neither recorder, and under "toutiao" JSON that is
        // cut short or has a non-numeric amount is dropped too.
        GameConfig.Channel = "uc";
        pay("U1", 6);
        page.userPay("{\"transactionId\":\"B1\"");
        GameConfig.Channel = "toutiao";
        page.userPay("{\"transactionId\":\"B2\",\"currencyAmount\":\"six\"}");
        assertFalse(AppLog.received.stream().anyMatch(l -> l.startsWith("onEventV3 pay") || l.startsWith("onEventV3 purchase")));
        assertTrue(GDTAction.received.isEmpty());
    }

    private String order(String type, String id) {
        // An empty type gives an empty payjumpurl, a type that starts with https is used as the
        // whole URL, and any other type builds a pay URL on the game host with amount 6.
        String url = type.isEmpty() ? "" : type.startsWith("https") ? type : "https://gamma.example/pay?type=" + type + "&order=" + id + "&amount=6";
        return "{\"transactionId\":\"" + id + "\",\"currencyType\":\"CNY\",\"currencyAmount\":6,\"payjumpurl\":\"" + url + "\"}";
    }

    private Intent awaitStarted() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, because the payment app's intent
        // arrives asynchronously.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        throw new AssertionError("no payment app opened");
    }

    private void awaitToast(String text) throws InterruptedException {
        // Idles the main looper on each round so a toast posted from another thread gets shown.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setOrderOpensTheWalletFromTheFinalPayPage() throws Exception {
        page.setOrder(order("wxpay", "T7"));
        Intent wx = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, wx.getAction());
        // The pay page was fetched from the server with the game's Referer, and the started intent
        // carries the deep link that page produced.
        assertEquals("weixin://wap/pay?prepayid%3DwxT7&package=6", wx.getDataString());
        GameServer.Hit last = server.received.get(server.received.size() - 1);
        assertTrue(last.uri.startsWith("/tenpay/"));
        assertEquals("https://h5.game.example", last.referer);
        page.setOrder(order("alipay", "T8"));
        assertEquals("alipays://platformapi/startapp?appId=20000125&orderSuffix=T8&amount=6", awaitStarted().getDataString());
        // Orders with an empty URL or no amount must only show the toast, with no server hit and
        // no app started.
        int hits = server.received.size();
        page.setOrder(order("", "T9"));
        page.setOrder("{\"transactionId\":\"T10\",\"currencyType\":\"CNY\"}");
        assertEquals("支付信息不完整！", ShadowToast.getTextOfLatestToast());
        assertEquals(hits, server.received.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        page.setOrder(order("https://gamma.example:8443/pay?type=wxpay&order=T11", "T11"));
        // A pay URL whose request fails ends in the failure toast instead of an opened app.
        awaitToast("支付请求失败，请稍候再试！");
    }

    @Test
    public void pageHelpersCaptureAskPermissionsKeepCookiesAndClose() throws Exception {
        assertTrue(page.captureScreen());
        // Screenshots are named with the app name and the "账号_" prefix and the .jpg extension;
        // exactly one must exist.
        File[] shots = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith(GameApplication.appName + "账号_") && n.endsWith(".jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals("file://" + shots[0].getPath(), scan.getDataString());

        page.getPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, asked.requestedPermissions.length);
        // new int[4] holds only zeros, which equals PERMISSION_GRANTED, so all four permissions
        // count as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[4]);
        assertEquals("javascript:getPermissionCallback()", web.getLastLoadedUrl());

        page.saveCookieData("tk-123", "token");
        // Restarting with fresh static state shows the cookie is stored persistently; looking up
        // the value as a key returns "".
        newProcess();
        startActivity();
        assertEquals("tk-123", page.getCookieData("token"));
        assertEquals("", page.getCookieData("tk-123"));
        page.closeApp();
        assertTrue(activity.isFinishing());
    }

    private String wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "none";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.content = "weixin://sendresp?appid=app";
        args.bundle = bundle;
        // 微信端把答复发给 <包名>.wxapi.WXEntryActivity
        assertTrue(MMessageActV2.send(activity, args));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
        return web.getLastLoadedUrl();
    }

    @Test
    public void wechatLoginCodeReachesThePage() {
        page.wxLogin();
        assertEquals("javascript:mainMod.wechatCallback('wx-code-1')", wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1"));
        // A cancelled login with no code calls the callback with no argument.
        assertEquals("javascript:mainMod.wechatCallback()", wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null));
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyLeavesOnlyOnASecondPressWithinOneSecond() throws Exception {
        pressBack();
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After more than one second the next press counts as a first press again and shows a
        // toast; the third press, right after it, finishes the activity.
        Thread.sleep(1200);
        int toasts = ShadowToast.shownToastCount();
        pressBack();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        boolean[] up = {wifi, mobile};
        for (int i = 0; i < 2; i++) {
            // Both the wifi and the mobile entries are replaced on every call, so no state is left
            // over from the previous call.
            shadowOf(cm).setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(up[i] ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, types[i], 0, true, up[i] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        // The receiver registered at startup handles this broadcast; idling the main looper
        // delivers it before the assertions run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networkStatesAndTheOfflineDialog() {
        NetworkStatusReceiver receiver = NetworkStatusReceiver.getInstance();
        network(true, false);
        assertEquals(NetworkStatusReceiver.NetWorkStatus.WIFI, receiver.status);
        network(false, true);
        assertEquals(NetworkStatusReceiver.NetWorkStatus.MOBILE, receiver.status);
        network(true, true);
        assertEquals(NetworkStatusReceiver.NetWorkStatus.ALL, receiver.status);
        network(false, false);
        assertEquals(NetworkStatusReceiver.NetWorkStatus.NONE, receiver.status);
        assertFalse(WebUtil.HasNetwork);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("网络已断开,是否前往打开网络?", shadowOf(dialog).getMessage().toString());
        network(false, false);
        // A repeated disconnect while the dialog is open reuses the same dialog instead of
        // stacking a new one.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        // The negative button leads to the Wi-Fi settings screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        network(true, false);
        assertTrue(WebUtil.HasNetwork);
        // With no main activity the receiver falls back to a toast, and no new dialog appears.
        GameActivity.main = null;
        network(false, false);
        assertEquals("网络尚未连接,请检查网络!", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        network(true, true);
        // 没有移动网络模块的设备（仅 wifi 的平板）取不到移动网络的信息
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(NetworkStatusReceiver.NetWorkStatus.WIFI, receiver.status);
    }
}
