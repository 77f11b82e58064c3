package com.elsavia.service.detect;

public final class AClosure implements Runnable {
    final ActivityTimeTracker tracker;

    public AClosure(ActivityTimeTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        ActivityTimeTracker.access$7300(this.tracker);
    }
}
