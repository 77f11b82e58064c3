/*
 * Runnable that GismSDK.init posts to the main looper after SESSION_RETRY_DELAY; running it passes
 * its tracker to ActivityTimeTracker.retrySession.
 */
package com.elsavia.service.detect;

/**
 * 没有电话权限时，启动后稍晚补发会话
 */
public final class SessionRetry implements Runnable {
    final ActivityTimeTracker tracker;

    public SessionRetry(ActivityTimeTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        ActivityTimeTracker.retrySession(this.tracker);
    }
}
