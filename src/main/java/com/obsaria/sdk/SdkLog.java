/*
 * Sends every message to the platform debug log under the caller's tag.
 */
package com.obsaria.sdk;

import android.util.Log;

/**
 * Debug log of the eGHL card-payment SDK.
 */
public class SdkLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
