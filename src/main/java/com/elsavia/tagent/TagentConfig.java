/*
 * Mutable settings object filled by GismSDK.init and read by TagentManager; every field except the
 * host and app values starts with a usable default. The default storage is one file capped at 512
 * × 1024 = 524,288 bytes.
 */
package com.elsavia.tagent;

/**
 * TagentManager 的配置：上报地址、公共参数、落盘阈值与上报间隔
 */
public final class TagentConfig {
    public EventFileStore.StorageConfig storageConfig = new EventFileStore.StorageConfig("tagent_events.dat", 512 * 1024);
    /** 上报地址（不含 https://），如 host/collect */
    public String uploadHost;
    public String appId;
    public String appName;
    public String channel;
    /**
     * Defaults to an empty string rather than null.
     */
    public String userId = "";
    public String sdkVersion;
    /** 缓存中的事件数达到它时立即落盘 */
    public int flushThreshold = 20;
    /** 未达阈值的事件最迟多久落盘（毫秒） */
    public long uploadInterval = 30_000L;

    @Override
    public String toString() {
        // Used for the init debug log; it prints the storage file name but not the size limit.
        return "TagentConfig{host=" + uploadHost + ", appId=" + appId + ", appName=" + appName + ", channel=" + channel
                + ", userId=" + userId + ", sdkVersion=" + sdkVersion + ", flushThreshold=" + flushThreshold
                + ", uploadInterval=" + uploadInterval + ", storage=" + storageConfig.fileName + "}";
    }
}
