package com.obsaria.sdk.b;

import android.os.Bundle;

/**
 * Payment parameters of the eGHL card-payment SDK (obfuscated names kept, as the app calls them
 * so). The builder a_2 collects them into the Bundle that the payment screen reads.
 */
public class b {

    /**
     * Builder of the payment parameters; each setter stores one key of the Bundle and returns the
     * builder.
     */
    public static class a_2 {
        private final Bundle params = new Bundle();

        public a_2() {
            // The card screen reads both; an empty pair means no saved card.
            params.putString("Token", "");
            params.putString("TokenType", "");
        }

        private a_2 put(String key, String value) {
            params.putString(key, value);
            return this;
        }

        /** Currency code, e.g. "MYR". */
        public a_2 a(String currencyCode) {
            return put("CurrencyCode", currencyCode);
        }

        /** Payment method, e.g. "ANY". */
        public a_2 b(String paymentMethod) {
            return put("PymtMethod", paymentMethod);
        }

        /** Transaction type, e.g. "SALE". */
        public a_2 c(String transactionType) {
            return put("TransactionType", transactionType);
        }

        /** Merchant service id. */
        public a_2 d(String serviceId) {
            return put("ServiceID", serviceId);
        }

        /** Payment id (unique per payment attempt). */
        public a_2 e(String paymentId) {
            return put("PaymentID", paymentId);
        }

        /** Order number. */
        public a_2 f(String orderNumber) {
            return put("OrderNumber", orderNumber);
        }

        /** Payment description. */
        public a_2 g(String paymentDesc) {
            return put("PaymentDesc", paymentDesc);
        }

        /** Channel the payment comes from, e.g. "SDK". */
        public a_2 h(String channel) {
            return put("Channel", channel);
        }

        /** Amount, e.g. "1.00". */
        public a_2 i(String amount) {
            return put("Amount", amount);
        }

        /** Customer name. */
        public a_2 j(String custName) {
            return put("CustName", custName);
        }

        /** Customer e-mail. */
        public a_2 k(String custEmail) {
            return put("CustEmail", custEmail);
        }

        /** Customer phone number. */
        public a_2 l(String custPhone) {
            return put("CustPhone", custPhone);
        }

        /** Merchant name. */
        public a_2 m(String merchantName) {
            return put("MerchantName", merchantName);
        }

        /** Merchant return URL. */
        public a_2 n(String merchantReturnUrl) {
            return put("MerchantReturnURL", merchantReturnUrl);
        }

        /** Language code, e.g. "EN". */
        public a_2 o(String languageCode) {
            return put("LanguageCode", languageCode);
        }

        /** Page timeout in seconds, e.g. "500". */
        public a_2 p(String pageTimeout) {
            return put("PageTimeout", pageTimeout);
        }

        /** Token of a saved card ("" for none). */
        public a_2 q(String token) {
            return put("Token", token);
        }

        /** Type of the saved-card token ("" for none). */
        public a_2 r(String tokenType) {
            return put("TokenType", tokenType);
        }

        /** Address of the payment gateway. */
        public a_2 s(String paymentGateway) {
            return put("PaymentGateway", paymentGateway);
        }

        /** Merchant service password (only hashed, never sent). */
        public a_2 t(String password) {
            return put("Password", password);
        }

        /** The parameters collected so far. */
        public Bundle a() {
            return new Bundle(params);
        }
    }
}
