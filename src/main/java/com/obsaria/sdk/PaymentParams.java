/*
 * Only holds a Builder whose setters each write one string key into a private Bundle and return
 * the same builder, so calls chain. The key names are the ones PaymentActivity posts, hashes or
 * passes to GatewayResolver. Calling a setter twice keeps the last value.
 */
package com.obsaria.sdk;

import android.os.Bundle;

/**
 * Payment parameters of the eGHL card-payment SDK. The Builder collects them into the Bundle that
 * the payment screen reads.
 */
public class PaymentParams {

    /**
     * Builder of the payment parameters; each setter stores one key of the Bundle and returns the
     * builder.
     */
    public static class Builder {
        private final Bundle params = new Bundle();

        /**
         * Because these defaults exist, PaymentActivity always posts Token and TokenType, as empty
         * fields when no saved card is set.
         */
        public Builder() {
            // The card screen reads both; an empty pair means no saved card.
            params.putString("Token", "");
            params.putString("TokenType", "");
        }

        /**
         * A null value is stored as a null string; PaymentActivity then leaves that key out of the
         * form and counts it as "" in the hash.
         */
        private Builder put(String key, String value) {
            params.putString(key, value);
            return this;
        }

        /** Currency code, e.g. "MYR". */
        public Builder setCurrencyCode(String currencyCode) {
            return put("CurrencyCode", currencyCode);
        }

        /** Payment method, e.g. "ANY". */
        public Builder setPaymentMethod(String paymentMethod) {
            return put("PymtMethod", paymentMethod);
        }

        /** Transaction type, e.g. "SALE". */
        public Builder setTransactionType(String transactionType) {
            return put("TransactionType", transactionType);
        }

        /** Merchant service id. */
        public Builder setServiceId(String serviceId) {
            // ServiceID, PaymentID, MerchantReturnURL, Amount, CurrencyCode and PageTimeout also
            // feed HashValue, in that order after the password, so their exact text matters:
            // "1.00" and "1.0" give different hashes.
            return put("ServiceID", serviceId);
        }

        /** Payment id (unique per payment attempt). */
        public Builder setPaymentId(String paymentId) {
            return put("PaymentID", paymentId);
        }

        /** Order number. */
        public Builder setOrderNumber(String orderNumber) {
            return put("OrderNumber", orderNumber);
        }

        /** Payment description. */
        public Builder setPaymentDesc(String paymentDesc) {
            return put("PaymentDesc", paymentDesc);
        }

        /** Channel the payment comes from, e.g. "SDK". */
        public Builder setChannel(String channel) {
            return put("Channel", channel);
        }

        /** Amount, e.g. "1.00". */
        public Builder setAmount(String amount) {
            return put("Amount", amount);
        }

        /** Customer name. */
        public Builder setCustName(String custName) {
            return put("CustName", custName);
        }

        /** Customer e-mail. */
        public Builder setCustEmail(String custEmail) {
            return put("CustEmail", custEmail);
        }

        /** Customer phone number. */
        public Builder setCustPhone(String custPhone) {
            return put("CustPhone", custPhone);
        }

        /** Merchant name. */
        public Builder setMerchantName(String merchantName) {
            return put("MerchantName", merchantName);
        }

        /** Merchant return URL. */
        public Builder setMerchantReturnUrl(String merchantReturnUrl) {
            // Posted and also part of the hash source, so any change to this text changes
            // HashValue.
            return put("MerchantReturnURL", merchantReturnUrl);
        }

        /** Language code, e.g. "EN". */
        public Builder setLanguageCode(String languageCode) {
            return put("LanguageCode", languageCode);
        }

        /** Page timeout in seconds, e.g. "500". */
        public Builder setPageTimeout(String pageTimeout) {
            return put("PageTimeout", pageTimeout);
        }

        /** Token of a saved card ("" for none). */
        public Builder setToken(String token) {
            return put("Token", token);
        }

        /** Type of the saved-card token ("" for none). */
        public Builder setTokenType(String tokenType) {
            return put("TokenType", tokenType);
        }

        /** Address of the payment gateway. */
        public Builder setPaymentGateway(String paymentGateway) {
            // When set and non-empty, GatewayResolver uses this address instead of the mode
            // default; it is not among the posted form fields.
            return put("PaymentGateway", paymentGateway);
        }

        /** Merchant service password (only hashed, never sent). */
        public Builder setPassword(String password) {
            return put("Password", password);
        }

        /** The parameters collected so far. */
        public Bundle build() {
            // Copy of the collected Bundle: later setter calls do not change a Bundle already
            // returned, so one builder can produce several parameter sets.
            return new Bundle(params);
        }
    }
}
