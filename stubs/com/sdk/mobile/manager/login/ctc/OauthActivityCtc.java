// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the SDK's auth page (China Telecom); the same page as China Unicom's, opened by UiOauthManagerCtc.
package com.sdk.mobile.manager.login.ctc;

import com.sdk.mobile.manager.login.cucc.OauthActivity;

public class OauthActivityCtc extends OauthActivity {
}
