/*
 * Uploads the lines buffered by Logger2 whenever the retry mechanism calls onRetry. It snapshots
 * the lines and posts them with the common parameters as one JSON body to the path_client_log
 * service URL, blocking the calling thread. Only when the response's code equals
 * ResultCodes.SUCCESS does it tell Logger2 how many lines were sent, so lines logged during the
 * upload stay buffered.
 */
package org.ox.logupload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braretro.RetryListener;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ox.auth.login.ResultCodes;
import org.ox.sdk.OxSdk;
import org.ox.sdk.log.Logger2;
import org.ox.ui.statusbar.HttpClient;
import org.ox.ui.statusbar.JsonUtils;

/**
 * 定时上传调试日志：把上次上传后缓存的日志行提交到 path_client_log，成功后移除
 */
public class LogUploader implements RetryListener {
    private static final String TAG = "LogUploader";

    @Override
    public void onRetry(String key, Object data, long currentTime) {
        OxSdk sdk = OxSdk.getInstance();
        List<String> lines = Logger2.getLines();
        // Nothing is sent while the SDK isn't ready or the buffer is empty; any lines stay
        // buffered for the next call.
        if (!sdk.isReady() || lines.isEmpty()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("log_type", key);
        params.put("log_time", currentTime);
        params.put("logs", new JSONArray(lines));
        OxSdk.fillCommonParams(params);
        String resp = HttpClient.postSync(sdk.buildUrl(sdk.getServiceUrl("path_client_log")),
                new JSONObject(params).toString(), sdk.getTimeout(), null, null);
        JSONObject json = JsonUtils.toJsonObject(resp);
        if (json != null && ResultCodes.SUCCESS.equals(json.optString("code"))) {
            Logger2.dropLines(lines.size());
        } else {
            Logger2.warn(TAG, "upload failed, kept " + lines.size() + " lines: " + resp);
        }
    }
}
