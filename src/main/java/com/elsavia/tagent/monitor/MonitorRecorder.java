/*
 * Turns event batches into MonitorStats counter increments: a saved batch adds the sum of its
 * per-event counts to save_file.log, and read segments add every ev_vl value found in them to
 * get_file.log.
 */
package com.elsavia.tagent.monitor;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把落盘与读出的事件数记到 MonitorStats
 */
public final class MonitorRecorder {
    /**
     * Matches the ev_vl field as TagentUtils.pair writes it, trailing backtick included; for
     * example "ev_vl=3`a=1`ev_vl=2`" contributes 5.
     */
    private static final Pattern COUNT = Pattern.compile("ev_vl=(\\d+)`");

    public static void logSavedEvents(HashMap<String, Integer> events) {
        int n = 0;
        for (Integer c : events.values()) {
            n += c;
        }
        MonitorStats.add("save_file.log", n);
    }

    /** 读出的各段里 ev_vl 之和 */
    public static void logReadFiles(List<String> units) {
        int n = 0;
        for (String unit : units) {
            for (Matcher m = COUNT.matcher(unit); m.find(); ) {
                n += Integer.parseInt(m.group(1));
            }
        }
        MonitorStats.add("get_file.log", n);
    }
}
