/*
 * Produces the text of one form field: encrypt seals the payload under the fixed class key with a
 * new IV on every call, and encode turns any bytes into text that can go into a form body, so
 * encode(encrypt(payload)) gives the field value. The instance holds only its random source, so
 * one object can serve many payloads. Decrypting needs the first 16 bytes split off as the IV.
 */
package com.dorbetor;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the payment payload that IPayIHActivity posts as the "key" form field.
 * encrypt gives AES-128/CBC/PKCS5Padding of the UTF-8 payload, with a fresh random 16-byte IV
 * put in front of the cipher text; encode turns those bytes into standard Base64 (no line breaks)
 * and URL-encodes it, so it can stand in an application/x-www-form-urlencoded body as it is.
 */
public class PayloadCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    // A payload key made up here (16 bytes, AES-128): the payment server's key is in none of these files.
    private static final byte[] PAYLOAD_KEY = {
            0x62, 0x02, 0x4a, 0x0c, (byte) 0xFE, 0x61, 0x13, (byte) 0xaf,
            0x6B, (byte) 0xfb, 0x09, 0x4E, (byte) 0x8f, 0x00, 0x63, (byte) 0x89
    };

    /**
     * One SecureRandom per instance gives each encrypt call a fresh IV; with a reused IV under the
     * same key, equal payload prefixes would give equal cipher blocks.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * IV (16 bytes) followed by the AES cipher text of the payload.
     */
    public byte[] encrypt(String payload) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PAYLOAD_KEY, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte payload gives 32 bytes of cipher
        // text and a 48-byte result with the IV; an empty payload still gives one 16-byte block.
        byte[] encrypted = cipher.doFinal(payload.getBytes("UTF-8"));
        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return result;
    }

    /**
     * Base64 of the bytes, URL-encoded for a form field ("+" becomes "%2B", "/" "%2F", "=" "%3D").
     */
    public static String encode(byte[] data) throws UnsupportedEncodingException {
        // Base64 turns every 3 bytes into 4 characters, so a 48-byte result becomes 64 characters;
        // URL encoding then only lengthens it where "+", "/" or "=" occur.
        return URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP), "UTF-8");
    }
}
