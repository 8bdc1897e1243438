/*
 * Lets the user change their stored date of birth. It reads the session values passed in the
 * launching Intent, shows labels in the chosen language, checks three day/month/year fields and
 * posts the new date to a server on a background task. The task fills responsePhoneNumber and
 * responseMessage or records an exception. The UI-thread callback then either shows the server's
 * message, or saves the date locally and returns to SettingsMenuActivity with the session extras.
 * Language code 0 selects English, 2 selects Chinese and any other value selects Malay.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.json.JSONObject;

public class SettingsDOBActivity extends Activity {

    public final Context context = this;

    /**
     * Session values copied from the Intent extras in onCreate and passed on again when leaving.
     * With no extras they stay null, and language stays 0, so the screen shows English.
     */
    public String phoneNumber;
    public int language;
    public String secret;
    public String title;
    public String message;
    public String testUrl;
    public String location;

    /**
     * Date of birth shown in infoText2, read from shared preferences by loadDob; it is "---" when
     * nothing was saved yet.
     */
    public String dob;

    public boolean networkConnected;
    public InputStream responseStream = null;
    /**
     * Written by the background task in sendUpdate and read by showResult on the UI thread; they
     * hold results only when exceptionThrown is null.
     */
    public String responsePhoneNumber;
    public String responseMessage;

    public TextView titleView;
    public TextView dobLabel;
    public TextView infoText;
    public TextView infoText2;
    public Button cancelButton;
    public Button submitButton;
    public EditText dateInput;
    public EditText monthInput;
    public EditText yearInput;

    /**
     * One dialog per activity, created in onCreate, shown before each request and dismissed in
     * both branches of showResult.
     */
    private ProgressDialog pd;

    public int attempts = 0;
    public int retries = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dob);
        pd = new ProgressDialog(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.phoneNumber = extras.getString("phone_number");
            this.language = extras.getInt("language");
            this.secret = extras.getString("secret");
            this.title = extras.getString("title");
            this.message = extras.getString("message");
            this.testUrl = extras.getString("testurl");
            this.location = extras.getString("location");
        }
        // Must run before the language block below, because infoText2 joins this.dob into its
        // text.
        loadDob();

        cancelButton = (Button) findViewById(R.id.CancelButton);
        submitButton = (Button) findViewById(R.id.SubmitButton);
        infoText = (TextView) findViewById(R.id.infoText);
        dobLabel = (TextView) findViewById(R.id.dobLabel);
        infoText2 = (TextView) findViewById(R.id.infoText2);
        titleView = (TextView) findViewById(R.id.titleText);
        dateInput = (EditText) findViewById(R.id.dateText);
        monthInput = (EditText) findViewById(R.id.monthText);
        yearInput = (EditText) findViewById(R.id.yearText);

        if (this.language == 0) {
            titleView.setText("Edit Date Of Birth");
            infoText.setText("Please key in your new date of birth to modify.");
            dobLabel.setText("Date of birth:");
            cancelButton.setText("Cancel");
            submitButton.setText("Submit");
            infoText2.setText("To edit date of birth: Enter the new date of birth, then submit.\nCurrent date of birth is " + this.dob);
        } else if (this.language == 2) {
            titleView.setText("更改出生日期");
            infoText.setText("请输入您的新出生日期以修改.");
            dobLabel.setText("出生日期:");
            cancelButton.setText("取消");
            submitButton.setText("提交");
            infoText2.setText("更改出生日期: 输入新的出生日期，然后提交.\n现在的出生日期是 " + this.dob);
        } else {
            titleView.setText("Kemaskini Tarikh Lahir");
            infoText.setText("Sila masukkan tarikh lahir untuk kemaskini.");
            dobLabel.setText("Tarikh lahir:");
            cancelButton.setText("Batal");
            submitButton.setText("Hantar");
            infoText2.setText("Untuk menukar tarikh lahir: Masukkan tarikh lahir baru, kemudian hantar.\nTarikh lahir dalam sistem ialah " + this.dob);
        }

        this.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }

        });

        // Enter or D-pad center on the year field, the last input, submits just like the Submit
        // button. Returning true consumes the key; key-up events and other keys return false and
        // keep normal handling.
        this.yearInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateAndSubmit();
                    return true;
                }
                return false;
            }

        });

    }


    /**
     * Checks connectivity first, then the day, month and year fields in that order; the first
     * failing check replaces infoText and nothing is sent. A field fails only when empty or all
     * zeros: day and month up to "00", year up to "0000". Other text passes, so "32" or "5" as a
     * day goes through unchanged.
     */
    private void validateAndSubmit() {
        networkConnected = isNetworkAvailable();

        if (networkConnected == true) {
            if (dateInput.getText().toString().equals("") == true || dateInput.getText().toString().equals("0") == true || dateInput.getText().toString().equals("00") == true) {
                if (language == 0) {
                    infoText.setText("Please enter a valid date of birth.");
                } else if (language == 2) {
                    infoText.setText("请输入正确的出生日期.");
                } else {
                    infoText.setText("Sila masukkan tarikh lahir yang sah.");
                }
            } else if (monthInput.getText().toString().equals("") == true || monthInput.getText().toString().equals("0") == true || monthInput.getText().toString().equals("00") == true) {
                if (language == 0) {
                    infoText.setText("Please enter a valid month of birth.");
                } else if (language == 2) {
                    infoText.setText("请输入正确的出生月份.");
                } else {
                    infoText.setText("Sila masukkan bulan lahir yang sah.");
                }
            } else if (yearInput.getText().toString().equals("") == true || yearInput.getText().toString().equals("0") == true || yearInput.getText().toString().equals("00") == true || yearInput.getText().toString().equals("000") == true || yearInput.getText().toString().equals("0000") == true) {
                if (language == 0) {
                    infoText.setText("Please enter a valid year of birth.");
                } else if (language == 2) {
                    infoText.setText("请输入正确的出生年份.");
                } else {
                    infoText.setText("Sila masukkan tahun lahir yang sah.");
                }
            } else {
                // Shows an indeterminate spinner; the listeners calling this method already run on
                // the UI thread, so the Runnable runs at once.
                SettingsDOBActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (language == 0) {
                            pd.setMessage("Updating name...");
                        } else if (language == 2) {
                            pd.setMessage("更新名称...");
                        } else {
                            pd.setMessage("Sedang kemaskini name...");
                        }
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setIndeterminate(true);
                        pd.show();
                    }
                });

                // The task reads the three fields in its constructor, so the date is fixed at
                // submit time. Disabling the button blocks another submit until showResult enables
                // it again. The String array reaches doInBackground, but sendUpdate does not read
                // it.
                new DobUpdateTask(this, phoneNumber).execute(new String[]{""});
                submitButton.setEnabled(false);
            }

        } else {
            if (language == 0) {
                infoText.setText("Network not available. Unable to modify information.");
            } else if (language == 2) {
                infoText.setText("网络错误. 无法注册.");
            } else {
                infoText.setText("Rangkaian tidak bersambung. Tidak dapat mengubah maklumat.");
            }
        }
    }


    /**
     * True only when there is an active network that reports connected; a null active network, as
     * in airplane mode, gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Reads "dob" from the private preferences file; any exception is swallowed and leaves dob
     * null.
     */
    public void loadDob() {
        try {
            SharedPreferences settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            this.dob = settings.getString("dob", "---");
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Stores the date as typed in day-month-year order: day 5, month 7, year 1990 become
     * "5-7-1990", with no zero padding. commit writes synchronously before returning.
     */
    public void saveDob() {
        try {
            SharedPreferences settings = SettingsDOBActivity.this.getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("dob", dateInput.getText().toString() + "-" + monthInput.getText().toString() + "-" + yearInput.getText().toString());
            editor.commit();
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onBackPressed() {
        // Rebuilds the menu Intent with every session extra. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing SettingsMenuActivity and removes activities above it, and finish closes this
        // screen.
        Intent intent = new Intent(getApplicationContext(), SettingsMenuActivity.class);
        intent.putExtra("phone_number", this.phoneNumber);
        intent.putExtra("language", this.language);
        intent.putExtra("secret", this.secret);
        intent.putExtra("title", this.title);
        intent.putExtra("message", this.message);
        intent.putExtra("testurl", this.testUrl);
        intent.putExtra("location", this.location);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }




    /**
     * Raw AsyncTask: doInBackground runs sendUpdate off the UI thread and onPostExecute passes its
     * result to showResult on the UI thread. Its dob field hides the activity's dob inside this
     * class.
     */
    public class DobUpdateTask extends AsyncTask {
        Context context = null;
        String userID = "";
        String dob = "";
        Exception exceptionThrown = null;


        DobUpdateTask(Context context, String username) {
            this.context = context;
            userID = username;
            // The server gets year-month-day: day 5, month 7, year 1990 become "1990-7-5".
            dob = yearInput.getText().toString() + "-" + monthInput.getText().toString() + "-" + dateInput.getText().toString();
        }

        /**
         * Always returns true, so success or failure is known only from exceptionThrown.
         */
        protected Boolean sendUpdate(String... values) {
            String response = "";

            try {
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Uri.Builder URL-encodes each value, and getEncodedQuery returns the pairs as
                // "id=...&dob=..." without a leading "?", which is the POST body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", userID)
                        .appendQueryParameter("dob", dob)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("oldpass", secret)
                        .appendQueryParameter("setting", "6")
                        .appendQueryParameter("test", "6")
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("location", location);
                String query = builder.build().getEncodedQuery();

                // getOutputStream already opens the connection, so the later connect() call does
                // not start another one.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // Only a 200 body is read; any other status leaves response empty.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    response = sb.toString();
                    br.close();
                }
                conn.disconnect();

                // If the server does not answer HTTP 200, response stays empty and indexOf returns
                // -1, so substring throws; the catch below turns that into the "unable to reach
                // server" message. Text around the outermost braces is dropped before parsing.
                response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                // getString throws when "phone_number" or "msg" is missing, and the catch records
                // that like any other failure.
                JSONObject result = new JSONObject(response);
                responsePhoneNumber = result.getString("phone_number");
                responseMessage = result.getString("msg");
            } catch (Exception e) {
                exceptionThrown = e;
            }

            return true;
        }

        /**
         * Runs on the UI thread after sendUpdate; it enables the Submit button again before
         * choosing between the error and success paths.
         */
        protected void showResult(Boolean result) {
            submitButton.setEnabled(true);

            if (exceptionThrown != null) {

                if (language == 0) {
                    infoText.setText("Unable to reach server. Please try again.");
                } else if (language == 2) {
                    infoText.setText("网络错误. 无法注册.");
                } else {
                    infoText.setText("Rangkaian tidak dapat dihubungi. Sila cuba lagi.");
                }
                pd.dismiss();

            } else {

                pd.dismiss();
                // A phone number shorter than 8 characters counts as a rejection: for example an
                // empty "phone_number" has length 0, so the server's msg goes to infoText and the
                // screen stays open. Otherwise the date is saved locally, msg is shown as a toast,
                // and the menu opens.
                if (responsePhoneNumber.length() < 8) {
                    infoText.setText(responseMessage);

                } else {
                    saveDob();
                    Toast toast = Toast.makeText(getBaseContext(), responseMessage, Toast.LENGTH_SHORT);
                    toast.show();
                    Intent intent = new Intent(getApplicationContext(), SettingsMenuActivity.class);
                    intent.putExtra("phone_number", userID);
                    intent.putExtra("language", language);
                    intent.putExtra("secret", secret);
                    // Title and message are sent empty here, while onBackPressed passes the
                    // received ones on.
                    intent.putExtra("title", "");
                    intent.putExtra("message", "");
                    intent.putExtra("testurl", testUrl);
                    intent.putExtra("location", location);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                    finish();
                }

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute got a String[], and Java passes it as the varargs array itself, so params is
            // that String[] and the cast holds.
            return sendUpdate((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }
    }


}
