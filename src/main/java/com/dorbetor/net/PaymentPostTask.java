/*
 * Posts a payment report to a server off the main thread and returns the reply body.
 * doInBackground takes the first PaymentData and encodes its fields plus a formatted timestamp as
 * a form body. It sends the body with an Apache HTTP client whose https scheme uses
 * SystemTrustSocketFactory on the payment's port. Only a 200 reply with a body yields a string;
 * other statuses and I/O failures are logged and give null.
 */
package com.dorbetor.net;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PaymentPostTask extends AsyncTask<PaymentData, Void, String> {

    @Override
    @SuppressLint("SimpleDateFormat")
    protected String doInBackground(PaymentData... params) {
        // Stays null unless a 200 reply is read, so null is the failure value for every caught
        // exception.
        String result = null;

        try {
            // Only the first argument is sent; any further PaymentData passed to execute is
            // ignored.
            PaymentData payment = params[0];

            Log.i(getClass().getCanonicalName(), "logging to server");

            HttpPost httpPost = new HttpPost(payment.getUrl());

            // Day-month-year with a 24-hour clock and seconds, using the device's default locale
            // and time zone.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            String paymentTime = df.format(payment.getPaymentDate());

            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("merchantCode", payment.getMerchantCode()));
            pairs.add(new BasicNameValuePair("username", payment.getUsername()));
            pairs.add(new BasicNameValuePair("refNo", payment.getRefNo()));
            pairs.add(new BasicNameValuePair("amount", payment.getAmount()));
            pairs.add(new BasicNameValuePair("gateway", payment.getGateway()));
            pairs.add(new BasicNameValuePair("status", payment.getStatus()));
            pairs.add(new BasicNameValuePair("message", payment.getMessage()));
            pairs.add(new BasicNameValuePair("paymentTime", paymentTime));

            httpPost.setEntity(new UrlEncodedFormEntity(pairs));

            HttpParams httpParams = new BasicHttpParams();
            // Both limits are 10000 ms: one for opening the connection, one for waiting between
            // reply packets.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpClient httpClient = new DefaultHttpClient(httpParams);

            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream yields an empty store; it only satisfies the
                // superclass constructor, since SystemTrustSocketFactory builds its own TLS
                // context for the sockets.
                trustStore.load(null, null);

                SSLSocketFactory sf = new SystemTrustSocketFactory(PaymentPostTask.this, trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                Scheme sch = new Scheme("https", sf, payment.getPort());
                httpClient.getConnectionManager().getSchemeRegistry().register(sch);
            } catch (Exception e) {
                // If setup fails, the trace is printed and the request goes out through the
                // client's default https scheme instead.
                e.printStackTrace();
            }

            HttpResponse httpResponse = httpClient.execute(httpPost);

            StatusLine statusLine = httpResponse.getStatusLine();

            // Any other status, e.g. 404 or 500, takes the else branch and ends as a logged
            // IOException.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                if (httpResponse.getEntity() == null)
                    throw new NullPointerException("response entity is null");

                result = EntityUtils.toString(httpResponse.getEntity());
                // The client is built per call, so shutting down its connection manager after
                // reading frees its sockets.
                httpClient.getConnectionManager().shutdown();

                Log.i(getClass().getCanonicalName(), result);
            } else {
                // The body, when the reply has one (a 204 has none), is closed first so the
                // connection is released before the error is thrown.
                if (httpResponse.getEntity() != null)
                    httpResponse.getEntity().getContent().close();
                httpClient.getConnectionManager().shutdown();
                // Caught by the IOException handler below, so the status reason ends up in the
                // error log and the task returns null.
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage());
        } catch (IOException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage());
        }

        return result;
    }
}
