// Stand-in for the emulator detection library (com.snail.antifake, not served by any registry here):
// decides from the device's Build properties, the way the common emulator checks do.
package com.snail.antifake.jni;

import android.content.Context;
import android.os.Build;

public class EmulatorDetectUtil {

    /**
     * This stub judges only Build strings and logs them; the library's own check runs in native
     * code.
     */
    public static boolean isEmulator(Context context) {
        String fingerprint = String.valueOf(Build.FINGERPRINT), model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE), product = String.valueOf(Build.PRODUCT);
        boolean emulator = fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || model.contains("google_sdk") || model.contains("Emulator")
                || model.contains("Android SDK built for") || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"))
                || product.contains("sdk") || product.contains("emulator") || product.contains("simulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86");
        System.out.println("[antifake] isEmulator fingerprint=" + fingerprint + " model=" + model + " hardware=" + hardware + " -> " + emulator);
        return emulator;
    }
}
