/*
 * Polls registered RetryGates on a single daemon thread every 100 ms, firing listeners and
 * dropping exhausted gates. The list is copy-on-write, so add and the loop's own removals are
 * allowed while an iteration walks a snapshot. stop only clears the worker field; the running
 * thread exits at its next check, and a later start spawns a fresh thread.
 */
package org.braretro;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 定时重试队列: 运行期间周期性地询问每个 RetryGate,
 * 间隔到达(1)时通知其监听者, 次数达到上限(2)时移除
 */
public class RequestQueue {
    private static final long TICK_MS = 100;

    private final CopyOnWriteArrayList<RetryGate> gates = new CopyOnWriteArrayList<>();
    private volatile Thread worker;

    /**
     * 加入(同 key 的旧 gate 被替换), 计时从加入时开始
     */
    public void add(RetryGate gate) {
        if (gate == null) return;
        for (RetryGate old : gates) {
            if (old.getKey().equals(gate.getKey())) {
                gates.remove(old);
            }
        }
        gate.reset();
        gates.add(gate);
    }

    public boolean isRunning() {
        return worker != null;
    }

    public synchronized void start() {
        if (worker != null) return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(Thread.currentThread());
            }
        }, "RequestQueue");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * 停止轮询, 已加入的 gate 保留, 再次 start 时继续
     */
    public synchronized void stop() {
        worker = null;
    }

    private void loop(Thread self) {
        // Comparing with this thread rather than testing for null makes a thread left over from
        // stop followed by a quick start exit, instead of polling alongside the new one.
        while (worker == self) {
            long now = System.currentTimeMillis();
            for (RetryGate gate : gates) {
                if (worker != self) return;
                int state = gate.evaluate(now);
                if (state == 1) {
                    try {
                        gate.notifyListener(now);
                    } catch (Throwable e) {
                        DebugLog.print("RequestQueue: " + gate.getKey() + " failed: " + e);
                    }
                } else if (state == 2) {
                    gates.remove(gate);
                }
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
