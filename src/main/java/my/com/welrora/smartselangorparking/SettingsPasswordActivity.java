/*
 * Lets a signed-in user set a new password, confirm it, and send it to a remote endpoint, then
 * return to the settings menu. onCreate reads the session values from the launching Intent, labels
 * the screen in one of three languages and wires the buttons and Enter keys to
 * submitPasswordChange. That method checks connectivity and that both fields match, shows a
 * spinner and starts PasswordChangeTask. The task POSTs the form on a background thread and leaves
 * its outcome in shared fields, which onPostExecute reads on the UI thread. On success the new
 * password is saved in scrambled form to the "FlexiKey" preferences, and the session extras are
 * forwarded back to SettingsMenuActivity.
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
import java.util.Random;

import org.json.JSONObject;

public class SettingsPasswordActivity extends Activity {
    /**
     * Loaded from the "FlexiKey" preferences by loadServerSetting, with 0 when the key is missing
     * or the read fails.
     */
    public int server = 0;
    /**
     * Refreshed on every submit attempt, so it reflects connectivity at the moment of the last tap
     * rather than at startup.
     */
    public boolean networkConnected;
    public TextView titleText;
    private ProgressDialog progressDialog;

    public InputStream inputStream = null;

    public int state = 0;//3 = change password
    public TextView infoText;
    public String phoneNumber;
    public String secret;
    public String message;
    public String title;
    public EditText passwordField;
    public EditText confirmPasswordField;
    /**
     * Written by PasswordChangeTask on its background thread and read only in onPostExecute, after
     * the task has finished; a length of 8 or more there counts as a successful change.
     */
    public String responsePhoneNumber;
    public String responseMessage;
    /**
     * Endpoint the password change is POSTed to, taken from the "testurl" extra; if the extra is
     * absent this stays null, URL construction throws, and the user sees the network error text.
     */
    public String testUrl;
    /**
     * 0 selects English text, 2 Chinese, and any other value Malay, throughout this screen.
     */
    public int language;
    public String location;
    public Button cancelButton;
    public Button submitButton;
    public TextView instructionLabel;
    public TextView passwordLabel1;
    public TextView passwordLabel2;

    /**
     * Builds a string that cycles digit, uppercase letter, lowercase letter by position (i % 3),
     * so maxLength 4 yields a pattern like "7Kq2"; a maxLength of 0 or less returns an empty
     * string.
     */
    public static String generateRandomString(int maxLength) {
        Random r = new Random();
        StringBuilder result = new StringBuilder();
        int x = 0;
        for (int i = 0; i < maxLength; i++)
        {
            x = i % 3;
            if(x == 0) result.append((char) (r.nextInt(10) + 48));
            else if(x == 1) result.append((char) (r.nextInt(26) + 65));
            else if(x == 2) result.append((char) (r.nextInt(26) + 97));
        }
        return result.toString();
    }

    /**
     * Runs only when a network is present and both fields hold identical text; two empty fields
     * also count as matching and are submitted.
     */
    private void submitPasswordChange() {
        networkConnected = isNetworkConnected();
        if (networkConnected) {
            if (passwordField.getText().toString().equals(
                    confirmPasswordField.getText().toString())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (language == 0) {
                            progressDialog.setMessage("Updating password...");
                        } else if(language==2){
                            progressDialog.setMessage("更新密码...");
                        } else {
                            progressDialog.setMessage("Kemaskini kata laluan...");
                        }
                        progressDialog
                                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });
                // Marks that a password change is in progress.
                state = 3;
                PasswordChangeTask task = new PasswordChangeTask(
                        SettingsPasswordActivity.this, phoneNumber, passwordField.getText().toString(), 1);
                task.execute("");
                // Disabled after the task starts so repeated taps or Enter presses cannot launch a
                // second request; onPostExecute turns it back on whatever the outcome.
                submitButton.setEnabled(false);
            } else {
                if (language == 0) {
                    infoText.setText("Password mismatched!");
                } else if(language==2){
                    infoText.setText("密码不相同!");
                } else {
                    infoText.setText("Kata laluan tidak berpadanan!");
                }
            }
        } else {
            if (language == 0) {
                infoText.setText("Network not available. Unable to modify information.");
            } else if (language == 2) {
                infoText.setText("网络错误. 无法注册.");
            } else {
                infoText.setText("Rangkaian tidak bersambung. Tidak dapat mengubah maklumat!");
            }
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Performs the change request off the UI thread; failures are recorded in exception instead of
     * through the Boolean result, which is always true.
     */
    public class PasswordChangeTask extends AsyncTask<String, Void, Boolean> {
        Context context = null;
        /**
         * These fields shadow the activity's phoneNumber and secret inside the task, so plain
         * references to them here mean the task's copies.
         */
        String phoneNumber = "";
        String secret = "";
        String setting = "";
        Exception exception = null;

        PasswordChangeTask(Context context, String phoneNumber, String secret, int setting) {
            this.context = context;
            this.phoneNumber = phoneNumber;
            // Holds the new password with "6" prepended; this prefixed value is what goes out as
            // "pass" and is later forwarded as the "secret" extra.
            this.secret = "6"+secret;
            this.setting = String.valueOf(setting);
        }

        /**
         * Sends id, new password, setting, language, the current secret as "oldpass", a fixed
         * client tag and location as a URL-encoded form body, then pulls "phone_number" and "msg"
         * out of the JSON reply.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Defined URL where to send data
                URL url = new URL(testUrl);
                // Send POST data request
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Gives up after 15 s when connecting or 10 s waiting for data; the resulting
                // exception is caught below and reported as a network error.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Build form parameters for the request body
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("pass", secret)
                        .appendQueryParameter("setting", setting)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("oldpass", SettingsPasswordActivity.this.secret)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("test", "6")
                        .appendQueryParameter("location", location)
                        ;
                // Reuses Uri.Builder only to encode the pairs as "a=1&b=2" for the request body,
                // not to build a URL.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                // Receive response as inputStream
                int responseCode = conn.getResponseCode();
                String response = "";

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        response += line;
                    }
                    in.close();
                } else {
                    response = "";
                }
                conn.disconnect();
                // Keeps the text from the first "{" to the last "}", so any text around the JSON
                // is dropped. A non-200 reply leaves response empty, indexOf gives -1 and
                // substring throws, which lands in the catch like any other failure.
                int jsonStart = response.indexOf("{");
                int jsonEnd = response.lastIndexOf("}");
                response = response.substring(jsonStart, jsonEnd + 1);
                JSONObject resultJson = new JSONObject(response);
                // getString throws if either key is missing, so a reply without both fields is
                // also reported as a network error.
                responsePhoneNumber = resultJson.getString("phone_number");
                responseMessage = resultJson.getString("msg");

            } catch (Exception e) {
                exception = e;
            }
            return true;
        }

        /**
         * Runs on the UI thread after doInBackground, so it may update views; the spinner is
         * dismissed and the button re-enabled before any branch.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            submitButton.setEnabled(true);
            progressDialog.dismiss();
            if (exception != null) {
                if (language == 0) {
                    infoText.setText("Network error. Please check your internet connectivity.");
                } else if(language==2){
                    infoText.setText("网络错误. 无法注册.");
                } else {
                    infoText.setText("Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.");
                }
            } else {
                // A returned phone number of at least 8 characters is treated as success;
                // otherwise the server's msg is shown and the user stays on this screen to retry.
                if (responsePhoneNumber.length() >= 8) {
                    // Saved before leaving so the locally stored copy matches the password the
                    // server accepted.
                    savePassword();
                    Toast.makeText(getBaseContext(), responseMessage,
                            Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent(getApplicationContext(), SettingsMenuActivity.class);
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("language", language);
                    // secret resolves to the task's field here, so the menu receives the prefixed
                    // new password in place of the value this screen was started with.
                    intent.putExtra("secret", secret);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("testurl", testUrl);
                    intent.putExtra("location", location);
                    // CLEAR_TOP together with finish() returns to an existing SettingsMenuActivity
                    // instead of stacking another copy above this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }else{
                    infoText.setText(responseMessage);
                }
            }

        }
    }

    /**
     * Stores the new password under "hidden" in "FlexiKey". Each character is preceded by 4 random
     * characters and the block is prepended, so "ab" becomes rand2 + "b" + rand1 + "a": the result
     * is 5 times the length with the characters in reverse order. Any error is swallowed and
     * nothing is stored.
     */
    public void savePassword(){
        try {

            String hidden="";
            String newpass=passwordField.getText().toString();
            for(int i=0; i < newpass.length(); i++){
                String rand=generateRandomString(4);
                hidden=rand+newpass.substring(i, i+1)+hidden;
            }

            SharedPreferences app_preferences =
                    getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putString("hidden", hidden);
            // commit writes synchronously, so the value is on disk before the activity switches.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A missing key gives the default 0; the catch also falls back to 0 if reading the preferences
     * throws.
     */
    public void loadServerSetting() {
        try {
            SharedPreferences app_preferences =
                    getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            server = app_preferences
                    .getInt("server", 0);
        } catch (Exception e) {
            server = 0;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent(getApplicationContext(), SettingsMenuActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("language", language);
        intent.putExtra("secret", secret);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_password);
        // Created before the listeners are attached, because submitPasswordChange configures and
        // shows this dialog on every submit.
        progressDialog = new ProgressDialog(this);
        //get intent
        Bundle extras = getIntent().getExtras();
        // Without extras every session field stays null and language stays 0, so the screen shows
        // English and any submit fails inside the task.
        if (extras != null) {
            phoneNumber = extras.getString("phone_number");
            language = extras.getInt("language");
            secret = extras.getString("secret");
            title = extras.getString("title");
            message = extras.getString("message");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
        }
        //get server setting
        loadServerSetting();
        //bind views
        cancelButton=(Button)findViewById(R.id.CancelButton_reg);
        submitButton=(Button)findViewById(R.id.SubmitButton_reg);
        passwordField=(EditText)findViewById(R.id.password_set);
        confirmPasswordField=(EditText)findViewById(R.id.password_set2);
        infoText=(TextView)findViewById(R.id.infoText_reg);
        instructionLabel=(TextView)findViewById(R.id.instructionLabel);
        passwordLabel1=(TextView)findViewById(R.id.passwordLabel1);
        passwordLabel2=(TextView)findViewById(R.id.passwordLabel2);
        titleText=(TextView)findViewById(R.id.titleText);

        //put language values
        if (language == 0) {
            titleText.setText("Change Password");
            passwordLabel1.setText("New Password:");
            passwordLabel2.setText("Enter New Password again:");
            cancelButton.setText("Cancel");
            submitButton.setText("Submit");
            infoText.setText("Please key in new password to change password");
            instructionLabel.setText("To change password: Enter the password and password confirmation, then submit.");
        } else if (language == 2) {
            titleText.setText("更改密码");
            passwordLabel1.setText("新密码:");
            passwordLabel2.setText("再次输入新密码:");
            cancelButton.setText("取消");
            submitButton.setText("提交");
            infoText.setText("请输入新密码以更改密码");
            instructionLabel.setText("更改密码: 输入密码和密码确认，然后提交.");
        } else {
            titleText.setText("Tukar Kata Laluan");
            passwordLabel1.setText("Kata Laluan Baru:");
            passwordLabel2.setText("Masukkan Kata Laluan Baru sekali lagi:");
            cancelButton.setText("Batal");
            submitButton.setText("Hantar");
            infoText.setText("Sila masukkan kata laluan baru untuk penukaran kata laluan");
            instructionLabel.setText("Langkah penukaran kata laluan: Masukkan kata laluan dan pengesahan kata laluan, kemudian tekan \"Hantar\".");
        }
        //bind listeners

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });
        //bind key listener
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {//keyboard response
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    passwordField.clearFocus();
                    confirmPasswordField.requestFocus();
                    confirmPasswordField.setCursorVisible(true);
                    return true;
                }else return false;
            }
        });

        // Enter or D-pad centre in the confirmation field submits directly, taking the same checks
        // as the Submit button.
        confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {//keyboard response
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitPasswordChange();
                    return true;
                }
                return false;
            }
        });

    }

}
