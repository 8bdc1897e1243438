/*
 * Opens an online payment page inside a WebView. onCreate copies session and payment details from
 * the launching Intent and reads the post, return and encrypt URLs from the FlexiKey preferences.
 * It then URL-encodes the payment fields into a form body and POSTs it to postUrl. The page runs
 * with JavaScript and DOM storage enabled, and links it follows load in the same WebView. Back
 * returns to MainGatedActivity or MainActivity depending on the location, carrying the session
 * extras and the monthly pass value.
 */
package my.com.welrora.smartselangorparking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PaymentGateway extends Activity{

    public String location;
    public String phoneNumber, carSelected, message, title, testUrl;
    String remark;
    public int language;
    public Button firstButton = null;
    public Button secondButton = null;
    public Button thirdButton = null;
    public List<String> items = new ArrayList<String>();
    public String secret;
    /**
     * Read from the extras and handed back to the main screen by onBackPressed, so the value
     * survives a round trip through payment.
     */
    public double monthlyPass;

    public String postUrl, returnUrl, encryptUrl;

    final Context context = this;
    /**
     * Replaced by the extra whenever the Intent carries extras. A bundle without the key sets it
     * to null.
     */
    String transactionId = "12345";
    String amount, name, phone, email;

    public WebView webView;

    private ProgressDialog progressDialog;

    /**
     * Each URL falls back to NA when its key is absent. An exception is swallowed, leaving the
     * remaining URLs null.
     */
    public void loadPaymentUrls(){
        try {
            SharedPreferences sharedPref = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            postUrl = sharedPref.getString("urlPost", "NA");
            returnUrl = sharedPref.getString("urlRet", "NA");
            encryptUrl = sharedPref.getString("urlEnc", "NA");

        } catch (Exception e){
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        // Same choice as on the receipt screen: an upper-cased location containing PARKING returns
        // to the gated main screen.
        if (location.toUpperCase().contains("PARKING")) {
            intent = new Intent(getApplicationContext(), MainGatedActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }

        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("language", language);
        intent.putExtra("secret", secret);
        // The title is always sent empty here, while the message is passed back unchanged.
        intent.putExtra("title", "");
        intent.putExtra("message", message);
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        intent.putExtra("monthly_pass", monthlyPass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway);

        progressDialog = new ProgressDialog(this);

        webView= (WebView) findViewById(R.id.webview);

        Bundle prepareBundle = getIntent().getExtras();

        if (prepareBundle != null) {

            phoneNumber = prepareBundle.getString("phone_number");
            language = prepareBundle.getInt("language");
            secret = prepareBundle.getString("secret");
            title = prepareBundle.getString("title");
            message = prepareBundle.getString("message");
            testUrl = prepareBundle.getString("testurl");
            location = prepareBundle.getString("location");
            monthlyPass = prepareBundle.getDouble("monthly_pass");
            carSelected = prepareBundle.getString("carSelected");
            remark = prepareBundle.getString("remark");

            email = prepareBundle.getString("email");
            name = prepareBundle.getString("name");
            phone = prepareBundle.getString("phone");
            amount = prepareBundle.getString("amount");
            transactionId = prepareBundle.getString("transactionId");

        }

        loadPaymentUrls();
        String postData="";

        // Form body posted to the payment page
        try{
            // Each value is percent-encoded so characters such as & or = cannot split the form
            // fields; for example, Ali & Co becomes Ali+%26+Co. A null value makes encode throw,
            // the catch swallows it, and postData stays empty.
            postData = "remark="+ URLEncoder.encode(remark, "UTF-8")+
                    "&email="+ URLEncoder.encode(email, "UTF-8")+
                    "&name="+ URLEncoder.encode(name, "UTF-8")+
                    "&phone="+ URLEncoder.encode(phone, "UTF-8")+
                    "&totalAmount="+ URLEncoder.encode(amount, "UTF-8")+
                    "&transactionId="+ URLEncoder.encode(transactionId, "UTF-8")+
                    "&lang="+ URLEncoder.encode(String.valueOf(language), "UTF-8")+
                    "&urlRet="+ URLEncoder.encode(returnUrl, "UTF-8")+
                    "&urlEnc="+ URLEncoder.encode(encryptUrl, "UTF-8")+
                    "&username="+ URLEncoder.encode(phoneNumber, "UTF-8");

        } catch (Exception e){
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new PaymentWebViewClient());

        // Empty bridge object exposed to the page as "ok"
        webView.addJavascriptInterface(new Object() {}, "ok");

        // The body is already percent-encoded ASCII, so getBytes with the default charset sends it
        // unchanged.
        webView.postUrl(postUrl,postData.getBytes());

    }

    /**
     * Returning false lets the WebView load each navigated URL itself instead of handing it to
     * another app, so the whole payment flow stays on this screen.
     */
    private class PaymentWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

    }

}
