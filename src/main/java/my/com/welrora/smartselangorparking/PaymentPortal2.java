/*
 * Prepares and starts an in-app payment for a parking credit top-up, monthly pass or residence
 * pass, then reports the outcome and sends the user back to a main screen. onCreate reads the
 * purchase details from the launching intent and account and gateway settings from shared
 * preferences, fills the summary screen, builds a reference number and starts SubmitTask.
 * SubmitTask posts the order to the server URL from preferences, stores the reply in activity
 * fields, and turns the pay button into either a retry or a pay action. A pay click sends the
 * order to one of three gateways chosen by a preference string. Their results arrive in
 * onActivityResult, which shows a dialog whose OK button navigates away.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obsaria.sdk.PaymentParams;
import com.dorbetor.IPayIH;
import com.dorbetor.IPayIHPayment;
import com.obsaria.sdk.payment.PaymentActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: onClick tells the buttons apart by comparing the clicked
 * view with the saved button references, and most fields are shared between onCreate, SubmitTask
 * and the payment result handling.
 */
public class PaymentPortal2 extends Activity implements View.OnClickListener {

    /**
     * onCreate overwrites these with the preference values, and a successful server reply in
     * SubmitTask overwrites them again with its "mc" and "mk" values, which the first gateway
     * branch and later queries then use.
     */
    String ipayMerchantKey = "YOUR_MERCHANT_KEY";
    String ipayMerchantCode = "YOUR_MERCHANT_CODE";
    public String iPayPaymentId, iPayBank, dialogTitle;
    /**
     * onCreate replaces refNo with a generated reference, loadPreferences replaces backEndUrl, and
     * onClick replaces productDesc before any payment starts.
     */
    String refNo = "Z001",
            backEndUrl = "www.payments.example",
            productDesc = "Top Up Purchase",
            country = "MY";
    public String postUrl, returnUrl, encryptUrl, gatewayType;
    String customerName, customerEmail, customerPhone,paymentAmount,amountDisplay;

    /**
     * Static, so these values outlive a single instance of the activity; this class only reads
     * them and clears pendingId, and the pending-result branch of onActivityResult runs only when
     * all three are non-null.
     */
    public static String pendingStatus, pendingId, pendingSignature;
    private String blankText = "";
    private String currency = "MYR";
    /**
     * Passed to the first gateway as its language setting.
     */
    private String charset = "ISO-8859-1";
    public String merchantCode, merchantKey, transactionFee, gstRate;
    private ProgressDialog progressDialog;
    public String iPayTestMode;
    /**
     * Parsed from paymentAmount in onCreate; used for the formatted amounts sent to the server and
     * to two of the three gateways.
     */
    public double amountValue;

    public int language;
    public String userId, secret, message, testUrl, location, passType;
    public String carPlate, carTime,portalText,fromSummon;
    String remarkText;

    public TextView titleText, nameLabel, phoneLabel, emailLabel, creditLabel, amountLabel, totalLabel, descLabel, pbtLabel, infoText;
    public TextView nameText, phoneText, emailText, creditText, amountText, totalText, descText, pbtText;
    public String timestamp, resultTitle, resultMessage, responseId, resultStatus;
    public Button payButton, requeryButton,  backButton;
    /**
     * Point to the same views as payButton, requeryButton and backButton, and onClick matches
     * clicks against these references.
     */
    public Button payBtnRef = null;
    public Button requeryBtnRef = null;
    public Button backBtnRef = null;
    public double monthlyPass;
    public com.obsaria.sdk.PaymentSdk eghlSdk;
    public PaymentParams.Builder eghlRequest;
    public List<String> messageList = new ArrayList<String>();

    /**
     * Used as the owner of the custom dialogs so they attach to this activity window.
     */
    final Context activityContext = this;

    /**
     * Must run after passType is set, because the residence check dereferences it. Any exception,
     * such as a null passType or a non-numeric monthly_pass value, is swallowed, and every field
     * read after the failing line keeps its previous value.
     */
    public void loadPreferences() {
        try {
            SharedPreferences preferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);

            customerName = preferences.getString("name", "");
            customerEmail = preferences.getString("email", "");
            customerPhone = preferences.getString("phone_number", "");
            iPayBank = preferences.getString("iPayBank", "");
            iPayPaymentId = preferences.getString("iPayID", "");
            merchantCode = preferences.getString("mc", "YOUR_MERCHANT_CODE");
            merchantKey = preferences.getString("mk", "YOUR_MERCHANT_KEY");
            // These defaults apply when a key is missing: test mode "1" and a rate string "6.00".
            iPayTestMode = preferences.getString("iPayTest", "1");
            gstRate = preferences.getString("gst", "6.00");

            // "NA" is the default for each URL and for the gateway, so an unset gateway falls
            // through to the in-app PaymentGateway branch in onClick.
            backEndUrl = preferences.getString("backEnd", "NA");
            postUrl = preferences.getString("urlPost", "NA");
            returnUrl = preferences.getString("urlRet", "NA");
            encryptUrl = preferences.getString("urlEnc", "NA");
            gatewayType = preferences.getString("gateway", "NA");
            // For a residence pass a separate gateway key replaces the general one, so the two
            // pass types can use different gateways.
            if(passType.equals("Residence"))
                gatewayType = preferences.getString("residential_gateway", "NA");
            // Double.parseDouble throws on text that is not a number; the catch then also skips
            // portalText and fromSummon.
            monthlyPass = Double.parseDouble(preferences.getString("monthly_pass", "74.20"));
            portalText = preferences.getString("portalText2", "");
            fromSummon = preferences.getString("from_summon", "No");
        } catch (Exception ignored) {
        }
    }

    /**
     * Used for final payment results: the dialog's only button opens the main screen and finishes
     * this activity, so there is no way to stay on the portal after seeing it.
     */
    public void showDialogAndReturn(String title, String message) {
        final Dialog dialog = new Dialog(activityContext);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button dialogButton = (Button) dialog.findViewById(R.id.confirmOK);
        TextView textDialog = (TextView) dialog.findViewById(R.id.confirmTextView);
        textDialog.setText(message);
        dialogButton.setText("OK");

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent intent;
                // Both branches pick the same target and extras; only the first adds an empty
                // "message_pop" extra.
                if(fromSummon.equals("No")) {

                    // The match ignores case: a location such as "Car Parking A" becomes "CAR
                    // PARKING A", which contains "PARKING", so the gated main screen opens.
                    if (location.toUpperCase().contains("PARKING")) {
                        intent = new Intent(getApplicationContext(), MainGatedActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                    }
                    intent.putExtra("phone_number", userId);
                    intent.putExtra("language", language);
                    intent.putExtra("secret", secret);
                    intent.putExtra("title", "");
                    intent.putExtra("message", PaymentPortal2.this.message);
                    intent.putExtra("message_pop", "");
                }
                else
                {
                    if (location.toUpperCase().contains("PARKING")) {
                        intent = new Intent(getApplicationContext(), MainGatedActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                    }
                    intent.putExtra("phone_number", userId);
                    intent.putExtra("language", language);
                    intent.putExtra("secret", secret);
                    intent.putExtra("title", "");
                    intent.putExtra("message", PaymentPortal2.this.message);
                }

                intent.putExtra("testurl", testUrl);
                intent.putExtra("location", location);
                // With CLEAR_TOP, an instance of the target that is already in the task comes to
                // the top and the activities above it, including this one, are removed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The activity is finished before the dialog is dismissed, so the navigation has
                // already started when the dialog closes.
                finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Used for informational messages: unlike showDialogAndReturn, the button only closes the
     * dialog and the user stays on this screen.
     */
    public void showInfoDialog(String title, String message) {
        final Dialog dialog = new Dialog(activityContext);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button dialogButton = (Button) dialog.findViewById(R.id.confirmOK);

        TextView textDialog = (TextView) dialog.findViewById(R.id.confirmTextView);
        textDialog.setText(message);

        // The button label is Chinese only for language 2; every other language uses the English
        // OK string.
        dialogButton.setText(this.getString(language == 2 ? R.string.OK_cn : R.string.OK));

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Posts the order details to the server off the UI thread and hands the parsed reply back to
     * the UI in onPostExecute. Failures are reported through the error field, not through the
     * Boolean result.
     */
    public class SubmitTask extends AsyncTask<String, Void, Boolean> {

        Context context = null;
        String pendingText = "";
        String pendingMessage = "";
        Exception error = null;

        /**
         * Runs on the thread that creates the task, before the background work. Example: passType
         * "Topup", location "X" and amountValue 5 give "Top Up Android X RM5.00". Any other
         * passType leaves remarkText unchanged.
         */
        SubmitTask(Context context) {
            this.context = context;

            if(passType.equals("Topup"))
                remarkText = "Top Up Android "+location+" RM"+ String.format("%.2f",amountValue);
            else if(passType.equals("Monthly"))
                remarkText = location + " Monthly pass "+ carPlate;
            else if(passType.equals("Residence"))
                remarkText = location + " Residence pass "+ carPlate;

        }

        /**
         * Always returns true. Any exception, from a malformed URL to a failed JSON parse, is kept
         * in error, and handleResult checks that field instead of the return value.
         */
        protected Boolean sendQuery(String... queries) {
            try {
                Log.v("flexi", "Refno " + refNo);
                // returnUrl comes from the "urlRet" preference, whose default "NA" is not a valid
                // URL, so the constructor throws and the task ends on the error path.
                URL url = new URL(returnUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder percent-encodes each value, and getEncodedQuery gives the form body
                // as "id=...&secret=..." with no leading "?".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", userId)
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("extraInfo1", remarkText)
                        .appendQueryParameter("transactionId", refNo)
                        .appendQueryParameter("PaymentId",iPayPaymentId)
                        .appendQueryParameter("MerchantCode",ipayMerchantCode)
                        .appendQueryParameter("totalAmount",String.valueOf(amountValue))
                        .appendQueryParameter("test","3")
                        .appendQueryParameter("lang",String.valueOf(language));

                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // Getting the output stream has already connected, so HttpURLConnection ignores
                // this call.
                conn.connect();

                int responseCode = conn.getResponseCode();

                String result = "";
                // Any status other than 200 leaves result empty. indexOf and lastIndexOf then both
                // return -1, and substring(-1, 0) throws, so a non-200 reply ends on the error
                // path.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        result += inputLine;
                    }

                }


                // Keeps only the text from the first "{" to the last "}", so a reply such as
                // "ok{...}" followed by a line break still parses.
                int start = result.indexOf("{");
                int end = result.lastIndexOf("}");
                String jsonString = result.substring(start, end + 1);
                JSONObject json = new JSONObject(jsonString);

                // A missing key throws JSONException here. Fields read before it keep the new
                // values and the rest keep their old ones. Because error stays null, handleResult
                // still takes the non-error path.
                try {
                    resultStatus = json.getString("status");
                    responseId = json.getString("id");
                    carTime = json.getString("carTime");
                    resultMessage = json.getString("msg");
                    resultTitle = json.getString("title");
                    // These replace the merchant code and key loaded from preferences, and the
                    // first gateway branch in onClick uses them.
                    ipayMerchantCode = json.getString("mc");
                    ipayMerchantKey = json.getString("mk");
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            } catch (Exception exp) {
                error = exp;
            }

            return true;
        }

        /**
         * Runs on the UI thread after the request. It always closes the spinner and re-enables and
         * shows the pay button. The button text it sets decides what the next click in onClick
         * does.
         */
        protected void handleResult(Boolean result) {

            progressDialog.dismiss();
            payButton.setEnabled(true);
            payButton.setVisibility(View.VISIBLE);

            if (error != null) {
                if (language == 0) {
                    // Setting a retry label is what makes the next pay click resend this query
                    // instead of starting a payment.
                    payButton.setText(getString(R.string.retry));
                } else if (language == 2) {
                    payButton.setText(getString(R.string.retry_cn));
                } else {
                    payButton.setText(getString(R.string.retry_bm));
                }
                if (language == 0)
                    Toast.makeText(context, "Server not reacheable.", Toast.LENGTH_LONG).show();
                else if(language == 2)
                    Toast.makeText(context, "无法连接服务器.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "Rangkaian tidak dapat dihubungi.", Toast.LENGTH_LONG).show();
            } else {
                // The comparison is exact: only "Success" gets the pay label. For a pass purchase,
                // the carPlate differs from the empty string resource and the server message
                // replaces the description. For a top-up, the local description stays.
                if (resultStatus.equals("Success")) {
                    if (!carPlate.equals(getString(R.string.empty))) {
                        descText.setText(resultMessage);
                    }
                    if(language == 0)
                        payButton.setText(getString(R.string.pay));
                    else if(language == 2)
                        payButton.setText(getString(R.string.pay_cn));
                    else
                        payButton.setText(getString(R.string.pay_bm));
                } else {
                    // Any other status shows the server's title and message and hides the pay
                    // button, so the user can only go back.
                    showInfoDialog(resultTitle, resultMessage);
                    payButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... queries) {
            // Runs on a background thread, so it must not touch views; all view updates wait for
            // onPostExecute.
            return sendQuery(queries);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.handleResult(result);
        }

    }

    /**
     * Handles two kinds of return. The payment SDK's request code with result data comes back from
     * the SDK branch in onClick. Request code 1 comes back from the other two branches and is read
     * through the static pending fields.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.v("Flexi","Request code: "+requestCode);
        Log.v("Flexi","Result code: "+resultCode);
        Log.v("Flexi","EGHL.REQUEST_PAYMENT: 321");

        if (requestCode == com.obsaria.sdk.PaymentSdk.REQUEST_PAYMENT && data != null) {
            String resultMsg = null;
            String rawReply = "";

            // When the SDK sends a raw response, a details alert opens in addition to whatever
            // toast or result dialog the code below shows.
            if (!TextUtils.isEmpty(data.getStringExtra("RawResponse"))) {
                rawReply = "\nRaw Response:\n" + data.getStringExtra("RawResponse");

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                // The title falls back to QueryDesc when TxnMessage is missing or empty.
                if (data.getStringExtra("TxnMessage") == null || TextUtils.isEmpty(data.getStringExtra("TxnMessage"))) {
                    alertDialog.setTitle(data.getStringExtra("QueryDesc"));
                } else {
                    alertDialog.setTitle(data.getStringExtra("TxnMessage"));
                }

                // -888 appears in the text when the result has no TxnStatus extra.
                String details = "TxnStatus = " + data.getIntExtra("TxnStatus", -888) +
                        "\nTxnMessage = " + data.getStringExtra("TxnMessage") +
                        rawReply;
                alertDialog.setMessage(details);
                alertDialog.setPositiveButton("OK", null);
                alertDialog.create().show();

            }


            // A cancelled payment shows only a toast and returns, leaving the user on this screen
            // with the pay button still usable.
            if (resultCode == PaymentActivity.TXN_CANCELLED) {
                resultMsg = "Payment cancelled";
                Toast.makeText(this, resultMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // Result code 15 likewise shows only a toast and returns, with no navigation.
            if (resultCode == 15) {
                resultMsg = "Payment Authorized";
                Toast.makeText(this, resultMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            switch (resultCode) {

                case PaymentActivity.TXN_FAILED:
                    Log.v("Flexi", "onActivityResult: payment failure");

                    if(language == 0)
                    {
                        // A carPlate equal to the empty string resource marks a top-up. The
                        // message then shows paymentAmount with two decimals, so "5" becomes
                        // "RM5.00 top up failed.".
                        if(carPlate.equals(getString(R.string.empty)))
                            showDialogAndReturn("Failed", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" top up failed.");
                        else
                            showDialogAndReturn("Failed", "Monthly pass for "+ carPlate+" purchased not successful.");
                    }
                    else if(language == 2)
                    {
                        if(carPlate.equals(getString(R.string.empty)))
                            showDialogAndReturn("失败", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" 预付购买失败.");
                        else
                            showDialogAndReturn("失败", carPlate+" 月票购买失败.");
                    }
                    else {
                        if(carPlate.equals(getString(R.string.empty)))
                            showDialogAndReturn("Gagal", "Tambah nilai RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" tidak berjaya.");
                        else
                            showDialogAndReturn("Gagal", "Pembelian pas bulanan "+ carPlate+" tidak berjaya.");
                    }

                    return;

                // Same choice of wording as the failure case, but with success messages. Both
                // paths end in showDialogAndReturn, which leaves the screen.
                case PaymentActivity.TXN_SUCCESS:

                    Log.v("Flexi", "onActivityResult: payment successful");

                    if(language == 0)
                    {
                        if(carPlate.equals(getString(R.string.empty)))
                            showDialogAndReturn("Thank You", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" topup purchased successfully.");
                        else
                            showDialogAndReturn("Thank You", "Monthly pass for "+ carPlate+" purchased successfully.");
                    }
                    else if(language == 2)
                    {
                        if(carPlate.equals(getString(R.string.empty)))
                            showDialogAndReturn("谢谢", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" 成功购买预付款.");
                        else
                            showDialogAndReturn("谢谢", carPlate+" 月票成功购买.");
                    }
                    else {
                        if(carPlate.equals(getString(R.string.empty)))
                            showDialogAndReturn("Terima kasih", "Tambah nilai RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" telah berjaya.");
                        else
                            showDialogAndReturn("Terima kasih", "Pembelian pass bulanan "+ carPlate+" telah berjaya.");
                    }

                    return;

                // Any other result code is only logged, and the user stays on the portal.
                default:
                    Log.v("Flexi", "onActivityResult: " + resultCode);
                    return;
            }
        } else if (pendingStatus != null && pendingId != null && pendingSignature != null) {

            // Other request codes return before pendingId is cleared, so the pending result is
            // still there for a later request-code-1 return.
            if (requestCode != 1) {
                return;
            }
            // Each result is shown once: a later return (e.g. the page's back) finds none.
            pendingId = null;

            // The check is exact and case-sensitive: only "SUCCESS" counts, and a status such as
            // "success" shows the failure dialog.
            if (!pendingStatus.equals("SUCCESS")) {
                if(language == 0)
                {
                    if(carPlate.equals(getString(R.string.empty)))
                        showDialogAndReturn("Failed", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" top up failed.");
                    else
                        showDialogAndReturn("Failed", "Monthly pass for "+ carPlate+" purchased not successful.");
                }
                else if(language == 2)
                {
                    if(carPlate.equals(getString(R.string.empty)))
                        showDialogAndReturn("失败", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" 预付购买失败.");
                    else
                        showDialogAndReturn("失败", carPlate+" 月票购买失败.");
                }
                else {
                    if(carPlate.equals(getString(R.string.empty)))
                        showDialogAndReturn("Gagal", "Tambah nilai RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" tidak berjaya.");
                    else
                        showDialogAndReturn("Gagal", "Pembelian pas bulanan "+ carPlate+" tidak berjaya.");
                }
            } else {
                if(language == 0)
                {
                    if(carPlate.equals(getString(R.string.empty)))
                    showDialogAndReturn("Thank You", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" topup purchased successfully.");
                    else
                        showDialogAndReturn("Thank You", "Monthly pass for "+ carPlate+" purchased successfully.");
                }
                else if(language == 2)
                {
                    if(carPlate.equals(getString(R.string.empty)))
                        showDialogAndReturn("谢谢", "RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" 成功购买预付款.");
                    else
                        showDialogAndReturn("谢谢", carPlate+" 月票成功购买.");
                }
                else {
                    if(carPlate.equals(getString(R.string.empty)))
                        showDialogAndReturn("Terima kasih", "Tambah nilai RM"+ String.format("%.2f",Double.parseDouble(paymentAmount))+" telah berjaya.");
                    else
                        showDialogAndReturn("Terima kasih", "Pembelian pass bulanan "+ carPlate+" telah berjaya.");
                }
            }

        }
    }

    /**
     * Replaces the default back action: it picks the same main screen as showDialogAndReturn from
     * the location, also passes monthly_pass, and finishes this activity itself rather than
     * calling super.
     */
    @Override
    public void onBackPressed() {
        Intent intent;

        if (location.toUpperCase().contains("PARKING")) {
            intent = new Intent(getApplicationContext(), MainGatedActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }
        intent.putExtra("phone_number", userId);
        intent.putExtra("language", language);
        intent.putExtra("secret", secret);
        intent.putExtra("title", "");
        intent.putExtra("message", message);
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        intent.putExtra("monthly_pass", monthlyPass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The pay button serves two purposes, chosen by its current label. A retry label in any
     * language resends the server query, and any other label starts a payment. The back button
     * navigates as the system back key does.
     */
    @Override
    public void onClick(View view) {

        if (view == payBtnRef) {
            // All three retry strings are checked whatever the language, because onCreate and
            // handleResult can set different ones.
            if (payBtnRef.getText().toString().equals(getString(R.string.retry))
                    || payBtnRef.getText().toString().equals(getString(R.string.retry_bm))
                    || payBtnRef.getText().toString().equals(getString(R.string.retry_cn))) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (language == 0)
                            progressDialog.setMessage("Loading data...");
                        else if (language == 2)
                            progressDialog.setMessage("加载数据中...");
                        else
                            progressDialog.setMessage("Sila tunggu sebentar...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });
                // Each retry builds a new task, since an AsyncTask instance can be executed only
                // once.
                SubmitTask submit = new SubmitTask(getApplicationContext());
                String[] params = new String[1];
                params[0] = "";
                submit.execute(params);
            } else {
                // Preferences are reloaded so the gateway choice and URLs in effect at click time
                // are used. The remark and product description are then rebuilt from passType.
                loadPreferences();
                if (passType.equals("Topup")) {
                    remarkText = "Top Up Android " + location + " RM" + String.format("%.2f", amountValue);
                    productDesc = "Top Up";
                } else if (passType.equals("Monthly")) {
                    remarkText = location + " Monthly pass " + carPlate;
                    productDesc = "Monthly pass";
                }
                else if (passType.equals("Residence")) {
                    remarkText = location + " Residence pass " + carPlate;
                    productDesc = "Residence pass";
                }

                try {
                    Intent intent = null;


                    // The branch is chosen by exact string comparison on the gateway preference.
                    // Any other value, including the "NA" default, leads to the in-app
                    // PaymentGateway screen.
                    if (gatewayType.equals("IPAY88")) {
                        IPayIHPayment pay = new IPayIHPayment();
                        pay.setMerchantCode(ipayMerchantCode);
                        pay.setMerchantKey(ipayMerchantKey);
                        pay.setPaymentId(iPayPaymentId);
                        pay.setCurrency(currency);
                        pay.setRefNo(refNo);
                        // Two decimals are always sent, so an amountValue of 74.2 goes out as
                        // "74.20".
                        pay.setAmount(String.format("%.2f", amountValue));
                        pay.setProdDesc(productDesc);
                        pay.setUserName(customerName);
                        // substring(1) drops the first character of the stored email. An empty
                        // stored email throws here, the empty catch below swallows it, and the
                        // click does nothing.
                        pay.setUserEmail(customerEmail.substring(1));
                        pay.setUserContact(customerPhone);
                        pay.setRemark(remarkText);
                        pay.setLang(charset);
                        pay.setCountry(country);
                        pay.setBackendPostURL(backEndUrl);
                        pay.setResponseURL(backEndUrl);
                        // The checkout intent is started with request code 1, so its result goes
                        // to the pending branch of onActivityResult.
                        intent = IPayIH.getInstance().checkout(pay, this, new IPayResultDelegate(), 0);
                        startActivityForResult(intent, 1);
                    } else if (gatewayType.equals("EGHL")) {
                        eghlSdk = com.obsaria.sdk.PaymentSdk.getInstance();
                        Log.v("Flexi","Name: "+customerName);
                        Log.v("Flexi","Email: "+customerEmail);
                        Log.v("Flexi","Phone:"+customerPhone);
                        Log.v("Flexi","Amount:"+paymentAmount);
                        Log.v("Flexi","Posting to :"+postUrl);

                        eghlSdk.setMode("DEMO");
                        Log.v("Flexi","Refno: "+refNo);
                         // Unlike the other branches, this one sends the raw paymentAmount extra
                         // instead of the formatted amountValue, and it uses refNo as both payment
                         // id and order number.
                         eghlRequest = new PaymentParams.Builder().setChannel("SDK")
                                .setMerchantReturnUrl(backEndUrl)
                                .setPaymentDesc(remarkText)// item description
                                .setCustPhone(customerPhone)// billing phone no
                                .setLanguageCode("EN")// language
                                .setPageTimeout("500")
                                .setServiceId("YOUR_SERVICE_ID")
                                .setAmount(paymentAmount)// amount
                                .setCustName(customerName)// customer name
                                .setCustEmail(customerEmail.substring(1))// customer email
                                .setMerchantName("Example Merchant Company")// merchant account's name
                                .setCurrencyCode("MYR")// currency
                                .setTokenType("")
                                .setToken("")
                                .setTransactionType("SALE")
                                .setPaymentMethod("ANY")
                                .setPaymentGateway(postUrl)
                                .setPassword("YOUR_SERVICE_PASSWORD")
                                .setPaymentId(refNo)
                                .setOrderNumber(refNo);

                        Bundle bundle = eghlRequest.build(); // Pass the parameters to eGHL payment gateway

                        // The SDK's result comes back through onActivityResult under its
                        // REQUEST_PAYMENT code.
                        eghlSdk.startPayment(bundle, this);
                    }
                    else
                    {
                        // The locally generated reference is replaced by the id from the last
                        // server reply. responseId is null until a reply has been parsed.
                        refNo = responseId;
                        intent = new Intent(getApplicationContext(), PaymentGateway.class);
                        intent.putExtra("phone_number", userId);
                        intent.putExtra("language", language);
                        intent.putExtra("secret", secret);
                        intent.putExtra("title", dialogTitle);
                        intent.putExtra("message", message);
                        intent.putExtra("testurl", testUrl);
                        intent.putExtra("location", location);
                        intent.putExtra("remark", remarkText);
                        intent.putExtra("email", customerEmail.substring(1));
                        intent.putExtra("name", customerName);
                        intent.putExtra("phone", customerPhone);
                        intent.putExtra("amount", String.format("%.2f", amountValue));
                        intent.putExtra("monthly_pass", monthlyPass);
                        intent.putExtra("transactionId", refNo);
                        // Request code 1 sends this result to the pending branch of
                        // onActivityResult.
                        startActivityForResult(intent, 1);
                    }


                } catch (Exception exp) {

                }
            }

        } else if (view == backBtnRef) {
            // Reuses the back-key navigation, so both ways out of the screen go to the same place.
            onBackPressed();
        }
    }

    /**
     * The steps depend on each other in order. Views are looked up first, then the intent extras,
     * because loadPreferences needs passType. The labels, amount and reference follow, and the
     * server query runs last with the pay button disabled until it answers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_portal2);

        progressDialog = new ProgressDialog(this);

        titleText = (TextView) findViewById(R.id.titleText);

        nameLabel = (TextView) findViewById(R.id.nameLabel);
        phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        emailLabel = (TextView) findViewById(R.id.emailLabel);
        creditLabel = (TextView) findViewById(R.id.creditLabel);
        amountLabel = (TextView) findViewById(R.id.amountLabel);
        totalLabel = (TextView) findViewById(R.id.totalLabel);
        descLabel = (TextView) findViewById(R.id.descLabel);
        pbtLabel = (TextView) findViewById(R.id.pbtLabel);

        nameText = (TextView) findViewById(R.id.nameText);
        phoneText = (TextView) findViewById(R.id.phoneText);
        emailText = (TextView) findViewById(R.id.emailText);
        creditText = (TextView) findViewById(R.id.creditText);
        amountText = (TextView) findViewById(R.id.amountText);
        totalText = (TextView) findViewById(R.id.totalText);
        descText = (TextView) findViewById(R.id.descText);
        pbtText = (TextView) findViewById(R.id.pbtText);
        payButton = (Button) findViewById(R.id.buttonPay);
        requeryButton = (Button) findViewById(R.id.buttonRequery);
        backButton = (Button) findViewById(R.id.backButton);
        infoText = (TextView) findViewById(R.id.infoText);

        Bundle extras = getIntent().getExtras();
        // Without extras, userId, passType, paymentAmount and the other fields stay null, and the
        // first dereference below throws.
        if (extras != null) {
            userId = extras.getString("phone_number");
            language = extras.getInt("language");
            secret = extras.getString("secret");
            dialogTitle = extras.getString("title");
            message = extras.getString("message");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
            paymentAmount = extras.getString("amount");
            amountDisplay = extras.getString("amountDisplay");
            transactionFee = extras.getString("transactionFee");
            monthlyPass = extras.getDouble("monthly_pass");
            carPlate = extras.getString("carSelected");
            passType = extras.getString("passType");
        }

        // Must come after the extras are read: loadPreferences dereferences passType, and the
        // gateway choice depends on it.
        loadPreferences();
        // Seeds the merchant credentials from preferences. A successful SubmitTask reply may
        // replace them before any payment starts.
        ipayMerchantKey = merchantKey;
        ipayMerchantCode = merchantCode;

        // The requery button is hidden but still gets the click listener below, and onClick
        // ignores it.
        requeryButton.setVisibility(View.INVISIBLE);
        if (language == 0) {
            titleText.setText(getString(R.string.portal_title));
            nameLabel.setText(getString(R.string.fullname));
            phoneLabel.setText(getString(R.string.phone));
            emailLabel.setText(getString(R.string.email));
            creditLabel.setText(getString(R.string.transaction));
            amountLabel.setText(getString(R.string.amount));
            totalLabel.setText(getString(R.string.sum));
            descLabel.setText(getString(R.string.purchase));
            pbtLabel.setText(getString(R.string.council));
            pbtText.setText(location);
            infoText.setText(portalText);
            // The pay button starts with a retry label. If the server query fails, the button
            // already reads retry when handleResult enables it.
            payButton.setText(getString(R.string.retry));
            backButton.setText(getString(R.string.back));
            if (passType.equals("Topup"))
                descText.setText(amountDisplay + " Credit Top Up");
            else if (passType.equals("Monthly"))
                descText.setText(carPlate + " Monthly Pass");
            else if (passType.equals("Residence"))
                descText.setText(carPlate + " Residence Pass");

        } else if (language == 2) {
            titleText.setText(getString(R.string.portal_title_cn));
            nameLabel.setText(getString(R.string.fullname_cn));
            phoneLabel.setText(getString(R.string.phone_cn));
            emailLabel.setText(getString(R.string.email_cn));
            creditLabel.setText(getString(R.string.transaction_cn));
            amountLabel.setText(getString(R.string.amount_cn));
            totalLabel.setText(getString(R.string.sum_cn));
            descLabel.setText(getString(R.string.purchase_cn));
            pbtLabel.setText(getString(R.string.council_cn));
            pbtText.setText(location);
            infoText.setText(portalText);
            payButton.setText(getString(R.string.retry));
            backButton.setText(getString(R.string.back));
            if (passType.equals("Topup"))
                descText.setText(amountDisplay + " 预付");
            else if (passType.equals("Monthly"))
                descText.setText(carPlate + " 月票");
            else if (passType.equals("Residence"))
                descText.setText(carPlate + " 住宅月票");
        } else {
            titleText.setText(getString(R.string.portal_title_bm));
            nameLabel.setText(getString(R.string.fullname_bm));
            phoneLabel.setText(getString(R.string.phone_bm));
            emailLabel.setText(getString(R.string.email_bm));
            creditLabel.setText(getString(R.string.transaction_bm));
            amountLabel.setText(getString(R.string.amount_bm));
            totalLabel.setText(getString(R.string.sum_bm));
            descLabel.setText(getString(R.string.purchase_bm));
            pbtLabel.setText(getString(R.string.council_bm));
            pbtText.setText(location);
            infoText.setText(portalText);
            payButton.setText(getString(R.string.retry_bm));
            backButton.setText(getString(R.string.back_bm));
            if (passType.equals("Topup"))
                descText.setText("Tambah Nilai " + amountDisplay + " Kredit");
            else if (passType.equals("Monthly"))
                descText.setText("Pas Bulanan " + carPlate);
            else if (passType.equals("Residence"))
                descText.setText("Pas Penduduk " + carPlate);
        }
        // The button stays disabled until handleResult runs, so no click can happen before the
        // first server reply or failure.
        payButton.setEnabled(false);

        nameText.setText(customerName);
        phoneText.setText(customerPhone);
        // Shows the stored email without its first character, as every gateway branch also sends
        // it.
        emailText.setText(customerEmail.substring(1));
        creditText.setText("");
        // An absent or non-numeric amount extra makes Double.parseDouble throw here, outside any
        // try, and onCreate fails.
        amountText.setText("RM" + String.format("%.2f", Double.parseDouble(paymentAmount)));

        amountValue = Double.parseDouble(paymentAmount);
        totalText.setText("RM" + String.format("%.2f", amountValue));

        // Reference number: timestamp, a three-digit random number and two digits of the user id
        SimpleDateFormat s = new SimpleDateFormat("yyMMddHHmmss");
        timestamp = s.format(new Date());
        Random rn = new Random();
        // nextInt(899) returns 0 to 898, so randomNum is between 100 and 998 and always has three
        // digits.
        int randomNum = rn.nextInt(899) + 100;
        // The result is 12 timestamp digits, 3 random digits and the characters at index 1 and 2
        // of userId: 17 characters. For userId "0123456789" the suffix is "12". A userId shorter
        // than three characters throws.
        refNo = timestamp + String.valueOf(randomNum) + userId.substring(1, 3);

        // The generated reference is shown in the transaction field. The in-app gateway branch
        // later replaces refNo with the server id, but this text stays the same.
        creditText.setText(refNo);

        try {

            // These look up the same views held in payButton, requeryButton and backButton, so
            // onClick's identity comparisons match clicks on them.
            payBtnRef = ((Button) findViewById(R.id.buttonPay));
            payBtnRef.setOnClickListener(this);

            requeryBtnRef = ((Button) findViewById(R.id.buttonRequery));
            requeryBtnRef.setOnClickListener(this);

            backBtnRef = ((Button) findViewById(R.id.backButton));
            backBtnRef.setOnClickListener(this);

        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Called from onCreate on the UI thread, so runOnUiThread runs the block at once and the
        // spinner is showing before the task starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (language == 0)
                    progressDialog.setMessage("Loading data...");
                else if (language == 2)
                    progressDialog.setMessage("加载数据中...");
                else
                    progressDialog.setMessage("Sila tunggu sebentar...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        });
        // The application context is kept only for the task's toasts. The dialogs and button
        // updates go through the activity's own fields.
        SubmitTask submit = new SubmitTask(getApplicationContext());
        String[] params = new String[1];
        params[0] = "";
        submit.execute(params);
    }

}
