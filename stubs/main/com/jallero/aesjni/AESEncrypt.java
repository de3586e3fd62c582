/*
 * Stand-in for the native AES library (JNI, not available here). It does real AES-256-CBC with a
 * key of its own, derived from the caller's key name, a random IV in front of the cipher text and
 * Base64 around it (URL-safe when asked). checkSignature stands for the licence side of the
 * library and always refuses: the app's own signature check stays in force.
 */
package com.jallero.aesjni;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESEncrypt {
    private static final SecureRandom random = new SecureRandom();

    private AESEncrypt() {
    }

    private static SecretKeySpec keyFor(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("aesjni-stand-in:" + (key == null ? "" : key)).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encode(Context context, String data, String key, boolean urlSafe) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("encode failed", e);
        }
    }

    /** The plain text, or null when text is not something encode made with this key. */
    public static String decode(Context context, String text, String key) {
        if (text == null) {
            return null;
        }
        try {
            String trimmed = text.trim();
            byte[] in = trimmed.indexOf('-') >= 0 || trimmed.indexOf('_') >= 0
                    ? Base64.getUrlDecoder().decode(trimmed) : Base64.getDecoder().decode(trimmed);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** 0x01 would mean a genuine signature; this stand-in never confirms one. */
    public static int checkSignature(Object context, Object assetManager) {
        return 0;
    }
}
