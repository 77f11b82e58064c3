/*
 * Runs on the TagentManager worker thread to turn one event into a line whose parameter order is
 * fixed, add it to manager.eventCache, and then either flush at once or schedule a flush.
 */
package com.elsavia.tagent;

import com.elsavia.tagent.monitor.MonitorStats;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 在工作线程里把一个事件记入缓存：达到 flushThreshold 立即落盘，否则最迟 uploadInterval 后由 flushTask 落盘
 */
final class RecordEventTask implements Runnable {
    private final TagentManager manager;
    private final HashMap<String, String> params;
    private final String eventId;

    RecordEventTask(TagentManager manager, HashMap<String, String> params, String eventId) {
        this.manager = manager;
        this.params = params;
        this.eventId = eventId;
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder(TagentUtils.pair("ev_ac", eventId));
        if (params != null) {
            // The TreeMap sorts the keys, so the same event with the same parameters always gives
            // the same line, which lets EventCache merge duplicates.
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                line.append(TagentUtils.pair(e.getKey(), e.getValue()));
            }
        }
        EventCache cache = manager.eventCache;
        cache.add(line.toString());
        if (TagentDebug.enabled) {
            MonitorStats.add("on_event.log", 1);
        }
        int count = cache.count();
        // With flushThreshold 20, the 20th counted occurrence cancels the pending timer and
        // flushes at once through action 1.
        if (count >= manager.flushThreshold) {
            manager.workerHandler.removeCallbacks(manager.flushTask);
            manager.handleAction(1);
        } else if (count == 1) {// 缓存由空变为非空时定时落盘
            // Only the first event after the cache was empty posts the timer, so later events
            // don't push the deadline back.
            manager.workerHandler.postDelayed(manager.flushTask, manager.uploadInterval);
        }
    }
}
