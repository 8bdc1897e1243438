/*
 * Shows a parking receipt and lets the user ask the server to email it. onCreate reads the receipt
 * values and the session values (phone number, secret, server URL, location, language) from the
 * launching Intent. It also takes the council name and logo URLs from the FlexiKey preferences and
 * sets every label in one of three languages. The email button shows a spinner and runs
 * ReceiptLookupTask, which POSTs the session and serial number to testUrl and parses status, title
 * and msg from the JSON reply into activity fields. Depending on the reply, showResult opens a
 * confirmation dialog or shows a toast. Back and Main forward the session extras to another screen
 * with CLEAR_TOP and finish this one.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PayParkingReceipt extends Activity {

    public Button backButton, captureButton, mainButton;
    public TextView titleText, carText, durationText, timeText, payText, serialText, startTimeText, serialLabel, carLabel, durationLabel, startLabel, expiryLabel, infoText,
    payLabel, locationLabel, locationText;
    public ImageView councilLogo, concessionLogo;
    /**
     * Receipt values are only displayed; phoneNumber, secret, title, messageText, testUrl and
     * location are passed on unchanged by onBackPressed and mainClicked.
     */
    public String carNumber, duration, expiredTime, paid, serialNumber, parkLocation, startTime, phoneNumber, secret, title, testUrl, messageText, location, pbtPicUrl,
            helpLine, pbtName, concessionPicUrl;
    /**
     * Language code: 0 selects English text, 2 selects Chinese, and any other value selects Malay.
     * A missing extra reads as 0.
     */
    public int language;

    /**
     * Written by ReceiptLookupTask on its background thread and read by showResult on the UI
     * thread afterwards. They keep the last reply until the next lookup overwrites them.
     */
    public String status, responseTitle, msg;


    /**
     * Created once in onCreate, shown by captureClicked, and dismissed by showResult on both the
     * success and the error path.
     */
    private ProgressDialog progressDialog;

    final Context context = this;

    /**
     * Reads the helpline, council name and the two logo URLs, each with a fallback default when
     * the key is absent. An exception is swallowed, leaving any field not yet read at its previous
     * value.
     */
    public void loadPreferences(){
        try {
            SharedPreferences sharedPref = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            helpLine = sharedPref.getString("help_line", "6000-0000-0000");
            pbtPicUrl = sharedPref.getString("PbtPicChosen", "https://www.app-assets.example/images/logo.png");
            concessionPicUrl = sharedPref.getString("concessionPic", "https://www.app-assets.example/images/logo.png");
            pbtName = sharedPref.getString("PbtChosen", "SMART SELANGOR PARKING");

        } catch (Exception e){
        }
    }

    /**
     * Shows the server's title and message in a one-button dialog, with the button text following
     * the language code.
     */
    public void showConfirmationDialog(String title, String content){

        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);

        Button confirmOK = (Button) dialog.findViewById(R.id.confirmOK);

        TextView confirmTextView = (TextView) dialog.findViewById(R.id.confirmTextView);

        confirmTextView.setText(content);
        if (language == 2){
            confirmOK.setText("确认");
        } else {
            confirmOK.setText("OK");
        }

        confirmOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pressing OK leaves the screen through onBackPressed, which starts
                // ReceiptActivity and finishes this activity, then closes the dialog.
                onBackPressed();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void backClicked(View v) {
        onBackPressed();
    }

    /**
     * Shows the spinner with a message in the chosen language, then starts a new lookup task. The
     * one-element array reaches capture as params, but capture never reads it.
     */
    public void captureClicked(View v){

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (language == 0) {
                    progressDialog.setMessage("Loading data...");
                } else if (language == 2){
                    progressDialog.setMessage("加载数据中...");
                } else {
                    progressDialog.setMessage("Sedang muat turun data...");
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

            }
        });

        new ReceiptLookupTask(getApplicationContext()).execute(new String[]{""});

    }

    /**
     * doInBackground runs capture off the UI thread, and onPostExecute passes its Boolean to
     * showResult on the UI thread. Results travel through the outer fields status, responseTitle
     * and msg and through error, not through the return value.
     */
    public class ReceiptLookupTask extends AsyncTask {

        Context context = null;
        /**
         * Set only when capture catches an exception. showResult treats any non-null value as a
         * failed request.
         */
        Exception error = null;

        ReceiptLookupTask(Context context) {
            this.context = context;
        }

        /**
         * Both paths return true. Failure is reported only through error, which showResult
         * checks instead of the return value.
         */
        protected Boolean capture(String... params) {

            try {

                // testUrl comes from the launching Intent. A null or malformed value throws here
                // and ends in the network-error toast.
                URL url = new URL(testUrl);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Timeouts are in milliseconds: 10 seconds to wait for data, 15 seconds to
                // connect.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Form fields: the location, the phone number as id, the secret as pass, the
                // language code, the receipt serial, and fixed client tags.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("pass", secret)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("serial", serialNumber)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("test", "29")
                        .appendQueryParameter("appweb","Android");


                // getEncodedQuery yields text such as location=...&id=... with no leading question
                // mark, which is exactly the form body written below.
                String query = builder.build().getEncodedQuery();

                // getOutputStream opens the connection itself, so the body is sent before the
                // explicit connect() call, which then has no further effect.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                String result = "";

                int responseCode=connection.getResponseCode();

                // Only a 200 reply is read. Any other code leaves result empty, and the substring
                // below then throws into the catch.
                if (responseCode == HttpURLConnection.HTTP_OK) {


                    BufferedReader reader = null;

                    // Pull content from the input stream
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    StringBuilder sBuilder = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sBuilder.append(line);
                    }

                    result = sBuilder.toString();
                    reader.close();

                }
                connection.disconnect();

                // Keep only the JSON object part of the response
                result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                JSONObject parent = new JSONObject(result);

                // All three keys must be present, because getString throws on a missing key and
                // that is reported as a network error.
                status = parent.getString("status");
                responseTitle = parent.getString("title");
                msg = parent.getString("msg");

                return true;

            } catch (Exception e) {
                error = e;
            }

            return true;

        }

        protected void showResult(Boolean result) {
            if (error != null) {
                String errorMessage = "";

                if (language == 0) {
                    errorMessage = "Network error. Please check your internet connectivity.";
                } else if (language == 2){
                    errorMessage = "网络错误. 请检查您的互联网连接.";
                } else {
                    errorMessage = "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.";
                }

                // The error path shows one fixed connectivity message whatever actually failed,
                // including a malformed reply.
                Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();

                // Only the exact value pass opens the dialog. Any other status shows msg as a
                // short toast and keeps the user on this screen.
                if (status.equals("pass")) {

                    showConfirmationDialog(responseTitle, msg);
                } else {
                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();

                }

            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return capture((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean)o);
        }
    }

    /**
     * Returns to a main screen. A location whose upper-cased text contains PARKING goes to
     * MainGatedActivity, any other to MainActivity; for example, Mall Parking becomes MALL PARKING
     * and picks the gated screen. message_pop is sent empty.
     */
    public void mainClicked(View v){

        Intent intent;
        if (location.toUpperCase().contains("PARKING")) {
            intent = new Intent(getApplicationContext(), MainGatedActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }

        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("language", language);
        intent.putExtra("secret", secret);
        intent.putExtra("title", title);
        intent.putExtra("message", messageText);
        intent.putExtra("message_pop", "");
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        // If the target activity is already in the task, the activities above it are removed
        // instead of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    /**
     * Replaces the default back behaviour by starting ReceiptActivity with the same session
     * extras. Unlike mainClicked, it sends no message_pop extra.
     */
    @Override
    public void onBackPressed() {

        Intent intent;

        intent = new Intent(getApplicationContext(), ReceiptActivity.class);

        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("language", language);
        intent.putExtra("secret", secret);
        intent.putExtra("title", title);
        intent.putExtra("message", messageText);
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_paking_receipt);

        // Must exist before any click reaches captureClicked, which reuses this single instance
        // for every lookup.
        progressDialog = new ProgressDialog(this);

        Bundle prepareBundle = getIntent().getExtras();

        // Without extras, every receipt and session field stays null and language stays 0, so the
        // labels come out in English with empty values.
        if (prepareBundle != null) {
            carNumber = prepareBundle.getString("car_number");
            duration = prepareBundle.getString("duration");
            startTime = prepareBundle.getString("start_time");
            expiredTime = prepareBundle.getString("expired_time");
            paid = prepareBundle.getString("paid");
            serialNumber = prepareBundle.getString("sn");
            parkLocation = prepareBundle.getString("parklocation");

            phoneNumber = prepareBundle.getString("phone_number");
            language = prepareBundle.getInt("language");
            secret = prepareBundle.getString("secret");
            title = prepareBundle.getString("title");
            messageText = prepareBundle.getString("message");
            testUrl = prepareBundle.getString("testurl");

            location = prepareBundle.getString("location");
        }

        backButton = (Button) findViewById(R.id.backBtn);
        captureButton = (Button) findViewById(R.id.captureBtn);
        mainButton = (Button) findViewById(R.id.mainBtn);

        titleText = (TextView) findViewById(R.id.titleText);
        carText = (TextView) findViewById(R.id.carText);
        carText.setText(carNumber);

        durationText = (TextView) findViewById(R.id.durationText);
        durationText.setText(duration);

        startTimeText = (TextView) findViewById(R.id.startTimeText);
        startTimeText.setText(startTime);

        timeText = (TextView) findViewById(R.id.timeText);
        timeText.setText(expiredTime);

        serialText = (TextView) findViewById(R.id.serialText);
        serialText.setText(serialNumber);

        payText = (TextView) findViewById(R.id.payText);
        payText.setText(paid);

        locationText = (TextView) findViewById(R.id.locationText);

        serialLabel = (TextView) findViewById(R.id.serialLabel);
        carLabel = (TextView) findViewById(R.id.carLabel);
        durationLabel = (TextView) findViewById(R.id.durationLabel);
        startLabel = (TextView) findViewById(R.id.startLabel);
        expiryLabel = (TextView) findViewById(R.id.expiryLabel);
        infoText = (TextView) findViewById(R.id.infoText);
        payLabel = (TextView) findViewById(R.id.payLabel);
        locationLabel = (TextView) findViewById(R.id.locationLabel);

        councilLogo = (ImageView) findViewById(R.id.councilLogo);
        concessionLogo = (ImageView) findViewById(R.id.concessionLogo);

        // Must run before the lines below, which read pbtName and the two picture URLs it sets.
        loadPreferences();

        locationText.setText(pbtName);
        // Picasso fetches each logo in the background and places it in the ImageView once loaded.
        Picasso.with(getApplicationContext()).load(pbtPicUrl).into(councilLogo);

        Picasso.with(getApplicationContext()).load(concessionPicUrl).into(concessionLogo);

        // Chooses every label and the info line from the language code, with the same three-way
        // split as the progress and error messages.
        if (language == 0) {
            titleText.setText("Parking Receipt");
            backButton.setText("Back");
            captureButton.setText("Email Receipt");
            mainButton.setText("Main");
            serialLabel.setText("Serial No.:");
            carLabel.setText("Vehicle No.:");
            locationLabel.setText("Location:");
            startLabel.setText("Start time:");
            expiryLabel.setText("Expiry time:");
            durationLabel.setText("Duration:");
            payLabel.setText("Payment:");
            infoText.setText("This is an official " + getString(R.string.app_name) + " digital receipt. Press email receipt below to send an email of the receipt.");
        } else if (language == 2){
            titleText.setText("停车收据");
            backButton.setText("返回");
            captureButton.setText("发送到电子邮件");
            mainButton.setText("主页");
            serialLabel.setText("序列号:");
            carLabel.setText("车号:");
            locationLabel.setText("地点:");
            startLabel.setText("开始时间:");
            expiryLabel.setText("结束时间:");
            durationLabel.setText("持续时间:");
            payLabel.setText("支付金额:");
            infoText.setText("这是由 " + getString(R.string.app_name) + " 官方按电子邮件所发送的数字收据.");
        } else {
            titleText.setText("Resit Parkir");
            backButton.setText("Kembali");
            captureButton.setText("Resit Emel");
            mainButton.setText("Utama");
            serialLabel.setText("No. Siri:");
            carLabel.setText("No. Kenderaan:");
            locationLabel.setText("Lokasi:");
            startLabel.setText("Masa mula:");
            expiryLabel.setText("Masa tamat:");
            durationLabel.setText("Tempoh pakir:");
            payLabel.setText("Bayaran:");
            infoText.setText("Ini adalah resit rasmi digital " + getString(R.string.app_name) + ". Sila tekan resit emel di bawah untuk hantaran resit ke emel anda.");
        }

    }

}
