/*
 * Picks the gateway address for one payment: a PaymentGateway value from the merchant wins,
 * trimmed, and otherwise the mode held by PaymentSdk selects between the two built-in addresses.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Gives the address of the payment gateway for a payment: the "PaymentGateway" parameter when the
 * merchant gives one, otherwise the default gateway of the SDK's run mode.
 */
public class GatewayResolver {

    public static final String PRODUCTION_URL = "https://pay.gateway.example/ipg/payment.aspx";
    public static final String TEST_URL = "https://test.pay.gateway.example/ipg/payment.aspx";

    private static GatewayResolver instance;

    public static synchronized GatewayResolver getInstance() {
        if (instance == null) {
            instance = new GatewayResolver();
        }
        return instance;
    }

    /** Never null. */
    public String resolveUrl(Context context, Bundle paymentParams) {
        // A null Bundle, an absent key and an empty string all lead to the mode default.
        String url = paymentParams != null ? paymentParams.getString("PaymentGateway") : null;
        if (!TextUtils.isEmpty(url)) {
            return url.trim();
        }
        String mode = PaymentSdk.getInstance().getMode();
        // Case is ignored, so "live" and "Production" both give the production address; a null
        // mode, like "DEMO", gives the test one.
        if ("LIVE".equalsIgnoreCase(mode) || "PRODUCTION".equalsIgnoreCase(mode)) {
            return PRODUCTION_URL;
        }
        return TEST_URL;
    }
}
