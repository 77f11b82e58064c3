/*
 * Receives the gate key, its data object and the poll time for each due retry.
 */
package org.braretro;

/**
 * RetryGate 时间间隔到达时的回调
 */
public interface RetryListener {
    void onRetry(String key, Object data, long currentTime);
}
