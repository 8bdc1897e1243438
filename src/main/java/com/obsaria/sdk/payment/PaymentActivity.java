/*
 * Drives one card payment in three steps on the same activity: onCreate shows a spinner and opens
 * CardEntryActivity with the merchant parameters; onActivityResult takes the filled parameters
 * back and calls submitPayment; submitPayment builds the form and hash on the UI thread, posts
 * them on a worker thread and returns to the UI thread to finish with the parsed outcome.
 * paymentParams is the shared state, replaced by the card screen's extras before posting. Every
 * path ends in finishWith, so the merchant always gets a result code and an Intent.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsaria.sdk.GatewayResolver;
import com.obsaria.sdk.SdkLog;
import com.obsaria.sdk.SdkUtils;
import com.obsaria.sdk.TlsSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Payment screen of the eGHL card-payment SDK. It opens CardEntryActivity for the card, posts the
 * payment with the card to the gateway as a form, and hands the gateway's answer back to the
 * merchant app: result code = TxnStatus (0 paid, 1 failed, 2 pending, 15 authorised, -999 buyer
 * cancelled) with the extras TxnStatus, TxnMessage, RawResponse and, when the gateway gives it,
 * QueryDesc.
 */
public class PaymentActivity extends Activity {

    private static final String TAG = "PaymentActivity";
    /**
     * Only results with this request code are handled in onActivityResult; any other code is
     * ignored.
     */
    private static final int REQUEST_CARD_ENTRY = 1;

    public static final int TXN_SUCCESS = 0;
    public static final int TXN_FAILED = 1;
    public static final int TXN_CANCELLED = -999;

    // Parameters posted to the gateway, in this order, each when present. The password is never
    // sent; it only goes into HashValue.
    private static final String[] FORM_KEYS = { "TransactionType", "PymtMethod", "ServiceID", "PaymentID",
            "OrderNumber", "PaymentDesc", "MerchantName", "MerchantReturnURL", "Amount", "CurrencyCode",
            "CustName", "CustEmail", "CustPhone", "LanguageCode", "PageTimeout", "Channel", "Token",
            "TokenType", "CardHolder", "CardNo", "CardExp", "CardCVV2", "CustOCP", "PMEntry" };

    // HashValue = SHA-256 hex of Password followed by these values (a missing one counts as "").
    private static final String[] HASH_KEYS = { "ServiceID", "PaymentID", "MerchantReturnURL", "Amount",
            "CurrencyCode", "PageTimeout" };

    /**
     * Starts as the launching Intent's extras and is replaced by the card screen's extras; the
     * gateway lookup and buildForm read it.
     */
    private Bundle paymentParams;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Padding is given in pixels, not dp.
        layout.setPadding(32, 32, 32, 32);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextSize(18);
        statusText.setText("Waiting for card details...");
        layout.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        paymentParams = getIntent().getExtras();
        // A launch without extras has nothing to post, so the screen finishes at once with status
        // 1 and never opens the card screen.
        if (paymentParams == null) {
            finishWith(TXN_FAILED, SdkUtils.createResultIntent(TXN_FAILED, "No payment parameters", ""));
            return;
        }

        // Only on a fresh start: after the activity is recreated, the card screen launched earlier
        // is still there and its result still arrives in onActivityResult, so launching again
        // would stack a second one.
        if (savedInstanceState == null) {
            Intent cardIntent = new Intent(this, CardEntryActivity.class);
            cardIntent.putExtras(paymentParams);
            startActivityForResult(cardIntent, REQUEST_CARD_ENTRY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CARD_ENTRY) {
            return;
        }
        // data may be null on a cancel, so a default cancel Intent is built; otherwise the card
        // screen's own Intent goes back to the merchant as it is.
        if (resultCode == TXN_CANCELLED) {
            finishWith(TXN_CANCELLED, data != null ? data
                    : SdkUtils.createResultIntent(TXN_CANCELLED, "Buyer cancelled", ""));
        } else if (resultCode == RESULT_CANCELED && data != null && data.getExtras() != null
                && data.getExtras().containsKey("CardExp")) {
            // CardEntryActivity returns the filled parameters under RESULT_CANCELED.
            paymentParams = data.getExtras();
            // The card screen's extras replace the launch parameters wholesale, so any merchant
            // field not returned in them is left out of the form and counts as "" in the hash.
            submitPayment();
        } else {
            // The card screen went away without a card (e.g. it was ended by the system).
            finishWith(TXN_CANCELLED, SdkUtils.createResultIntent(TXN_CANCELLED, "Buyer cancelled", ""));
        }
    }

    private void submitPayment() {
        statusText.setText("Processing payment...");
        // Resolved and built on the UI thread before the post starts, so the worker thread only
        // reads these two final strings and never touches paymentParams.
        final String gatewayUrl = GatewayResolver.getInstance().resolveUrl(this, paymentParams);
        final String form = buildForm(paymentParams);
        SdkLog.log(TAG, "Posting payment to " + gatewayUrl);
        // Network calls may not run on the main thread, so the post runs on a plain worker thread
        // and the outcome is switched back with runOnUiThread before the activity finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent result = postPayment(gatewayUrl, form);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result code is the gateway's TxnStatus, e.g. 2 for pending;
                        // postPayment always sets the extra, so the fallback 1 is only a default.
                        finishWith(result.getIntExtra(SdkUtils.TXN_STATUS, TXN_FAILED), result);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds key=value pairs in FORM_KEYS order, skipping keys with no value, and appends
     * HashValue last. For Password "pw", ServiceID "S1", PaymentID "P1", Amount "1.00",
     * CurrencyCode "MYR" and no return URL or timeout, the hashed text is "pwS1P11.00MYR".
     */
    private static String buildForm(Bundle params) {
        StringBuilder form = new StringBuilder();
        try {
            for (String key : FORM_KEYS) {
                String value = params.getString(key);
                if (value != null) {
                    appendField(form, key, value);
                }
            }
            // The hash takes the raw values, not URL-encoded, joined with nothing between them.
            StringBuilder hashSource = new StringBuilder(valueOf(params, "Password"));
            for (String key : HASH_KEYS) {
                hashSource.append(valueOf(params, key));
            }
            appendField(form, "HashValue", SdkUtils.hash(hashSource.toString()));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    private static void appendField(StringBuilder form, String key, String value)
            throws UnsupportedEncodingException {
        // A separator goes before every field but the first, so the form never starts or ends with
        // "&".
        if (form.length() > 0) {
            form.append('&');
        }
        // Only the value is encoded, since the keys are fixed ASCII names; a space becomes "+" and
        // "&" becomes "%26", so a value cannot split into extra fields.
        form.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String valueOf(Bundle params, String key) {
        String value = params.getString(key);
        return value != null ? value : "";
    }

    /**
     * Posts the form and turns the gateway's reply into the result Intent. The reply is a form
     * too: TxnStatus=..&TxnMessage=..&QueryDesc=..
     */
    private Intent postPayment(String gatewayUrl, String form) {
        // Declared outside try so that finally can disconnect it whichever way the post ends.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(gatewayUrl).openConnection();
            // Only on API 19 and older does the connection get the factory that turns on TLS 1.1
            // and 1.2; newer versions keep the default factory.
            if (conn instanceof HttpsURLConnection && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new TlsSocketFactory());
            }
            // 15 s to connect and 60 s to wait for data; a timeout throws and lands in the catch
            // below as "Cannot reach the payment gateway".
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = form.getBytes("UTF-8");
            // A fixed length streams the body without buffering and sets Content-Length, which
            // must equal the bytes written, so it is taken from the encoded body and not from
            // form.length().
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int responseCode = conn.getResponseCode();
            // For 400 and above getInputStream throws, so the error stream is read instead; it can
            // be null, which gives an empty reply.
            InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String reply = in != null ? readAll(in) : "";
            SdkLog.log(TAG, "Gateway reply " + responseCode + ": " + reply);

            // Any code other than 200 is a failure; the raw text keeps the code and any body for
            // the merchant.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return SdkUtils.createResultIntent(TXN_FAILED, "Gateway error (HTTP " + responseCode + ")",
                        "HTTP " + responseCode + (reply.length() > 0 ? "\n" + reply : ""));
            }
            Map<String, String> fields = parseReply(reply);
            // A missing TxnMessage becomes "".
            String txnMessage = fields.containsKey("TxnMessage") ? fields.get("TxnMessage") : "";
            int txnStatus;
            try {
                // A missing TxnStatus gives a NullPointerException and a non-number a
                // NumberFormatException; both are caught as RuntimeException and reported as
                // failed, with the gateway's message when it sent one.
                txnStatus = Integer.parseInt(fields.get("TxnStatus").trim());
            } catch (RuntimeException e) {
                return SdkUtils.createResultIntent(TXN_FAILED,
                        TextUtils.isEmpty(txnMessage) ? "Unreadable gateway reply" : txnMessage, reply);
            }
            Intent result = SdkUtils.createResultIntent(txnStatus, txnMessage, reply);
            if (fields.containsKey("QueryDesc")) {
                result.putExtra("QueryDesc", fields.get("QueryDesc"));
            }
            return result;
        } catch (Exception e) {
            SdkLog.log(TAG, "Payment post failed: " + e);
            return SdkUtils.createResultIntent(TXN_FAILED, "Cannot reach the payment gateway", e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes the whole buffer once, so a
     * multi-byte UTF-8 character split across chunks stays whole.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    /**
     * Splits on "&", then each pair at its first "=", so a value may itself contain "="; pairs
     * without "=" or with an empty key are dropped and a repeated key keeps its last value. E.g.
     * "TxnStatus=0&TxnMessage=Approved+ok" gives TxnStatus "0" and TxnMessage "Approved ok".
     */
    private static Map<String, String> parseReply(String reply) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : reply.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8").trim(),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /**
     * setResult must come before finish so that the result reaches the merchant's
     * onActivityResult.
     */
    private void finishWith(int resultCode, Intent result) {
        setResult(resultCode, result);
        finish();
    }
}
