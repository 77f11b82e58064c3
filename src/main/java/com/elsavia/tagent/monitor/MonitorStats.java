/*
 * Keeps debug counters as small text files under files/tagent_monitor, one integer per file. init
 * must run first: until it sets dir, every read returns 0 and every write is skipped. add reads
 * and rewrites a counter under the class lock, so concurrent increments made through this class
 * are not lost.
 */
package com.elsavia.tagent.monitor;

import android.content.Context;
import android.util.Log;

import com.elsavia.tool.SharedPrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 调试计数：files/tagent_monitor/ 下的计数文件（自上次上报成功起的事件数、落盘数、读出数）
 */
public final class MonitorStats {
    private static File dir;

    public static synchronized void init(Context context) {
        dir = new File(context.getFilesDir(), "tagent_monitor");
        dir.mkdirs();
        Log.d("MonitorStats", "events " + eventCount() + " saved " + saveCount() + " read " + readCount()
                + " last upload " + SharedPrefs.get(context).getLong("last_upload", 0));
    }

    public static int eventCount() {
        return readCount("on_event.log");
    }

    public static int saveCount() {
        return readCount("save_file.log");
    }

    public static int readCount() {
        return readCount("get_file.log");
    }

    private static synchronized int readCount(String fileName) {
        if (dir == null) {
            return 0;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, fileName)))) {
            // Only the first line is parsed; an empty file makes readLine return null, which
            // String.valueOf turns into "null" and parseInt rejects, so an empty, missing or
            // garbled file counts as 0.
            return Integer.parseInt(String.valueOf(in.readLine()).trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    public static synchronized void writeCount(String fileName, int count) {
        // Overwrites the file, so it holds only the latest value.
        write(fileName, String.valueOf(count), false);
    }

    /** 计数加 delta */
    public static synchronized void add(String fileName, int delta) {
        writeCount(fileName, readCount(fileName) + delta);
    }

    public static synchronized void appendLine(String fileName, String line) {
        // The line is added after whatever the file already holds; readCount still parses only the
        // first line.
        write(fileName, line + "\n", true);
    }

    /**
     * Not synchronized itself, but reached only through the synchronized writeCount and
     * appendLine; write failures are logged and dropped.
     */
    private static void write(String fileName, String text, boolean append) {
        if (dir == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("MonitorStats", "write " + fileName + " failed", e);
        }
    }
}
