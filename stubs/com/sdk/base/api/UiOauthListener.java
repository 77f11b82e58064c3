// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// the listener the SDK's auth page answers with.
package com.sdk.base.api;

import com.sdk.base.framework.bean.OauthResultMode;
import com.sdk.mobile.handler.UiHandler;

public interface UiOauthListener {
    void onSuccess(OauthResultMode mode, UiHandler handler);

    void onFailed(OauthResultMode mode, UiHandler handler);
}
