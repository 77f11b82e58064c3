/*
 * AES encryption for event lines and upload bodies. The key is the 16-byte MD5 digest of the
 * secret, which gives AES-128, and each encryption draws a fresh random IV, so equal inputs
 * produce different outputs. The text helpers wrap the byte methods with UTF-8 and single-line
 * Base64, and failures come back as null rather than as exceptions.
 */
package com.elsavia.tagent;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 事件文件与上报内容的加密：AES/CBC/PKCS5Padding，密钥为口令的 MD5，密文前 16 字节为随机 IV
 */
public class TagentEncoder {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public TagentEncoder(String secret) {
        key = new SecretKeySpec(TagentUtils.md5(secret.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /** 上报 URL 的 enc 参数 */
    public String encryptionType() {
        return "aes";
    }

    public byte[] encryptBytes(byte[] data) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            // A new Cipher is created per call because a Cipher object holds state and can't be
            // shared safely across threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            // The output is the IV followed by the ciphertext; PKCS5 padding rounds up to a
            // multiple of 16, so a 20-byte input gives 16 + 32 = 48 bytes.
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** @return 解不开时为 null */
    byte[] decryptBytes(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes makes the IV spec throw, and that case also returns
            // null.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            return null;
        }
    }

    /** 一段文本加密成一行 base64 */
    public String encryptText(String text) {
        byte[] out = encryptBytes(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the result on a single line, which each file entry needs.
        return out == null ? null : Base64.encodeToString(out, Base64.NO_WRAP);
    }

    String decryptText(String line) {
        try {
            byte[] out = decryptBytes(Base64.decode(line, Base64.NO_WRAP));
            return out == null ? null : new String(out, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
