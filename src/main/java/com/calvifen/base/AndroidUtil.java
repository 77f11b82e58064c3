/*
 * Static helpers that read device data (brand, model, network type and the wlan0 MAC address) and
 * send custom events through AppLog. getNetworkType and getMacAddress fall back to "none" or an
 * empty string when a service or interface is missing, and getMacAddress catches its own
 * exceptions. report and reportError each build a JSONObject, log through Logger and pass the
 * object to AppLog.onEventV3. reportError sends its event only when GameConfig.Channel is
 * "toutiao".
 */
package com.calvifen.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bytedance.applog.AppLog;
import com.calvifen.tools.Logger;

import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息与头条自定义事件上报
 */
public class AndroidUtil {
    private static final String TAG = "AndroidUtil";

    // 手机品牌
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    // 手机型号
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 当前网络类型：none、wifi、2g、3g、4g、5g（无法识别的移动网络为mobile）
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        // Connections that are neither Wi-Fi nor mobile, such as Ethernet, return their type name
        // in lower case.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return info.getTypeName().toLowerCase();
        // Mobile subtypes map to a generation: for example, NETWORK_TYPE_LTE gives "4g", and an
        // unlisted subtype such as NETWORK_TYPE_UNKNOWN falls through to "mobile".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }

    /**
     * wlan0 网卡的MAC地址，取不到时返回空串
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                // Only an interface named wlan0 (in any case) that has a hardware address is used,
                // and the first such interface ends the loop.
                if (!"wlan0".equalsIgnoreCase(ni.getName()) || mac == null) continue;
                StringBuilder sb = new StringBuilder();
                // Each byte becomes two hex digits joined by colons, so the bytes 0x0A and 0x1B
                // give "0a:1b".
                for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                return sb.toString();
            }
        } catch (Exception e) {
            // Any exception, including one thrown while listing the interfaces, is logged, and the
            // method then returns "".
            Logger.e(TAG, "getMacAddress " + e.getMessage());
        }
        return "";
    }

    /**
     * 头条自定义事件：事件名带金额与订单号
     */
    public static void report(String event, int amount, String orderId) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("amount", amount);
        params.put("order_id", orderId);
        Logger.d(TAG, "report " + event + " " + params);
        // The event name is passed unchanged, and the params carry amount as an int together with
        // order_id.
        AppLog.onEventV3(event, params);
    }

    /**
     * 错误上报：写日志，头条渠道下同时作为error事件上报
     */
    public static void reportError(String msg) throws JSONException {
        Logger.e(TAG, msg);
        // Every channel logs the message, but only the "toutiao" channel also sends an "error"
        // event.
        if (!"toutiao".equals(GameConfig.Channel)) return;
        JSONObject params = new JSONObject();
        params.put("message", msg);
        AppLog.onEventV3("error", params);
    }
}
