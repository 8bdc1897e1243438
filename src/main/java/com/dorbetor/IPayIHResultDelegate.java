/*
 * Callback contract for the end of a hosted payment: success, failure and cancel all carry the
 * transaction id, reference, amount, remark, card and bank details, with an auth code on success
 * and an error text otherwise.
 */
package com.dorbetor;

import java.io.Serializable;

/**
 * Hears the outcome of an iPay88 payment. It travels to IPayIHActivity inside the Intent, so it
 * must be Serializable.
 */
public interface IPayIHResultDelegate extends Serializable {

    void onPaymentSucceeded(String transId, String refNo, String amount, String remark, String authCode,
                            String ccName, String ccNo, String bankName, String country);

    void onPaymentFailed(String transId, String refNo, String amount, String remark, String errDesc,
                         String ccName, String ccNo, String bankName, String country);

    void onPaymentCanceled(String transId, String refNo, String amount, String remark, String errDesc,
                           String ccName, String ccNo, String bankName, String country);

    /**
     * Unlike the other three, this one gets the request inputs (merchant code and key, reference,
     * amount, language) rather than transaction fields.
     */
    void onConnectionError(String merchantCode, String merchantKey, String refNo, String amount,
                           String remark, String lang, String country);
}
