/*
 * Timing-based checks for three helpers. RequestQueue fires RetryGate callbacks by first delay,
 * interval and maximum count. The shared TaskQueue runs BackgroundTasks in order under a
 * concurrency limit and counts both queued and running tasks. BackgroundTask has start and finish
 * listeners, keeps a result, supports join and runs only once. The assertions rely on real sleeps,
 * so their margins leave room around each interval.
 */
package org.braretro;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class QueuesTest {

    /**
     * Polls in 10 ms steps until the task reports that it has finished, with no timeout.
     */
    private static void await(BackgroundTask t) throws Exception {
        while (!t.isFinished()) Thread.sleep(10);
    }

    @Test
    public void requestQueueDrivesRetryGateByFirstDelayIntervalAndMaxCount() throws Exception {
        final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
        final List<Long> plain = Collections.synchronizedList(new ArrayList<Long>());
        RetryGate gate = new RetryGate(new RetryListener() {
            @Override
            public void onRetry(String key, Object data, long currentTime) {
                assertEquals("k", key);
                assertEquals("d", data);
                times.add(currentTime);
            }
        }, "k", "d", 400);
        // With firstDelay 150, the first call comes at 150 ms or later but before the 400 ms
        // interval, and then one comes every 400 ms.
        gate.firstDelay = 150;
        // Without a limit, the calls at 150, 550, 950, 1350 and 1750 ms would make five in 2000
        // ms. Exactly three shows the gate was removed at maxCount.
        gate.maxCount = 3;
        RetryGate noDelay = new RetryGate(new RetryListener() {
            @Override
            public void onRetry(String key, Object data, long currentTime) {
                plain.add(currentTime);
            }
        }, null, null, 400);
        RequestQueue queue = new RequestQueue();
        long t0 = System.currentTimeMillis();
        queue.add(gate);
        queue.add(noDelay);
        // Adding gates does not start the queue.
        assertFalse(queue.isRunning());
        queue.start();
        assertTrue(queue.isRunning());
        Thread.sleep(2000);
        // 首次延时后触发, 之后每个间隔一次, 达到最大次数后被移除
        assertEquals(3, times.size());
        assertTrue(times.get(0) - t0 >= 150 && times.get(0) - t0 < 400);
        assertTrue(times.get(1) - times.get(0) >= 400);
        assertTrue(times.get(2) - times.get(1) >= 400);
        // 无首次延时: 第一次在一个间隔之后, 无次数上限
        assertTrue(plain.get(0) - t0 >= 400);
        // Calls come at 400, 800, 1200 and 1600 ms, so at least four fit in 2000 ms.
        assertTrue(plain.size() >= 4);
        queue.stop();
        assertFalse(queue.isRunning());
        int n = plain.size();
        // After stop, the counts stay the same over a further 600 ms, which is longer than one
        // interval.
        Thread.sleep(600);
        assertEquals(n, plain.size());
        assertEquals(3, times.size());
    }

    @Test
    public void taskQueueRunsInOrderAtMostNAtOnceAndCountsQueuedAndRunning() throws Exception {
        final List<Integer> started = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger active = new AtomicInteger(), peak = new AtomicInteger();
        final Thread caller = Thread.currentThread();
        TaskQueue queue = TaskQueue.getInstance();
        assertSame(queue, TaskQueue.getInstance());
        // The concurrency is set on the shared singleton, so it also applies to any later use in
        // the test.
        TaskQueue.setConcurrency(2);
        queue.start();
        List<BackgroundTask> tasks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            tasks.add(new BackgroundTask(new TaskCallback() {
                @Override
                public void onResult(Object arg) {
                    // Callbacks must run on a thread other than the test thread.
                    assertNotSame(caller, Thread.currentThread());
                    started.add((Integer) arg);
                    // Records the highest number of callbacks running at the same time.
                    peak.accumulateAndGet(active.incrementAndGet(), Math::max);
                    // Each callback holds its slot for 200 ms so that overlaps can be measured.
                    try { Thread.sleep(200); } catch (InterruptedException ignored) { }
                    active.decrementAndGet();
                }
            }, i));
        }
        for (BackgroundTask t : tasks.subList(0, 4)) queue.enqueue(t);
        // getCount includes both queued and running tasks, so all four show right after they are
        // enqueued.
        assertEquals(4, queue.getCount());
        assertTrue(queue.hasTasks());
        Thread.sleep(300);
        // At 300 ms, tasks 0 and 1 finished at 200 ms and tasks 2 and 3 are running, which leaves
        // a count of 2.
        assertEquals(2, queue.getCount());
        for (BackgroundTask t : tasks.subList(0, 4)) await(t);
        // A short pause lets the queue settle after the last task finishes, before the counts are
        // checked.
        Thread.sleep(50);
        assertEquals(2, peak.get());
        assertEquals(0, queue.getCount());
        assertFalse(queue.hasTasks());

        // 并发 1: 按入队顺序依次执行; clear 丢弃排队中的任务, 执行中的任务照常结束
        TaskQueue.setConcurrency(1);
        started.clear();
        peak.set(0);
        // New tasks wrap the same callbacks and args, because the earlier tasks have already run.
        for (BackgroundTask t : tasks) queue.enqueue(new BackgroundTask(t.callback, t.callbackArg));
        assertEquals(5, queue.getCount());
        Thread.sleep(500);
        // With one slot and 200 ms tasks, at 500 ms tasks 0 and 1 are done, task 2 is running, and
        // tasks 3 and 4 are queued.
        assertEquals(3, queue.getCount());
        queue.clear();
        // clear drops the two queued tasks but still counts the running one.
        assertEquals(1, queue.getCount());
        Thread.sleep(400);
        // Only 0, 1 and 2 ever started, in the order they were enqueued.
        assertEquals(Arrays.asList(0, 1, 2), started);
        assertEquals(1, peak.get());
        assertFalse(queue.hasTasks());
    }

    @Test
    public void backgroundTaskNotifiesStartAndFinishKeepsResultAndJoins() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void run() {
                try { Thread.sleep(200); } catch (InterruptedException ignored) { }
                events.add("run");
                result = "done";
            }
        };
        task.startListener = new TaskListener() {
            @Override
            public void onResult(Object arg) { events.add("start:" + arg); }
        };
        task.finishListener = new TaskListener() {
            @Override
            public void onResult(Object arg) { events.add("finish:" + arg); }
        };
        task.startArg = "s";
        task.finishArg = "f";
        // Calling join before start returns at once.
        task.join(); // 未启动时立即返回
        assertFalse(task.isStarted());
        task.start();
        while (!task.isStarted()) Thread.sleep(5);
        assertFalse(task.isFinished());
        task.join();
        assertTrue(task.isFinished());
        assertEquals("done", task.getResult());
        // The order is the start listener with startArg, then run, then the finish listener with
        // finishArg.
        assertEquals(Arrays.asList("start:s", "run", "finish:f"), events);

        // runnable 优先于 callback
        BackgroundTask both = new BackgroundTask(new TaskCallback() {
            @Override
            public void onResult(Object arg) { events.add("callback"); }
        }, null);
        both.runnable = new Runnable() {
            @Override
            public void run() { events.add("runnable"); }
        };
        both.start();
        await(both);
        // The last event recorded shows which of the two ran.
        assertEquals("runnable", events.get(events.size() - 1));

        // 连续两次 start 后立即 join: 只执行一次, join 等到执行结束
        final AtomicInteger runs = new AtomicInteger();
        BackgroundTask once = new BackgroundTask(new TaskCallback() {
            @Override
            public void onResult(Object arg) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) { }
                runs.incrementAndGet();
            }
        }, null);
        once.start();
        once.start();
        // join right after must still wait for the run that the first start began.
        once.join();
        assertTrue(once.isFinished());
        // Waiting past the 100 ms callback time rules out a delayed second run.
        Thread.sleep(200);
        assertEquals(1, runs.get());
    }
}
