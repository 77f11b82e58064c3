/*
 * Plays the phone's side for start-up tests under Robolectric: storage, SIM, network state, an
 * opensdk login response, cellular availability, the permission dialog, the Android ID and the top
 * GameActivity. Each helper either writes Robolectric shadow state or sends what the system would
 * send, so the code under test reads it through ordinary Android calls. The two nested shadows
 * answer Settings lookups for android_id with ANDROID_ID when nothing is stored. Static fields
 * keep the launched controller and the last answered permission request across calls.
 */
package com.calvifen.start;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.com.chinatelecom.account.sdk.CtAuth;
import com.calvifen.base.GameActivity;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.sdk.base.module.manager.SDKManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import stand.CarrierGateway;
import stand.LoginServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动里扮演手机的部分：存储空间、SIM 卡、网络、微信的回答、蜂窝网络、权限对话框、Android ID、最上层的页面。
 */
public final class Device {

    /** 本机的 Android ID（每台手机都有，应用启动前就在） */
    static final String ANDROID_ID = "5c1f3e0a9b7d2e64";

    /**
     * Holds the GameActivity controller started by launch(); close() runs it through pause, stop
     * and destroy.
     */
    static ActivityController<GameActivity> controller;
    /** 已回答过的权限申请 */
    private static ShadowActivity.PermissionsRequest answered;

    private Device() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static GameActivity launch() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        return controller.get();
    }

    static void close(GameActivity activity) {
        controller.pause().stop().destroy();
    }

    /** 手机有空闲的存储空间 */
    public static void freeStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (java.io.File dir : new java.io.File[]{app().getFilesDir(), Environment.getExternalStorageDirectory()}) {
            // Each directory reports 1<<20 blocks in total, with 1<<19 (524288) free and
            // available, so half the space is free.
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
    }

    /** 插入某运营商的 SIM 卡（MCC+MNC），none 为无卡 */
    static void sim(String operator) {
        // "none" means no SIM and gives a null operator with an empty number; any other value must
        // be non-null.
        if (operator.equals("none")) {
            sim(null, "");
            return;
        }
        // The number prefix follows the operator's last two digits: "46001" gives "13012345678",
        // "46003" gives "13312345678", and "46000" or any other unlisted suffix gives
        // "13812345678".
        sim(operator, "1" + (operator.endsWith("01") || operator.endsWith("06") || operator.endsWith("09") ? "30"
                : operator.endsWith("03") || operator.endsWith("05") || operator.endsWith("11") ? "33" : "38") + "12345678");
    }

    /** 插入运营商 operator（MCC+MNC）、本机号码 number 的 SIM 卡；operator 为 null 时无卡 */
    public static void sim(String operator, String number) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A null operator sets SIM_STATE_ABSENT with an empty operator string; otherwise the SIM
        // is READY. The number is set as given, null included.
        shadowOf(tm).setSimState(operator == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(operator == null ? "" : operator);
        shadowOf(tm).setLine1Number(number);
    }

    /** 网络：none / wifi / mobile / both，并像系统一样广播变化 */
    static void network(String state) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // "both" connects both networks and makes Wi-Fi the active one; "none" leaves no active
        // network.
        boolean wifi = state.equals("wifi") || state.equals("both");
        boolean mobile = state.equals("mobile") || state.equals("both");
        NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // The CONNECTIVITY_ACTION broadcast lets registered receivers react as they would to a
        // real change.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Connected and disconnected map to matching detailed and coarse states, and the info is
     * always marked available.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** 各运营商的开发者后台登记了一键登录服务器分配给本应用的凭据 */
    static void registerCarriers(CarrierGateway gateway) {
        // Registers each supplier's app id and key with the helper for its channel; the one-key
        // channel goes to the gateway instead.
        AuthnHelper.register(LoginServer.CMCC_SDK.appId, LoginServer.CMCC_SDK.appKey);
        gateway.register(LoginServer.CMCC_ONE_KEY.appId, LoginServer.CMCC_ONE_KEY.appKey, LoginServer.CMCC_CUST_ID);
        gateway.attach(app());
        SDKManager.register(LoginServer.UNICOM_SDK.appId, LoginServer.UNICOM_SDK.appKey);
        SDKManager.register(LoginServer.TELECOM_SDK.appId, LoginServer.TELECOM_SDK.appKey);
        UniAccountHelper.register(LoginServer.UNICOM_XIAOWO.appId, LoginServer.UNICOM_XIAOWO.appKey);
        CtAuth.register(LoginServer.TELECOM_CT.appId, LoginServer.TELECOM_CT.appKey);
    }

    /** 微信 app 把登录的回答交给本应用的 WXEntryActivity */
    static void wechatAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // "cancel" produces a user-cancel response with no code; any other text is sent as the
        // auth code with ERR_OK.
        boolean cancel = code.equals("cancel");
        resp.errCode = cancel ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
        resp.code = cancel ? null : code;
        resp.state = "none";
        Bundle bundle = new Bundle();
        // The response is serialized into the bundle, which is then sent to this app's package
        // through MMessageActV2.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.content = "weixin://sendresp?appid=app";
        args.bundle = bundle;
        MMessageActV2.send(app(), args);
    }

    /** 像系统的权限对话框一样回答 asking 最近一次的权限申请：allow 时授予，两种回答都像系统一样把结果交回它 */
    static void answerPermissions(Activity asking, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        // Fails when nothing was requested or when the last request was already answered.
        if (request == null || request == answered) {
            throw new IllegalStateException(asking.getClass().getSimpleName() + " 没有待回答的权限申请");
        }
        answered = request;
        // Permissions are granted before the result is delivered, so the activity already holds
        // them when it handles the answer.
        if (allow) shadowOf((Application) app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result is delivered for the request-permissions intent the package manager builds,
        // with RESULT_OK and one grant or deny value per requested permission.
        shadowOf(asking).receiveResult(asking.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions),
                Activity.RESULT_OK, answer);
    }

    /** Settings.Secure 里有本机的 Android ID */
    @Implements(Settings.Secure.class)
    public static class SecureSettings extends ShadowSettings.ShadowSecure {
        @Implementation
        protected static String getString(ContentResolver resolver, String name) {
            // Delegates with user handle 0, so both lookups pass through the ANDROID_ID fallback
            // below.
            return getStringForUser(resolver, name, 0);
        }

        @Implementation
        protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
            String value = ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle);
            // Only a missing android_id is replaced by ANDROID_ID; stored values and all other
            // names pass through unchanged.
            return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
        }
    }

    /** Settings.System 像 Android 一样把已移到 Secure 的 android_id 交给 Settings.Secure */
    @Implements(Settings.System.class)
    public static class SystemSettings extends ShadowSettings.ShadowSystem {
        @Implementation
        protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
            // Because it delegates to Settings.Secure, the SecureSettings shadow supplies the
            // value when that shadow is active.
            return Settings.Secure.ANDROID_ID.equals(name) ? Settings.Secure.getStringForUser(resolver, name, userHandle)
                    : ShadowSettings.ShadowSystem.getStringForUser(resolver, name, userHandle);
        }
    }

    /** 蜂窝网络可用（CmccOneKeyProvider 请求的移动网络） */
    public static void cellularAvailable() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric 的 Network 解析主机名要用 Android 专有的方法，这里交给 JVM
        Network cellular = new Network(101) {
            @Override
            public InetAddress[] getAllByName(String host) throws UnknownHostException {
                return InetAddress.getAllByName(host);
            }
        };
        // 回调里会注销自己：遍历一份拷贝
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // Every callback registered at this moment receives the same Network in onAvailable.
            callback.onAvailable(cellular);
        }
    }
}
