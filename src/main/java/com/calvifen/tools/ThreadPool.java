/*
 * A process-wide task executor, created on the first getInstance call. Double-checked locking on a
 * volatile field ensures only one instance is built. Tasks go to a ThreadPoolExecutor with 5 core
 * threads over an unbounded queue. Because that queue never fills, the executor never grows past
 * its core threads, so at most five tasks run at once and the rest wait in the queue.
 */
package com.calvifen.tools;

import android.annotation.SuppressLint;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    // 秒
    private static final int keepAliveTime = 0;

    private static final int corePoolSize = 5;
    private static final int maximumPoolSize = 8;

    private ThreadPoolExecutor executor = null;

    @SuppressLint("NewApi")
    private ThreadPool() {
        if (executor == null) {
            BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>();
            executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, queue);
        }
    }

    private static volatile ThreadPool instance;

    public static ThreadPool getInstance() {
        if (instance == null) {
            synchronized (ThreadPool.class) {
                if (instance == null) {
                    instance = new ThreadPool();
                }
            }
        }
        return instance;
    }

    public final void execute(Runnable task) {
        executor.execute(task);
    }

    private void shutdown() {
        executor.shutdown();
    }
}
