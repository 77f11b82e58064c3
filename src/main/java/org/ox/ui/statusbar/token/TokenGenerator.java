/*
 * Builds a per-minute request code from a version, an app id and a clock offset, decodes Base64
 * text sent by the server, and makes random UUID strings. The three methods are independent of
 * each other.
 */
package org.ox.ui.statusbar.token;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.braretro.StringHelper;

/**
 * 请求临时码与服务端下发文本的编解码
 */
public class TokenGenerator {

    /**
     * 临时码：版本、应用id与按服务器时间计的分钟数的 MD5，服务器以自己的时间校验
     */
    public static String makeToken(String version, String appId, long timeDiff) {
        // timeDiff moves the local clock to server time before the value is cut down to whole
        // minutes; for example 125000 ms in total gives minute 2, so every call within one server
        // minute gets the same code.
        long minute = (System.currentTimeMillis() + timeDiff) / 60000L;
        return StringHelper.hash(version + "|" + appId + "|" + minute).toLowerCase();
    }

    /**
     * 服务器下发的文本为 UTF-8 的 Base64 编码；空或无法解码时返回 null
     */
    public static String decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }
}
