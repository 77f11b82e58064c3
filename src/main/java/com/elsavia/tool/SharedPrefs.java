/*
 * Opens the private "gism_sdk" preferences through the application context, so every caller gets
 * the same file whatever Context it passes.
 */
package com.elsavia.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自己的 SharedPreferences 文件
 */
public final class SharedPrefs {
    static final String NAME = "gism_sdk";

    public static SharedPreferences get(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
