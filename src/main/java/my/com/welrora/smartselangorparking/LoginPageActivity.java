/*
 * Drives a sign-in screen: it restores the saved username, language and remembered password from
 * the "FlexiKey" preferences, sends the credentials to a web service on a background task, and
 * routes the user onward based on the JSON reply. onCreate wires the views, then calls
 * loadSavedState, which also builds serviceUrl, and may call attemptLogin at once. attemptLogin
 * checks connectivity and input, then runs LoginTask. LoginTask's background half fills the
 * activity's public profile fields from the reply; its UI-thread half reads those fields and its
 * own error field to pick a message or the next screen. On success, saveLoginData writes the
 * profile and a padded copy of the password to preferences before the screen finishes.
 */
package my.com.welrora.smartselangorparking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public fields shared by the UI callbacks and LoginTask: requestLogin writes
 * the profile fields in the background, and onLoginResult and saveLoginData read them after the
 * task completes.
 */
public class LoginPageActivity extends AppCompatActivity {
    public TextView versionText;
    public TextView infoText;
    public TextView passwordLabel;
    public TextView usernameLabel;
    public TextView forgetText;
    public EditText usernameEdit;
    public EditText passwordEdit;
    public Button loginButton;
    public Button registerButton;
    public CheckBox rememberCheck;
    public ImageView logoImage;

    /**
     * Empty until loadSavedState runs; the login request and the register and forgot-password
     * screens all use it.
     */
    public String serviceUrl;
    public String autoLogin;
    public int firstTime;
    public String location = "Location";
    /**
     * Seconds from preferences times 1000, so the default of 30 gives 30000.
     */
    public int timeOutMillis;
    /**
     * 0 selects the English texts, 1 the "_bm" resources and other values the "_cn" resources in
     * loadSavedState; it is also sent to the server as "lang" and passed to each next screen.
     */
    public int language = 0;
    public boolean rememberMe = false;
    /**
     * Version of the detection data already stored, defaulting to "0"; it is sent with every login
     * and compared in saveLoginData to decide whether to overwrite the stored copy.
     */
    public String savedPbtDetectVersion;
    public int stateFlag = 0;

    /**
     * phoneNumber and the fields from loginMessage to geoData that requestLogin reads are assigned
     * from the reply keys of the same names.
     */
    public String phoneNumber;
    public String loginMessage;
    public String message;
    public String title;
    public String resetRequired;
    public String userMessage;
    public String name;
    public String icNumber;
    public String email;
    public String dob;
    public String agree;
    public String pbt;
    public String pbtDesc;
    public String pbtDomain;
    public String pbtLoc;
    public String pbtPic;
    public String pbtMsg;
    public String pbtTitle;
    public String pbtGreetPic;
    public String adWeb;
    public String adOnLits;
    /**
     * Set in loadSavedState, joined into serviceUrl, and also forwarded to the next screens and
     * saved to preferences.
     */
    public String testSubdomain;
    public String testDomain;
    public String testPage;
    public String savedPbtDetect;
    public String pbtDetect;
    public String pbtDetectVersion;
    public String mapKey;
    public String geoData;
    /**
     * Sent as "version" in the request, shown in versionText and saved on success.
     */
    public String appVersion = "4.6";
    public int loginStage = 0;

    boolean networkAvailable;
    private ProgressDialog progressDialog;
    InputStream pendingStream = null;
    private View loginProgress;

    /**
     * Shows or hides the progress spinner.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The visibility is set before the fade starts so that a fade-in is visible; the end
            // listener applies the same visibility again once the animation finishes.
            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            loginProgress.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loginProgress.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cycles digit, uppercase letter and lowercase letter by position using ASCII offsets; for
     * example, length 4 gives a digit, an upper, a lower and a digit, such as "7Qb2". Used only as
     * padding by saveLoginData.
     */
    public static String generateRandomString(int length)
    {
        Random rand=new Random();
        StringBuilder result = new StringBuilder();
        int mode;
        Character chr;
        for (int i = 0; i < length; i++)
        {
            // The position modulo 3 picks the range: 0 gives '0' to '9', 1 gives 'A' to 'Z', and 2
            // gives 'a' to 'z'.
            mode= i%3;
            if (mode==0) {chr=(char)(48+rand.nextInt(10));}
            else if (mode==1) {chr=(char)(65+rand.nextInt(26));}
            else {chr=(char)(97+rand.nextInt(26));}
            result.append(chr);
        }

        return result.toString();
    }

    public void newpassreq(View view) {
    }

    /**
     * Runs on the UI thread from the button, the Enter key or auto-login; it only starts LoginTask
     * when a network is connected and the username has at least 3 characters.
     */
    private void attemptLogin() {
        networkAvailable = isNetworkAvailable();

        if (networkAvailable) {
            // Only the username length is checked; the password may be empty. A short name shows a
            // message in the current language and sends nothing.
            int length=usernameEdit.getText().length();
            if (length<3) {
                if (language == 0) {
                    infoText.setText("Please enter a valid username.");
                }
                else if (language == 2) {
                    infoText.setText("请输入有效的用户名.");
                }
                else {
                    infoText.setText("Sila masukkan Nama log masuk yang sah.");
                }
            }
            else {
                // The button stays disabled until onLoginResult re-enables it, so repeated taps
                // can't start parallel tasks.
                showProgress(true);
                loginButton.setEnabled(false);
                loginStage=3;
                // The task runs off the UI thread; its result is handled in onLoginResult.
                new LoginTask(LoginPageActivity.this, usernameEdit.getText().toString(), passwordEdit.getText().toString()).execute(new String[]{""});
            }

        } else {
            if (language == 0) {
                infoText.setText("Network not available.");
            }
            else if (language == 2) {
                infoText.setText("网络不可用.");
            }
            else {
                infoText.setText("Rangkaian tidak dapat dihubungi.");
            }
        }
    }
    /**
     * A raw AsyncTask: doInBackground calls requestLogin and onPostExecute calls onLoginResult.
     * Because requestLogin always returns true, the error field is what carries a failure between
     * the two halves.
     */
    public class LoginTask extends AsyncTask {
        Context context = null;
        String phoneId = "";
        String secret = "";
        Exception error = null;

        LoginTask(Context localContext, String userName, String password) {
            context = localContext;
            // Both values get a leading "6" before sending, for example username "123" becomes
            // "6123". These prefixed values are also passed to the next screen as phone_number and
            // secret.
            phoneId = "6"+userName;
            secret = "6"+password;
        }
        /**
         * Any exception while connecting, writing, reading or extracting the outer JSON is stored
         * in error instead of being thrown. The return value is always true.
         */
        protected Boolean requestLogin(String... urls) {

            try {
                URL url = new URL(serviceUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The parameters are form-encoded into the POST body; getEncodedQuery yields
                // "id=6123&secret=..." without a leading "?".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", phoneId)
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("internalPbtDetectVersion", savedPbtDetectVersion)
                        .appendQueryParameter("version", appVersion)
                        .appendQueryParameter("test", "3")
                        .appendQueryParameter("lang", String.valueOf(language));
                String query = builder.build().getEncodedQuery();

                // The body must be fully written and the stream closed before getResponseCode
                // sends the request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                String jsonResponse = "";
                int responseCode = conn.getResponseCode();
                // A non-200 status leaves an empty string, which makes the brace extraction below
                // throw and so sets error.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, which is harmless for JSON.
                        jsonResponse += line;
                    }
                } else {
                    jsonResponse = "";
                }

                // The text is trimmed to the outermost braces so anything around the JSON is
                // ignored. If there is no brace, both indexes are -1, and substring(-1, 0) throws,
                // which ends up in error.
                int startJson = jsonResponse.indexOf("{");
                int endJson = jsonResponse.lastIndexOf("}");
                jsonResponse = jsonResponse.substring(startJson,endJson+1);
                JSONObject loginResult = new JSONObject(jsonResponse);
                // A missing key throws at that assignment, so the later fields keep their previous
                // values while error stays null; onLoginResult then treats the reply as a normal
                // answer.
                try {
                    phoneNumber = loginResult.getString("phone_number");
                    loginMessage = loginResult.getString("login_msg");
                    message = loginResult.getString("msg");
                    title = loginResult.getString("title_msg");
                    resetRequired = loginResult.getString("reset_required");
                    name = loginResult.getString("name");
                    icNumber = loginResult.getString("icnum");
                    email = loginResult.getString("email");
                    dob = loginResult.getString("dob");
                    agree = loginResult.getString("agree");
                    pbt = loginResult.getString("pbt");
                    pbtDesc = loginResult.getString("pbtDesc");
                    pbtDomain = loginResult.getString("pbtDomain");
                    pbtLoc = loginResult.getString("pbtLoc");
                    pbtPic = loginResult.getString("pbtPic");
                    pbtMsg = loginResult.getString("pbtMsg");
                    pbtTitle = loginResult.getString("pbtTitle");
                    pbtGreetPic = loginResult.getString("pbtGreetPic");
                    pbtDetect = loginResult.getString("pbtDetect");
                    pbtDetectVersion = loginResult.getString("pbtDetectVersion");
                    mapKey = loginResult.getString("mapkey");
                    geoData = loginResult.getString("geodata");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                error = e;
            }
            return true;
        }
        /**
         * Runs on the UI thread after requestLogin. The button is re-enabled first so every
         * outcome allows another attempt.
         */
        protected void onLoginResult(Boolean result) {
            loginButton.setEnabled(true);

            if (error != null) {
                // Hiding the spinner is wrapped so that a failure there can't stop the message
                // below from showing.
                try {
                    showProgress(false);
                } catch (Exception e) {
                }
                if (language == 0) {
                    infoText.setText("Server not reacheable. Please check your internet connectivity.");
                }
                else if (language==2) {
                    infoText.setText("请检查您的互联网连接.");
                }
                else {
                    infoText.setText("Rangkaian tidak dapat dihubungi. Sila semak sambungan internet.");
                }
            } else {
                // The server's login_msg is shown first; it stays visible for any reset_required
                // value other than 0 or 1.
                infoText.setText(loginMessage);

                // Stop progress spinner
                try {
                    showProgress(false);
                } catch (Exception e) {
                }
                // Hides the soft keyboard before leaving or showing the result.
                if (passwordEdit != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                // reset_required is parsed as an integer: 0 or 1 continue to the next screen, and
                // any other value, such as 2, keeps the user here with login_msg.
                switch (Integer.parseInt(resetRequired)) {
                    case 0:
                    case 1:
                        Intent intent;
                        // The check is case-insensitive: "Yes" opens ChoosePBTActivity with agree
                        // "yes", and any other value opens AgreementLoginActivity with agree "no".
                        // Both carry the same other extras.
                        if (agree.toLowerCase().equals("yes"))
                        {
                            intent = new Intent(getApplicationContext(), ChoosePBTActivity.class);
                            intent.putExtra("phone_number", phoneId);
                            intent.putExtra("language", language);
                            intent.putExtra("secret", secret);

                            intent.putExtra("message", message);
                            intent.putExtra("title", title);
                            intent.putExtra("testurl3", testPage);
                            intent.putExtra("testurl2", testDomain);
                            intent.putExtra("pbt", pbt);
                            intent.putExtra("pbtDesc", pbtDesc);
                            intent.putExtra("pbtDomain", pbtDomain);
                            intent.putExtra("pbtLoc", pbtLoc);
                            intent.putExtra("pbtPic", pbtPic);
                            intent.putExtra("pbtMsg", pbtMsg);
                            intent.putExtra("pbtTitle", pbtTitle);
                            intent.putExtra("pbtGreetPic", pbtGreetPic);
                            intent.putExtra("auto_login", "yes");
                            intent.putExtra("agree", "yes");
                        }
                        else
                        {
                            intent = new Intent(getApplicationContext(), AgreementLoginActivity.class);
                            intent.putExtra("phone_number", phoneId);
                            intent.putExtra("language", language);
                            intent.putExtra("secret", secret);

                            intent.putExtra("message", message);
                            intent.putExtra("title", title);
                            intent.putExtra("testurl3", testPage);
                            intent.putExtra("testurl2", testDomain);
                            intent.putExtra("pbt", pbt);
                            intent.putExtra("pbtDesc", pbtDesc);
                            intent.putExtra("pbtDomain", pbtDomain);
                            intent.putExtra("pbtLoc", pbtLoc);
                            intent.putExtra("pbtPic", pbtPic);
                            intent.putExtra("pbtMsg", pbtMsg);
                            intent.putExtra("pbtTitle", pbtTitle);
                            intent.putExtra("pbtGreetPic", pbtGreetPic);
                            intent.putExtra("auto_login", "yes");
                            intent.putExtra("agree", "no");
                        }

                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in the
                        // task and drops the activities above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        infoText.setText("");
                        // saveLoginData reads the password from passwordEdit, so it must run
                        // before the field is cleared on the next line. finish then removes this
                        // screen.
                        saveLoginData();
                        passwordEdit.setText("");
                        finish();
                        break;
                    default:
                        infoText.setText(loginMessage);
                        break;
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return requestLogin((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoginResult((Boolean) result);
        }
    }

    /**
     * Hides the soft keyboard for the given view's window; a null view is ignored.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True only when there is an active network that reports itself connected; it says nothing
     * about whether the server can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Writes only the language and the checkbox state. It runs on every checkbox toggle; commit
     * writes synchronously, and failures are ignored.
     */
    public void saveRememberSettings(){
        try {
            SharedPreferences preferences = getSharedPreferences("FlexiKey", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("lang", language);
            editor.putBoolean("remember", rememberCheck.isChecked());
            editor.commit();
        } catch (Exception e){}
    }
    /**
     * Any exception is swallowed. Because commit comes last, a throw anywhere before it (for
     * example icNumber being null or empty for substring(1)) discards every value from this call.
     */
    public void saveLoginData(){
        try {
            // Each password character is stored after four random padding characters, in reverse order
            String pass=passwordEdit.getText().toString();
            String newPass="";
            for (int i=0;i<pass.length();i++)
            {
                // Each character gets four random characters in front of it and is put before what
                // came before it, so "ab" becomes R4 + "b" + R4 + "a": 10 characters with 'b' at
                // index 4 and 'a' at index 9.
                newPass=generateRandomString(4)+pass.substring(i,i+1)+newPass;
            }
            SharedPreferences preferences = getSharedPreferences("FlexiKey", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("phone", usernameEdit.getText().toString());
            editor.putString("phone_number", phoneNumber);
            editor.putInt("firstTime2", 0);
            editor.putString("version", appVersion);
            editor.putString("User message", userMessage);
            editor.putString("name", name);
            // Stored without its first character, so "X123" is saved as "123".
            editor.putString("icnum", icNumber.substring(1));
            editor.putString("email", email);
            editor.putString("dob", dob);
            editor.putString("adWeb", adWeb);
            editor.putString("adOnLits", adOnLits);
            editor.putString("PBT", pbt);
            editor.putString("PBTdesc", pbtDesc);
            editor.putString("PbtDomain", pbtDomain);
            editor.putString("PbtLoc", pbtLoc);
            editor.putString("PbtPic", pbtPic);
            editor.putString("PbtMsg", pbtMsg);
            editor.putString("PbtTitle", pbtTitle);
            editor.putString("PbtGreetPic", pbtGreetPic);
            editor.putString("mapKey", mapKey);
            editor.putString("mapLink", geoData);

            // The detection data is replaced only when the reply's version differs. The in-memory
            // copies are updated too, so the next login in this session sends the new version.
            if (!savedPbtDetectVersion.equals(pbtDetectVersion)) {
                editor.putString("PbtDetect", pbtDetect);
                editor.putString("PbtDetectVersion", pbtDetectVersion);
                savedPbtDetect=pbtDetect;
                savedPbtDetectVersion=pbtDetectVersion;
            }
            Log.v("Flexi", "PbtDetectVersion in login is "+pbtDetectVersion);
            // The PBTChanged flag is cleared on every successful login.
            editor.putBoolean("PBTChanged", false);

            editor.putString("testurl1", testSubdomain);
            editor.putString("testurl2", testDomain);
            editor.putString("testurl3", testPage);

            // Padded password in the format that loadSavedState decodes.
            editor.putString("hidden", newPass);
            editor.putBoolean("remember", rememberCheck.isChecked());
            editor.commit();
        } catch (Exception e){}
    }
    /**
     * Fills the fields and the language-specific labels from preferences and sets serviceUrl. It
     * must run before any login attempt.
     */
    public void loadSavedState(){
        try {
            SharedPreferences preferences = getSharedPreferences("FlexiKey", MODE_PRIVATE);
            usernameEdit.setText(preferences.getString("phone", ""));
            language = preferences.getInt("lang", 0);
            timeOutMillis = preferences.getInt("timeOut", 30) * 1000;
            // firstTime is 1 until saveLoginData writes 0; it chooses between the first_time and
            // login_text messages below.
            firstTime = preferences.getInt("firstTime2", 1);

            testSubdomain="app3";
            testDomain="citylot.example";
            testPage="main.php";
            serviceUrl="https://"+testSubdomain+"."+testDomain+"/portal/"+testPage;

            savedPbtDetectVersion = preferences.getString("PbtDetectVersion", "0");
            // Defaults to true, so on a fresh install the box is checked and an empty password is
            // restored.
            rememberMe=preferences.getBoolean("remember", true);
            if (rememberMe) {
                rememberCheck.setChecked(true);
                //Get Hidden Remember Password
                String hiddenPass = preferences.getString("hidden", "");
                String realPass="";
                // Keeps the characters at indexes 4, 9, 14 and so on, prepending each one to undo
                // the reversal; for the 10-character "ab" example, index 4 gives "b", then index 9
                // gives "ab".
                for (int i=0;i<hiddenPass.length();i++){
                    if (i%5==4){
                        realPass=hiddenPass.substring(i,i+1)+realPass;
                    }
                }
                passwordEdit.setText(realPass);
            } else {
                rememberCheck.setChecked(false);
                passwordEdit.setText("");
            }
        }catch (Exception e){
            usernameEdit.setText("");
            language = 0;
            timeOutMillis = 30 * 1000;
        }

        // 0 uses the plain resources, 1 the "_bm" resources, and any other value the "_cn"
        // resources, for the message, labels, buttons and hints.
        if (language == 0){
            if (firstTime == 1) {
                infoText.setText(R.string.first_time);
            }
            else {
                infoText.setText(R.string.login_text);
            }
            passwordLabel.setText(R.string.password);
            usernameLabel.setText(R.string.username);
            registerButton.setText(R.string.register);
            loginButton.setText(R.string.login);
            forgetText.setText(R.string.forget_text);
            rememberCheck.setText(R.string.remember_text);
            usernameEdit.setHint(R.string.username);
            passwordEdit.setHint(R.string.password);
        } else if (language == 1) {
            if (firstTime == 1) {
                infoText.setText(R.string.first_time_bm);
            }
            else {
                infoText.setText(R.string.login_text_bm);
            }
            passwordLabel.setText(R.string.password_bm);
            usernameLabel.setText(R.string.username_bm);
            registerButton.setText(R.string.register_bm);
            loginButton.setText(R.string.login_bm);
            forgetText.setText(R.string.forget_text_bm);
            rememberCheck.setText(R.string.remember_text_bm);
            usernameEdit.setHint(R.string.username_bm);
            passwordEdit.setHint(R.string.password_bm);
        } else {
            if (firstTime == 1) {
                infoText.setText(R.string.first_time_cn);
            }
            else {
                infoText.setText(R.string.login_text_cn);
            }
            passwordLabel.setText(R.string.password_cn);
            usernameLabel.setText(R.string.username_cn);
            registerButton.setText(R.string.register_cn);
            loginButton.setText(R.string.login_cn);
            forgetText.setText(R.string.forget_text_cn);
            rememberCheck.setText(R.string.remember_text_cn);
            usernameEdit.setHint(R.string.username_cn);
            passwordEdit.setHint(R.string.password_cn);
        }
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        progressDialog = new ProgressDialog(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Only set when the intent has extras; otherwise autoLogin stays null.
            autoLogin = bundle.getString("auto_login");
        }
        loginButton = (Button) findViewById(R.id.LoginButton);
        registerButton = (Button) findViewById(R.id.RegisterButton);
        usernameEdit = (EditText) findViewById(R.id.usernameEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        infoText = (TextView) findViewById(R.id.infoText);
        forgetText = (TextView) findViewById(R.id.forgetClick);
        versionText = (TextView) findViewById(R.id.versionText);
        passwordLabel = (TextView) findViewById(R.id.passwordLabel);
        usernameLabel = (TextView) findViewById(R.id.usernameLabel);
        rememberCheck = (CheckBox) findViewById(R.id.rememberCheck);
        logoImage=(ImageView) findViewById(R.id.litsLogo);
        loginProgress=findViewById(R.id.login_progress);

        // Picasso loads the logo from the service host asynchronously into logoImage.
        Picasso.with(this.getApplicationContext()).load("https://app3.citylot.example/portal/images/logo.png").into(logoImage);

        // Must come before auto-login because it fills the username, the password and serviceUrl.
        loadSavedState();

        versionText.setText("Ver."+appVersion);
        try {
            // If autoLogin is null, equals throws and the catch branch still logs in when both
            // fields are filled. Auto-login is skipped only when the extra is present and not
            // "yes", or when a field is empty.
            if (autoLogin.equals("yes")) {
                if ((usernameEdit.length()>0) && (passwordEdit.length()>0)) {
                    attemptLogin();
                }
            }
        } catch (Exception e) {
            if ((usernameEdit.length()>0) && (passwordEdit.length()>0)) {
                attemptLogin();
            }
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // The listener is attached after loadSavedState, so the setChecked calls made there do not
        // trigger a save.
        rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveRememberSettings();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            // Opens RegisterActivity with the typed username, the language and serviceUrl, but
            // only when a network is connected.
            networkAvailable = isNetworkAvailable();

            if (networkAvailable) {
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                intent.putExtra("phone_number", usernameEdit.getText().toString());
                intent.putExtra("language", language);
                intent.putExtra("testurl", serviceUrl);
                startActivity(intent);
            } else {
                // Any non-zero language, including 2, shows the Malay message here.
                if (language == 0) {
                    infoText.setText("Network not available. Login again when network available.");
                } else {
                    infoText.setText("Rangkaian tidak dapat dihubungi. Log masuk sekali lagi apabila rangkaian sedia.");
                }
            }
            }
        });

        // Same as register, but opens RememberActivity.
        forgetText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            networkAvailable = isNetworkAvailable();

            if (networkAvailable) {
                Intent intent = new Intent(getApplicationContext(), RememberActivity.class);
                intent.putExtra("phone_number", usernameEdit.getText().toString());
                intent.putExtra("language", language);
                intent.putExtra("testurl", serviceUrl);
                startActivity(intent);
            } else {
                if (language == 0) {
                    infoText.setText("Network not available. Login again when network available.");
                } else {
                    infoText.setText("Rangkaian tidak dapat dihubungi. Log masuk sekali lagi apabila rangkaian sedia.");
                }
            }
            }
        });

        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" or d-pad center button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                                || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Perform action on key press
                    attemptLogin();
                    // A key-down of Enter or d-pad centre starts a login and consumes the event;
                    // every other key is left to the EditText.
                    return true;
                }
                return false;
            }
        });

    }
}
