// Stand-in for ByteDance Rangers AppLog (com.bytedance.applog, not served by any registry here):
// the game events helper; like the SDK's own, it turns each event into AppLog.onEventV3 with the SDK's keys.
package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        AppLog.onEventV3("register", params("method", method, "is_success", isSuccess ? "yes" : "no"));
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        AppLog.onEventV3("purchase", params("content_type", contentType, "content_name", contentName,
                "content_id", contentId, "content_number", contentNumber, "payment_channel", paymentChannel,
                "currency", currency, "is_success", isSuccess ? "yes" : "no", "currency_amount", currencyAmount));
    }

    private static JSONObject params(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
