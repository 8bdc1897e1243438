/*
 * Two stateless helpers used by PaymentActivity: hash builds the HashValue field, and
 * createResultIntent packs the outcome extras that go back to the merchant app.
 */
package com.obsaria.sdk;

import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the eGHL card-payment SDK: the request hash and the result Intent handed back to the
 * merchant app.
 */
public class SdkUtils {

    /** Result extras read by the merchant app. */
    public static final String TXN_STATUS = "TxnStatus";
    public static final String TXN_MESSAGE = "TxnMessage";
    public static final String RAW_RESPONSE = "RawResponse";

    /**
     * SHA-256 of the UTF-8 text, as 64 lowercase hex digits.
     */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hashed.length * 2);
            for (byte b : hashed) {
                // Masking with 0xff maps a negative byte to 0..255, so -1 prints as "ff"; %02x
                // keeps the leading zero, e.g. 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 and UTF-8 must exist on every Java platform, so these catches only turn
            // checked exceptions into unchecked ones.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An Intent with the outcome: TxnStatus (int), TxnMessage and RawResponse.
     */
    public static Intent createResultIntent(int txnStatus, String txnMessage, String rawResponse) {
        Intent intent = new Intent();
        intent.putExtra(TXN_STATUS, txnStatus);
        intent.putExtra(TXN_MESSAGE, txnMessage);
        intent.putExtra(RAW_RESPONSE, rawResponse);
        return intent;
    }
}
