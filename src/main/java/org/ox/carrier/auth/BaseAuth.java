/*
 * Holds the supplier settings and status that the carrier auth classes share. init reads
 * credentials from a JSON config and decides whether the auth is usable. scheduleReset and
 * cancelReset manage a pending flag that a main-thread Handler clears after a delay.
 */
package org.ox.carrier.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class BaseAuth implements CarrierAuth {

    private boolean enabled;

    private boolean pending;

    /**
     * This flag is static, so every BaseAuth subclass and instance shares it. The one-key login
     * paths call getAndSet(true) on it so that only one auth page opens at a time.
     */
    public static AtomicBoolean inProgress = new AtomicBoolean(false);

    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private String appId;
    private String appKey;
    private String supplierTag;
    private String channelTag;
    private String appSecret;

    String getAppId() {
        return appId;
    }

    String getAppKey() {
        return appKey;
    }

    String getSupplierTag() {
        return supplierTag;
    }

    String getChannelTag() {
        return channelTag;
    }

    String getAppSecret() {
        return appSecret;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isPending() {
        return pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public void init(Context context, JSONObject config) {
        // Enabled is reset first, so calling init again with a null config turns the auth off.
        this.enabled = false;
        this.context = context;
        if (config != null) {
            this.enabled = true;
            this.appId = config.optString("supplier_app_id");
            this.appKey = config.optString("supplier_app_key");
            this.supplierTag = config.optString("supplier_tag");
            this.channelTag = config.optString("channel_tag");
            this.appSecret = config.optString("supplier_app_secret");

            // optString yields an empty string for a missing key, so a config without
            // supplier_app_id or supplier_tag leaves the auth disabled. Key, channel and secret
            // may be empty.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(supplierTag)) {
                enabled = false;
            }
        }
    }

    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            pending = false;
        }
    };

    private Handler handler;

    // marks the auth as pending until the delay has elapsed
    void scheduleReset(long timeout) {
        // The Handler is created lazily on the main looper, so resetTask runs on the main thread
        // whichever thread calls this.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        pending = true;
        // Removing the earlier post lets repeated calls extend the window: calling with 3000 and
        // then 5000 keeps pending true until 5000 ms after the second call.
        handler.removeCallbacks(resetTask);
        handler.postDelayed(resetTask, timeout);
    }

    void cancelReset() {
        pending = false;
        if (handler != null) {
            handler.removeCallbacks(resetTask);
        }
    }
}
