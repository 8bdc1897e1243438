package com.obsaria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obsaria.sdk.payment.PaymentActivity;

/**
 * Entry point of the eGHL card-payment SDK (obfuscated name kept, as the app calls it so):
 * holds the run mode and starts the payment screen for result.
 */
public class a_2 {

    /** Request code of the payment screen; the caller's onActivityResult gets its outcome with it. */
    public static final int REQUEST_PAYMENT = 321;

    private static a_2 instance;

    // "LIVE" / "PRODUCTION" use the production gateway by default; anything else (e.g. "DEMO") the
    // test gateway. An address given in the payment parameters always wins (see GatewayResolver).
    private String mode = "DEMO";

    private a_2() {
    }

    /** The SDK instance. */
    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** Sets the run mode, e.g. "DEMO". */
    public void a(String mode) {
        this.mode = mode;
    }

    String getMode() {
        return mode;
    }

    /** Opens the payment screen with these parameters; the result comes back with request code 321. */
    public void a(Bundle paymentParams, Activity activity) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(paymentParams);
        activity.startActivityForResult(intent, REQUEST_PAYMENT);
    }
}
