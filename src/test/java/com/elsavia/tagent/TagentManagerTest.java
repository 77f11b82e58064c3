/*
 * Exercises the event manager's batching and upload. Events are merged, stored encrypted in
 * tagent_events.dat by a worker thread, and sent to a local collection host when the pending count
 * reaches the flush threshold or when the upload interval passes. Further tests check that lines
 * survive failed uploads, that the query string is signed, and that the first upload waits once
 * for a device id. Helpers drain the worker queue, or poll while idling the main looper, so
 * asynchronous steps settle before each assertion.
 */
package com.elsavia.tagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.elsavia.sdk.GismSDK;
import com.elsavia.tool.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stand.CollectionHost;

@RunWith(RobolectricTestRunner.class)
public class TagentManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CollectionHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /** 等条件成立（期间让主线程跑） */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds and then fails with "timed out". Idling the main
        // looper on each round lets posted main-thread work run, which a plain sleep would not do.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private TagentManager manager(int threshold) {
        TagentConfig c = new TagentConfig();
        // The upload host is derived from the app. The 60 second interval keeps timed flushes away
        // unless a test advances the clock.
        c.uploadHost = TagentUtils.host(app) + "/collect";
        c.appId = "uc7";
        c.channel = "ch";
        c.flushThreshold = threshold;
        c.uploadInterval = 60_000;
        // The encoder is built with the SDK secret, so the test can decrypt file lines with the
        // same key.
        TagentManager m = new TagentManager(app, new TagentEncoder(GismSDK.SECRET));
        m.init(app, c);
        return m;
    }

    /** 等工作线程把已排队的任务（及其再排的一轮）做完 */
    private static void drain(TagentManager m) throws InterruptedException {
        // Uses three rounds because a task may post a follow-up, which may post again. Each latch
        // runnable queues behind everything already posted and releases only after that work has
        // run.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            m.workerHandler.post(latch::countDown);
            assertTrue(latch.await(20, TimeUnit.SECONDS));
        }
    }

    private List<String> fileLines() {
        File f = new File(app.getFilesDir(), "tagent_events.dat");
        try {
            // A missing file reads as an empty list, which the tests treat as nothing pending.
            return f.exists() ? new ArrayList<>(Files.readAllLines(f.toPath())) : new ArrayList<String>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HashMap<String, String> params(String k, String v) {
        HashMap<String, String> p = new HashMap<>();
        p.put(k, v);
        return p;
    }

    @Test
    public void flushesAtThresholdOrAfterInterval() throws Exception {
        host = CollectionHost.start();
        TagentManager m = manager(3);
        m.onEvent("a", params("k", "1"));
        // Two identical events with the same params are expected later as one merged line with
        // ev_vl 2.
        m.onEvent("a", params("k", "1"));
        drain(m);
        // With two events pending and a threshold of 3, the file is still empty after the worker
        // drains.
        assertTrue(fileLines().isEmpty());
        // The third event reaches the threshold. The host then gets two lines: the merged a line
        // and the b line.
        m.onEvent("b", null);
        await(() -> host.lines.size() == 2);
        List<Map<String, String>> ev = host.events();
        // The two lines can arrive in either order, so the a line is picked from whichever
        // position holds it.
        Map<String, String> a = ev.get(0).get("ev_ac").equals("a") ? ev.get(0) : ev.get(1);
        assertEquals("2", a.get("ev_vl"));
        assertEquals("1", a.get("k"));
        assertEquals("uc7", a.get("app_id"));
        assertEquals("ch", a.get("app_ch"));
        // The file empties once the upload succeeds.
        await(() -> fileLines().isEmpty());

        m.onEvent("c", null);
        drain(m);
        assertEquals(2, host.lines.size());
        // Nothing else reaches the threshold, so advancing the shadow clock by the full interval
        // is what uploads c.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60_000));
        await(() -> host.lines.size() == 3);
        assertEquals("c", host.events().get(2).get("ev_ac"));

        // 上报 URL：qid = 时间 + 保存的 uuid，chk = md5(qid 加盐后把前 3 个字符移到末尾)
        Map<String, String> q = CollectionHost.parse(host.queries.get(0).replace('&', '`'));
        String uuid = SharedPrefs.get(app).getString("1fa3929f5014", "");
        // qid is a 13-digit millisecond timestamp followed by the saved uuid, and the uuid must
        // not be empty.
        assertTrue(q.get("qid").matches("\\d{13}" + uuid) && !uuid.isEmpty());
        String salted = q.get("qid") + "CHECKSUM_SALT_PLACEHOLDER";
        // Moves the first three characters of the salted string to the end. For example, abcdef
        // becomes defabc before hashing.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((salted.substring(3) + salted.substring(0, 3)).getBytes());
        // chk must be the lowercase hex of the MD5 digest, zero-padded to 32 characters.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), q.get("chk"));
        assertTrue(Integer.parseInt(q.get("rid")) < 10000);
        assertEquals("1", q.get("zip"));
        assertEquals("aes", q.get("enc"));
    }

    @Test
    public void linesStayInFileUntilAnUploadSucceeds() throws Exception {
        TagentManager m = manager(1);
        m.onEvent("pay", params("pay_amt", "6"));
        // No host is running yet, so the upload fails and the line has to stay in the file.
        drain(m);// 采集服务器不在：上报失败
        List<String> kept = fileLines();
        assertEquals(1, kept.size());
        // The decrypted line starts with ev_ac, then the event params, then ev_vl=1.
        assertTrue(new TagentEncoder(GismSDK.SECRET).decryptText(kept.get(0)).startsWith("ev_ac=pay`pay_amt=6`ev_vl=1`"));
        // Running handleAction(2) with still no host leaves the same line in the file.
        m.handleAction(2);
        drain(m);
        assertEquals(kept, fileLines());

        host = CollectionHost.start();
        m.onEvent("exit", null);
        // Once a host is up, the next event uploads both the kept pay line and exit, and the file
        // is then cleared.
        await(() -> host.lines.size() == 2 && fileLines().isEmpty());
    }

    @Test
    public void firstUploadWaitsForDeviceIdOnce() throws Exception {
        host = CollectionHost.start();
        TagentManager m = manager(1);
        m.onEvent("first", null);
        // 1500 ms is shorter than the 2 second wait for a device id, so nothing should have
        // arrived yet.
        Thread.sleep(1500);// 第一次上报、没有 IMEI/OAID：先等 2 秒
        assertEquals(0, host.lines.size());
        // drain blocks until the worker has finished the delayed upload.
        drain(m);
        assertEquals(1, host.lines.size());
        // The stored flag, which defaults to true, is false after the first upload, so later
        // uploads skip the wait.
        assertFalse(SharedPrefs.get(app).getBoolean("cf79c465b621", true));
        m.onEvent("second", null);
        Thread.sleep(1500);
        // The second event arrives within 1500 ms, which shows there was no wait.
        assertEquals(2, host.lines.size());

        // 有 IMEI 时第一次也不等
        SharedPrefs.get(app).edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
        manager(1).onEvent("imei", null);
        Thread.sleep(1500);
        assertEquals(3, host.lines.size());
        // With an IMEI available, the first upload is not delayed and the event carries the imei
        // field.
        assertEquals("861234567890123", host.events().get(2).get("imei"));
    }
}
