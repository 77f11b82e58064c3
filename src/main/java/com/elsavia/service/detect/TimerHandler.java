/*
 * Handler that repeats callback.onTick on its looper while running is true, rescheduling message 1
 * after each tick. A caller starts it by setting running and sending message 1; stop clears the
 * flag and removes any pending message.
 */
package com.elsavia.service.detect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 定时器：running 时每 interval 毫秒回调一次 onTick
 */
public final class TimerHandler extends Handler {

    public interface Callback {
        void onTick();
    }

    public volatile boolean running = false;
    public long interval = 30_000L;
    private final Callback callback;

    public TimerHandler(Looper looper, Callback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1 && running) {
            callback.onTick();
            // running is checked again because onTick may call stop; interval is read here, so a
            // change takes effect from the next tick.
            if (running) {
                sendEmptyMessageDelayed(1, interval);
            }
        }
    }

    public void stop() {
        running = false;
        removeMessages(1);
    }
}
