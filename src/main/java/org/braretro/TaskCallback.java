package org.braretro;

/**
 * 任务的执行体, BackgroundTask 在后台线程中调用
 */
public interface TaskCallback {
    /**
     * Runs on a background thread, so UI work must be posted to the main thread.
     */
    void onResult(Object arg);
}
