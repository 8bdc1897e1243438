/*
 * Lets a signed-in user change the IC number on their account. onCreate reads the session extras,
 * loads the current value from "FlexiKey" for display, sets the labels for the chosen language,
 * and wires Cancel, Submit and the Enter key. submit checks connectivity, shows a spinner and
 * starts IcUpdateTask. The task's constructor strips dashes and spaces from the field before the
 * background POST to testUrl, and the reply's phone_number and msg are written into the activity.
 * A phone_number of 8 or more characters counts as success: the stripped value is saved locally
 * and control returns to SettingsMenuActivity with the same extras; otherwise the server's message
 * is shown.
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

/**
 * Screen for updating the IC number. Language 0 is English, 2 is Chinese, and anything else is
 * Malay. The value is kept in the "FlexiKey" preferences file, where login stores it.
 */
public class SettingsICActivity extends Activity
{
    // handle context
    public final Context context = this;

    // user information
    public String icNumber, phoneNumber, secret, testUrl, title, message, location;

    // display info text
    public TextView infoText, detailText, titleText, icLabel;

    // buttons
    public Button cancelButton, submitButton;

    // input field
    public EditText icField;

    // language - {0:en,1:ms,2:ch}
    public int language;

    // input stream manager
    public InputStream is = null;

    // server type
    public int serverType = 0;

    // request type
    public int requestType = 0;

    // loading screen indicator
    private ProgressDialog progressDialog;

    // connected
    public boolean connected;

    // values returned by the server
    public String responsePhoneNumber, responseMessage;

    /**
     * Network availability is the only check before sending. The field content is normalised in
     * the IcUpdateTask constructor and then judged by the server.
     */
    private void submit()
    {
        connected = isNetworkAvailable();
        if(connected)
        {
            // Called from the UI thread, runOnUiThread runs this at once, so the dialog is shown
            // before the task is created.
            runOnUiThread(new Runnable() {   // show loading dialog
                @Override
                public void run()
                {
                    if(language == 0) progressDialog.setMessage("Updating IC number...");
                    else if(language == 2) progressDialog.setMessage("更新身份证号码...");
                    else progressDialog.setMessage("Sedang kemaskini nombor KP...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                } });
            // The task constructor runs here on the UI thread, which lets it rewrite icField. The
            // one-element String[] exists only so the cast in doInBackground succeeds.
            new IcUpdateTask(SettingsICActivity.this, phoneNumber).execute(new String[]{""});
            // Submit stays disabled until handleResult runs, whether the request succeeds or
            // fails.
            submitButton.setEnabled(false);
        }
        else
        {
            if(language == 0) infoText.setText("Network not available. Unable to modify information.");
            else if(language == 2) infoText.setText("网络错误. 无法注册.");
            else infoText.setText("Rangkaian tidak bersambung. Tidak dapat mengubah maklumat.");
        }
    }

    // check for network connectivity
    public boolean isNetworkAvailable()
    {
        // Only checks for a connected active network. An unreachable server still fails later and
        // shows the error text from handleResult.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // load user attribute
    public void loadIcNumber()
    {
        try
        {
            SharedPreferences sp = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            // "---" is shown in the detail text when no value has been stored yet. On an exception
            // icNumber is left unchanged.
            icNumber = sp.getString("icnum", "---");
        }
        catch(Exception e) {}
    }

    // save attributes
    public void saveIcNumber()
    {
        try // save to preferences
        {
            SharedPreferences.Editor spe = context.getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).edit();
            // Saves the field text without the 6 that the request adds. The constructor has
            // already removed dashes and spaces by this point, so a typed 1234-5678 is stored as
            // 12345678. commit is synchronous and failures are ignored.
            spe.putString("icnum", icField.getText().toString());
            spe.commit();
        }   // failed to save
        catch (Exception e) {}
    }

    // sends the IC number update request
    public class IcUpdateTask extends AsyncTask
    {   // handle context
        /**
         * Set by the constructor; the methods shown use the outer activity's members instead.
         */
        Context context = null;

        // user information
        String userId = "", icValue = "";

        // response data
        Exception error = null;

        /**
         * Every '-' and ' ' is removed from the field, and the value sent is that text with a
         * literal 6 in front. Example: an entry of 12-34 5678 becomes 12345678 on screen and
         * 612345678 in the request.
         */
        IcUpdateTask(Context context, String id)
        {   // this is called on the thread that creates the Task
            this.context = context;
            userId = id;
            icField.setText(icField.getText().toString().replace("-", "").replace(" ", ""));
            icValue = 6 + icField.getText().toString();
        }

        /**
         * Runs on the background thread. Any exception, from connecting through parsing, is stored
         * in error, and true is returned regardless.
         */
        protected Boolean sendRequest(String... data)
        {
            try
            {
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000); // milliseconds
                conn.setConnectTimeout(15000); // milliseconds
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The new value goes in the "secret" parameter and the session secret in
                // "oldpass". The other fields match the e-mail request except that setting is 2.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", userId)
                        .appendQueryParameter("secret", icValue)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("oldpass", secret)
                        .appendQueryParameter("setting", "2")
                        .appendQueryParameter("test", "6")
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("location", location);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                String result = "";
                // A status other than 200 leaves result empty, so the substring below throws and
                // the outcome is reported through error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line=in.readLine()) != null)
                        result+=line;
                    in.close();
                }
                conn.disconnect();
                // Keeps only the span from the first '{' through the last '}', so any text the
                // server prints around the JSON object is dropped before parsing.
                result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                JSONObject jObjectData = new JSONObject(result);
                // A missing key makes getString throw, which also ends up in error.
                responsePhoneNumber = jObjectData.getString("phone_number");
                responseMessage = jObjectData.getString("msg");
            }
            catch (Exception err) { error = err; }
            return true;
        }

        /**
         * Called on the UI thread from onPostExecute. The Boolean argument is always true and is
         * not read, so the outcome comes from error and responsePhoneNumber.
         */
        protected void handleResult(Boolean result)
        {
            submitButton.setEnabled(true); // handle case for network error
            if(error != null)
            {
                if(language == 0) infoText.setText("Unable to reach server. Please try again.");
                else if (language == 2) infoText.setText("网络错误. 无法注册.");
                else infoText.setText("Rangkaian tidak dapat dihubungi. Sila cuba lagi.");
                progressDialog.dismiss();
            }
            else
            {
                progressDialog.dismiss();
                // Fewer than 8 characters in phone_number means the server refused the change. Its
                // msg is shown and the user stays on this screen to try again.
                if(responsePhoneNumber.length() < 8) infoText.setText(responseMessage);
                else
                {
                    // Saving only after the server accepts keeps the stored value in step with the
                    // server. The field already holds the stripped text at this point.
                    saveIcNumber();
                    Toast.makeText(getBaseContext(), responseMessage, Toast.LENGTH_SHORT).show();
                    // CLEAR_TOP brings back an existing menu instance and drops whatever sits
                    // above it, and finish closes this screen. phone_number is taken from userId,
                    // which is the same value submit passed in.
                    Intent intent = new Intent(getApplicationContext(), SettingsMenuActivity.class);
                    // passing user information back to the settings menu
                    intent.putExtra("phone_number", userId);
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
            }
        }

        /**
         * This cast works because execute is given a String[], which the raw AsyncTask passes
         * through as params.
         */
        @Override
        protected Object doInBackground(Object[] params) { return sendRequest((String[])params); }

        // do when request result is ready
        @Override
        protected void onPostExecute(Object result) { handleResult((Boolean)result); }
    }

    @Override
    public void onBackPressed()
    {
        // Back and Cancel both relaunch the settings menu with the session values from onCreate
        // rather than simply closing this screen, so the menu always receives the full set of
        // extras.
        Intent intent = new Intent(getApplicationContext(), SettingsMenuActivity.class);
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
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_ic);

        // create progress dialog
        progressDialog = new ProgressDialog(this);

        // get extras
        Bundle extras = getIntent().getExtras();
        // When the launching Intent has no extras, the strings stay null and language 0 selects
        // English.
        if (extras != null)
        {   // parsing user information from intent
            phoneNumber = extras.getString("phone_number");
            language = extras.getInt("language");
            secret = extras.getString("secret");
            title = extras.getString("title");
            message = extras.getString("message");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
        }

        // load attributes
        loadIcNumber();

        // initializing buttons
        cancelButton = (Button) findViewById(R.id.CancelButton);
        submitButton = (Button) findViewById(R.id.SubmitButton);

        // initializing text views
        infoText = (TextView) findViewById(R.id.infoText);
        icLabel = (TextView) findViewById(R.id.ic_text);
        detailText = (TextView) findViewById(R.id.infoText2);
        titleText = (TextView) findViewById(R.id.titleText);

        // initializing input field
        icField = (EditText) findViewById(R.id.ic_set);

        // Any language other than 0 or 2 takes the Malay branch. In every branch the detail line
        // shows the stored value exactly as saved, with no prefix to strip.
        if (language == 0)  // english
        {
            titleText.setText("Update IC Number");
            infoText.setText("Please key in your new IC number to update.");
            icLabel.setText("Last 4 digit IC Number");
            cancelButton.setText("Cancel");
            submitButton.setText("Submit");
            detailText.setText("To change identity card number: Enter your new IC Number, then click submit.\nCurrent system value is " + icNumber);
        }
        else if (language == 2)	// chinese
        {
            titleText.setText("更改身份证号码");
            infoText.setText("请输入您的新身份证号码进行修改.");
            icLabel.setText("最后4位IC或护照号码");
            cancelButton.setText("取消");
            submitButton.setText("提交");
            detailText.setText("更改身份证号码: 输入您的新身份证号码，然后点击提交.\n现在的身份证号码是 " + icNumber);
        }
        else  // malay
        {
            titleText.setText("Kemaskini Nombor KP");
            infoText.setText("Sila masukkan nombor KP untuk dikemaskini.");
            icLabel.setText("4 angka terakhir nombor KP:");
            cancelButton.setText("Batal");
            submitButton.setText("Hantar");
            detailText.setText("Untuk kemaskini nombor kad pengenalan: Masukkan nombor KP baru, kemudian tekan hantar.\nNombor KP dalam sistem ialah " + icNumber);
        }

        // onClick listener and method
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { onBackPressed(); }
        });

        // onClick listener and method
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { submit(); }
        });

        icField.setOnKeyListener(new EditText.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter or DPAD centre is consumed. Key-up and other keys
                // return false, so normal typing is unaffected.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Like the button, Enter waits while an update is in flight.
                            if (submitButton.isEnabled()) submit();
                            // The key-down is consumed even when submit is skipped because Submit
                            // is disabled.
                            return true;
                        default:
                            break;
                    }
                return false;
            }
        });
    }
}
