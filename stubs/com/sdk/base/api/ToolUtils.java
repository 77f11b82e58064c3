// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the SDK's tools: clearing its cached pre-login results and the app's signature MD5.
package com.sdk.base.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.sdk.base.module.manager.SDKManager;

import java.security.MessageDigest;

public class ToolUtils {
    public static void clearCache(Context context) {
        SDKManager.clearCache();
    }

    /** 应用签名的 MD5（大写十六进制），无签名为 "" */
    public static String getAppMd5(Context context) {
        try {
            Signature[] s = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (s == null || s.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s[0].toByteArray())) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
