/*
 * Lets the user change the phone number registered with the parking server, either by submitting
 * it directly or by proving it through an SMS and then polling the server. onCreate reads the
 * extras passed in from the settings menu and the stored "FlexiKey" preferences, fills the labels
 * in one of three languages and wires the buttons. Submit starts a VerifyPhoneTask with step "6".
 * Verify sends an SMS to the stored SMS number and, 10 seconds later, starts a task with step "7"
 * that repeats every 3 seconds until the server confirms. Each task posts to testUrl and writes
 * its outcome into the shared verifiedPhone, serverMessage and error values, which handleResult
 * and savePhoneNumber then read, with step choosing the branch.
 */
package my.com.welrora.smartselangorparking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsPhoneActivity extends Activity {

    /**
     * Holds "6" for a direct submit or "7" for SMS verification. It is sent to the server as the
     * "test" parameter and also selects the branches in handleResult and savePhoneNumber, so it
     * must be set before each task starts.
     */
    public String step;
    public String phoneNumber;
    /**
     * 0 shows English text, 2 shows Chinese and any other value shows Malay. The same code is also
     * sent to the server and appended to the verification SMS.
     */
    public int language;
    public EditText phoneInput;
    public Button cancelButton, submitButton, verifyButton;
    public TextView infoText, phoneLabel, titleText, transferText;
    public int server = 0;
    /**
     * secret is posted as "oldpass". smsNumber is where the verification SMS goes, and its length
     * decides whether Verify is shown. verifiedPhone and serverMessage are filled from the
     * server's JSON reply by VerifyPhoneTask.
     */
    public String secret, title, message, currentPhone, smsNumber, smsVerified, location, testUrl, verifiedPhone, serverMessage;
    private ProgressDialog progressDialog;
    public boolean connected;
    public final Context context = this;
    public InputStream responseStream = null;
    public int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_phone);

        // One dialog serves both flows: each flow shows it and handleResult dismisses it, except
        // while SMS polling continues.
        progressDialog = new ProgressDialog(this);
        // These extras are handed back unchanged when leaving, so the caller must supply them for
        // the settings menu to get them again.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("phone_number");
            language = extras.getInt("language");
            secret = extras.getString("secret");
            title = extras.getString("title");
            message = extras.getString("message");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
        }
        // Must run before the views are filled, because currentPhone and smsVerified appear in the
        // texts and smsNumber is tested further down.
        loadPreferences();
        cancelButton = (Button) findViewById(R.id.CancelButton_reg);
        submitButton = (Button) findViewById(R.id.SubmitButton_reg);
        verifyButton = (Button) findViewById(R.id.VerifyButton_reg);
        phoneInput = (EditText) findViewById(R.id.newphone_set);
        infoText = (TextView) findViewById(R.id.infoText_reg);
        phoneLabel = (TextView) findViewById(R.id.phoneLabel);
        transferText = (TextView) findViewById(R.id.TranferText);
        titleText = (TextView) findViewById(R.id.titleText);
        phoneInput.setText(currentPhone);
        if (language == 0) {
            titleText.setText("Change Phone Number");
            infoText.setText("Please key in new phone number to change your phone number.");
            phoneLabel.setText("New Phone Number:");
            transferText.setText("Phone number has to be valid Malaysia phone number that can receive SMS. Current phone number: " + currentPhone + "\n" + smsVerified);
            cancelButton.setText("Cancel");
            submitButton.setText("Submit");
            verifyButton.setText("Verify");
        } else if (language == 2) {
            titleText.setText("更改电话号码");
            infoText.setText("请输入新的电话号码以更改您的电话号码.");
            phoneLabel.setText("新电话号码:");
            transferText.setText("电话号码必须是可以接收短信的正确手机号码. 现在的电话号码: " + currentPhone + "\n" + smsVerified);
            cancelButton.setText("取消");
            submitButton.setText("提交");
            verifyButton.setText("SMS 校验");
        } else {
            titleText.setText("Kemaskini Nombor Telefon");
            infoText.setText("Sila masukkan nombor telefon baru untuk kemaskini.");
            phoneLabel.setText("Nombor telefon baru:");
            transferText.setText("Nombor telefon mestilah nombor telefon sah yang boleh menerima SMS. Nombor telefon yang didaftar sekarang: " + currentPhone + "\n" + smsVerified);
            cancelButton.setText("Batal");
            submitButton.setText("Hantar");
            verifyButton.setText("Sah SMS");
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitPhone();
            }
        });

        // Only key-down events for Enter or D-pad centre submit, so one press submits once rather
        // than on both down and up.
        phoneInput.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    submitPhone();
                    return true;
                }
                return false;
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newPhone = phoneInput.getText().toString();
                // Normalises the input to the "+60" form; for example "0123456789" becomes
                // "+60123456789", "60123456789" becomes "+60123456789" and "123456789" becomes
                // "+60123456789". Other prefixes, and input of two characters or fewer, are left
                // as typed.
                if (newPhone.length() > 2 && !newPhone.substring(0, 3).equals("+60")) {
                    if (newPhone.substring(0, 2).equals("60")) {
                        newPhone = "+" + newPhone;
                    } else if (newPhone.substring(0, 2).equals("01")) {
                        newPhone = "+6" + newPhone;
                    } else if (newPhone.substring(0, 1).equals("1")) {
                        newPhone = "+60" + newPhone;
                    }
                }
                phoneInput.setText(newPhone);
                // The number needs more than 9 characters and a "+60" prefix; "+60123456789" (12
                // characters) passes, while "+6012" or "0123456789" that was not normalised fails.
                if (newPhone.length() > 9 && newPhone.substring(0, 3).equals("+60")) {
                    // The SMS body is "Verify SMS: ", then the own number without its first
                    // character, the new number and the language code, separated by spaces.
                    // Without a sent SMS nothing can verify the number, so nothing is polled.
                    if (!sendSms(smsNumber, "Verify SMS: " + phoneNumber.substring(1) + " " + newPhone + " " + language)) return;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (language == 0) progressDialog.setMessage("Verifying SMS phone number...");
                            else if (language == 2) progressDialog.setMessage("验证短信电话号码...");
                            else progressDialog.setMessage("Sedang sahkan nombor telefon SMS...");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        }
                    });
                    // The first server check runs 10 seconds after the SMS is sent. It reads the
                    // input field at that moment, so an edit made during the wait changes the
                    // number being checked.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            step = "7";
                            new VerifyPhoneTask(SettingsPhoneActivity.this, phoneNumber, phoneInput.getText().toString()).execute(new String[]{""});
                        }
                    }, 10000);
                } else {
                    if (language == 0)
                        Toast.makeText(getApplicationContext(), "Invalid phone number", Toast.LENGTH_SHORT).show();
                    else if (language == 2)
                        Toast.makeText(getApplicationContext(), "电话号码不正确", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getApplicationContext(), "Nombor telefon tidak sah", Toast.LENGTH_SHORT).show();
                    Log.v("ParkingApp", "Invalid phone number");
                }
            }
        });

        // Verify is hidden when the stored SMS number is shorter than 10 characters, which
        // includes the empty default. Otherwise, on API 23 and later, the SMS permissions are
        // requested.
        if (smsNumber.length() < 10) {
            verifyButton.setVisibility(View.INVISIBLE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPhonePermissions();
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        ActivityCompat.checkSelfPermission(this, "android.permission.READ_SMS");
        switch (requestCode) {
            // Matches the request code used in requestPhonePermissions. Grant and denial are
            // handled alike here; a send without permission fails inside sendSms and is reported
            // there.
            case 1909: {
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    boolean showRationale = shouldShowRequestPermissionRationale(permission);
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    } else {
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPhonePermissions() {
        int phoneStateResult = ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE");
        int readSmsResult = ActivityCompat.checkSelfPermission(this, "android.permission.READ_SMS");
        int sendSmsResult = ActivityCompat.checkSelfPermission(this, "android.permission.SEND_SMS");
        // Only permissions not yet granted are requested, so if both SMS permissions are held no
        // dialog appears.
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (readSmsResult != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.READ_SMS");
        }
        if (sendSmsResult != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add("android.permission.SEND_SMS");
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1909);
        }
    }

    /**
     * Failures are logged, shown as a toast and returned as false, not thrown. With null sent and
     * delivery intents, a successful call gives no confirmation that the SMS was delivered.
     */
    public boolean sendSms(String phoneNo, String msg) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNo, null, msg, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("ParkingApp", "Send SMS exception:" + e.getMessage());
            Toast.makeText(getBaseContext(), "Send SMS exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Checks the raw input length before any normalisation; the "+60" form is produced later by
     * the VerifyPhoneTask constructor. A missing network is reported in infoText and no request is
     * made.
     */
    private void submitPhone() {
        connected = isNetworkAvailable();
        if (phoneInput.getText().toString().length() > 9) {
            if (connected) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (language == 0)
                            progressDialog.setMessage("Changing phone number...");
                        else if (language == 2)
                            progressDialog.setMessage("更改电话号码...");
                        else
                            progressDialog.setMessage("Sedang tukar nombor telefon...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });
                step = "6";
                new VerifyPhoneTask(SettingsPhoneActivity.this, phoneNumber, phoneInput.getText().toString()).execute(new String[]{""});
                // Submit stays disabled while the request runs, and handleResult enables it again
                // on every outcome.
                submitButton.setEnabled(false);
            } else {
                if (language == 0)
                    infoText.setText("Network not available. Unable to modify information.");
                else if (language == 2)
                    infoText.setText("网络错误. 无法注册.");
                else
                    infoText.setText("Rangkaian tidak bersambung. Tidak dapat mengubah maklumat.");
            }
        } else {
            if (language == 0)
                infoText.setText("Please enter a valid phone number.");
            else
                infoText.setText("Sila masukkan nombor telefon yang sah.");
        }
    }

    /**
     * True only when there is an active network and it reports being connected. Whether the server
     * can be reached is not tested.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Missing keys fall back to 0 or an empty string. If reading fails, only server is reset, and
     * the string fields keep their previous values.
     */
    public void loadPreferences() {
        SharedPreferences settings;
        try {
            settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            server = settings.getInt("server", 0);
            currentPhone = settings.getString("phone_number", "");
            smsNumber = settings.getString("sms_number", "");
            smsVerified = settings.getString("sms_verified", "");
        } catch (Exception e) {
            server = 0;
        }
    }

    /**
     * Stores the text currently in the input field, not the task's normalised copy. In the SMS
     * flow, the Verify button has already written the normalised number back into the field.
     * commit writes synchronously, and any failure is ignored.
     */
    public void savePhoneNumber() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        try {
            settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            editor = settings.edit();
            editor.putString("phone_number", phoneInput.getText().toString());
            // Only the SMS flow records the server's message as the verification status, which
            // onCreate later shows under the current number.
            if (step.equals("7")) {
                editor.putString("sms_verified", serverMessage);
            }
            editor.commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), SettingsMenuActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("language", language);
        intent.putExtra("secret", secret);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        // CLEAR_TOP removes any activities above an existing settings menu instance, and finish
        // removes this screen so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Each instance makes one server request. It runs as an inner class so that it can write the
     * activity's result fields and update its views.
     */
    public class VerifyPhoneTask extends AsyncTask {
        Context context = null;
        String ownPhone = "";
        String newPhone = "";
        Exception error = null;

        /**
         * ownPhone is the user's current identifier and is sent as "id". newPhone is the requested
         * number and is normalised below.
         */
        VerifyPhoneTask(Context context, String ownPhone, String newPhone) {
            super();
            this.context = context;
            this.ownPhone = ownPhone;
            // This is the same normalisation as the Verify button, with a "+60" fallback for any
            // other prefix. "1" is tested before "01", which is harmless because "01" starts with
            // "0". Input shorter than three characters is kept as typed.
            if (newPhone.length() < 3 || newPhone.substring(0, 3).equals("+60")) {
                this.newPhone = newPhone;
            } else if (newPhone.substring(0, 2).equals("60")) {
                this.newPhone = "+" + newPhone;
            } else if (newPhone.substring(0, 1).equals("1")) {
                this.newPhone = "+60" + newPhone;
            } else if (newPhone.substring(0, 2).equals("01")) {
                this.newPhone = "+6" + newPhone;
            } else {
                this.newPhone = "+60" + newPhone;
            }
        }

        /**
         * Posts a form-encoded body and reads the whole reply when the status is 200. Any failure
         * is stored in error instead of being thrown. For a non-200 status the reply is "", so
         * indexOf("{") gives -1, the substring call throws, and that exception becomes the
         * recorded error.
         */
        protected Boolean fetchFromServer(String... params) {
            try {
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("id", ownPhone)
                        .appendQueryParameter("phone", newPhone)
                        .appendQueryParameter("oldpass", secret)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("test", step)
                        .appendQueryParameter("app_web","AndroidSSP")
                        .appendQueryParameter("setting", "5");
                // Produces the URL-encoded "location=...&id=...&phone=..." string, which is
                // written as the request body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int responseCode = conn.getResponseCode();
                String returnString = "";
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        returnString += line;
                    }
                } else {
                    returnString = "";
                }

                // Keeps the text from the first "{" to the last "}", so text around the JSON is
                // tolerated; for example "<p>{"phone_number":"+60123456789","msg":"OK"}</p>"
                // becomes just the object.
                returnString = returnString.substring(returnString.indexOf("{"), returnString.lastIndexOf("}") + 1);
                JSONObject returnObject = new JSONObject(returnString);
                // Both keys are required. A missing key throws, which sets error and leaves the
                // fields holding values from any earlier run.
                verifiedPhone = returnObject.getString("phone_number");
                serverMessage = returnObject.getString("msg");
            } catch (Exception e) {
                error = e;
            }
            // The result is always true; handleResult judges the outcome by error and
            // verifiedPhone instead.
            return true;
        }

        @Override
        protected void onPostExecute(Object object) {
            handleResult((Boolean) object);
        }

        /**
         * Runs on a background thread. onPostExecute runs on the UI thread, which is why
         * handleResult can update views directly.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFromServer((String[]) params);
        }

        /**
         * A returned number longer than 8 characters counts as confirmed. Step "6" saves the
         * number and returns to the settings menu, carrying ownPhone as the phone_number extra.
         * Step "7" saves it, records the status and stays on this screen. A shorter number either
         * triggers another poll in the SMS flow or shows the server message.
         */
        protected void handleResult(Boolean result) {
            submitButton.setEnabled(true);
            if (error != null) {
                if (language == 0)
                    infoText.setText("Network error. Please check your internet connectivity.");
                else if (language == 2)
                    infoText.setText("网络错误. 无法注册.");
                else
                    infoText.setText("Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.");
                progressDialog.dismiss();
            } else {
                // When error is null, verifiedPhone was set by this run; "+60123456789" (12
                // characters) passes, while an empty reply value means the number is not yet
                // confirmed.
                if (verifiedPhone.length() > 8) {
                    progressDialog.dismiss();
                    if (step.equals("6")) {
                        savePhoneNumber();
                        Toast.makeText(getBaseContext(), serverMessage, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getApplicationContext(), SettingsMenuActivity.class);
                        intent.putExtra("phone_number", ownPhone);
                        intent.putExtra("language", language);
                        intent.putExtra("secret", secret);
                        intent.putExtra("title", title);
                        intent.putExtra("message", message);
                        intent.putExtra("testurl", testUrl);
                        intent.putExtra("location", location);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // No new task is scheduled in this branch, so SMS polling ends once the
                        // confirmed number and message are shown.
                        savePhoneNumber();
                        if (language == 0)
                            transferText.setText("Phone number has to be valid Malaysia phone number that can receive SMS. Current phone number: " + verifiedPhone + "\n" + serverMessage);
                        else if (language == 2)
                            transferText.setText("电话号码必须是可以接收短信的正确手机号码. 现在的电话号码: " + verifiedPhone + "\n" + serverMessage);
                        else
                            transferText.setText("Nombor telefon mestilah nombor telefon sah yang boleh menerima SMS. Nombor telefon yang didaftar sekarang: " + verifiedPhone + "\n" + serverMessage);
                    }
                } else {
                    // While unverified in the SMS flow, the progress dialog stays up and the
                    // server is polled again every 3 seconds. This continues until a number longer
                    // than 8 characters comes back, an error occurs or the screen is left.
                    if (step.equals("7")) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (isFinishing() || isDestroyed()) return;
                                step = "7";
                                new VerifyPhoneTask(SettingsPhoneActivity.this, ownPhone, phoneInput.getText().toString()).execute(new String[]{""});
                            }
                        }, 3000);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), serverMessage, Toast.LENGTH_SHORT).show();
                        infoText.setText(serverMessage);
                    }
                }
            }
        }
    }
}
