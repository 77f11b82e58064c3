/*
 * Holds a MIME type and a map of HTTP response headers. The map is filled on construction with
 * CORS, caching, keep-alive and server values, plus Date and Expires stamps.
 */
package com.calvifen.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

class FileTypeInfo {
    private String MimeType;
    String Encoding = null;
    HashMap<String, String> Headers = new HashMap<String, String>();

    public FileTypeInfo() {
        Headers.put("Access-Control-Allow-Origin", "*");
        Headers.put("Cache-Control", "max-age=2592000");
        Headers.put("Connection", "keep-alive");
        Headers.put("Server", "nginx");
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat(
                "E, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));//HTTP 日期一律用 GMT
        Headers.put("Date", format.format(date));
        // 86400000 ms is 24 hours, so Expires is one day after Date, while the Cache-Control above
        // allows 2592000 seconds, which is 30 days.
        date.setTime(date.getTime() + 86400000L); // 加一天
        Headers.put("Expires", format.format(date));
    }

    public void setMimeType(String mimeType) {
        setMimeType(mimeType, true);
    }

    /**
     * Passing false only skips adding Accept-Ranges; a header already in the map stays.
     */
    public void setMimeType(String mimeType, boolean range) {
        this.MimeType = mimeType;
        if (range) {
            this.Headers.put("Accept-Ranges", "bytes");
        }
    }

    public String getMimeType() {
        return MimeType;
    }
}
