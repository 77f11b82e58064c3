/*
 * Static helpers for the collection agent: they resolve the collection host from app resources,
 * format key=value` fields, read the IMEI with an OAID fallback taken from CommonParams, gzip and
 * MD5 byte arrays, and store the last successful upload time in the SDK preferences, which
 * MonitorStats.init later logs.
 */
package com.elsavia.tagent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elsavia.tool.SharedPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

public final class TagentUtils {
    /** 随 app 发布的采集服务器地址设置（res/values 里的字符串） */
    static final String HOST_SETTING = "gism_collect_host";

    /** @return 采集服务器的主机名，取自 app 资源 gism_collect_host */
    public static String host(Context context) {
        // getIdentifier returns 0 when the app defines no such string resource, so a missing
        // setting yields an empty host instead of an exception.
        int id = context.getResources().getIdentifier(HOST_SETTING, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    static String timestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** 公共参数与事件行的一项：key=value`（值里的分隔符换成空格） */
    static String pair(String key, String value) {
        // Only the value is sanitized: backticks, equals signs, CR and LF become spaces so a value
        // cannot split its field; for example pair("a", "x=y") gives "a=x y`", and a null value
        // gives "a=`".
        return key + "=" + (value == null ? "" : value.replaceAll("[`=\\r\\n]", " ")) + "`";
    }

    /** 上报前重读 IMEI：电话权限可能在启动后才授予 */
    static void prepareUpload(Context context) {
        CommonParams.put("imei", imei(context));
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    static String imei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from Android O on, and older versions use getDeviceId; a null
            // TelephonyManager or a SecurityException ends in the catch below.
            String id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {// 无权限（Android 10 起普通应用拿不到）
            return "";
        }
    }

    /** @return 设备标识：IMEI，取不到时为 OAID，都没有时为空 */
    static String deviceId(Context context) {
        String imei = imei(context);
        return TextUtils.isEmpty(imei) ? CommonParams.get("oaid") : imei;
    }

    static byte[] compress(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The array is read only after try-with-resources has closed the GZIP stream, because
        // closing writes the remaining deflated data and the trailer; on an IOException the caller
        // gets null.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return MD5 的小写十六进制 */
    static String checksum(String text) {
        StringBuilder hex = new StringBuilder();
        // getBytes() uses the platform default charset; each digest byte is masked to 0..255 and
        // printed as two lowercase hex digits, giving 32 characters.
        for (byte b : md5(text.getBytes())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** 记下最近一次上报成功的时间 */
    static void markUploaded(Context context) {
        if (context != null) {
            SharedPrefs.get(context).edit().putLong("last_upload", System.currentTimeMillis()).apply();
        }
    }
}
