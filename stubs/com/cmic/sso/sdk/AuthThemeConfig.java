// Stand-in for China Mobile's number-auth SDK (com.cmic.sso.sdk, not served by any registry here):
// how the SDK's auth page behaves: the privacy box's initial state and the login-button listener.
package com.cmic.sso.sdk;

import com.cmic.sso.sdk.auth.LoginClickListener;

public class AuthThemeConfig {
    private final boolean privacyState;
    private final LoginClickListener logBtnClickListener;

    private AuthThemeConfig(Builder b) {
        privacyState = b.privacyState;
        logBtnClickListener = b.logBtnClickListener;
    }

    public boolean isPrivacyState() {
        return privacyState;
    }

    public LoginClickListener getLogBtnClickListener() {
        return logBtnClickListener;
    }

    public static class Builder {
        private boolean privacyState;
        private LoginClickListener logBtnClickListener;

        public Builder setPrivacyState(boolean state) {
            privacyState = state;
            return this;
        }

        public Builder setLogBtnClickListener(LoginClickListener listener) {
            logBtnClickListener = listener;
            return this;
        }

        public AuthThemeConfig build() {
            return new AuthThemeConfig(this);
        }
    }
}
