/*
 * String helpers: a null-or-zero-length check, in which whitespace-only strings count as
 * non-empty, and an MD5 hex digest.
 */
package org.braretro;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class StringHelper {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * MD5 摘要, 32位大写十六进制
     */
    public static String hash(String str) {
        // Null hashes like the empty string; input is encoded as UTF-8 and each byte printed as
        // two uppercase hex digits, which InitThread lowercases for its sign.
        if (str == null) str = "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
