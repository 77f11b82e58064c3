/*
 * Append-only file of encrypted event lines in the app's files directory, with an upload
 * handshake. save appends one line and asks the listener for an upload, and readAll decrypts every
 * line and records how many were read. The uploader then calls onUploadSucceeded, which drops
 * those leading lines, or onUploadFailed, which keeps them. Every step is synchronized on the
 * store, so appends can't interleave with the rewrite.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 事件文件：每次落盘追加一行密文；上报成功后删去已送达的行，失败则保留到下次
 */
public class EventFileStore implements TagentUploader.UploadResultListener {

    /** 文件里有待上报的行时，请求上报（action 2） */
    public interface Listener {
        void handleAction(int action);
    }

    /** 文件名与文件的大小上限（字节） */
    public static final class StorageConfig {
        final String fileName;
        final long maxBytes;

        public StorageConfig(String fileName, long maxBytes) {
            this.fileName = fileName;
            this.maxBytes = maxBytes;
        }
    }

    private final Context context;
    final TagentEncoder cipher;
    Listener listener;
    /**
     * Uses the TagentConfig default storage settings until the field is replaced.
     */
    StorageConfig storageConfig = new TagentConfig().storageConfig;
    /** readAll 读出、正在上报的行数 */
    private int delivering;

    public EventFileStore(Context context, TagentEncoder encoder) {
        this.context = context.getApplicationContext();
        this.cipher = encoder;
    }

    private File file() {
        return new File(context.getFilesDir(), storageConfig.fileName);
    }

    /** 追加一行；超过大小上限或写失败时返回 false */
    synchronized boolean save(byte[] line) {
        File f = file();
        // The +1 counts the newline: with the default 524,288-byte limit, a 100-byte line still
        // fits only while the file is at most 524,187 bytes.
        if (f.length() + line.length + 1 > storageConfig.maxBytes) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(f, true)) {
            out.write(line);
            out.write('\n');
        } catch (IOException e) {
            return false;
        }
        if (listener != null) {
            // The listener is called while this store's lock is still held.
            listener.handleAction(2);
        }
        return true;
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        File f = file();
        if (!f.exists()) {
            return lines;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // Blank lines are skipped, so they are neither returned nor counted in delivering.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // A read error gives an empty list rather than a partial one.
            lines.clear();
        }
        return lines;
    }

    /** @return 各行解密后的内容（解不开的行不返回，上报成功时同送达的行一起删去） */
    synchronized List<String> readAll() {
        List<String> stored = lines();
        // Every stored line is counted, including lines that fail to decrypt, so a successful
        // upload removes those as well.
        delivering = stored.size();
        List<String> result = new ArrayList<>();
        for (String line : stored) {
            String text = cipher.decryptText(line);
            if (!TextUtils.isEmpty(text)) {
                result.add(text);
            }
        }
        return result;
    }

    @Override
    public synchronized void onUploadSucceeded(int sentSize) {
        List<String> stored = lines();
        StringBuilder rest = new StringBuilder();
        // Lines appended after readAll are kept: for example, if 5 lines were read and 2 were
        // added during the upload, those 2 remain. Math.min covers a file that has become shorter
        // than delivering.
        for (String line : stored.subList(Math.min(delivering, stored.size()), stored.size())) {
            rest.append(line).append('\n');
        }
        // Resetting delivering here means the next readAll starts a fresh count.
        delivering = 0;
        try (OutputStream out = new FileOutputStream(file(), false)) {
            out.write(rest.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized void onUploadFailed() {
        // Every line is kept for the next attempt; only the count is cleared.
        delivering = 0;
    }
}
