// Stand-in for the cucc/ctc aggregate one-key SDK (com.sdk, not served by any registry here):
// how the SDK's auth page is shown: fitted to the system bars, a loading view, its own protocol box.
package com.sdk.mobile.manager.login.manager;

public class UiConfig {
    private boolean adapterSystemBar = true;
    private boolean showLoading = true;
    private boolean showProtocolBox = true;

    public void setAdapterSystemBar(boolean adapterSystemBar) {
        this.adapterSystemBar = adapterSystemBar;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void setShowProtocolBox(boolean showProtocolBox) {
        this.showProtocolBox = showProtocolBox;
    }

    public boolean isAdapterSystemBar() {
        return adapterSystemBar;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public boolean isShowProtocolBox() {
        return showProtocolBox;
    }
}
