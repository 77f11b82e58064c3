/*
 * Counts identical event lines in a HashMap; since it has no locking, all calls must come from one
 * thread.
 */
package com.elsavia.tagent;

import java.util.HashMap;

/**
 * 未落盘的事件：事件行 -> 次数（只在 TagentManager 的工作线程里用）
 */
final class EventCache {
    final HashMap<String, Integer> events = new HashMap<>();

    void add(String line) {
        Integer n = events.get(line);
        // Adding a line again raises its count, so adding "x" twice stores x -> 2.
        events.put(line, n == null ? 1 : n + 1);
    }

    /** @return 当前内容的副本 */
    HashMap<String, Integer> getEvents() {
        return new HashMap<>(events);
    }

    /** @return 事件总次数 */
    int count() {
        int n = 0;
        // Sums occurrences rather than distinct lines, so {a=2, b=1} gives 3.
        for (Integer c : events.values()) {
            n += c;
        }
        return n;
    }
}
