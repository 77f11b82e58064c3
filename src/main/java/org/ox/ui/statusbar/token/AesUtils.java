/*
 * Encrypts and decrypts with AES using a key made from the UTF-8 bytes of a string, so a 16, 24 or
 * 32 byte string selects a 128, 192 or 256 bit key, and any other length makes Cipher.init fail.
 * run does the cipher work for all three public methods. encrypt and decrypt take the
 * transformation from the caller and exchange Base64 text without line breaks, while encryptHex
 * fixes AES/ECB/PKCS5Padding and returns uppercase hex.
 */
package org.ox.ui.statusbar.token;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密，密钥为字符串的 UTF-8 字节（16/24/32 位）
 */
public class AesUtils {

    private static byte[] run(int mode, byte[] data, String key, String transformation) throws Exception {
        // A new Cipher is created on every call, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }

    /**
     * 加密，结果为 Base64 文本
     */
    public static String encrypt(String plain, String key, String transformation) throws Exception {
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), key, transformation), Base64.NO_WRAP);
    }

    public static String decrypt(String base64, String key, String transformation) throws Exception {
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(base64, Base64.NO_WRAP), key, transformation), StandardCharsets.UTF_8);
    }

    /**
     * AES/ECB/PKCS5Padding 加密，结果为大写十六进制
     */
    public static String encryptHex(String plain, String key) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each ciphertext byte becomes two hex digits; with PKCS5 padding a 5-byte plain text
            // fills one 16-byte block and yields 32 characters.
            for (byte b : run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), key, "AES/ECB/PKCS5Padding")) {
                // Masking turns a negative byte such as -1 into 255, which prints as "FF".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked failures, such as a key of the wrong length, are rethrown unchecked with the
            // original as the cause.
            throw new IllegalArgumentException("encryptHex: " + e.getMessage(), e);
        }
    }
}
