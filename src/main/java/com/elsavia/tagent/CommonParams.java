/*
 * Process-wide key-value store of the common report parameters, filled by init and read as pairs
 * through formatParam. init must run first, because refresh uses the stored context and any
 * missing key reads as "". Device and app values are stored once at init, while refresh rereads
 * the network type and SIM operator. The OAID arrives later through the MSA callback, so early
 * reports may lack it.
 */
package com.elsavia.tagent;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.elsavia.tool.SharedPrefs;

import java.net.NetworkInterface;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每条上报行前面的公共参数：app、设备与网络的值
 */
public final class CommonParams {
    /**
     * A ConcurrentHashMap is used because the OAID callback can write from another thread; it
     * rejects null values, which is why put maps null to "".
     */
    private static final Map<String, String> values = new ConcurrentHashMap<>();
    private static Context context;

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
        put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        put("prd_pkg", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, prd_ver stays unset and reads as "".
            put("prd_ver", info.versionName);
        } catch (Exception ignored) {
        }
        put("tsdk", String.valueOf(context.getApplicationInfo().targetSdkVersion));
        put("ip_ua", System.getProperty("http.agent"));
        put("rom", Build.DISPLAY);
        put("asdk", String.valueOf(Build.VERSION.SDK_INT));
        put("ml", Build.MODEL);
        put("bd", Build.BRAND);
        put("fr", Build.VERSION.RELEASE);
        // The first entry of SUPPORTED_ABIS is the primary ABI, and an empty list gives "".
        put("cpu", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        put("mac", mac());
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        // totalMem is measured in bytes.
        put("tmem", String.valueOf(mem.totalMem));
        // utdid：首次运行生成并保存的设备号
        String utdid = SharedPrefs.get(context).getString("utdid", "");
        // Only the first run generates the id; later runs reuse the saved value, so it stays the
        // same until the app's data is cleared.
        if (utdid.isEmpty()) {
            // A UUID with its dashes removed is 32 hex characters.
            utdid = UUID.randomUUID().toString().replace("-", "");
            SharedPrefs.get(context).edit().putString("utdid", utdid).apply();
        }
        put("utdid", utdid);
        put("imei", TagentUtils.imei(context));
        // OAID 由 MSA 异步给出
        try {
            // Throwable is caught so that a missing or failing MSA library leaves oaid unset
            // instead of stopping init.
            MdidSdkHelper.InitSdk(context, false, (support, supplier) -> {
                if (support && supplier != null) {
                    put("oaid", supplier.getOAID());
                }
            });
        } catch (Throwable ignored) {
        }
        // The network values are filled last, after context has been set.
        refresh();
    }

    static void put(String key, String value) {
        // Null values are stored as "", so get never has to tell a null value from a missing key.
        values.put(key, value == null ? "" : value);
    }

    static String get(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    static void setAppId(String v) {
        put("app_id", v);
    }

    static void setAppName(String v) {
        put("app_name", v);
    }

    static void setChannel(String v) {
        put("app_ch", v);
    }

    static void setUserId(String v) {
        put("user_id", v);
    }

    static void setSdkVersion(String v) {
        put("sdk_ver", v);
    }

    /** 重读会变的值：网络类型与运营商 */
    static void refresh() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        // The active network maps to one of four values: for example, a connected Ethernet link
        // gives "other" and no connection gives "none".
        put("apn", net == null || !net.isConnected() ? "none"
                : net.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : net.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Stores the SIM operator code, or "" when the telephony service is missing.
        put("ap", tm == null ? "" : tm.getSimOperator());
    }

    /** @return key=value` */
    public static String formatParam(String key) {
        return TagentUtils.pair(key, get(key));
    }

    private static String mac() {
        try {
            // A missing wlan0 interface, a missing address or any exception gives "".
            NetworkInterface nif = NetworkInterface.getByName("wlan0");
            byte[] addr = nif == null ? null : nif.getHardwareAddress();
            if (addr == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : addr) {
                // b & 0xff gives the unsigned byte value, so -1 prints as "ff".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
