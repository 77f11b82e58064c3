package com.calvifen.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.calvifen.base.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stand.CarrierGateway;
import stand.LoginServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动里扮演手机的部分：存储空间、SIM 卡、网络、微信的回答、蜂窝网络、最上层的页面。
 */
final class Device {

    private static ActivityController<GameActivity> controller;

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
    static void freeStorage() {
        for (java.io.File dir : new java.io.File[]{app().getFilesDir(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
    }

    /** 插入某运营商的 SIM 卡（MCC+MNC），none 为无卡 */
    static void sim(String operator) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        boolean none = operator.equals("none");
        shadowOf(tm).setSimState(none ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(none ? "" : operator);
        shadowOf(tm).setLine1Number(none ? "" : "1" + (operator.endsWith("01") || operator.endsWith("06") || operator.endsWith("09") ? "30"
                : operator.endsWith("03") || operator.endsWith("05") || operator.endsWith("11") ? "33" : "38") + "12345678");
    }

    /** 网络：none / wifi / mobile / both，并像系统一样广播变化 */
    static void network(String state) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = state.equals("wifi") || state.equals("both");
        boolean mobile = state.equals("mobile") || state.equals("both");
        NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** 各运营商的开发者后台登记了一键登录服务器分配给本应用的凭据 */
    static void registerCarriers(CarrierGateway gateway) {
    }

    /** 微信 app 把登录的回答交给本应用的 WXEntryActivity */
    static void wechatAnswer(String code) {
    }

    /** 蜂窝网络可用（CmccOneKeyProvider 请求的移动网络） */
    static void cellularAvailable() {
    }
}
