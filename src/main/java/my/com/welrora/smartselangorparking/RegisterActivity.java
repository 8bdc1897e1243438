/*
 * Runs the new-account sign-up screen. Its labels, messages and dialogs are in one of three
 * languages, picked by the `language` value passed in the launch extras. Pressing Register, or
 * Enter in the e-mail field, runs `validateForm`. Once every field passes, it opens
 * `AgreementActivity`. An OK result there shows a spinner, and `attemptRegistration` then starts a
 * `RegisterTask`. That task POSTs the form to `testUrl` in the background and reads `msg`,
 * `promo_msg` and `new` from the JSON reply into shared activity fields. On the UI thread, the
 * task either reports the error or, for a new user, saves the login and password padding and
 * returns to `LoginPageActivity`. Leaving the screen stores the typed fields in the "FlexiKey"
 * preferences, and `onCreate` refills any empty fields from them.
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

/**
 * The widget fields are bound once in `onCreate` and read by every other method, including the
 * inner `RegisterTask`, so none of them may be used before `onCreate` has run.
 */
public class RegisterActivity extends Activity {
    public EditText usernameEditText;
    public EditText emailEditText;
    public EditText phoneEditText;
    public EditText passwordEditText;
    public EditText passwordAgainEditText;
    public EditText nameEditText;
    public EditText icEditText;
    public EditText dateEditText;
    public EditText monthEditText;
    public EditText yearEditText;
    public TextView infoTextView;
    public TextView titleTextView;
    public TextView phoneLabel;
    public TextView usernameLabel;
    public TextView passwordLabel;
    public TextView passwordAgainLabel;
    public TextView noteTextView;
    public TextView emailLabel;
    public TextView nameLabel;
    public TextView icLabel;
    public TextView dobLabel;
    /**
     * Selects the UI language: 0 picks the English strings, 2 the Chinese strings, and any other
     * value the Malay strings. It defaults to 0 when the launch intent carries no extras.
     */
    public int language;
    public boolean networkAvailable;
    public Button registerButton;
    public Button cancelButton;
    /**
     * Fixed to "AndroidSSP" in `onCreate` and sent as the `location` POST parameter.
     */
    public String location;
    /**
     * Filled from the reply's `new` key by `sendRegistration`. Only "1" is treated as a successful
     * new registration.
     */
    public String isNewUser;
    /**
     * Shared between validation and the network reply: `validateForm` stores the first failing
     * field's text here, and `sendRegistration` overwrites it with the server's `msg`.
     */
    public String message;
    public String version = "4.6";
    /**
     * The full URL that `sendRegistration` POSTs to. It is read from the "testurl" intent extra
     * and stays null if the extras are absent.
     */
    public String testUrl;
    public String phone;
    public String promoMessage;
    public String phoneNumber;
    final int retryLimit = 9;
    /**
     * Length of the random padding that `saveCredentials` puts before each password character.
     */
    final int chunkSize = 4;
    /**
     * Created in `onCreate`, shown in `onActivityResult` after the agreement is accepted, and
     * dismissed in `RegisterTask.handleResult`.
     */
    private ProgressDialog progressDialog;
    public InputStream inputStream = null;


    /**
     * Builds a string by cycling through digit, uppercase letter and lowercase letter by position
     * (i % 3). For example, len 4 gives a pattern like "7Kq2": digit, upper, lower, digit. A len
     * of 0 or less returns an empty string.
     */
    public static String randomString(int len) {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        char ch;
        for (int i = 0; i < len; i++) {
            if (i % 3 == 0) {
                ch = '0';
                ch += rnd.nextInt(10);
            } else if (i % 3 == 1) {
                ch = 'A';
                ch += rnd.nextInt(26);
            } else {
                ch = 'a';
                ch += rnd.nextInt(26);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Returns false for null. Otherwise it requires the whole text to match the Android e-mail
     * pattern, not just a part of it.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Reached only from `onActivityResult` after `validateForm` has passed, so the phone field is
     * known to hold at least 10 characters and the substring calls below cannot run past its end.
     */
    private void attemptRegistration() {
        networkAvailable = isNetworkAvailable();
        if (networkAvailable) {
            phone = phoneEditText.getText().toString();
            // Removes a leading "+6", then a leading "6", leaving the local number. For example,
            // "+60123456789" becomes "0123456789", and so does "60123456789". `RegisterTask` later
            // puts a single "6" back in front.
            if (phone.substring(0, 2).equals("+6")) phone = phone.substring(2);
            if (phone.substring(0, 1).equals("6")) phone = phone.substring(1);

            // The IC text is passed untrimmed, while password, e-mail, name and username are
            // trimmed. The date of birth is not passed here; the task's constructor reads it
            // straight from the date fields.
            RegisterTask task = new RegisterTask(this, phone, icEditText.getText().toString(), passwordEditText.getText().toString().trim(), emailEditText.getText().toString().trim(), nameEditText.getText().toString().trim(), usernameEditText.getText().toString().trim());
            //below codes to start new thread execution.
            task.execute(new String[]{""});
            // Disabled so a second tap cannot start a parallel request. `handleResult` enables it
            // again when the task finishes.
            registerButton.setEnabled(false);
        } else {
            //show network failed message here....

            if (language == 0) infoTextView.setText("Network not available. Unable to register.");
            else if (language == 2)
                infoTextView.setText("网络错误. 无法注册.");
            else infoTextView.setText("Rangkaian tidak terdapat. Tidak dapat mendaftar.");
        }

    }

    /**
     * Checks fields in a fixed order: username, phone, IC, password match, e-mail, name, day,
     * month, year. Only the first failure is reported, in both `infoTextView` and a dialog. When
     * all pass, it opens the agreement screen and returns without showing anything.
     */
    public void validateForm() {

        //username checking begin..
        if (usernameEditText.getText().length() < 4) {
            if (language == 0) message = "Please enter a valid login username.";
            else if (language == 2) message = "请输入正确的登录用户名.";
            else message = "Sila masukkan nama log masuk yang sah.";
        } else
        //phone checking begin..
        {
            // Only the length is checked: any 10 or more characters pass, and the restored default
            // "+6" alone fails.
            if (phoneEditText.getText().length() < 10) {
                if (language == 0) message = "Please enter a valid phone number.";
                else if (language == 2) message = "请输入正确的电话号码.";
                else message = "Sila masukkan nombor telefon yang sah.";
            } else
            //id checking begin..
            {
                if (icEditText.getText().length() < 4) {
                    if (language == 0)
                        message = "Please enter at least 4 digits for IC/passport.";
                    else if (language == 2)
                        message = "请输入至少4位数字IC/护照.";
                    else message = "Sila masukkan sekurang-kurangnya 4 digit bagi IC / pasport ";
                } else
                //password checking begin..
                {
                    String pwd1 = passwordEditText.getText().toString();
                    String pwd2 = passwordAgainEditText.getText().toString();
                    if (!pwd1.equals(pwd2)) {
                        if (language == 0)
                            message = "Passwords are mismatched";
                        else if (language == 2)
                            message = "密码不相同";
                        else message = "Kata laluan anda tidak padan";
                    } else
                    //email checking begin..
                    {
                        if (!isValidEmail(emailEditText.getText().toString()) || emailEditText.getText().toString().length() <= 9) {
                            if (language == 0) message = "Please enter a valid e-mail address.";
                            else if (language == 2)
                                message = "请输入正确的电子邮件地址.";
                            else message = "Sila masukkan alamat emel yang sah.";
                        } else
                        //name checking begin..
                        {
                            if (nameEditText.getText().toString().length() <= 3) {
                                if (language == 0) message = "Please enter a valid name.";
                                else if (language == 2)
                                    message = "请输入正确的名称.";
                                else message = "Sila masukkan nama yang sah.";
                            } else
                            //dob checking begin..
                            {
                                // Day, month and year are rejected only when empty or made of
                                // zeros ("0", "00", and for the year also "000" and "0000").
                                // Values such as "45" or "13" get through, since no range is
                                // checked.
                                if (dateEditText.getText().toString().equals("") || dateEditText.getText().toString().equals("0") || dateEditText.getText().toString().equals("00")) {
                                    if (language == 0)
                                        message = "Please enter a valid date of birth.";
                                    else if (language == 2)
                                        message = "请输入正确的出生日期.";
                                    else message = "Sila masukkan tarikh lahir yang sah.";
                                } else {
                                    if (monthEditText.getText().toString().equals("") || monthEditText.getText().toString().equals("0") || monthEditText.getText().toString().equals("00")) {
                                        if (language == 0)
                                            message = "Please enter a valid month of birth.";
                                        else if (language == 2)
                                            message = "请输入正确的出生月份.";
                                        else message = "Sila masukkan bulan lahir yang sah.";
                                    } else {
                                        if (yearEditText.getText().toString().equals("") || yearEditText.getText().toString().equals("0") || yearEditText.getText().toString().equals("00") || yearEditText.getText().toString().equals("000") || yearEditText.getText().toString().equals("0000")) {
                                            if (language == 0)
                                                message = "Please enter a valid year of birth.";
                                            else if (language == 2)
                                                message = "请输入正确的出生年份.";
                                            else message = "Sila masukkan tahun lahir yang sah.";
                                        } else {
                                            Intent intent = new Intent(getApplicationContext(),
                                                    AgreementActivity.class);
                                            // The request code must match the `case 1978` in
                                            // `onActivityResult`, which is where registration
                                            // actually starts once the user accepts.
                                            startActivityForResult(intent, 1978); //1978 just a unique number

                                            return;

                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when a check failed, so `message` holds that check's text.
        infoTextView.setText(message);
        showMessageDialog(message);
    }


    /**
     * Shows `mesage` in a single-button dialog whose title and button text follow `language`. The
     * OK button only closes it.
     */
    public void showMessageDialog(String mesage) {
        final Dialog dialog = new Dialog(activityContext);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        if (language == 0) dialog.setTitle("New Registration");
        else if (language == 2) dialog.setTitle("新注册");
        else dialog.setTitle("Pendaftaran Baru");

        Button btnOK = (Button) dialog.findViewById(R.id.confirmOK);
        TextView text = (TextView) dialog.findViewById(R.id.confirmTextView);
        text.setText(mesage);
        if (language == 0) btnOK.setText("OK");
        else if (language == 2) btnOK.setText("确认");
        else btnOK.setText("OK");


        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A failure to show the dialog is logged rather than thrown, because the result can arrive
        // when the activity can no longer show a window.
        try {
            dialog.show();
        } catch (Exception r) {
            Log.v("Flexi", "Dialog error in menu: " + r.getMessage());
        }
    }

    /**
     * Used only after a successful registration. Unlike `showMessageDialog`, its OK button also
     * stores the credentials and leaves for the login screen.
     */
    public void showDialogAndGoToLogin(String title, String mesage) {
        final Dialog dialog = new Dialog(activityContext);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);

        Button btnOK = (Button) dialog.findViewById(R.id.confirmOK);
        TextView text = (TextView) dialog.findViewById(R.id.confirmTextView);
        text.setText(mesage);
        if (language == 0) btnOK.setText("OK");
        else if (language == 2) btnOK.setText("确认");
        else btnOK.setText("OK");


        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving must happen before `finish()`, because `saveCredentials` reads the
                // username and password straight from this activity's fields.
                saveCredentials();
                Intent intent = new Intent(activityContext, LoginPageActivity.class);
                // `FLAG_ACTIVITY_CLEAR_TOP` brings back an existing login screen instead of
                // stacking a new one on top of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * True only when there is an active network and it reports being connected. A null
     * `NetworkInfo`, as when there is no network, gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }


    /**
     * Stores the trimmed username under "phone" and the padded password under "hidden" in the
     * private "FlexiKey" preferences. Any exception is swallowed, so nothing is saved and no error
     * is shown.
     */
    public void saveCredentials() {
        try {
            String key;
            int chunk;
            int start;

            String value = passwordEditText.getText().toString();
            String hidden = "";
            String pass = value;
            // each password character is prefixed with random padding and the result is stored in reverse order
            for (start = 0; start < pass.length(); start += chunk) {
                key = randomString(chunkSize);
                chunk = 1;
                hidden = key + pass.substring(start, start + chunk) + hidden;
            }
            SharedPreferences.Editor mEditor;
            mEditor = getSharedPreferences("FlexiKey", MODE_PRIVATE).edit();

            key = "phone";
            value = usernameEditText.getText().toString().trim();
            mEditor.putString(key, value);


            key = "hidden";
            value = hidden;
            mEditor.putString(key, value);


            // `commit()` writes synchronously, so the values are on disk before the login screen
            // starts.
            mEditor.commit();
        } catch (Exception r) {
        }

    }

    /**
     * Saves the trimmed form fields under the "_reg" keys so that `restoreFormData` can refill
     * them on the next visit. The two password fields are never stored.
     */
    public void saveFormData() {
        try {
            SharedPreferences.Editor mEditor;
            mEditor = getSharedPreferences("FlexiKey", MODE_PRIVATE).edit();
            String key = "phone_reg";
            String value = phoneEditText.getText().toString().trim();
            mEditor.putString(key, value);

            key = "email_reg";
            value = emailEditText.getText().toString().trim();
            mEditor.putString(key, value);

            key = "name_reg";
            value = nameEditText.getText().toString().trim();
            mEditor.putString(key, value);

            key = "login_reg";
            value = usernameEditText.getText().toString().trim();
            mEditor.putString(key, value);

            key = "ic_reg";
            value = icEditText.getText().toString().trim();
            mEditor.putString(key, value);


            key = "date_reg";
            value = dateEditText.getText().toString().trim();
            mEditor.putString(key, value);

            key = "month_reg";
            value = monthEditText.getText().toString().trim();
            mEditor.putString(key, value);

            key = "year_reg";
            value = yearEditText.getText().toString().trim();
            mEditor.putString(key, value);

            mEditor.commit();

        } catch (Exception r) {
        }

    }

    /**
     * Refills a field from preferences only when it is empty, so values already on screen win over
     * saved ones. Phone is the exception: it is refilled when it has fewer than 5 characters, and
     * defaults to "+6" when nothing is saved.
     */
    public void restoreFormData() {
        try {
            SharedPreferences sharedPref = getSharedPreferences("FlexiKey", MODE_PRIVATE);
            String key = "phone_reg";
            String value = "+6";
            if (phoneEditText.getText().toString().trim().length() < 5) {
                value = sharedPref.getString(key, "+6");
                phoneEditText.setText(value);
            }
            key = "email_reg";
            value = "";
            if (emailEditText.getText().toString().trim().length() < 1) {
                value = sharedPref.getString(key, "");
                emailEditText.setText(value);
            }
            key = "name_reg";
            value = "";
            if (nameEditText.getText().toString().trim().length() < 1) {
                value = sharedPref.getString(key, "");
                nameEditText.setText(value);
            }
            key = "login_reg";
            value = "";
            if (usernameEditText.getText().toString().trim().length() < 1) {
                value = sharedPref.getString(key, "");
                usernameEditText.setText(value);
            }


            key = "ic_reg";
            value = "";
            if (icEditText.getText().toString().trim().length() < 1) {
                value = sharedPref.getString(key, "");
                icEditText.setText(value);
            }

            key = "date_reg";
            value = "";
            if (dateEditText.getText().toString().trim().length() < 1) {
                value = sharedPref.getString(key, "");
                dateEditText.setText(value);
            }

            key = "month_reg";
            value = "";
            if (monthEditText.getText().toString().trim().length() < 1) {
                value = sharedPref.getString(key, "");
                monthEditText.setText(value);
            }

            key = "year_reg";
            value = "";
            if (yearEditText.getText().toString().trim().length() < 1) {
                value = sharedPref.getString(key, "");
                yearEditText.setText(value);
            }

        } catch (Exception r) {
            Log.v("Flexi", "reg load data error: " + r.getMessage());
        }

    }

    public void hideKeyboard(final View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only request code 1978 from `validateForm` is handled. `RESULT_OK` means the user accepted
     * the agreement; any other result only shows a toast, and the form stays as it was.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent i) {
        switch (requestCode) {
            case 1978: {
                if (resultCode == RESULT_OK) {
                    // Sets up and shows the spinner before the task starts, and `handleResult`
                    // dismisses it. The text follows `language`.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (language == 0)
                                progressDialog.setMessage("Registration in progress...");
                            else if (language == 2)
                                progressDialog.setMessage("正在注册...");
                            else
                                progressDialog.setMessage("Pendaftaran sedang dijalankan...");

                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                        }
                    });
                    // When there is no network, this only writes the error to `infoTextView`.
                    attemptRegistration();

                } else {
                    if (language == 0)
                        Toast.makeText(getApplicationContext(), "You have to agree to the terms and conditions to use SMART SELANGOR PARKING", Toast.LENGTH_LONG).show();
                    else if (language == 2)
                        Toast.makeText(getApplicationContext(), "您必须同意SMART SELANGOR PARKING条款和条件", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), "Anda perlu bersetuju dengan terma dan syarat untuk menggunakan SMART SELANGOR PARKING", Toast.LENGTH_LONG).show();


                }
                return;
            }
        }
    }

    /**
     * Back button click
     */
    @Override
    public void onBackPressed() {
        // The form is saved before leaving, so a later visit can refill the fields. The Cancel
        // button goes through this same path.
        saveFormData();
        Intent intent = new Intent(getApplicationContext(), LoginPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Created here, and not at field declaration, because the dialog needs the activity
        // context that `onCreate` provides.
        progressDialog = new ProgressDialog(this);

        //get intent extras data...
        Bundle extras = getIntent().getExtras();
        // Without extras, `language` keeps 0, while `testUrl` and `phoneNumber` stay null.
        if (extras != null) {
            language = extras.getInt("language", 0);
            testUrl = extras.getString("testurl");
            phoneNumber = extras.getString("phone_number");
        }
        location = "AndroidSSP";
        nameLabel = findViewById(R.id.nameLabel);
        phoneLabel = findViewById(R.id.phoneLabel);
        usernameLabel = findViewById(R.id.usernameLabel);
        icLabel = findViewById(R.id.icLabel);
        passwordLabel = findViewById(R.id.passwordLabel1);
        passwordAgainLabel = findViewById(R.id.passwordLabel2);
        emailLabel = findViewById(R.id.emailLabel);
        dobLabel = findViewById(R.id.dobLabel);


        nameEditText = findViewById(R.id.nameEdit);
        phoneEditText = findViewById(R.id.phoneEdit);
        usernameEditText = findViewById(R.id.usernameEdit);
        icEditText = findViewById(R.id.icEdit);
        passwordEditText = findViewById(R.id.passwordEdit1);
        passwordAgainEditText = findViewById(R.id.passwordEdit2);
        emailEditText = findViewById(R.id.emailEdit);
        dateEditText = findViewById(R.id.dateText);
        monthEditText = findViewById(R.id.monthText);
        yearEditText = findViewById(R.id.yearText);

        cancelButton = findViewById(R.id.CancelButton_reg);
        registerButton = findViewById(R.id.RegisterButton_reg);
        infoTextView = findViewById(R.id.infoText_reg);
        titleTextView = findViewById(R.id.titleText);
        noteTextView = findViewById(R.id.infoText2);


        // Set before `restoreFormData`, so a phone number passed in the intent takes priority over
        // a saved "login_reg" username. A null extra leaves the field empty, and the saved value
        // then fills it.
        usernameEditText.setText(phoneNumber);
        restoreFormData();
        //set label text based on language
        if (language == 0) {
            titleTextView.setText("New Registration");
            nameLabel.setText("Full name");
            infoTextView.setText("Please key information above to register. Registration is free.");
            phoneLabel.setText("Phone Number");
            usernameLabel.setText("Login username");
            icLabel.setText("Last 4-digit IC or passport number");
            passwordLabel.setText("Password");
            passwordAgainLabel.setText("Password Again");
            emailLabel.setText("Email address");
            dobLabel.setText("Date of birth");
            cancelButton.setText("Cancel");
            registerButton.setText("Register");
            noteTextView.setText("Note:\nE-mail address is used for parking payment receipt and reset password");

        } else if (language == 2) {
            titleTextView.setText("新注册");
            nameLabel.setText("全名");
            infoTextView.setText("请输入上述信息以免费注册.");

            phoneLabel.setText("电话号码");
            usernameLabel.setText("登录用户名");
            icLabel.setText("最后4位IC或护照号码");
            passwordLabel.setText("密码");
            passwordAgainLabel.setText("再次输入密码");
            emailLabel.setText("电子邮件地址");
            dobLabel.setText("出生日期");
            cancelButton.setText("取消");
            registerButton.setText("注册");
            noteTextView.setText("注意:\n电子邮件地址用于停车付款收据和重设密码");
        } else {
            titleTextView.setText("Pendaftaran Baru");
            nameLabel.setText("Nama penuh");
            infoTextView.setText("Sila masukkan maklumat di atas untuk mendaftar. Pendaftaran adalah percuma.");

            phoneLabel.setText("Nombor Telefon");
            usernameLabel.setText("Nama log masuk");
            icLabel.setText("4 angka terakhir nombor KP atau pasport");
            passwordLabel.setText("Kata laluan");
            passwordAgainLabel.setText("Kata laluan sekali lagi");
            emailLabel.setText("Alamat emel");
            dobLabel.setText("Tarikh lahir");
            cancelButton.setText("Kembali");
            registerButton.setText("Daftar");
            noteTextView.setText("Nota:\nAlamat emel akan digunakan untuk penghantaran resit pakir dan reset kata laluan");

        }

        // Focus starts on the name field, which is where the chain of Enter-key handlers below
        // begins.
        nameEditText.requestFocus();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go back to login page..
                onBackPressed();

            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //validate input before registering..
                validateForm();

            }
        });
        //add key listeners for handling enter button
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            // Each handler below moves focus to the next field on a key-down of Enter or the D-pad
            // centre and consumes the event. The order is name, phone, username, IC, password,
            // password again, then e-mail. Returning false for all other keys leaves normal typing
            // alone.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    nameEditText.clearFocus();
                    phoneEditText.requestFocus();
                    phoneEditText.setCursorVisible(true);

                    return true;
                }
                return false;
            }
        });
        phoneEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    phoneEditText.clearFocus();
                    usernameEditText.requestFocus();
                    usernameEditText.setCursorVisible(true);
                    return true;
                }
                return false;
            }
        });
        usernameEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    usernameEditText.clearFocus();
                    icEditText.requestFocus();
                    icEditText.setCursorVisible(true);
                    return true;
                }
                return false;
            }
        });

        icEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    icEditText.clearFocus();
                    passwordEditText.requestFocus();
                    passwordEditText.setCursorVisible(true);
                    return true;
                }
                return false;
            }
        });

        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    passwordEditText.clearFocus();
                    passwordAgainEditText.requestFocus();
                    passwordAgainEditText.setCursorVisible(true);
                    return true;
                }
                return false;
            }
        });

        passwordAgainEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    passwordAgainEditText.clearFocus();
                    emailEditText.requestFocus();
                    emailEditText.setCursorVisible(true);
                    return true;
                }
                return false;
            }
        });


        emailEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {

                    // Enter in the last field submits the form, just like the Register button.
                    validateForm();

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Initialised while the activity object is built, so it always refers to this activity. The
     * dialogs and the login intent use it as their context.
     */
    final Context activityContext = this;

    /**
     * Runs `sendRegistration` off the UI thread in `doInBackground`, then `handleResult` on the UI
     * thread. Results pass back through the outer activity's `message`, `isNewUser` and
     * `promoMessage` fields and the task's `exception`.
     */
    public class RegisterTask extends AsyncTask {

        Context context = null;
        String phone = "";
        String username = "";
        String ic = "";
        String email = "";
        String name = "";
        String password = "";
        Exception exception=null;
        String dob = "";

        /**
         * Captures all form values when the task is created, so edits made while the request is
         * running do not change what gets sent.
         */
        RegisterTask(Context cntx, String phoneText, String icText, String passwordText, String emailText, String nameText, String usernameText) {
            context = cntx;
            // Every sent value except name and dob gets a leading "6": phone, username, password,
            // IC and e-mail. For example, phone "0123456789" is sent as "60123456789".
            phone = "6" + phoneText;
            username = "6" + usernameText;
            password = "6" + passwordText;
            ic = "6" + icText;
            email = "6" + emailText;
            name = nameText;
            // Built as year-month-day from the raw text, with no zero padding. For example, day
            // "7", month "5", year "1990" gives "1990-5-7".
            dob = yearEditText.getText().toString() + "-" + monthEditText.getText().toString() + "-" + dateEditText.getText().toString();
        }

        /**
         * Sends the form as a URL-encoded POST body and parses the JSON reply. Every failure along
         * the way is stored in `exception` instead of being thrown, and the method always returns
         * true. Callers must therefore check `exception`, not the return value.
         */
        protected Boolean sendRegistration(String... params) {

            try {
                String link = testUrl;
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Waits up to 15 s to connect and 10 s for each read. A timeout throws, and the
                // error ends up in `exception`.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // `Uri.Builder` percent-encodes each value, and `getEncodedQuery` below yields the
                // `key=value&...` string used as the request body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("phone", phone)
                        .appendQueryParameter("id", username)
                        .appendQueryParameter("pass", password)
                        .appendQueryParameter("dob", dob)
                        .appendQueryParameter("test", "2")
                        .appendQueryParameter("secret", ic)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("email", email)
                        .appendQueryParameter("name", name)
                        .appendQueryParameter("version", version)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("agree", "yes")
                        .appendQueryParameter("check_promo", "yes");

                // Produces the `key=value&...` string with every value percent-encoded, ready to
                // write as the request body.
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
                String result = "";

                // Any status other than 200 leaves `result` empty. The JSON slicing below then
                // throws, so the user sees the "unable to reach server" text, not a server
                // message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                    br.close();
                } else {
                    result = "";
                }
                conn.disconnect();

                // keep only the JSON object part of the response
                result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);

                // Parsed from the part of the reply between the first "{" and the last "}". If any
                // of `promo_msg`, `msg` or `new` is missing, `getString` throws and the case is
                // treated like a network failure.
                JSONObject jObject = new JSONObject(result);
                promoMessage = jObject.getString("promo_msg");
                message = jObject.getString("msg");
                isNewUser = jObject.getString("new");

            } catch (Exception e) {
                exception = e;

            }

            return true;
        }

        /**
         * Runs on the UI thread. It enables the Register button again and dismisses the spinner on
         * every path. On success it moves to login only when `isNewUser` is "1"; otherwise it
         * shows the server's `msg` both inline and in a dialog.
         */
        protected void handleResult(Boolean result) {

            registerButton.setEnabled(true);
            if (exception != null) {

                if (language == 0)
                    infoTextView.setText("Unable to reach server. Please try again.");
                else if (language == 2)
                    infoTextView.setText("网络错误. 请再试一次.");
                else infoTextView.setText("Rangkaian tidak dapat dihubungi. Sila cuba lagi.");
                progressDialog.dismiss();

            } else {
                //server reached..
                progressDialog.dismiss();
                // Checked only when no exception occurred, since a completed parse is what sets
                // `isNewUser`.
                if (isNewUser.equals("1")) {

                    showDialogAndGoToLogin("SMART SELANGOR PARKING", message);

                } else {
                    //stop the progressbar and show error message here...
                    infoTextView.setText(message);
                    showMessageDialog(message);
                }

            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The task is executed with a `String[]`, which is why this cast holds.
            return sendRegistration((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            // `sendRegistration` always returns a `Boolean`, so this cast holds. `handleResult`
            // ignores the value and checks `exception` instead.
            handleResult((Boolean) result);
        }
    }
}
