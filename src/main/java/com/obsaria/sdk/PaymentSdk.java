/*
 * Process-wide holder of the run mode that GatewayResolver reads, plus a launcher: startPayment
 * copies the parameter Bundle into the Intent's extras and starts PaymentActivity for result, so
 * the outcome arrives in the calling activity's onActivityResult.
 */
package com.obsaria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obsaria.sdk.payment.PaymentActivity;

/**
 * Entry point of the eGHL card-payment SDK: holds the run mode and starts the payment screen for
 * result.
 */
public class PaymentSdk {

    /** Request code of the payment screen; the caller's onActivityResult gets its outcome with it. */
    public static final int REQUEST_PAYMENT = 321;

    private static PaymentSdk instance;

    // "LIVE" / "PRODUCTION" use the production gateway by default; anything else (e.g. "DEMO") the
    // test gateway. An address given in the payment parameters always wins (see GatewayResolver).
    private String mode = "DEMO";

    /**
     * Private, so getInstance is the only way to obtain one and every caller shares one mode.
     */
    private PaymentSdk() {
    }

    /** The SDK instance. */
    public static synchronized PaymentSdk getInstance() {
        if (instance == null) {
            instance = new PaymentSdk();
        }
        return instance;
    }

    /** Sets the run mode, e.g. "DEMO". */
    public void setMode(String mode) {
        // Read at each payment that has no PaymentGateway, so a change affects payments submitted
        // afterwards; null is accepted and selects the test address.
        this.mode = mode;
    }

    /**
     * Package-private, so only classes in this package, such as GatewayResolver, can read the
     * mode.
     */
    String getMode() {
        return mode;
    }

    /** Opens the payment screen with these parameters; the result comes back with request code 321. */
    public void startPayment(Bundle paymentParams, Activity activity) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(paymentParams);
        activity.startActivityForResult(intent, REQUEST_PAYMENT);
    }
}
