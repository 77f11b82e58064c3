// Stand-in for the MSA OAID SDK (com.bun.miitmdid, not served by any registry here): answers as a device
// without an OAID provider does: OnSupport(false, null) and MSA's error code, chosen by the device's
// manufacturer (one MSA knows: 1008612 device not supported; any other: 1008611 manufacturer not supported).
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.util.Arrays;
import java.util.List;

public class MdidSdkHelper {
    static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;
    static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    private static final List<String> MANUFACTURERS = Arrays.asList("huawei", "honor", "xiaomi", "redmi", "oppo",
            "oneplus", "realme", "vivo", "samsung", "meizu", "lenovo", "motorola", "asus", "nubia", "zte", "coolpad");

    public static int InitSdk(Context context, boolean isLog, IIdentifierListener listener) {
        String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase();
        int code = MANUFACTURERS.contains(manufacturer) ? INIT_ERROR_DEVICE_NOSUPPORT : INIT_ERROR_MANUFACTURER_NOSUPPORT;
        if (isLog) System.out.println("[msa] InitSdk " + context.getPackageName() + " manufacturer=" + manufacturer + " -> " + code);
        listener.OnSupport(false, null);
        return code;
    }
}
