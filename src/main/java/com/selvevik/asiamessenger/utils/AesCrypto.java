/*
 * Converts strings to and from Base64 text with AES, where encrypt and decrypt both derive the key
 * from a key string through keySpec, so text only decrypts with the same key string. decrypt
 * relies on the layout encrypt produces: 16 IV bytes first, then the ciphertext.
 */
package com.selvevik.asiamessenger.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wire encryption of request and reply bodies (and of object preferences): AES/CBC/PKCS5Padding,
 * key = first 16 bytes of SHA-256 of the key string, a random 16-byte IV prepended to the
 * ciphertext, the whole Base64 encoded without line breaks.
 */
public class AesCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static SecretKeySpec keySpec(String key) throws Exception {
        // The 32-byte SHA-256 digest is cut to its first 16 bytes, giving an AES-128 key; any key
        // string, including an empty one, yields a key of valid length.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] aesKey = new byte[16];
        System.arraycopy(hash, 0, aesKey, 0, 16);
        return new SecretKeySpec(aesKey, "AES");
    }

    public static String encrypt(String key, String plainText) throws Exception {
        byte[] iv = new byte[16];
        // A fresh random IV on each call makes the same plaintext encrypt to different text every
        // time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to the next 16-byte block: 5 bytes of UTF-8 become 16 bytes of
        // ciphertext, so out is 32 bytes and the Base64 is 44 characters.
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        // trim drops surrounding whitespace or newlines, and text that is not Base64 throws
        // IllegalArgumentException.
        byte[] in = Base64.getDecoder().decode(cipherText.trim());
        // 32 bytes is the 16-byte IV plus at least one 16-byte cipher block, so nothing shorter
        // can decrypt.
        if (in.length < 32) {
            throw new IllegalArgumentException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(in, 0, 16));
        // A wrong key or altered bytes normally fail the padding check here and throw.
        byte[] plain = cipher.doFinal(in, 16, in.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
