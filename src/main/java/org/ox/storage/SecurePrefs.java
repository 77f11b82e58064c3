/*
 * Persists string values in a private SharedPreferences file, AES-encrypting each value with a key
 * taken from a hash of the app's package name. init must run first, through CacheManager.init;
 * until then reads return the default and saves are dropped with a warning. A value that fails to
 * decrypt also reads as the default.
 */
package org.ox.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.braretro.StringHelper;
import org.ox.sdk.log.Logger2;
import org.ox.ui.statusbar.token.AesUtils;

/**
 * 加密保存的键值（重启后仍在）：值以应用包名派生的密钥 AES 加密后存入 SharedPreferences
 */
public class SecurePrefs {
    private static final String NAME = "ox_secure_prefs";
    private static final String MODE = "AES/ECB/PKCS5Padding";

    private static SharedPreferences prefs;
    private static String key;

    static synchronized void init(Context context) {
        if (context == null || prefs != null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = app.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Takes 16 characters of the hash, so the key depends only on the package name; substring
        // throws if the hash is shorter than 24 characters.
        key = StringHelper.hash(app.getPackageName()).substring(8, 24);
    }

    public static synchronized String readWithDefault(String name, String def) {
        String stored = prefs == null ? null : prefs.getString(name, null);
        if (stored == null) {
            return def;
        }
        try {
            return AesUtils.decrypt(stored, key, MODE);
        } catch (Exception e) {
            Logger2.warn("SecurePrefs", "read " + name, e);
            return def;
        }
    }

    public static synchronized void save(String name, String value) {
        if (prefs == null) {
            Logger2.warn("SecurePrefs", "not initialized, " + name + " not saved");
            return;
        }
        try {
            // A null value stores null, which SharedPreferences treats as removing the key, so a
            // later read returns the default.
            prefs.edit().putString(name, value == null ? null : AesUtils.encrypt(value, key, MODE)).apply();
        } catch (Exception e) {
            Logger2.warn("SecurePrefs", "save " + name, e);
        }
    }
}
