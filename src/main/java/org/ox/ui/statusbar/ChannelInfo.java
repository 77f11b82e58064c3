/*
 * Builds the JSON of device and app details that is sent with requests. The OS and build fields
 * come first; given a context, it then adds the package name, app version, network details from
 * NetworkUtils2 and the line number.
 */
package org.ox.ui.statusbar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.ox.sdk.log.Logger2;

/**
 * 本机与应用环境信息，随每个请求上报
 */
public class ChannelInfo {

    public static JSONObject getChannelInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("os", "android");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("sdk_int", Build.VERSION.SDK_INT);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            // Without a context only the build fields are returned.
            if (context == null) {
                return json;
            }
            json.put("package_name", context.getPackageName());
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put("app_version", pi.versionName);
            NetworkUtils2.putNetworkInfo(json, context);
            json.put("mobile", getLine1Number(context));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            Logger2.warn("ChannelInfo", "environment", e);
        }
        return json;
    }

    // 本机号码（需 READ_PHONE_STATE，读不到时为空串）
    private static String getLine1Number(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }
}
