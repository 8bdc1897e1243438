/*
 * Lets a user check a residence parking pass account and then pay for it. initViews builds the
 * form, fills it from shared preferences and sets its text by the language code: 0 gives English,
 * 2 Chinese, and any other value Malay. The vehicle dialog picks a stored car and a month count,
 * which sets amount, and then runs checkData at once. checkData checks the inputs and starts
 * AccountValidationTask, which posts the form to testUrl, copies the JSON reply into activity
 * fields and then, on the UI thread, shows the status and can reveal the pay button. goPay passes
 * amount, the chosen car and the session extras to one of two payment screens. Scanning swaps the
 * layout for a camera view until a result or a back press restores the form through initViews.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner's result callback, so a decoded barcode arrives in handleResult while
 * this activity's scanner view is showing.
 */
public class ResidencePayActivity extends Activity implements ZXingScannerView.ResultHandler {

    public Button vehicleButton, scanButton, payButton, backButton;
    public TextView nameView, phoneView, titleView, infoView, statusLabel, dataLabel;
    public EditText icInput, accountInput;
    /**
     * Holds the label picked in the vehicle dialog; goPay sends it as carSelected, and it keeps
     * "Empty" until a car is chosen.
     */
    public String selectedCar = "Empty";
    /**
     * Six stored car slots read from the preferences keys car1 to car6, each defaulting to
     * "Empty"; showVehicleDialog puts them on its six buttons.
     */
    public String vehicle1, vehicle2, vehicle3, vehicle4, vehicle5, vehicle6, pbtChosen;
    /**
     * monthCount stays between 1 and 6, because showVehicleDialog resets it to 1 and its add and
     * minus icons clamp it.
     */
    public int language, monthCount;
    /**
     * amount is text: one month's fee after vehicleClicked, or fee times monthCount after an icon
     * tap. It is sent both to the server and to the payment screen, and the task copies it when
     * the task is built.
     */
    public String phoneNumber, accountNumber, vehicleNumber, amount, status = "0", dataLabelText, monthlyPassFee, notice, title, secret, location,
            paymentFlag, responseBody,
            testUrl, summonFlag = "No", passPayment, paymentGateway, scannedAccount, topup, transactionFee, message;
    /**
     * scanningFlag is true only while the scanner view is the content view; onBackPressed, onStop
     * and onRestart branch on it.
     */
    public boolean cameraAllowed, scanningFlag = false;
    /**
     * A new scanner view is made on each startscan call and is used only while scanningFlag is
     * true.
     */
    private ZXingScannerView scannerView;
    /**
     * Created once in onCreate and reused for every validation; showResult dismisses it.
     */
    private ProgressDialog progressDialog;
    public ImageButton enterButton;

    /**
     * Kept for the anonymous listeners and the task, where this refers to the inner object rather
     * than the activity.
     */
    final Context activityContext = this;

    /**
     * Inflates the layout again and binds every view field again, so it also serves to leave the
     * scanner view. Any status, data label or vehicle text on screen is reset, while the name,
     * phone, ID and account fields are filled again from preferences.
     */
    public void initViews(){
        setContentView(R.layout.activity_residence_pass);

        titleView = (TextView)findViewById(R.id.titleText);
        infoView = (TextView)findViewById(R.id.infoText);
        statusLabel = (TextView)findViewById(R.id.infoLabel);
        dataLabel = (TextView)findViewById(R.id.dataLabel);
        backButton = (Button)findViewById(R.id.buttonBack);
        payButton = (Button)findViewById(R.id.payButton);
        enterButton = (ImageButton)findViewById(R.id.enterButton);
        scanButton = (Button)findViewById(R.id.buttonScanQR);
        accountInput = (EditText)findViewById(R.id.accountEdit);
        nameView = (TextView)findViewById(R.id.nameEdit);
        icInput = (EditText)findViewById(R.id.icEdit);
        phoneView = (TextView)findViewById(R.id.phoneEdit);
        vehicleButton = (Button)findViewById(R.id.vehicleButton);
        // Lets a long residence info text scroll inside the label instead of being cut off.
        dataLabel.setMovementMethod(new ScrollingMovementMethod());
        // Load settings
        loadPreferences();
        // loadPreferences has just written into the bound views, so it must come after the
        // findViewById calls; the branches below only relabel and never touch the refilled input
        // text.
        if (language == 0){
            titleView.setText(location + " Residence Pass");
            scanButton.setText(R.string.scan_barcode_residence);
            backButton.setText(R.string.back);
            payButton.setText(R.string.pay);
            infoView.setText(R.string.residence_info);
            icInput.setHint(R.string.customer_id);
            accountInput.setHint(R.string.accnumber);
            vehicleButton.setText(R.string.residence_car);
        }
        else if (language == 2){
            titleView.setText(location + " 住宅月票");
            scanButton.setText(R.string.scan_barcode_residence_cn);
            backButton.setText(R.string.back_cn);
            payButton.setText(R.string.pay_cn);
            infoView.setText(R.string.residence_info_cn);
            icInput.setHint(R.string.customer_id_cn);
            accountInput.setHint(R.string.accnumber_cn);
            vehicleButton.setText(R.string.residence_car_cn);
        }
        else {
            titleView.setText("Pas Penduduk " + location);
            scanButton.setText(R.string.scan_barcode_residence_bm);
            backButton.setText(R.string.back_bm);
            payButton.setText(R.string.pay_bm);
            infoView.setText(R.string.residence_info_bm);
            icInput.setHint(R.string.customer_id_bm);
            accountInput.setHint(R.string.accnumber_bm);
            vehicleButton.setText(R.string.residence_car_bm);
        }
        // The status, the data and the pay button stay hidden until a validation reply arrives,
        // and showResult reveals them.
        statusLabel.setVisibility(View.INVISIBLE);
        dataLabel.setVisibility(View.INVISIBLE);
        payButton.setVisibility(View.INVISIBLE);
        // Runtime camera permission is only needed on 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runs on every initViews call, including the return from the scanner;
            // requestCameraPermission asks only while CAMERA is not granted.
            requestCameraPermission();
        }
    }

    /**
     * Called by the scanner with a decoded code. It plays a beep, releases the camera, rebuilds
     * the form and puts the decoded text in the account field. initViews must run before setText,
     * because it reloads the saved account into accountInput and would otherwise overwrite the
     * scanned value.
     */
    @Override
    public void handleResult(Result rawResult) {

        SoundPool soundpool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int soundID = soundpool.load(activityContext, R.raw.beepshort, 1);
        soundpool.play(soundID, 1.0f, 1.0f, 0, 0, 1.0f);

        MediaPlayer beep = MediaPlayer.create(activityContext, R.raw.beepshort);
        beep.start();
        // Releasing the camera and clearing the flag before initViews keeps onStop and onRestart
        // from trying to stop or restart a scanner that is no longer on screen.
        scannerView.stopCamera();
        scanningFlag = false;
        initViews();
        scannedAccount = rawResult.getText();
        accountInput.setText(scannedAccount);
    }

    /**
     * Checks the account on a background thread. Its field initialisers run when checkData builds
     * the task on the UI thread, so the ID, account, vehicle text and amount are copied at that
     * moment; later edits do not change the request. Reply values are written into activity
     * fields, and showResult reads them in onPostExecute.
     */
    public class AccountValidationTask extends AsyncTask {

        Context context = null;
        String msg = "";
        /**
         * Unix time in whole seconds, for example 1700000000123 ms becomes "1700000000".
         */
        String token = String.valueOf(System.currentTimeMillis() / 1000L);
        String icNumber = icInput.getText().toString();
        String accountNumber = accountInput.getText().toString();
        String vehicleNumber = vehicleButton.getText().toString();
        String amount = ResidencePayActivity.this.amount;
        /**
         * Stays null on success; either catch in queryServer sets it, and showResult branches on
         * it instead of on the returned value.
         */
        Exception error = null;

        AccountValidationTask(Context context) {

            this.context = context;
        }


        /**
         * Posts the copied form as URL-encoded parameters to testUrl, reads the whole reply, cuts
         * out the JSON object and copies its keys into activity fields. It runs on the background
         * thread, so it only writes fields and never touches views.
         */
        protected Boolean queryServer(String... urlString) {

            try {

                //read from server

                JSONObject json = null;
                URL url = null;

                url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A read longer than 25 s or a connect longer than 30 s throws, which the outer
                // catch turns into error and the network-error toast.
                conn.setReadTimeout(25000 /*milliseconds*/);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder percent-encodes each value, and getEncodedQuery then gives the plain
                // a=1&b=2 form with no leading question mark, which is what the POST body must
                // contain.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "Android")
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("pass", secret)
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("payment", paymentFlag)
                        .appendQueryParameter("ic_number", icNumber)
                        .appendQueryParameter("vehicle_num", vehicleNumber)
                        .appendQueryParameter("account_num", accountNumber)
                        .appendQueryParameter("amount", amount)
                        .appendQueryParameter("test", "33");

                String query = builder.build().getEncodedQuery();

                // Getting the output stream with doOutput set opens the connection, so the body is
                // sent here; the later connect() call is then ignored by HttpURLConnection.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // Any code other than 200 leaves responseBody empty, which then fails at the
                // substring step below.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    // readLine drops line breaks, so a reply split over several lines is joined
                    // into one; a JSON object survives this because breaks between its tokens are
                    // not needed.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    String line;
                    // responseBody is an activity field, so it is cleared first to keep text from
                    // an earlier request out of this reply.
                    responseBody = "";
                    while ((line = reader.readLine()) != null) {
                        responseBody += line;
                    }

                } else {
                    // Status is not OK
                    responseBody = "";
                }

                // Pull out the JSON part ie after the "{" and before the "}":
                int first = responseBody.indexOf("{");
                int last = responseBody.lastIndexOf("}");
                // Keeps only the text from the first "{" to the last "}", so anything printed
                // around the JSON object is dropped. An empty body (a non-200 reply) or one
                // without braces makes substring throw. The outer catch turns that into error, and
                // the network-error toast is shown.
                String sJson = responseBody.substring(first, last + 1);
                // Malformed text throws JSONException here, and the outer catch handles it because
                // the inner try has not started yet.
                json = new JSONObject(sJson);

                // Keys are read in order into activity fields. If one is missing, the fields
                // before it are already overwritten, but error is still set and showResult takes
                // the error branch without touching the views.
                try {

                    // status drives every branch in showResult, so it is read first.
                    status = json.getString("status");

                    // Qualified with the activity because the task has its own accountNumber and
                    // vehicleNumber fields, copied from the form; an unqualified name would write
                    // to the task's copy.
                    ResidencePayActivity.this.accountNumber = json.getString("account_number");

                    ResidencePayActivity.this.vehicleNumber = json.getString("vehicle_number");

                    dataLabelText = json.getString("residence_info");

                    message = json.getString("msg");

                    topup = json.getString("topup");

                }
                catch (JSONException e) {

                    // The catch only records the error, and the method still returns true.
                    error = e;

                    Log.v("Flexi", "Error1: " + e + ":" + json);
                }


            } catch (Exception e) {

                error = e;

                Log.v("Flexi", "Error2: " + e);


            }

            // Always returns true; success or failure is carried by error, not by the result.
            return true;
        }

        /**
         * Runs on the UI thread after the request. It dismisses the spinner, then shows a
         * network-error toast or updates the form from the reply fields. The result argument is
         * not read; the outcome comes from error.
         */
        protected void showResult(Boolean result) {
            try {
                // A failed dismissal is only logged, so the reply is still shown.
                progressDialog.dismiss();
            }
            catch (Exception e){
                Log.v("Flexi", "Progress dialog error: " + e.getMessage());
            }
            if (error != null) {

                Log.v("Flexi", "Exception: " + error.getMessage());
                if (language == 0)
                    Toast.makeText(context, "Network error. Please try again.", Toast.LENGTH_LONG).show();
                else if (language == 2)
                    Toast.makeText(context, "网络错误. 请再试一次.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "Rangkaian tidak dapat dihubungi. Sila pastikan cuba semula.", Toast.LENGTH_LONG).show();

            } else {

                // Invalid-account statuses are matched by exact text in any of the three
                // languages. In that case the rest of the reply is ignored and the pay button is
                // hidden, as an earlier valid account may have shown it.
                if (status.equals("Invalid Account Number") || status.equals("Nombor Akaun Tidak Sah") || status.equals("帐号不正确")){

                    statusLabel.setVisibility(View.VISIBLE);
                    statusLabel.setText(status);

                    dataLabel.setVisibility(View.INVISIBLE);
                    payButton.setVisibility(View.INVISIBLE);

                }
                else {

                    // The typed account is replaced by the server's account_number, and the ID and
                    // account are saved so the next initViews refills them. This happens for every
                    // status that is not one of the three invalid texts, valid or not.
                    accountInput.setText(ResidencePayActivity.this.accountNumber);
                    saveAccountDetails();
                    statusLabel.setVisibility(View.VISIBLE);
                    statusLabel.setText(status);
                    dataLabel.setVisibility(View.VISIBLE);
                    dataLabel.setText(dataLabelText);
                    // A substring match, so a longer status that holds one of these words still
                    // shows Pay. The three exact invalid texts were filtered out above, which
                    // matters because "Nombor Akaun Tidak Sah" contains "Sah".
                    if (status.contains("Valid") || status.contains("Sah") || status.contains("有效")){
                        payButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        payButton.setVisibility(View.INVISIBLE);
                    }
                    // The vehicle button now shows the server's vehicle_number, while selectedCar
                    // keeps the label picked in the dialog.
                    vehicleButton.setText(ResidencePayActivity.this.vehicleNumber);

                    // Only a message longer than 5 characters opens a dialog: "OK" (2) is ignored,
                    // while "Account expired" (15) is shown. Languages 0 and others share the
                    // title "Status".
                    if (message.length() > 5){
                        if (language == 0){
                            showMessageDialog("Status", message);
                        }
                        else if (language == 2){
                            showMessageDialog("信息", message);
                        }
                        else {
                            showMessageDialog("Status", message);
                        }
                    }

                }

            }

        }

        /**
         * checkData passes a String[] to the raw execute, which receives it as the varargs array
         * itself, so this cast succeeds.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            return queryServer((String[]) objects);
        }

        /**
         * Runs on the UI thread with the Boolean from queryServer, which is always true.
         */
        @Override
        protected void onPostExecute(Object result) {

            showResult((Boolean) result);
        }
    }

    /**
     * Builds a one-button dialog from the confirmation layout. The caller supplies the title and
     * text; only language 2 changes the button label.
     */
    public void showMessageDialog(String messageTitle, String messageContent){
        final Dialog confirmDialogOK = new Dialog(activityContext);
        confirmDialogOK.setContentView(R.layout.confirmation_dialog_ok);
        confirmDialogOK.setTitle(messageTitle);
        Button okButton = (Button) confirmDialogOK.findViewById(R.id.confirmOK);
        TextView confText = (TextView) confirmDialogOK.findViewById(R.id.confirmTextView);

        confText.setText(messageContent);

        if (language == 2){
            okButton.setText("确认");
        }
        else {
            okButton.setText("OK");
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialogOK.dismiss();}
        });
        confirmDialogOK.show();
    }

    /**
     * Adds CAMERA only when it is not granted, and asks only if something is missing. The answer
     * arrives in onRequestPermissionsResult under request code 1909, which stores it in
     * cameraAllowed and in preferences.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestCameraPermission() {

        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {

            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (!listPermissionsNeeded.isEmpty()) {

            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1909);
        }

    }

    /**
     * Click handler set in the layout; it goes through onBackPressed, so a scan in progress is
     * cancelled instead of leaving the screen.
     */
    public void backClicked (View v){

        onBackPressed();
    }

    /**
     * startscan refuses to open the scanner when this returns false and shows a no-camera dialog
     * instead.
     */
    public boolean hasCameraFeature() {

        // Check if there's a rear facing camera on the device
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

    }

    /**
     * Checks the form after a 250 ms delay that lets the enter button's zoom animation play, then
     * starts AccountValidationTask. The account must be longer than 1 character, the vehicle
     * button must no longer show its default label, and the ID must be longer than 6 characters;
     * the first failure shows its toast and stops. The vehicle dialog calls it with null, which
     * works because the view argument is not read.
     */
    public void checkData(View v) {

        ((ImageButton) findViewById(R.id.enterButton)).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom));

        // Let the button animation play before validating
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                // "A1" (2 characters) passes, while "7" or an empty field gets the invalid-account
                // toast.
                if (accountInput.getText().toString().length() > 1) {

                    // initViews sets one of three default labels depending on language, so all
                    // three are checked; a match means no car was picked.
                    if (vehicleButton.getText().toString().equals(getString(R.string.residence_car)) ||
                            vehicleButton.getText().toString().equals(getString(R.string.residence_car_cn)) ||
                            vehicleButton.getText().toString().equals(getString(R.string.residence_car_bm))
                            ) {

                        if (language == 0)
                            Toast.makeText(getApplicationContext(), R.string.invalid_vehicle, Toast.LENGTH_LONG).show();
                        else if (language == 2)
                            Toast.makeText(getApplicationContext(), R.string.invalid_vehicle_cn, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getApplicationContext(), R.string.invalid_vehicle_bm, Toast.LENGTH_LONG).show();

                    } else {

                        // "1234567" (7 characters) passes, while "123456" gets the invalid-ID
                        // toast.
                        if (icInput.getText().toString().length() > 6) {

                            // The Handler was created on the UI thread, so this run() is already
                            // there and runOnUiThread runs the block at once; the spinner is
                            // therefore showing before the task starts.
                            runOnUiThread(new Runnable() {

                                public void run() {

                                    if (language == 0)
                                        progressDialog.setMessage("Validating account...");
                                    else if (language == 2)
                                        progressDialog.setMessage("验证帐号...");
                                    else
                                        progressDialog.setMessage("Sedang semak akaun...");
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.show();
                                }
                            });

                            // Sent as the payment parameter of this request.
                            paymentFlag = "No";
                            // A new task each time, because an AsyncTask instance can be executed
                            // only once; the single empty string only satisfies the String[] cast
                            // in doInBackground.
                            new AccountValidationTask(ResidencePayActivity.this).execute(new String[]{""});

                        } else {

                            if (language == 0)
                                Toast.makeText(getApplicationContext(), R.string.invalid_id, Toast.LENGTH_LONG).show();
                            else if (language == 2)
                                Toast.makeText(getApplicationContext(), R.string.invalid_id_cn, Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), R.string.invalid_id_bm, Toast.LENGTH_LONG).show();

                        }

                    }

                } else {

                    if (language == 0)
                        Toast.makeText(getApplicationContext(), getString(R.string.residence_invalid), Toast.LENGTH_LONG).show();
                    else if (language == 2)
                        Toast.makeText(getApplicationContext(), getString(R.string.residence_invalid_cn), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.residence_invalid_bm), Toast.LENGTH_LONG).show();
                }

            }
        }, 250);

    }

    /**
     * Copies the "FlexiKey" preferences into fields and views, so it must run after initViews has
     * bound nameView, phoneView, icInput and accountInput. Any exception is logged and leaves the
     * fields after the failing line at their previous values.
     */
    public void loadPreferences(){

        try {

            SharedPreferences getPrefs = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);

            cameraAllowed = getPrefs.getBoolean("camera_allowed",false);

            nameView.setText(getPrefs.getString("name", ""));

            phoneView.setText(getPrefs.getString("phone_number", ""));

            pbtChosen = getPrefs.getString("PbtChosen", "Flexi Parking");

            passPayment = getPrefs.getString("passPayment", "0");
            // Kept as text; the dialog's month icons parse it with Double.parseDouble to compute
            // amount.
            monthlyPassFee = getPrefs.getString("residential_value", "30.00");
            paymentGateway = getPrefs.getString("residential_gateway","IPAY88");
            transactionFee = getPrefs.getString("residential_fee", "0.00");

            icInput.setText(getPrefs.getString("ic_num",""));
            accountInput.setText(getPrefs.getString("account",""));

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;

            summonFlag = getPrefs.getString("from_summon","No");

            vehicle1 = getPrefs.getString("car1", "Empty");
            vehicle2 = getPrefs.getString("car2", "Empty");
            vehicle3 = getPrefs.getString("car3", "Empty");
            vehicle4 = getPrefs.getString("car4", "Empty");
            vehicle5 = getPrefs.getString("car5", "Empty");
            vehicle6 = getPrefs.getString("car6", "Empty");

            // Below 6.0, permissions are granted at install, so the camera is treated as allowed
            // whatever the stored flag says.
            if (currentapiVersion < Build.VERSION_CODES.M){
                cameraAllowed = true;
            }

        } catch (Exception e) {
            Log.v("Flexi", "Exception in readlog "  + e.getMessage());
        }
    }

    /**
     * commit writes at once, so the next loadPreferences sees the value; any failure is ignored
     * and the in-memory flag still applies.
     */
    public void saveCameraPermission(){

        try {

            SharedPreferences savePrefs = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = savePrefs.edit();
            prefsEditor.putBoolean("camera_allowed", cameraAllowed);
            prefsEditor.commit();

        } catch (Exception e) {
        }

    }

    /**
     * Saves the current ID and account text under the keys loadPreferences reads, so the next
     * initViews refills them.
     */
    public void saveAccountDetails(){

        try {

            SharedPreferences savePrefs = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = savePrefs.edit();
            prefsEditor.putString("ic_num", icInput.getText().toString());
            prefsEditor.putString("account", accountInput.getText().toString());
            prefsEditor.commit();

        } catch (Exception e) {
        }

    }

    /**
     * Opens the vehicle picker with six car buttons, a month counter from 1 to 6, and an expiry
     * text. Picking a non-empty car sets vehicleButton and selectedCar, closes the dialog and runs
     * checkData. monthCount resets to 1 here, but amount is recomputed only on icon taps, so
     * vehicleClicked sets it to one month's fee beforehand.
     */
    public void showVehicleDialog(){
        final Dialog confirmDialog = new Dialog(activityContext);
        confirmDialog.setContentView(R.layout.confirmation_dialog_cars);
        if (language == 0)
            confirmDialog.setTitle(getString(R.string.residence_pass_car));
        else if (language == 2)
            confirmDialog.setTitle(getString(R.string.residence_pass_car_cn));
        else
            confirmDialog.setTitle(getString(R.string.residence_pass_car_bm));
        Button cancelButton = (Button) confirmDialog.findViewById(R.id.confirmCancel);
        final TextView monthText = (TextView) confirmDialog.findViewById(R.id.monthText);
        ImageView addIcon = (ImageView) confirmDialog.findViewById(R.id.add_icon);
        ImageView minusIcon = (ImageView) confirmDialog.findViewById(R.id.minus_icon);


        final Button car1 = (Button) confirmDialog.findViewById(R.id.car1);
        final Button car2 = (Button) confirmDialog.findViewById(R.id.car2);
        final Button car3 = (Button) confirmDialog.findViewById(R.id.car3);
        final Button car4 = (Button) confirmDialog.findViewById(R.id.car4);
        final Button car5 = (Button) confirmDialog.findViewById(R.id.car5);
        final Button car6 = (Button) confirmDialog.findViewById(R.id.car6);

        final TextView confText = (TextView) confirmDialog.findViewById(R.id.confirmTextView);

        // Formatting and then parsing today's date drops the time of day, leaving midnight; a
        // parse failure would leave today null.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String dateStr = df.format(new Date());
        Date today = null;
        try {
            today = df.parse(dateStr);
        } catch (Exception ex) {
        }

        // Calendar.add clamps to the month's length, so the 31st plus one month lands on the last
        // day of a shorter month.
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(Calendar.MONTH, 1);
        java.sql.Time now = new java.sql.Time(System.currentTimeMillis());
        // getHours gives the local hour from 0 to 23. On the 10th at 09:00 the pass ends on the
        // 9th of next month at 11:59pm; at 18:00 it ends on the 10th.
        if (now.getHours() < 17) { // Expiry date to yesterday at 11.59pm
            c.add(Calendar.DAY_OF_MONTH, -1);
        }

        String expiryDateStr = df.format(c.getTime());

        if (language == 0){
            monthText.setText("1 month");
            confText.setText("Select the vehicle number to apply for 1 month residence pass. Pass expires on " + expiryDateStr + " 11:59pm");
            // A slot holding the English or Malay empty text is shown with the English empty
            // label; any other value is shown as stored. The other two branches do the same with
            // their own empty labels.
            car1.setText(vehicle1.equals(getString(R.string.empty)) ||
                    vehicle1.equals(getString(R.string.empty_bm))?
                    getString(R.string.empty) : vehicle1);
            car2.setText(vehicle2.equals(getString(R.string.empty)) ||
                    vehicle2.equals(getString(R.string.empty_bm))?
                    getString(R.string.empty) : vehicle2);
            car3.setText(vehicle3.equals(getString(R.string.empty)) ||
                    vehicle3.equals(getString(R.string.empty_bm))?
                    getString(R.string.empty) : vehicle3);
            car4.setText(vehicle4.equals(getString(R.string.empty)) ||
                    vehicle4.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty) : vehicle4);
            car5.setText(vehicle5.equals(getString(R.string.empty)) ||
                    vehicle5.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty) : vehicle5);
            car6.setText(vehicle6.equals(getString(R.string.empty)) ||
                    vehicle6.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty) : vehicle6);
            cancelButton.setText(getString(R.string.cancel));
        }
        else if (language == 2){
            monthText.setText("1个月");
            confText.setText("选择你的车辆登记号码来申请1个月住宅月票. 住宅月票有效期至 " + expiryDateStr + " 11:59pm");
            car1.setText(vehicle1.equals(getString(R.string.empty)) ||
                    vehicle1.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_cn) : vehicle1);
            car2.setText(vehicle2.equals(getString(R.string.empty)) ||
                    vehicle2.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_cn) : vehicle2);
            car3.setText(vehicle3.equals(getString(R.string.empty)) ||
                    vehicle3.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_cn) : vehicle3);
            car4.setText(vehicle4.equals(getString(R.string.empty)) ||
                    vehicle4.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_cn) : vehicle4);
            car5.setText(vehicle5.equals(getString(R.string.empty)) ||
                    vehicle5.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_cn) : vehicle5);
            car6.setText(vehicle6.equals(getString(R.string.empty)) ||
                    vehicle6.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_cn) : vehicle6);
            cancelButton.setText(getString(R.string.cancel_cn));
        }
        else {
            monthText.setText("1 bulan");
            confText.setText("Pilih nombor kenderaan untuk memohon 1 bulan pas penduduk. Tempoh tamat pas pada " + expiryDateStr + " 11:59pm");
            car1.setText(vehicle1.equals(getString(R.string.empty)) ||
                    vehicle1.equals(getString(R.string.empty_bm))?
                    getString(R.string.empty_bm) : vehicle1);
            car2.setText(vehicle2.equals(getString(R.string.empty)) ||
                    vehicle2.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_bm) : vehicle2);
            car3.setText(vehicle3.equals(getString(R.string.empty)) ||
                    vehicle3.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_bm) : vehicle3);
            car4.setText(vehicle4.equals(getString(R.string.empty)) ||
                    vehicle4.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_bm) : vehicle4);
            car5.setText(vehicle5.equals(getString(R.string.empty)) ||
                    vehicle5.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_bm) : vehicle5);
            car6.setText(vehicle6.equals(getString(R.string.empty)) ||
                    vehicle6.equals(getString(R.string.empty_bm)) ?
                    getString(R.string.empty_bm) : vehicle6);
                    cancelButton.setText(getString(R.string.cancel_bm));
        }

        // Each opening starts at one month, matching the "1 month" text set above.
        monthCount = 1;

        addIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Animation animation = AnimationUtils.loadAnimation(activityContext, R.anim.zoom);
                addIcon.startAnimation(animation);
                // Caps at 6: 5 becomes 6, and 6 stays 6.
                if (monthCount > 5)
                    monthCount = 6;
                else
                    monthCount++;

                // Fee times months as a double's text, for example "30.00" times 3 gives 90.0,
                // stored as "90.0".
                amount = String.valueOf(Double.parseDouble(monthlyPassFee) * monthCount);
                // Get expiry date display
                DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dateStr = dayFormat.format(new Date());
                Date today = null;
                try {
                    today = dayFormat.parse(dateStr);
                } catch (Exception ex) {
                }

                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime(today);
                // Adds the whole month count, so on the 10th before 17:00 with 3 months the pass
                // ends on the 9th three months later.
                c.add(java.util.Calendar.MONTH, monthCount);
                java.sql.Time now = new java.sql.Time(System.currentTimeMillis());
                if (now.getHours() < 17) { // Expiry date to yesterday at 11.59pm
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }


                String expiryDateStr = df.format(c.getTime());

                if (language == 0){
                    if (monthCount < 2) {
                        monthText.setText(monthCount + " month");
                        confText.setText("Select the vehicle number to apply for " + monthCount + " month monthly pass. Pass expires on " + expiryDateStr + " 11:59pm");
                    }
                    else {
                        monthText.setText(monthCount + " months");
                        confText.setText("Select the vehicle number to apply for " + monthCount + " months monthly pass. Pass expires on " + expiryDateStr + " 11:59pm");

                    }
                }
                else if (language == 2){

                    monthText.setText(monthCount + "个月");
                    confText.setText("选择你的车辆登记号码来申请" + monthCount + "个月住宅月票. 住宅月票有效期至 " + expiryDateStr + " 11:59pm");

                }
                else {

                    monthText.setText(monthCount + " bulan");
                    confText.setText("Pilih nombor kenderaan untuk memohon " + monthCount + " bulan pas bulanan. Tempoh tamat pas pada " + expiryDateStr + " 11:59pm");

                }


            }
        });

        minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(activityContext, R.anim.zoom);
                minusIcon.startAnimation(animation);
                // Floors at 1: 2 becomes 1, and 1 stays 1.
                if (monthCount < 2){
                    monthCount = 1;
                }
                else {
                    monthCount--;
                }

                // Recomputed after every tap, so amount always matches the count shown when a car
                // is picked.
                amount = String.valueOf(Double.parseDouble(monthlyPassFee) * monthCount);
                // Get expiry date display
                DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dateStr = dayFormat.format(new Date());
                Date today = null;
                try {
                    today = dayFormat.parse(dateStr);
                } catch (Exception ex) {
                }

                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime(today);
                c.add(java.util.Calendar.MONTH, monthCount);
                java.sql.Time now = new java.sql.Time(System.currentTimeMillis());
                if (now.getHours() < 17) { // Expiry date to yesterday at 11.59pm
                    c.add(Calendar.DAY_OF_MONTH, -1);
                }


                String expiryDateStr = df.format(c.getTime());

                if (language == 0){
                    if (monthCount < 2) {
                        monthText.setText(monthCount + " month");
                        confText.setText("Select the vehicle number to apply for "+ monthCount + " month residence pass. Pass expires on " + expiryDateStr + " 11:59pm");
                    }
                    else {
                        monthText.setText(monthCount + " months");
                        confText.setText("Select the vehicle number to apply for "+ monthCount + " months residence pass. Pass expires on " + expiryDateStr + " 11:59pm");

                    }
                }
                else if (language == 2){

                    monthText.setText(monthCount + "个月");
                    confText.setText("选择你的车辆登记号码来申请" + monthCount + "个月住宅月票. 住宅月票有效期至 " + expiryDateStr + " 11:59pm");

                }
                else {

                    monthText.setText(monthCount + " bulan");
                    confText.setText("Pilih nombor kenderaan untuk memohon " + monthCount + " bulan pas penduduk. Tempoh tamat pas pada " + expiryDateStr + " 11:59pm");

                }

            }
        });


        // The label is checked against the English and Malay empty strings and the Chinese empty
        // text, so an empty slot cannot be picked in any language; it shows a toast and leaves the
        // dialog open.
        car1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car1.getText().toString().equals(getString(R.string.empty)) ||
                        car1.getText().toString().equals(getString(R.string.empty_bm)) ||
                        car1.getText().toString().equals("未注册车号")){
                    showSelectVehicleError();
                }
                else {

                    try {

                        // selectedCar is what goPay sends, while the vehicle button's text is what
                        // the validation task copies, so both are set from the same label before
                        // checkData runs.
                        selectedCar = car1.getText().toString();
                        vehicleButton.setText(selectedCar);
                        // Auto-check validity
                        confirmDialog.dismiss();
                        checkData(null);

                    } catch (Exception ex) {
                    }

                }
            }
        });

        // Same check and pick steps as car1, for the second slot.
        car2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car2.getText().toString().equals(getString(R.string.empty)) ||
                        car2.getText().toString().equals(getString(R.string.empty_bm)) ||
                        car2.getText().toString().equals("未注册车号")) {

                    showSelectVehicleError();
                }
                else {

                    try {

                        selectedCar = car2.getText().toString();
                        vehicleButton.setText(selectedCar);
                        // Auto-check validity
                        confirmDialog.dismiss();
                        checkData(null);

                    } catch (Exception ex) {
                    }


                }
            }
        });

        // Same check and pick steps as car1, for the third slot.
        car3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car3.getText().toString().equals(getString(R.string.empty)) ||
                        car3.getText().toString().equals(getString(R.string.empty_bm)) ||
                        car3.getText().toString().equals("未注册车号")) {

                    showSelectVehicleError();
                }

                else {

                    try {

                        selectedCar = car3.getText().toString();
                        vehicleButton.setText(selectedCar);
                        // Auto-check validity
                        confirmDialog.dismiss();
                        checkData(null);

                    } catch (Exception ex) {
                    }

                }
            }
        });

        // Same check and pick steps as car1, for the fourth slot.
        car4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car4.getText().toString().equals(getString(R.string.empty)) ||
                        car4.getText().toString().equals(getString(R.string.empty_bm)) ||
                        car4.getText().toString().equals("未注册车号")) {

                    showSelectVehicleError();
                }
                else {

                    try {

                        selectedCar = car4.getText().toString();
                        vehicleButton.setText(selectedCar);
                        // Auto-check validity
                        confirmDialog.dismiss();
                        checkData(null);

                    } catch (Exception ex) {
                    }


                }
            }
        });

        // Same pick steps as car1; the Chinese empty text is taken here from its string resource.
        car5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car5.getText().toString().equals(getString(R.string.empty)) ||
                        car5.getText().toString().equals(getString(R.string.empty_bm)) ||
                        car5.getText().toString().equals(getString(R.string.empty_cn))) {

                    showSelectVehicleError();
                }
                else {

                    try {

                        selectedCar = car5.getText().toString();
                        vehicleButton.setText(selectedCar);
                        // Auto-check validity
                        confirmDialog.dismiss();
                        checkData(null);

                    } catch (Exception ex) {
                    }

                }
            }
        });


        // Same pick steps as car5, for the sixth slot.
        car6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car6.getText().toString().equals(getString(R.string.empty)) ||
                        car6.getText().toString().equals(getString(R.string.empty_bm)) ||
                        car6.getText().toString().equals(getString(R.string.empty_cn))) {

                    showSelectVehicleError();
                }
                else {

                    try {

                        selectedCar = car6.getText().toString();
                        vehicleButton.setText(selectedCar);
                        // Auto-check validity
                        confirmDialog.dismiss();
                        checkData(null);

                    } catch (Exception ex) {
                    }

                }
            }
        });



        // Closes without changing the vehicle; any amount already set by the icons stays in place.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();}
        });
        confirmDialog.show();
    }

    /**
     * Click handler for the pay button, which is visible only after a valid status. The gateway
     * read from preferences picks the screen: the default gateway value opens BankActivity, and
     * any other value opens PaymentPortal2. amount is sent both as amount and as amountDisplay,
     * and passType marks this as a residence pass.
     */
    public void goPay(View v) {

        Intent payIntent;

        if (paymentGateway.equals("IPAY88")) {
            payIntent = new Intent(getApplicationContext(), BankActivity.class);
        }
        else {
            payIntent = new Intent(getApplicationContext(), PaymentPortal2.class);
        }
        payIntent.putExtra("phone_number", phoneNumber);
        payIntent.putExtra("language", language);
        payIntent.putExtra("secret", secret);
        payIntent.putExtra("title", title);
        payIntent.putExtra("message", notice);
        payIntent.putExtra("testurl", testUrl);
        payIntent.putExtra("location", location);
        payIntent.putExtra("carSelected", selectedCar);
        payIntent.putExtra("amount", amount);
        payIntent.putExtra("amountDisplay", amount);
        payIntent.putExtra("monthly_pass", monthlyPassFee);
        payIntent.putExtra("transactionFee", transactionFee);
        payIntent.putExtra("passType", "Residence");

        // If the target screen is already in the task, the activities above it are cleared instead
        // of a second copy being stacked.
        payIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(payIntent);
    }

    /**
     * Shared by the six car buttons when an empty slot is tapped.
     */
    public void showSelectVehicleError(){

        if (language == 0){

            Toast.makeText(getApplicationContext(), getString(R.string.select_valid), Toast.LENGTH_LONG).show();
        }
        else if (language == 2){

            Toast.makeText(getApplicationContext(), getString(R.string.select_valid_cn), Toast.LENGTH_LONG).show();
        }
        else {

            Toast.makeText(getApplicationContext(), getString(R.string.select_valid_bm), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null view is ignored; otherwise the keyboard tied to that view's window is closed.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * While scanning, back returns to the form and shows a cancelled dialog instead of leaving.
     * Otherwise it opens one of two main screens chosen by location: a location containing
     * "parking" in any letter case, such as "City Parking", opens MainGatedActivity. The session
     * extras are passed back, and this activity finishes.
     */
    @Override
    public void onBackPressed() {

        if (scanningFlag){ // stop scanning and resume page
            scanningFlag = false;
            scannerView.stopCamera();
            // initViews restores the form layout and views that the scanner view replaced.
            initViews();
            if (language == 0)
                showMessageDialog("Info", "Scanning has been canceled");
            else if (language == 2)
                showMessageDialog("信息", "扫描已被取消");
            else
                showMessageDialog("Info", "Imbasan kod telah dibatalkan");
        }
        else {
            Intent intent;
            if (location.toUpperCase().contains("PARKING")) {
                intent = new Intent(getApplicationContext(), MainGatedActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), MainActivity.class);
            }

            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("language", language);
            intent.putExtra("secret", secret);
            // The title is sent empty, unlike goPay, which passes the stored title on.
            intent.putExtra("title", "");
            intent.putExtra("message", notice);
            intent.putExtra("testurl", testUrl);
            intent.putExtra("location", location);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reads the session extras before initViews, because initViews uses language and location for
     * its text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_residence_pass);

        // Created before initViews, so checkData can always reuse this one dialog.
        progressDialog = new ProgressDialog(this);

        // Without extras, language stays 0 (English) and location stays null.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            phoneNumber = b.getString("phone_number");
            language = b.getInt("language");
            secret = b.getString("secret");
            title = b.getString("title");
            notice = b.getString("message");
            testUrl = b.getString("testurl");
            location = b.getString("location");
        }

        initViews();
    }

    /**
     * A scan in progress lets the camera go while the screen is out of sight, and takes it again
     * when the screen comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (scanningFlag) scannerView.stopCamera();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (scanningFlag) scannerView.startCamera();
    }

    /**
     * Handles only request code 1909 from requestCameraPermission: each result sets cameraAllowed,
     * and the value is saved for loadPreferences. A cancelled request gives empty arrays, leaving
     * the flag unchanged but still saved. Other codes go to the superclass.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1909:

                for (int i = 0; i < permissions.length; i++) {

                    String permission = permissions[i];

                    shouldShowRequestPermissionRationale(permission);

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // User granted the permission
                        Log.v("Flexi", "Permission Granted: " + permission);
                        cameraAllowed = true;
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // User denied the permission
                        Log.v("Flexi", "Permission` Denied: " + permission);
                        cameraAllowed = false;
                    }
                }

                saveCameraPermission();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    /**
     * Replaces the form with a full-screen scanner when the camera is allowed and a rear camera
     * exists; results then arrive in handleResult. Otherwise it falls through to one dialog that
     * says which check failed.
     */
    public void startscan(View v) {

        String errorTitle = "";
        String errorMessage = "";


        if (cameraAllowed == true){

            // Check if back camera is available
            if (hasCameraFeature()) {

                // The flag is set before the view is swapped, so onBackPressed, onStop and
                // onRestart treat the scanner as showing from now on.
                scanningFlag = true;
                scannerView = new ZXingScannerView(this);
                setContentView(scannerView);
                scannerView.setResultHandler(this);

                scannerView.startCamera();
                // The return skips the error dialog at the end, which only the two failure
                // branches should reach.
                return;

            } else {

                if (language == 0){
                    errorTitle = "Error";
                    errorMessage = "Rear Facing Camera Unavailable";
                }
                else if (language == 2){
                    errorTitle = "错误";
                    errorMessage = "后方相机不可用";
                }
                else {
                    errorTitle = "Info";
                    errorMessage = "Tiada kamera belakang";
                }

            }
        } else {

            if (language == 0){
                errorTitle = "No permission";
                errorMessage = "You have not granted permission to use the camera. Please go to Application settings to set camera permission.";
            }
            else if (language == 2){
                errorTitle = "没有权限";
                errorMessage = "您尚未授权使用相机. 请转到应用程序设置来设置摄像机的权限.";
            }
            else {
                errorTitle = "Tiada kebenaran";
                errorMessage = "Anda tidak memberikan kebenaran untuk menggunakan kamera. Sila pergi ke Application settings untuk tetapkan \"camera permission\".";
            }


        }

        showMessageDialog(errorTitle, errorMessage);


    }

    /**
     * Resets amount to one month's fee because the dialog opens at one month and recomputes amount
     * only when an icon is tapped.
     */
    public void vehicleClicked(View v){

        amount = monthlyPassFee;
        showVehicleDialog();

    }



}
