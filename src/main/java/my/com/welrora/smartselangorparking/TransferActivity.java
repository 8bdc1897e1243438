/*
 * Screen for moving parking credit between users. A sender picks a preset amount and confirms, and
 * the activity posts request 17 to the URL passed in the intent. The returned code is drawn as a
 * QR image with a countdown that polls the server with request 19. A receiver scans another
 * phone's QR code and posts its text as request 18. Every request runs through ServerRequestTask:
 * its background step writes the reply's status, title, message and code into fields of the
 * activity, and showResult reads them on the UI thread. Labels follow the language extra: 0
 * English, 2 Chinese, any other value Malay.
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
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TransferActivity extends Activity implements ZXingScannerView.ResultHandler {

    public String phoneNumber;
    /**
     * Kind of the request last sent: 17 asks for a transfer code, 18 submits a scanned code, 19
     * polls the shown code. The task sends it as the "test" parameter.
     */
    public int requestCode;
    /**
     * 0 selects English text, 2 Chinese, and every other value Malay.
     */
    public int language;
    public String secret;
    public String title;
    public String message;
    /**
     * Endpoint that every ServerRequestTask posts to, taken from the "testurl" extra.
     */
    public String testUrl;
    public String pbtChosen;
    public boolean cameraAllowed;
    public String location;
    /**
     * Preset amounts kept as strings from preferences; a button click turns one into a number with
     * Double.parseDouble, so a stored value that is not numeric throws there.
     */
    public String transferAmount1;
    public String transferAmount2;
    public String transferAmount3;
    public String transferAmount4;
    public String transferText;
    public String appVersion;
    public double monthlyPass;
    public TextView titleText;
    public TextView infoText;
    public TextView counterText;
    public ImageView qrImage;
    public Button transferButton1, transferButton2, transferButton3, transferButton4, scanQrButton, backButton;
    /**
     * Set only by a reply to request 17; validTime is parsed as a whole number of seconds when the
     * countdown starts.
     */
    public String transferCode;
    public String validTime;
    public String responseTitle;
    public String responseMessage;
    /**
     * Sent as "value" with every request, including 18 and 19, not only the one that asks for a
     * code.
     */
    public double selectedAmount;
    private Handler handler = new Handler();
    /**
     * Seconds left on the shown QR code; each tick lowers it by one before using it.
     */
    public long countdownSeconds;
    /**
     * A tick polls when countdownSeconds divided by this leaves remainder 1.
     */
    public long pollInterval = 3;
    /**
     * Written on the background thread by sendRequest and read by showResult and by the OK button
     * in showResultDialog.
     */
    public String status = "0";
    /**
     * Created once in onCreate; shown while a scanned code is checked and dismissed by every
     * showResult.
     */
    private ProgressDialog progressDialog;
    final Context context = this;
    /**
     * True while the scanner view replaces the layout; back, onStop and onRestart act on the
     * camera only when it is set.
     */
    public boolean scanning = false;
    private ZXingScannerView scannerView;


    /**
     * Runs once a second on the handler, lowering the count first. A start value of 60 shows 59 on
     * the first tick, polls when the count shows 58, 55 and so on down to 1, shows 0, and expires
     * on the next tick at -1.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {

            countdownSeconds--;

            if (countdownSeconds >= 0) {

                counterText.setVisibility(View.VISIBLE);
                counterText.setText(countdownSeconds + "");

                // This should trigger every 3 seconds
                if (countdownSeconds % pollInterval == 1) {
                    // Polls with the shown transferCode. A status 2 reply hides the code and stops
                    // this chain in showResult.
                    requestCode = 19;
                    new ServerRequestTask(getApplicationContext(), transferCode, requestCode).execute("");
                }

                // Reposts itself only while the count is not negative, so the else branch ends the
                // chain.
                handler.postDelayed(this, 1000);

            } else {

                // Also drops any other queued tick, so no second chain keeps running after expiry.
                handler.removeCallbacks(countdownRunnable);
                qrImage.setVisibility(View.INVISIBLE);
                counterText.setVisibility(View.INVISIBLE);
                String title, message;
                if (language == 0) {
                    title = "Expired";
                    message = "QR code has expired";
                } else if (language == 2) {
                    title = "过期";
                    message = "QR码已过期";
                } else {
                    title = "Tempoh Tamat";
                    message = "Kod QR telah tamat tempoh";
                }
                showInfoDialog(title, message);

            }

        }
    };
    /**
     * Rebuilds the main layout and binds every view field again, so it must run whenever the
     * scanner view has replaced the content. Preferences load before the buttons are labelled
     * because each label includes a preset amount. On Android M and later it also asks for camera
     * access on each call.
     */
    public void refreshView() {

        setContentView(R.layout.activity_transfer);
        loadPreferences();

        titleText = (TextView) findViewById(R.id.titleText);
        infoText = (TextView) findViewById(R.id.infoText);
        counterText = (TextView) findViewById(R.id.counterText);
        transferButton1 = (Button) findViewById(R.id.buttonTransfer1);
        transferButton2 = (Button) findViewById(R.id.buttonTransfer2);
        transferButton3 = (Button) findViewById(R.id.buttonTransfer3);
        transferButton4 = (Button) findViewById(R.id.buttonTransfer4);
        scanQrButton = (Button) findViewById(R.id.buttonScanQR);
        backButton = (Button) findViewById(R.id.buttonBack);
        qrImage = (ImageView) findViewById(R.id.QRImage);
        // Stays hidden until a countdown tick shows it.
        counterText.setVisibility(View.INVISIBLE);

        if (language == 0) {
            titleText.setText("Parking Credit Transfer");
            transferButton1.setText("Transfer " + transferAmount1);
            transferButton2.setText("Transfer " + transferAmount2);
            transferButton3.setText("Transfer " + transferAmount3);
            transferButton4.setText("Transfer " + transferAmount4);
            scanQrButton.setText("Receive Credit");
            backButton.setText("Back");
        } else if (language == 2) {
            titleText.setText("转账预付");
            transferButton1.setText("转账 " + transferAmount1);
            transferButton2.setText("转账 " + transferAmount2);
            transferButton3.setText("转账 " + transferAmount3);
            transferButton4.setText("转账 " + transferAmount4);
            scanQrButton.setText("接收预付");
            backButton.setText("返回");
        } else {
            titleText.setText("Pindah Kredit Parkir");
            transferButton1.setText("Pindah " + transferAmount1);
            transferButton2.setText("Pindah " + transferAmount2);
            transferButton3.setText("Pindah " + transferAmount3);
            transferButton4.setText("Pindah " + transferAmount4);
            scanQrButton.setText("Terima Kredit");
            backButton.setText("Kembali");
        }

        // Text from preferences; it stays empty when none is stored.
        infoText.setText(transferText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
        }

    }

    /**
     * Shows the amount with two decimals, so 5.0 reads "RM5.00"; OK in the dialog then asks the
     * server for a code.
     */
    public void showConfirmation(double amount) {

        String title, message;
        if (language == 0) {
            title = "Confirmation";
            message = "Please confirm to transfer RM" + String.format("%.2f", amount) + " to another user.";
        } else if (language == 2) {
            title = "确认";
            message = "请确认转账预付 RM" + String.format("%.2f", amount) + " 给另一个用户.";
        } else {
            title = "Pengesahan";
            message = "Sila sahkan pemindahan kredit sebanyak RM" + String.format("%.2f", amount) + " kepada pengguna lain.";
        }
        showMessageDialog(title, message);
    }

    /**
     * Called by the scanner with the decoded text. It beeps, stops the camera, restores the normal
     * layout, shows the spinner, and sends the text as the code of request 18.
     */
    @Override
    public void handleResult(Result result) {

        SoundPool soundPool;
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int soundid = soundPool.load(context, R.raw.beepshort, 1);
        soundPool.play(soundid, 1, 1, 0, 0, 1);

        MediaPlayer mp = MediaPlayer.create(context, R.raw.beepshort);
        mp.start();

        // The camera stops and scanning is cleared before the layout returns, so onStop and back
        // no longer touch the scanner.
        scannerView.stopCamera();
        scanning = false;
        refreshView();

        runOnUiThread(new Runnable() {
            public void run() {

                // show progress dialog
                if (language == 0) {
                    progressDialog.setMessage("Validating code...");
                } else if (language == 2) {
                    progressDialog.setMessage("验证码...");
                } else {
                    progressDialog.setMessage("Sedang semak kod...");
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

            }
        });

        // The scanned text travels as the "code" parameter; the reply is handled in showResult.
        requestCode = 18;
        new ServerRequestTask(this, result.getText(), requestCode).execute("");

    }

    /**
     * Sizes the image to three quarters of the shorter screen side: a 1080 by 1920 display gives a
     * 1080 * 3 / 4 = 810 pixel code.
     */
    public void displayQrCode(String qrCode) {

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        //Encode with a QR Code image
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrCode, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            qrImage.setImageBitmap(bitmap);
            qrImage.setVisibility(View.VISIBLE);
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Two-button dialog used to confirm a transfer: OK asks for a transfer code and then closes,
     * Cancel only closes.
     */
    public void showMessageDialog(String title, String message) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog);
        dialog.setTitle(title);
        Button dialogButton = (Button) dialog.findViewById(R.id.confirmOK);
        Button cancelButton = (Button) dialog.findViewById(R.id.confirmCancel);
        TextView tv = (TextView) dialog.findViewById(R.id.confirmTextView);
        tv.setText(message);

        if (language == 0) {
            dialogButton.setText("OK");
            cancelButton.setText("Cancel");
        } else if (language == 2) {
            dialogButton.setText("确认");
            cancelButton.setText("取消");
        } else {
            dialogButton.setText("OK");
            cancelButton.setText("Batal");
        }
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestTransferCode();
                dialog.dismiss();

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Sends request 17 with an empty code; the amount goes along through selectedAmount. A
     * successful reply fills transferCode and validTime.
     */
    public void requestTransferCode() {

        requestCode = 17;
        new ServerRequestTask(getApplicationContext(), "", requestCode).execute("");
    }

    /**
     * One-button dialog for notices; the button reads "OK" in English and Malay.
     */
    public void showInfoDialog(String title, String message) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button dialogButton = (Button) dialog.findViewById(R.id.confirmOK);
        TextView tv = (TextView) dialog.findViewById(R.id.confirmTextView);
        tv.setText(message);
        dialogButton.setText("OK");
        if (language == 2) {
            dialogButton.setText("确认");
        }
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        // Made before any request can finish, since showResult always dismisses it.
        progressDialog = new ProgressDialog(TransferActivity.this);

        // Without extras these fields keep their defaults, and language 0 gives English.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("phone_number");
            language = extras.getInt("language");
            secret = extras.getString("secret");
            title = extras.getString("title");
            message = extras.getString("message");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
            monthlyPass = extras.getDouble("monthly_pass");
        }
        refreshView();


    }

    /**
     * A scan in progress lets the camera go while the screen is out of sight, and takes it again
     * when the screen comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (scanning) scannerView.stopCamera();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (scanning) scannerView.startCamera();
    }

    /**
     * Layout click handler that behaves like the system back key.
     */
    public void backClicked(View view) {

        onBackPressed();
    }

    /**
     * Asks only for CAMERA, and only when it is not yet granted. Request code 1909 is matched in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestCameraPermission() {

        // Camera Permission
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> permissions = new ArrayList<String>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1909);
        }
    }

    /**
     * For request 1909 the last answer sets cameraAllowed, which is then saved. Other request
     * codes go to the superclass.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1909: {

                for (int i = 0; i < permissions.length; i++) {
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        //Permission Granted Successfully.
                        Log.v("Flexi", "Permission Granted: " + permissions[i]);
                        cameraAllowed = true;
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        //Permission Denied
                        Log.v("Flexi", "Permission` Denied: " + permissions[i]);
                        cameraAllowed = false;
                    }
                }

                // Keeps the answer in the "FlexiKey" preferences as camera_allowed.
                savePreferences();
                break;

            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    /**
     * FEATURE_CAMERA stands for a back-facing camera, which is why the missing-camera message
     * names the rear camera.
     */
    public boolean hasCameraFeature() {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the permission directly rather than the saved flag, then checks for a rear camera.
     * Only then does it put the scanner view in place of the layout and register this activity as
     * its result handler before starting the camera. Without permission it explains and asks
     * again.
     */
    public void startscan(View view) {

        int permissionStatus = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        Log.v("Flexi", "Has permission: " + permissionStatus);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            if (hasCameraFeature()) {
                scanning = true;
                scannerView = new ZXingScannerView(this);
                setContentView(scannerView);
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            } else {
                String title, message;
                if (language == 0) {
                    title = "Info";
                    message = "Rear Facing Camera Unavailable";
                } else if (language == 2) {
                    title = "没有权限";
                    message = "后方相机不可用";
                } else {
                    title = "Info";
                    message = "Kamera belakang tidak didapati";
                }
                showInfoDialog(title, message);
            }
        } else {
            String title, message;
            if (language == 0) {
                title = "No permission";
                message = getString(R.string.camera_error);
            } else if (language == 2) {
                title = "没有权限";
                message = getString(R.string.camera_error_cn);
            } else {
                title = "Tiada kebenaran";
                message = getString(R.string.camera_error_bm);
            }
            showInfoDialog(title, message);
            requestCameraPermission();
        }

    }

    /**
     * Status is read when OK is tapped, not when the dialog opens. showResult opens this dialog
     * only for status 0, so the screen is left only if a later reply changed status to "1" in the
     * meantime.
     */
    public void showResultDialog(String title, String message) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button dialogButton = (Button) dialog.findViewById(R.id.confirmOK);
        TextView tv = (TextView) dialog.findViewById(R.id.confirmTextView);
        tv.setText(message);
        dialogButton.setText("OK");

        if (language == 2) {
            dialogButton.setText("确认");
        }

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (status.equals("1")) {
                    onBackPressed();
                }
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Parses the stored string, so "1.00" becomes 1.0, and asks for confirmation.
     */
    public void top1Clicked(View view) {

        selectedAmount = Double.parseDouble(transferAmount1);
        showConfirmation(selectedAmount);
    }

    public void top2Clicked(View view) {

        selectedAmount = Double.parseDouble(transferAmount2);
        showConfirmation(selectedAmount);
    }

    public void top3Clicked(View view) {

        selectedAmount = Double.parseDouble(transferAmount3);
        showConfirmation(selectedAmount);
    }

    public void top4Clicked(View view) {

        selectedAmount = Double.parseDouble(transferAmount4);
        showConfirmation(selectedAmount);
    }

    /**
     * Always stops the countdown first. During a scan it cancels the scan and stays on this
     * screen. Otherwise it goes to MainGatedActivity when the location contains "PARKING" in any
     * letter case, and to MainActivity in every other case, handing the session extras back.
     */
    @Override
    public void onBackPressed() {

        handler.removeCallbacks(countdownRunnable);
        if (scanning) {

            scanning = false;
            scannerView.stopCamera();
            refreshView();
            String title, message;
            if (language == 0) {
                title = "Info";
                message = "Credit transfer has been canceled";
            } else if (language == 2) {
                title = "信息";
                message = "预付转账已取消";
            } else {
                title = "Info";
                message = "Pemindahan kredit telah dibatalkan";
            }
            showInfoDialog(title, message);

        } else {

            Intent myIntent;
            if (location.toUpperCase().contains("PARKING")) {
                myIntent = new Intent(getApplicationContext(), MainGatedActivity.class);
            } else {
                myIntent = new Intent(getApplicationContext(), MainActivity.class);
            }
            myIntent.putExtra("phone_number", phoneNumber);
            myIntent.putExtra("language", language);
            myIntent.putExtra("secret", secret);
            // Title and message here are the fields received in onCreate, passed back unchanged.
            myIntent.putExtra("title", title);
            myIntent.putExtra("message", message);
            myIntent.putExtra("message_pop", "");
            myIntent.putExtra("monthly_pass", monthlyPass);
            myIntent.putExtra("testurl", testUrl);
            myIntent.putExtra("location", location);
            // CLEAR_TOP along with finish removes this screen instead of stacking another main
            // screen over it.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * Reads the "FlexiKey" preferences, with default amounts 1.00, 5.00, 10.00 and 20.00. Any
     * exception is swallowed and leaves the fields as they were.
     */
    public void loadPreferences() {

        try {
            SharedPreferences sharedPref = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            transferAmount1 = sharedPref.getString("transfer1", "1.00");
            transferAmount2 = sharedPref.getString("transfer2", "5.00");
            transferAmount3 = sharedPref.getString("transfer3", "10.00");
            transferAmount4 = sharedPref.getString("transfer4", "20.00");
            transferText = sharedPref.getString("transferText", "");
            pbtChosen = sharedPref.getString("PbtChosen", "Flexi Parking");
            cameraAllowed = sharedPref.getBoolean("camera_allowed", false);

            // Before Android M, permissions are granted at install, so the camera counts as
            // allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cameraAllowed = true;
            }

        } catch (Exception e) {
        }

    }

    public void savePreferences() {

        try {

            SharedPreferences sharedPref = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putBoolean("camera_allowed", cameraAllowed);
            // Commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();

        } catch (Exception e) {
        }
    }

    /**
     * One task per request. It carries the request code as testFlag and the code text to send, and
     * stores its outcome in the activity's fields and in error.
     */
    public class ServerRequestTask extends AsyncTask<String, Integer, Boolean> {

        Context context = null;
        /**
         * Epoch seconds at construction, so 1700000000123 ms becomes "1700000000".
         */
        String token = String.valueOf(System.currentTimeMillis() / 1000);
        String testFlag = "1";
        String code = "";
        Exception error = null;

        ServerRequestTask(Context ctx, String code, int requestCode) {

            this.context = ctx;
            this.code = code;
            testFlag = String.valueOf(requestCode);
        }

        /**
         * Runs on the background thread. It posts the parameters as a form body and reads the body
         * only on HTTP 200. It then keeps the text from the first "{" to the last "}", so text
         * around the JSON is tolerated. Any failure lands in error instead of being thrown.
         */
        protected Boolean sendRequest(String... requests) {

            String response = "";
            HttpURLConnection urlConnection = null;
            URL url = null;
            JSONObject jsonResponse;

            try {

                url = new URL(testUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                // Gives up after 15 seconds while connecting or 10 seconds while waiting for data.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("version", appVersion)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("pass", secret)
                        .appendQueryParameter("code", code)
                        .appendQueryParameter("value", String.valueOf(selectedAmount))
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("test", testFlag);
                // The encoded query, in the form lang=0&version=..., is written as the request
                // body, not appended to the URL.
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    response = "";
                }

                // With no braces, as in the empty string left by a non-200 reply, both indexes are
                // -1. substring(-1, 0) then throws, and the catch records it as a network error.
                int indexStart = response.indexOf("{"); //Get first instance
                int indexEnd = response.lastIndexOf("}"); //Get last instance
                jsonResponse = new JSONObject(response.substring(indexStart, indexEnd + 1));

                // Fields are set one at a time, so a reply lacking "msg" or "title" has already
                // changed status when the error is recorded.
                status = jsonResponse.getString("status");
                responseMessage = jsonResponse.getString("msg");
                responseTitle = jsonResponse.getString("title");

                // Only replies to request 17 carry these keys; a missing one turns the reply into
                // an error.
                if (testFlag.equals("17")) {

                    transferCode = jsonResponse.getString("code");
                    validTime = jsonResponse.getString("valid_time");
                }

                if (testFlag.equals("18")) {


                }

            } catch (Exception e) {
                error = e;

            }

            // Always returns true; whether the request worked is told by error, not by this value.
            return true;
        }

        /**
         * Runs on the UI thread. An error only writes a network message into infoText. Status 0
         * shows the result dialog alone. Status 2 stops and hides the code, then shows the
         * server's message. Status 1 goes as its own comment says, then shows the message. Any
         * other status shows nothing.
         */
        protected void showResult(Boolean success) {

            // Dismissed even when the spinner was never shown, as for requests 17 and 19.
            progressDialog.dismiss();

            if (error != null) {
                if (language == 0) {
                    infoText.setText("Network error.");
                } else if (language == 2) {
                    infoText.setText("网络错误.");
                } else {
                    infoText.setText("Rangkaian tidak dapat dihubungi.");
                }
            } else {

                // Status "1" redraws the stored transferCode and restarts the countdown from
                // validTime, except on a scanned code's reply (18), which carries neither and only
                // shows its message. Removing pending callbacks first keeps a single countdown
                // chain, so ticks are not counted twice.
                if (status.equals("1") && !testFlag.equals("18")) {

                    // Show the QR code and start the countdown
                    displayQrCode(transferCode);
                    handler.removeCallbacks(countdownRunnable);
                    countdownSeconds = Long.parseLong(validTime);
                    handler.postDelayed(countdownRunnable, 0);

                } else if (status.equals("0")) {

                    // Returns so the shared info dialog below is not shown on top of the result
                    // dialog.
                    showResultDialog(responseTitle, responseMessage);
                    return;

                } else if (status.equals("2")) {

                    // The server has ended the shown code, so ticking stops and the code and
                    // counter are hidden.
                    handler.removeCallbacks(countdownRunnable);
                    qrImage.setVisibility(View.INVISIBLE);
                    counterText.setVisibility(View.INVISIBLE);

                } else if (!status.equals("1")) {
                    // Statuses other than 0, 1 and 2 end here without any dialog.
                    return;
                }

                // Reached only for statuses 1 and 2.
                showInfoDialog(responseTitle, responseMessage);

            }
        }

        @Override
        protected Boolean doInBackground(String... requests) {
            // Does the network work off the main thread; the result goes to onPostExecute.
            return sendRequest(requests);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread, where showResult can touch views and dialogs.
            showResult(success);
        }
    }


}
