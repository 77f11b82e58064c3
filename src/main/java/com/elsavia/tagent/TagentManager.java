/*
 * Buffers named events on a dedicated worker thread and moves them to encrypted files and then to
 * the server. onEvent and handleAction only post work to the worker handler, and both do nothing
 * until init has run once. Action 1 turns the cached counts into lines, encrypts them with the
 * file store's cipher and saves them, clearing the cache only on success. Action 2 reads every
 * stored unit and hands it to the uploader, which reports results back to this class and to the
 * file store. Both actions lock on the class object.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.elsavia.tagent.monitor.MonitorRecorder;
import com.elsavia.tagent.monitor.MonitorStats;
import com.elsavia.tool.DebugLog;
import com.elsavia.tool.SharedPrefs;

import java.util.HashMap;
import java.util.List;

public class TagentManager implements EventTracker, EventFileStore.Listener,
                                      TagentUploader.UploadObserver, TagentUploader.UploadResultListener {
    private Context context;
    EventCache eventCache;
    private TagentUploader uploader;
    private EventFileStore fileStorage;
    private HandlerThread workerThread;
    Handler workerHandler;

    /**
     * Copied from the config by init; both stay zero until then.
     */
    int flushThreshold;
    long uploadInterval;

    private boolean initialized = false;
    /**
     * True until the first upload check runs; read from preferences so it survives restarts, and
     * volatile because the worker thread writes it.
     */
    private volatile boolean firstUpload = true;

    /**
     * Only posts the flush action, so it can be run from any thread.
     */
    Runnable flushTask = new Runnable() {
        @Override
        public final void run() {
            handleAction(1);
        }
    };

    public TagentManager(final Context context, TagentEncoder encoder) {
        this.context = context;

        // Events, file writes and network uploads all run in order on this single looper thread.
        workerThread = new HandlerThread("TagentManager", Process.THREAD_PRIORITY_DEFAULT);
        workerThread.start();

        workerHandler = new Handler(workerThread.getLooper());
        eventCache = new EventCache();
        fileStorage = new EventFileStore(context, encoder);
        uploader = new TagentUploader(encoder);

        // Upload results go to both this manager and the file store.
        uploader.addResultListener(this);
        uploader.addResultListener(fileStorage);
        fileStorage.listener = this;
        uploader.observer = this;

        // A fresh install has no stored value, so it defaults to true.
        firstUpload = SharedPrefs.get(context).getBoolean("cf79c465b621", true);
    }

    @Override
    public final void init(final Context context, final TagentConfig config) {
        // Only the first call takes effect; later calls are ignored, including calls with a
        // different config.
        if (workerHandler != null && !initialized) {
            if (TagentDebug.enabled) {
                Log.d("TagentManager", config.toString());
            }

            fileStorage.storageConfig = config.storageConfig;
            uploader.host = config.uploadHost;
            uploader.context = context;

            CommonParams.init(context);
            {
                CommonParams.setAppId(config.appId);
                CommonParams.setAppName(config.appName);
                CommonParams.setChannel(config.channel);
                CommonParams.setUserId(config.userId);
                CommonParams.setSdkVersion(config.sdkVersion);
            }

            flushThreshold = config.flushThreshold;
            uploadInterval = config.uploadInterval;

            if (TagentDebug.enabled) {
                MonitorStats.init(context);
            }

            initialized = true;
        }
    }

    @Override
    public final void onEvent(final String eventId, final HashMap<String, String> params) {
        // Events that arrive before init are dropped, not queued.
        if (workerHandler != null && initialized) {
            // Recording runs on the worker thread, so cache changes happen in order with the
            // flushes.
            workerHandler.post(new RecordEventTask(this, params, eventId));
        }
    }

    /**
     * Action 1 flushes the cache to a file and action 2 uploads stored files; any other value does
     * nothing. Because the work is posted, a flush also sees every event posted before it.
     */
    public final void handleAction(final int action) {
        if (workerHandler != null && initialized) {
            // post the runnable into worker thread
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case 1: {// flush to file
                            if (TagentDebug.enabled) {
                                Log.d("TagentManager", "action flush");
                            }
                            synchronized (TagentManager.class) {
                                boolean recorded = false;
                                HashMap<String, Integer> taken = eventCache.getEvents();

                                if (taken.isEmpty()) {
                                    DebugLog.logWithTag("TagentModel", "begin save to file but cache empty, quit");
                                } else {
                                    String saveTime = TagentUtils.timestamp();
                                    StringBuilder builder = new StringBuilder();
                                    // Each cached key becomes one line; key K with count 3 gives
                                    // "Kev_vl=3`stm=T`" plus a newline, where T is the shared save
                                    // time.
                                    for (String key : taken.keySet()) {
                                        builder.append(key);
                                        builder.append("ev_vl=");
                                        builder.append(taken.get(key));
                                        builder.append("`stm=");
                                        builder.append(saveTime);
                                        builder.append("`\n");
                                    }
                                    if (TagentDebug.enabled) {
                                        Log.d("TagentModel", "save to file " + builder.toString());
                                    }
                                    String content = builder.toString();
                                    String encrypted = fileStorage.cipher.encryptText(content);
                                    DebugLog.logWithTag("TagentModel", "encrypted upload content: ".concat(String.valueOf(encrypted)));
                                    // If encryption returns empty, the save is skipped and
                                    // recorded stays false, so the cache is kept.
                                    if (!TextUtils.isEmpty(encrypted)) {
                                        recorded = fileStorage.save(encrypted.getBytes());
                                        DebugLog.logWithTag("TagentModel", "save file result : ".concat(String.valueOf(recorded)));
                                        if (recorded && TagentDebug.enabled) {
                                            MonitorRecorder.logSavedEvents(taken);
                                        }
                                    }
                                }

                                // The cache is cleared only after a successful save, so a failed
                                // flush is retried later with the same counts plus any new events.
                                if (recorded) {
                                    eventCache.events.clear();
                                } else {
                                    if (TagentDebug.enabled) {
                                        Log.e("TagentManager", "save to file fail!!!");
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {// upload from file
                            if (TagentDebug.enabled) {
                                Log.d("TagentManager", "action upload");
                            }
                            synchronized (TagentManager.class) {
                                TagentUtils.prepareUpload(uploader.context);

                                // The flag is set before sending and cleared after it on this
                                // thread, so a second upload request in the meantime is skipped.
                                if (uploader.uploading) {
                                    if (TagentDebug.enabled) {
                                        Log.d("TagentManager", "limit by time or uploading now");
                                    }
                                } else {
                                    uploader.uploading = true;

                                    // The pause happens at most once per install, and only on
                                    // Android Q or later when the device id is empty.
                                    if (checkFirstUpload()) {// wait briefly before the first upload
                                        DebugLog.logWithTag("TagentManager", "upload checking...");
                                        try {
                                            Thread.sleep(2000);
                                        } catch (Throwable tr) {
                                        }
                                    }
                                    // A null or empty list means there is nothing to upload, and
                                    // no request is made.
                                    List<String> fileUnit = fileStorage.readAll();

                                    if (fileUnit != null && !fileUnit.isEmpty()) {
                                        if (TagentDebug.enabled) {
                                            MonitorRecorder.logReadFiles(fileUnit);
                                        }
                                        try {
                                            // Refreshes the common parameters before buildPayload
                                            // so every line carries current values.
                                            CommonParams.refresh();
                                            uploader.sendPayload(uploader.buildPayload(fileUnit));
                                        } catch (Throwable tr) {
                                        }
                                    } else {
                                        if (TagentDebug.enabled) {
                                            Log.d("TagentManager", "upload list from file is empty");
                                        }
                                    }
                                    // Reached even when building or sending threw, because the
                                    // catch above swallows the error, so the flag is always reset.
                                    uploader.uploading = false;
                                }
                            }
                            break;
                        }
                    }
                }
            });
        }

    }

    @Override
    public final void onUploadSucceeded(int size) {
        HashMap<String, String> params = new HashMap<>();
        params.put("rst", "1");
        params.put("size", String.valueOf(size));

        if (TagentDebug.enabled) {
            int event_count = MonitorStats.eventCount();
            int save_cnt = MonitorStats.saveCount();
            int get_cnt = MonitorStats.readCount();
            int cache_count = eventCache.count();

            Log.d("TagentManager", "event count " + event_count
                  + " save count " + save_cnt
                  + " get count " + get_cnt
                  + "cache count " + cache_count);

            if (save_cnt >= get_cnt) {
                params.put("ev_cnt", String.valueOf(event_count));
                params.put("sv_cnt", String.valueOf(save_cnt));
                params.put("get_cnt", String.valueOf(get_cnt));
                params.put("cch_cnt", String.valueOf(cache_count));

                MonitorStats.appendLine("upl_suc.log",
                                            String.valueOf(event_count) + "," +
                                            save_cnt + "," + get_cnt + "," + cache_count);
            }

            MonitorStats.writeCount("on_event.log", cache_count);
            MonitorStats.writeCount("save_file.log", 0);
            MonitorStats.writeCount("get_file.log", 0);
        }

        params.put("ev_ct", "monitor");
        params.put("ev_ac", "upSuc");
    }

    @Override
    public final void onUploadFailed() {
        // do nothing
    }

    /**
     * Returns true at most once: the flag is cleared and stored before the version check, so every
     * later call returns false.
     */
    private boolean checkFirstUpload() {
        if (!firstUpload) {
            return false;
        } else {
            firstUpload = false;

            SharedPrefs.get(context).edit().putBoolean("cf79c465b621", false).apply();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false;
            } else {
                return TextUtils.isEmpty(TagentUtils.deviceId(context));
            }
        }
    }
}
