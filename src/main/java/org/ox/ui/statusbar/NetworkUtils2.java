/*
 * Reports connectivity and SIM details as short strings and bundles them into JSON.
 * getOperatorType builds on getSimOperator. putNetworkInfo calls the three lookups in turn so a
 * caller can add the values to its own JSONObject, and getNetworkInfoJson wraps that in a fresh
 * object and returns its text. Each lookup accepts a null Context or a missing system service and
 * returns "none" or an empty string instead of throwing.
 */
package org.ox.ui.statusbar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络与SIM卡信息
 */
public class NetworkUtils2 {

    /**
     * 网络类型：wifi、mobile、ethernet、other 或 none
     */
    public static String getNetworkType(Context context) {
        // A null context or a missing service leaves cm null, so info is null too and the method
        // reports "none".
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // The active network must be connected, not only present; one that is still connecting
        // also counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }

    /**
     * SIM卡运营商代码（如46000），无可用SIM卡时为空串
     */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM must be in the ready state, so an absent or locked card gives "" even if an
        // operator code could be read.
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY || tm.getSimOperator() == null) {
            return "";
        }
        return tm.getSimOperator();
    }

    /**
     * SIM卡运营商类型："1"移动 "2"电信 "3"联通，无法识别为"0"，无SIM卡为空串
     */
    public static String getOperatorType(Context context) {
        String op = getSimOperator(context);
        // The empty string has its own case, which keeps "no SIM" ("") apart from an unrecognised
        // code ("0"); for example "46011" gives "2", while "99999" falls to the default and gives
        // "0".
        switch (op) {
            case "":
                return "";
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "1";
            case "46003": case "46005": case "46011":
                return "2";
            case "46001": case "46006": case "46009":
                return "3";
            default:
                return "0";
        }
    }

    public static String getNetworkInfoJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            putNetworkInfo(json, context);
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so callers get a plain String method
            // with no throws clause.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * 网络类型、SIM卡运营商代码与运营商类型
     */
    static void putNetworkInfo(JSONObject json, Context context) throws JSONException {
        // The keys are fixed here; callers that read the JSON depend on these three names.
        json.put("network_type", getNetworkType(context));
        json.put("sim_operator", getSimOperator(context));
        json.put("operator_type", getOperatorType(context));
    }
}
