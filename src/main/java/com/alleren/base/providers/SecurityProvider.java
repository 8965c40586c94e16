package com.alleren.base.providers;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption keyed by a seed. The key and IV are both derived from the seed, so the same seed
 * and cleartext always give the same result: a stored value is checked by encrypting the entry
 * again and comparing.
 */
public class SecurityProvider {

    /**
     * Returns the AES/CBC ciphertext of the UTF-8 cleartext as upper-case hex. The key is the first
     * 16 bytes of SHA-256(seed), the IV the last 16.
     */
    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
        byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

        StringBuilder hex = new StringBuilder(encrypted.length * 2);
        for (byte b : encrypted) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
