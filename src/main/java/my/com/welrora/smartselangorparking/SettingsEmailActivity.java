/*
 * Lets a signed-in user change the e-mail address on their account. onCreate reads the session
 * values from the launching Intent, loads the stored address from the "FlexiKey" preferences, sets
 * the labels for the chosen language, and wires Cancel, Submit and the Enter key. submit checks
 * connectivity and the address format, shows a spinner and starts EmailUpdateTask. That task POSTs
 * a form to testUrl on a background thread and writes the reply's phone_number and msg into the
 * activity. If the returned phone_number has 8 or more characters, the new address is saved
 * locally and control returns to SettingsMenuActivity with the same session extras; otherwise the
 * server's message is shown on screen.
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
import android.util.Patterns;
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
 * The inner EmailUpdateTask reads testUrl, secret, location and language from these fields when
 * building its request. From the background thread it writes responsePhoneNumber and
 * responseMessage, which handleResult reads after onPostExecute. Only 0 (English) and 2 (Chinese)
 * are tested for language; every other value shows the Malay text.
 */
public class SettingsEmailActivity extends Activity
{
    // handle context
    public final Context context = this;

    // user information
    public String email, phoneNumber, secret, testUrl, title, message, location;

    // display info text
    public TextView infoText, titleText, emailLabel, currentEmailText;

    // buttons
    public Button cancelButton, submitButton;

    // input field
    public EditText emailField;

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

    public static final boolean isValidEmail(CharSequence target)
    {
        if (target == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Runs on the UI thread from the Submit click or the Enter key. The network check comes first,
     * then the format check, and only then are the spinner and the task started. Any earlier
     * failure just writes a localised reason into infoText and leaves Submit enabled.
     */
    private void submit()
    {
        connected = isNetworkAvailable();
        if(connected)
        {
            if(isValidEmail(emailField.getText().toString()))
            {
                // Because submit runs on the UI thread, runOnUiThread runs this Runnable at once,
                // so the dialog is set up and shown before the task is created.
                runOnUiThread(new Runnable() {   // show loading dialog
                    @Override
                    public void run()
                    {
                        if(language == 0) progressDialog.setMessage("Updating e-mail address...");
                        else if (language == 2) progressDialog.setMessage("更新电子邮件地址...");
                        else progressDialog.setMessage("Kemaskini alamat emel...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    } });
                // The same number 3 is sent below as the "setting" parameter of the request.
                requestType = 3;
                // The phone number from the launching Intent identifies the account. The
                // one-element String[] argument is there only so the cast in doInBackground
                // succeeds; sendRequest never reads it.
                new EmailUpdateTask(SettingsEmailActivity.this, phoneNumber, emailField.getText().toString()).execute(new String[]{""});
                // Submit stays disabled until handleResult re-enables it, whatever the outcome,
                // which blocks repeat taps on the button during the request.
                submitButton.setEnabled(false);
            }
            else
            {
                // Only English is tested here, so language 2 also gets the Malay text for this
                // message.
                if(language == 0) infoText.setText("Please enter a valid e-mail address.");
                else infoText.setText("Sila masukkan alamat emel yang sah.");
            }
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
        // Only checks that an active network exists and is connected. It does not show that
        // testUrl is reachable, so a request can still fail and end in the error branch of
        // handleResult.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // load user e-mail
    public void loadEmail()
    {
        // The address is stored with one leading character, which onCreate strips with
        // substring(1) before showing it. On an exception serverType is reset to 0 and email keeps
        // its previous value.
        try // load server type
        {
            SharedPreferences sp = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            serverType = sp.getInt("server", 0);
            email = sp.getString("email", "");
        }
        catch(Exception e) { serverType = 0; }
    }

    // save e-mail
    public void saveEmail()
    {
        try // save to preferences
        {
            SharedPreferences.Editor spe = context.getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).edit();
            // A literal 6 is prepended to the typed address, matching the value EmailUpdateTask
            // sends and the leading character onCreate removes. commit writes synchronously, and
            // any failure is swallowed so the return to the menu still happens.
            spe.putString("email", 6 + emailField.getText().toString()); spe.commit();
        }   // failed to save locally
        catch (Exception e) {}
    }

    // sends the e-mail update request
    public class EmailUpdateTask extends AsyncTask
    {   // handle context
        /**
         * Set by the constructor; the methods shown use the outer activity's members instead.
         */
        Context context = null;

        // user information
        String userId = "", email = "";

        // response data
        Exception error = null;

        EmailUpdateTask(Context context, String id, String address)
        {   // this is called on the thread that creates the Task
            this.context = context;
            userId = id;
            email = 6 + address;
        }

        /**
         * Runs on the background thread. It writes a form-encoded POST body, reads the whole
         * reply, and keeps only the text from the first '{' to the last '}' before parsing it as
         * JSON. Every failure is stored in error rather than thrown, and true is always returned,
         * so handleResult decides the outcome from error alone.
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
                // Besides the new address, the body carries the account id, the language code, the
                // session secret under "oldpass", fixed "setting", "test" and "app_web" values,
                // and the location from the launching Intent.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", userId)
                        .appendQueryParameter("email", email)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("oldpass", secret)
                        .appendQueryParameter("setting", "3")
                        .appendQueryParameter("test", "6")
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("location", location);
                // getEncodedQuery yields the name=value&name=value form with each value
                // percent-encoded, and that string is written as the request body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                String result = "";
                // For any status other than 200, result stays empty. indexOf then returns -1 and
                // substring throws, so the reply is reported through error just like a network
                // failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line=in.readLine()) != null)
                        result+=line;
                    in.close();
                }
                conn.disconnect();
                // Drops any text around the JSON object. For example, a reply of ok{"msg":"Done"}
                // parses as {"msg":"Done"}.
                result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                JSONObject jObjectData = new JSONObject(result);
                // getString throws when either key is missing, which also ends in the error
                // branch.
                responsePhoneNumber = jObjectData.getString("phone_number");
                responseMessage = jObjectData.getString("msg");
            }
            catch (Exception err) { error = err; }
            return true;
        }

        /**
         * Called on the UI thread from onPostExecute. The Boolean argument is not read.
         */
        protected void handleResult(Boolean result)
        {
            submitButton.setEnabled(true); // handle case for network error
            if(error != null)
            {
                if(language == 0) infoText.setText("Network error. Please check your internet connectivity.");
                else if (language == 2) infoText.setText("网络错误. 无法注册.");
                else infoText.setText("Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.");
                progressDialog.dismiss();
            }
            else
            {
                progressDialog.dismiss();
                // A phone_number shorter than 8 characters is treated as a refusal, and the
                // server's msg is shown on this screen; 8 or more characters counts as success.
                if(responsePhoneNumber.length() < 8) infoText.setText(responseMessage);
                else
                {
                    // The address is saved only after the server accepts it, so a refused change
                    // leaves the stored address as it was.
                    saveEmail();
                    Toast.makeText(getBaseContext(), responseMessage, Toast.LENGTH_SHORT).show();
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing SettingsMenuActivity in the task
                    // to the front and clears the activities above it. finish removes this screen
                    // in either case.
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
         * execute is given a String[], and the raw AsyncTask type passes that array through as
         * params, which is why the cast here succeeds.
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
        // Instead of the default back behaviour, this relaunches the settings menu with every
        // session value received in onCreate, so the menu gets back the same state it passed in.
        // The Cancel button also comes here.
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
        setContentView(R.layout.activity_settings_email);

        // create progress dialog
        progressDialog = new ProgressDialog(this);

        // get extras
        Bundle extras = getIntent().getExtras();
        // Without extras every session string stays null and language stays 0, so the screen shows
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
        loadEmail();

        // initializing buttons
        cancelButton = (Button) findViewById(R.id.CancelButton_mail);
        submitButton = (Button) findViewById(R.id.SubmitButton_mail);
        emailField = (EditText) findViewById(R.id.email_set);

        // initializing text views
        infoText = (TextView) findViewById(R.id.infoText_mail);
        emailLabel = (TextView) findViewById(R.id.Email_mail);
        currentEmailText = (TextView) findViewById(R.id.TextView_mail);
        titleText = (TextView) findViewById(R.id.titleText);

        if (language == 0)  // english
        {
            titleText.setText("Change Email");
            infoText.setText("Please key in new email address to modify.");
            emailLabel.setText("New e-mail address:");
            cancelButton.setText("Cancel");
            submitButton.setText("Submit");
            currentEmailText.setText("To change email address: Enter the new email address, then submit.\nCurrent email address is " + email.substring(1));
        }
        else if (language == 2)	// chinese
        {
            titleText.setText("更改电子邮件");
            infoText.setText("请输入新的电子邮件地址进行修改.");
            emailLabel.setText("新的电子邮件地址:");
            cancelButton.setText("取消");
            submitButton.setText("提交");
            currentEmailText.setText("更改电子邮件地址: 输入新的电子邮件地址，然后提交.\n现在的电子邮件地址是 " + email.substring(1));
        }
        else  // malay
        {
            titleText.setText("Kemaskini Alamat Emel");
            infoText.setText("Sila masukkan alamat emel baru untuk kemaskini.");
            emailLabel.setText("Alamat emel baru:");
            cancelButton.setText("Batal");
            submitButton.setText("Hantar");
            currentEmailText.setText("Untuk kemaskini alamat emel: Masukkan alamat emel baru, kemudian hantar.\nAlamat emel kini ialah " + email.substring(1));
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

        emailField.setOnKeyListener(new EditText.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter or DPAD centre is consumed, so one press triggers one
                // submit. Key-up and all other keys return false and reach the EditText normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            submit();
                            return true;
                        default:
                            break;
                    }
                return false;
            }
        });
    }
}
