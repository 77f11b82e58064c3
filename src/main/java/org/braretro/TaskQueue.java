/*
 * Process-wide queue that holds BackgroundTasks until start, then runs them in FIFO order, each on
 * a new daemon thread, with at most concurrency running at once. Each finished task frees its slot
 * in onTaskDone, which dispatches the next pending task, so the queue drains without a polling
 * thread.
 */
package org.braretro;

import java.util.LinkedList;

/**
 * 任务队列: 按入队顺序在后台线程执行 BackgroundTask, 同时最多执行 concurrency 个
 */
public class TaskQueue {
    private static volatile TaskQueue instance;
    private static volatile int concurrency = 1;

    private final LinkedList<BackgroundTask> pending = new LinkedList<>();
    private int running = 0;
    private boolean started = false;

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public static void setConcurrency(int n) {
        // Values below 1 become 1; dispatching at once lets a raised limit start waiting tasks
        // immediately, while a lowered limit takes effect only as running tasks finish.
        concurrency = Math.max(1, n);
        if (instance != null) {
            instance.dispatch();
        }
    }

    public synchronized void start() {
        started = true;
        dispatch();
    }

    public synchronized void enqueue(BackgroundTask task) {
        if (task == null) return;
        pending.add(task);
        dispatch();
    }

    /**
     * 排队中与执行中的任务数
     */
    public synchronized int getCount() {
        return pending.size() + running;
    }

    public synchronized boolean hasTasks() {
        return getCount() > 0;
    }

    /**
     * 丢弃排队中的任务, 执行中的任务继续到结束
     */
    public synchronized void clear() {
        pending.clear();
    }

    private synchronized void dispatch() {
        // With concurrency 2 and five tasks enqueued before start, start launches two and each
        // completion launches one more; running rises before the thread starts, so getCount counts
        // every launched task.
        while (started && running < concurrency && !pending.isEmpty()) {
            final BackgroundTask task = pending.poll();
            running++;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new BackgroundTask.TaskRunner(task).run();
                    } catch (Throwable e) {
                        DebugLog.print("TaskQueue: task " + task.taskId + " failed: " + e);
                    } finally {
                        // In finally, so a task that throws still frees its slot; without it each
                        // failure would permanently use up one slot.
                        onTaskDone();
                    }
                }
            }, "TaskQueue-" + task.taskId);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private synchronized void onTaskDone() {
        running--;
        dispatch();
    }
}
