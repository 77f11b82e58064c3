// Stand-in for China Mobile's number-auth SDK (com.cmic.sso.sdk, not served by any registry here):
// told when the auth page has come up ("200087").
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface LoginPageInListener {
    void onLoginPageInComplete(String resultCode, JSONObject jsonObject);
}
