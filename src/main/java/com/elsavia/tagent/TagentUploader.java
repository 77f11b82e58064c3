/*
 * Builds and sends upload requests for stored event units. buildPayload puts the common device and
 * app parameters in front of every event line, then compresses and encrypts the text. sendPayload
 * builds a request URL with a query id and checksum, posts the bytes up to three times and
 * notifies every registered result listener. postRequest makes one HTTP POST and counts it as
 * success only for a 200 response whose JSON status is 0.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.elsavia.tool.SharedPrefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class TagentUploader {

    /**
     * Has no methods; the manager sets itself as the observer.
     */
    public interface UploadObserver {

    }

    public interface UploadResultListener {

        void onUploadFailed();

        /**
         * @param sentSize bytes sent
         */
        void onUploadSucceeded(int sentSize);
    }

    String host;
    private String lastError;
    UploadObserver observer;
    volatile boolean uploading = false;
    private List<UploadResultListener> resultListeners;
    private TagentEncoder encoder;
    Context context;

    public TagentUploader(TagentEncoder encoder) {
        this.encoder = encoder;
        resultListeners = new ArrayList<>();
    }

    public final void addResultListener(UploadResultListener listener) {
        resultListeners.add(listener);
    }

    /**
     * Each unit is split on newlines and every line gets the same parameter prefix and a trailing
     * newline, so units of 2 and 3 lines give 5 output lines. An empty unit still gives one
     * prefixed line, because splitting "" returns one empty element.
     */
    final byte[] buildPayload(List<String> fileEvents) {
        StringBuilder result = new StringBuilder();

        for (String unit : fileEvents) {
            String[] lines = unit.split("\\n");
            for (String content : lines) {
                result.append(CommonParams.formatParam("app_id")
                              + CommonParams.formatParam("app_name")
                              + CommonParams.formatParam("app_ch")
                              + CommonParams.formatParam("imei")
                              + CommonParams.formatParam("android_id")
                              + CommonParams.formatParam("ip_ua")
                              + CommonParams.formatParam("mac")
                              + CommonParams.formatParam("user_id")
                              + CommonParams.formatParam("prd_pkg")
                              + CommonParams.formatParam("prd_ver")
                              + CommonParams.formatParam("sdk_ver")
                              + CommonParams.formatParam("rom")
                              + CommonParams.formatParam("asdk")
                              + CommonParams.formatParam("ml")
                              + CommonParams.formatParam("bd")
                              + CommonParams.formatParam("fr")
                              + CommonParams.formatParam("utdid")
                              + CommonParams.formatParam("oaid")
                              + CommonParams.formatParam("tsdk")
                              + CommonParams.formatParam("cpu")
                              + CommonParams.formatParam("apn")
                              + CommonParams.formatParam("ap")
                              + CommonParams.formatParam("tmem")
                              + content
                              );
                result.append("\n");
            }
        }

        if (TagentDebug.enabled) {
            Log.d("TagentUploader", result.toString());
        }

        // The plain text is compressed first and the compressed bytes are then encrypted.
        byte[] rawContent = TagentUtils.compress(result.toString().getBytes());
        return encoder.encryptBytes(rawContent);
    }

    final boolean sendPayload(byte[] payload) {
        boolean result = false;

        // A null payload or an empty host returns false before any listener is notified.
        if (payload == null) {
            return result;
        }

        if (TextUtils.isEmpty(host)) {
            return false;
        }

        // Synchronized so two senders do not each generate and store their own id.
        synchronized (this) {
            String uuid;
            if (context == null) {
                uuid = "";
            } else {
                SharedPreferences preferences = SharedPrefs.get(context);
                if (preferences == null) {
                    uuid = "";
                } else {
                    // A random UUID is stored on first use and reused for every later upload; it
                    // stays empty when there is no context or no preferences.
                    uuid = preferences.getString("1fa3929f5014", "");
                    if (TextUtils.isEmpty(uuid)) {
                        uuid = UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("1fa3929f5014", uuid);
                        editor.apply();
                    }
                }
            }
            // The query id is the current milliseconds followed by the stored UUID.
            String qid = String.valueOf(System.currentTimeMillis()) + uuid;

            StringBuilder builder = new StringBuilder();
            builder.append("https://").append(host).append("?");
            builder.append("qid=").append(qid);
            // Last four digits of the current milliseconds, in the range 0 to 9999.
            builder.append("&rid=").append(System.currentTimeMillis() % 10000);
            String salted = qid + "CHECKSUM_SALT_PLACEHOLDER";
            // The checksum is taken over the salted id rotated left by three characters, so
            // "abcdef" becomes "defabc".
            builder.append("&chk=").append(TagentUtils.checksum(salted.substring(3) + salted.substring(0, 3)));
            builder.append("&zip=1");

            if (!TextUtils.isEmpty(encoder.encryptionType())) {
                builder.append("&enc=").append(encoder.encryptionType());
            }

            String requestUrl = builder.toString();
            if (TagentDebug.enabled) {
                Log.d("TagentUploader", "request url:" + requestUrl);
            }

            // Makes up to three attempts back to back with no delay; result holds the outcome of
            // the last attempt.
            int retry = 3;
            do {
                if (!(result = postRequest(requestUrl, payload))) {
                    retry--;
                } else {
                    break;
                }
            } while (retry > 0);

        }

        if (result) {
            TagentUtils.markUploaded(context);
        }

        // Each non-null listener gets one callback, and the size passed is the length of the
        // encrypted payload in bytes.
        if (resultListeners != null && !resultListeners.isEmpty()) {
            for (UploadResultListener listener : resultListeners) {
                if (listener != null) {
                    if (result) {
                        listener.onUploadSucceeded(payload.length);
                    } else {
                        listener.onUploadFailed();
                    }
                }
            }
        }

        return result;
    }

    private boolean postRequest(String urlString, byte[] data) {
        boolean result = false;
        // Reset on every attempt, so it holds only the error from the latest try.
        this.lastError = "";

        OutputStream out = null;
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Waits up to 15 s to connect and 10 s for each read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            out = conn.getOutputStream();
            out.write(data);

            int resp_code = conn.getResponseCode();
            if (resp_code != 200) {
                if (TagentDebug.enabled) {
                    Log.e("TagentUploader", "error response: " + resp_code);
                }
                // A non-200 response stores the code, for example "500".
                this.lastError = String.valueOf(resp_code);
            } else {
                in = conn.getInputStream();
                byte[] buffer = new byte[1024];
                // available() is only a size hint; the loop reads until end of stream.
                bos = new ByteArrayOutputStream(in.available());
                int len = -1;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                String response = new String(bos.toByteArray());
                if (TagentDebug.enabled) {
                    Log.i("TagentUploader", "response: " + response);
                }
                // A body that is not JSON or has no status field throws, so it goes to the catch
                // path and counts as a failure.
                result = new JSONObject(response).getInt("status") == 0;
                if (!result) {
                    this.lastError = response;
                }
            }
        } catch (Throwable tr) {
            // Keeps the text before the first colon, so "java.net.SocketTimeoutException: timeout"
            // is stored as "java.net.SocketTimeoutException".
            String[] items = tr.toString().split(":");
            if (items != null && items.length > 0) {
                this.lastError = items[0];
            } else {
                this.lastError = tr.toString();
            }
            tr.printStackTrace();
        } finally {
            try {
                out.close();
                in.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
