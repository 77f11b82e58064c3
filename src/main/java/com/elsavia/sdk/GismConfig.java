/*
 * Immutable set of init parameters built through a fluent Builder. newBuilder takes the context,
 * the appID, appName and appChannel setters set strings, and build copies them into
 * package-private fields that GismSDK.init reads. Any setter that is not called leaves its value
 * null.
 */
package com.elsavia.sdk;

import android.content.Context;

/**
 * GismSDK.init 的参数
 */
public final class GismConfig {
    final Context context;
    final String appId;
    final String appName;
    final String channel;

    /**
     * The builder's values are copied, so later setter calls on the same builder don't change this
     * config.
     */
    private GismConfig(Builder b) {
        context = b.context;
        appId = b.appId;
        appName = b.appName;
        channel = b.channel;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private String appId;
        private String appName;
        private String channel;

        /**
         * The constructor is package-private, so code outside this package starts from newBuilder.
         */
        Builder(Context context) {
            this.context = context;
        }

        public Builder appID(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public GismConfig build() {
            return new GismConfig(this);
        }
    }
}
