/*
 * Lets a user ask for a password reset. onCreate sets the labels in one of three languages chosen
 * by the language extra, puts the saved phone number into the username field, and wires the Send
 * button and the Enter key to submitReset. submitReset checks the network and the three fields,
 * shows a spinner, disables Send and starts ResetPasswordTask. The task posts a form to testUrl on
 * a worker thread and parses the reply into the activity's phoneNumber, message and status fields.
 * Back on the UI thread it dismisses the spinner and shows the outcome either inline or in a
 * dialog that returns to the login page.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RememberActivity extends Activity {

    /**
     * Sent to the server as the version form parameter.
     */
    public String appVersion = "4.6";
    /**
     * 0 picks English text, 2 picks Chinese, and any other value picks Malay; it stays 0 when the
     * intent carries no extras.
     */
    public int language;
    public String location;
    public boolean networkAvailable;
    public InputStream inputStream = null;
    public int serverResponseCode = 0;
    public EditText usernameEdit;
    public EditText emailEdit;
    public EditText icEdit;
    public Button cancelButton;
    public Button submitButton;
    public TextView infoText;
    public TextView helpText;
    public String helpLine;
    /**
     * Endpoint the reset form is posted to, read from the "testurl" extra. Without extras it stays
     * null, so new URL throws inside the task and the failure is reported as a network error.
     */
    public String testUrl;
    public TextView titleText, usernameLabel, emailLabel, icLabel;
    public int requestState = 0;
    public String phoneNumber;
    /**
     * Filled by ResetPasswordTask from the reply's "msg" key; the task's showResult shows it
     * inline or in the dialog.
     */
    public String message;
    /**
     * Set from the reply's "new" key; the value "3" makes showResult open the dialog, and any
     * other value shows the message inline.
     */
    public String status;
    final Context context = this;
    private ProgressDialog progressDialog;

    /**
     * Returns false for null; otherwise the whole text must match the platform email pattern, not
     * just part of it.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    final int attemptLimit = 4;

    /**
     * Checks run in a fixed order: network, then username, email and IC. Only the first failure is
     * written to infoText, and in that case no request is sent.
     */
    private void submitReset() {
        networkAvailable = isNetworkAvailable();
        if (networkAvailable) {

            if (usernameEdit.getText().length() < 4) {
                if (language == 0) {
                    infoText.setText("Please enter a valid username.");
                } else if (language == 2) {
                    infoText.setText("请输入正确的用户名.");
                } else {
                    infoText.setText("Sila masukan nama log masuk yang sah.");
                }
            } else if (!isValidEmail(emailEdit.getText().toString()) || emailEdit.getText().toString().length() < 9) {
                if (language == 0) {
                    infoText.setText("Please enter valid email address.");
                } else if (language == 2) {
                    infoText.setText("请输入正确的电子邮件地址.");
                } else {
                    infoText.setText("Sila masukan alamat emel yang sah.");
                }
            } else if (icEdit.getText().length() < 4) {
                if (language == 0) {
                    infoText.setText("Please enter at least 4 digits for IC/passport.");
                } else if (language == 2) {
                    infoText.setText("请输入至少4位数字IC/护照.");
                } else {
                    infoText.setText("Sila masukan 4 digit untuk nombor KP/pasport.");
                }
            } else {

                // The click and key listeners already run on the UI thread, so runOnUiThread runs
                // this at once, before the task starts.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (language == 0) {
                            progressDialog.setMessage("Password reset in progress...");
                        } else if (language == 2) {
                            progressDialog.setMessage("正在密码重置进行中...");
                        } else {
                            progressDialog.setMessage("Kata laluan sedang diresetkan...");
                        }
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });

                requestState = 3;
                new ResetPasswordTask(RememberActivity.this,
                        usernameEdit.getText().toString(),
                        icEdit.getText().toString(),
                        emailEdit.getText().toString()).execute("");
                // Send stays disabled until showResult turns it back on, so a second tap cannot
                // start a parallel request.
                submitButton.setEnabled(false);
            }
        } else {
            if (language == 0) {
                infoText.setText("Network not available. Unable to reset password.");
            } else if (language == 2) {
                infoText.setText("网络错误. 无法注册.");
            } else {
                infoText.setText("Rangkaian todah dapat dihubungi. Kata laluan tidak dapat ditukar.");
            }
        }

    }

    /**
     * Builds a one-button dialog from confirmation_dialog_ok. Its button reads "确认" for Chinese
     * and "OK" otherwise.
     */
    public void showMessageDialog(String title, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button confirmButton = (Button)dialog.findViewById(R.id.confirmOK);
        TextView textView = (TextView)dialog.findViewById(R.id.confirmTextView);
        textView.setText(message);

        if (language == 2) {
            confirmButton.setText("确认");
        } else {
            confirmButton.setText("OK");
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming leaves this screen. CLEAR_TOP drops any activities above an existing
                // login page, and finish removes this activity as well.
                Intent intent = new Intent(RememberActivity.this, LoginPageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public boolean isNetworkAvailable() {
        // Reports true only when an active network exists and is connected. It says nothing about
        // whether the server can be reached.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Reads the "FlexiKey" preferences. The stored "phone" value becomes the default username, and
     * "help_line" is put into the help text.
     */
    public void restoreSavedPhone() {
        try {
            SharedPreferences settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            usernameEdit.setText(settings.getString("phone", ""));
            helpLine = settings.getString("help_line", "6000-000-0000");
        } catch (Exception ex) {
            // If reading the preferences throws, the field gets a fixed prefix, the language falls
            // back to English and the default help line is used.
            usernameEdit.setText("01");
            language = 0;
            helpLine = "6000-000-0000";
        }
    }

    public void hideKeyboard(View view) {
        // A null view is ignored, so no window token is needed.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remember);
        // Created here, before any listener can call submitReset, so both the spinner code and
        // showResult always find it.
        progressDialog = new ProgressDialog(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            language = extras.getInt("language");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
        }
        // This overwrites the "location" extra, so the server always receives "AndroidSSP" as the
        // location.
        location = "AndroidSSP";

        titleText = (TextView) findViewById(R.id.titleText);
        usernameLabel = (TextView) findViewById(R.id.usernameLabel);
        emailLabel = (TextView) findViewById(R.id.emailLabel);
        icLabel = (TextView) findViewById(R.id.icLabel);
        infoText = (TextView) findViewById(R.id.infoText_reg);
        helpText = (TextView) findViewById(R.id.helpText);
        usernameEdit = (EditText) findViewById(R.id.usernameEdit);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        icEdit = (EditText) findViewById(R.id.icEdit);
        cancelButton = (Button) findViewById(R.id.CancelButton_reg);
        submitButton = (Button) findViewById(R.id.RegisterButton_reg);

        // Must run after usernameEdit is bound and before the help texts below, because they build
        // their text from helpLine.
        restoreSavedPhone();
        Log.v("Flexi", "Language is "+language);
        if (language == 0) {
            helpText.setText("An email with temporary password will be sent to you shortly after reset password. Please check your spam or junk folder in your email. Otherwise, call our helpdesk at " + helpLine + " if you do not receive our email.");
            titleText.setText(R.string.forget_text);
            infoText.setText(R.string.forget_info);
            usernameLabel.setText(R.string.username);
            emailLabel.setText(R.string.email);
            icLabel.setText(R.string.forget_ic);
            cancelButton.setText(R.string.cancel);
            submitButton.setText(R.string.send);
        } else if (language == 2) {
            helpText.setText("重设密码不久后将收到临时密码的电子邮件. 请检查电子邮件中“Spam folder”或“Junk folder”. 如没收到电子邮件，请拨打我们的热线 " + helpLine + ".");
            titleText.setText(R.string.forget_text_cn);
            infoText.setText(R.string.forget_info_cn);
            usernameLabel.setText(R.string.username_cn);
            emailLabel.setText(R.string.email_cn);
            icLabel.setText(R.string.forget_ic_cn);
            cancelButton.setText(R.string.cancel_cn);
            submitButton.setText(R.string.send_cn);
        } else {
            helpText.setText("Emel dengan kata laluan sementara akan dihantar kepada anda. Sila semak folder spam atau junk anda sekiranya tidak menerima emel. Sila menghubungi kami (" + helpLine + ") sekiranya emel masih tidak diterima.");
            titleText.setText(R.string.forget_text_bm);
            infoText.setText(R.string.forget_info_bm);
            usernameLabel.setText(R.string.username_bm);
            emailLabel.setText(R.string.email_bm);
            icLabel.setText(R.string.forget_ic_bm);
            cancelButton.setText(R.string.cancel_bm);
            submitButton.setText(R.string.send_bm);
        }

        // Go back
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back the same way the dialog's OK does, but without sending
                // anything.
                Intent intent = new Intent(RememberActivity.this, LoginPageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // Submit
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });
        icEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one Enter press submits once instead of on both
                // down and up. Returning true consumes the key, so the field does not take the
                // Enter.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitReset();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * doInBackground runs sendResetRequest on a worker thread, and onPostExecute runs showResult
     * on the UI thread. The task reads the activity's testUrl, location, language and appVersion,
     * and it writes phoneNumber, message and status.
     */
    public class ResetPasswordTask extends AsyncTask<String, Void, Boolean> {

        Context context = null;
        String id = "";
        String secret = "";
        String email = "";
        Exception error = null;

        /**
         * Each of the three values gets a leading "6". Only the IC also has dashes and spaces
         * removed, so "900101-10 1234" becomes "6900101101234".
         */
        ResetPasswordTask(Context context, String username, String ic, String mail) {
            this.context = context;
            this.id = "6" + username;
            this.email = "6" + mail;
            this.secret = "6" + ic.replace("-", "").replace(" ", "");
        }

        protected Boolean sendResetRequest(String... params) {

            try {
                URL url = new URL(testUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 s and the connect timeout 15 s. When either runs out the
                // call throws and ends in the catch below.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("id", id)
                        .appendQueryParameter("email", email)
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("test", "5")
                        .appendQueryParameter("version", appVersion)
                        .appendQueryParameter("app_web", "Android");
                // The parameters are form-encoded as one query string and sent as the UTF-8 POST
                // body, not in the URL.
                String query = builder.build().getEncodedQuery();


                // The body must be fully written and closed before getResponseCode, which is what
                // sends the request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                int responseCode = conn.getResponseCode();
                String result = "";
                // On any status other than 200 the body is left empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                } else
                    result = "";
                conn.disconnect();

                // Keeps only the text from the first "{" to the last "}", dropping anything around
                // the JSON. With an empty or brace-less body, indexOf gives -1, substring throws,
                // and the catch records an error.
                result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                JSONObject obj = new JSONObject(result);
                // getString throws if any of the three keys is missing. The fields set before that
                // point keep their new values, but error is set.
                phoneNumber = obj.getString("phone_number");
                message = obj.getString("msg");
                status = obj.getString("new");
            } catch (Exception e) {
                error = e;
            }

            // The result is always true; success or failure is carried only by the error field.
            return true;
        }

        protected void showResult(Boolean result) {
            // Turning Send back on here undoes the disable done in submitReset, whatever the
            // outcome.
            submitButton.setEnabled(true);
            Log.v("Server ", String.valueOf(serverResponseCode));
            // Any caught exception, including parse and missing-key failures, is shown as a
            // network error.
            if (error != null) {
                if (language == 0) {
                    infoText.setText("Network error. Please check your internet connectivity.");
                } else if (language == 2) {
                    infoText.setText("网络错误. 无法注册.");
                } else {
                    infoText.setText("Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.");
                }
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                // status is non-null here, because error is null only when all three keys were
                // read.
                if (status.equals("3")) {
                    showMessageDialog(language == 2?"状态":"Status", message);
                } else {
                    infoText.setText(message);
                }

            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return sendResetRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }
    }

}
