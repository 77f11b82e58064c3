// Stand-in for China Mobile's number-auth SDK (com.cmic.sso.sdk, not served by any registry here):
// told when the auth page's login button starts and finishes its work.
package com.cmic.sso.sdk.auth;

import android.content.Context;

import org.json.JSONObject;

public interface LoginClickListener {
    void onLoginClickStart(Context context, JSONObject jsonObject);

    void onLoginClickComplete(Context context, JSONObject jsonObject);
}
