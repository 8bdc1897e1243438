/*
 * A lazily created, process-wide instance whose checkout only packs its four arguments into an
 * Intent aimed at IPayIHActivity; nothing is started here, so the caller must pass the returned
 * Intent to startActivity itself.
 */
package com.dorbetor;

import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the iPay88 hosted-payment SDK: builds the Intent that opens IPayIHActivity for
 * one payment.
 */
public class IPayIH {

    private static IPayIH instance;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances.
     */
    public static synchronized IPayIH getInstance() {
        if (instance == null) {
            instance = new IPayIH();
        }
        return instance;
    }

    /**
     * The Intent for IPayIHActivity carrying the payment, the delegate that hears the outcome and
     * the payment method (0 = all methods).
     */
    public Intent checkout(IPayIHPayment payment, Context context, IPayIHResultDelegate resultDelegate,
                           int paymentMethod) {
        Intent intent = new Intent(context, IPayIHActivity.class);
        intent.putExtra("com.dorbetor.android.IPAY_PAYMENT", payment);
        intent.putExtra("com.paypal.android.RESULT_DELEGATE", resultDelegate);
        intent.putExtra("com.dorbetor.android.IPAY_METHOD", paymentMethod);
        return intent;
    }
}
