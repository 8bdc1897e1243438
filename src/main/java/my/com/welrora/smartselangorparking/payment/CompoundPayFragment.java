/*
 * Runs a compound lookup and payment screen: the user enters or scans a compound number, and a
 * background POST to the configured URL returns its status, vehicle details and picture server.
 * bindViews wires every button after loadPreferences fills the shared fields from the "FlexiKey"
 * preferences. Lookups and payments both go through LookupTask, differing only in paymentFlag. The
 * task writes the response into shared fields that onPostExecute then turns into labels, buttons
 * and dialogs. The camera permission result and the scanner activity both use request code 1909
 * and feed back through onRequestPermissionsResult and onActivityResult.
 */
package my.com.welrora.smartselangorparking.payment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import my.com.welrora.smartselangorparking.CompoundPayActivity;
import my.com.welrora.smartselangorparking.MainActivity;
import my.com.welrora.smartselangorparking.PhotoActivity;
import my.com.welrora.smartselangorparking.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CompoundPayFragment extends Fragment {
    /**
     * Spinner overlay that showLoading fades in and out; it is assigned in bindViews, so
     * showLoading must not run before the view is built.
     */
    private View loadingView;
    /**
     * Shows or hides the spinner. On API 13 and above it sets visibility first so a fade-in is
     * visible, then animates alpha and sets visibility again when the animation ends, so a
     * fade-out leaves the view GONE.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showLoading(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                // The platform's short animation duration, so the fade matches other system
                // transitions.
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
                loadingView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }catch (Exception e) {
                // Errors here, for example getResources on a detached fragment, are only logged
                // and the spinner is left as it was.
                Log.v("Flexi", "Exception in receipt loading icon");
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * State shared between the UI handlers and LookupTask. summonCompound holds "No" unless a
     * compound number was stored under "from_summon", and emptyValue is not read in this class.
     */
    public String phoneNumber, message, compoundNumber, vehicleNumber, emptyValue = "Empty", summonCompound = "No";
    /**
     * picServer, compoundInfo, compoundNumber and the related fields below are filled from the
     * server's JSON in LookupTask.doInBackground and read later on the UI thread.
     */
    public String picServer, testUrl, compoundInfo, location;
    /**
     * paymentFlag is "Yes" only for a submitPayment request. status starts as "0", and topup set
     * to "Yes" by the server makes the dialog's OK button open MainActivity.
     */
    public String paymentFlag, secret, status = "0", topup = "No";
    /**
     * Always false here; saveScanStarted writes it to preferences each time the view is created.
     */
    public boolean scanStarted = false;
    public String scannedCode, responseBody, responseMessage, compoundPayment;
    public String title, compoundText, pbtChosen;
    public TextView infoText, nameView, phoneView, compoundLabel, vehicleNumLabel;
    public EditText addressEdit, compoundEdit, icEdit;
    public ImageButton enterButton;
    /**
     * 0 selects the English strings, 2 the Chinese ones and any other value the _bm resources, in
     * every branch of this class.
     */
    public int language;
    public Button scanButton, pictureButton, payButton;
    /**
     * Loaded from "camera_allowed", forced true below API 23, and updated from the permission
     * result.
     */
    public boolean cameraAllowed;
    /**
     * Created with the view; LookupTask only dismisses it and never shows it.
     */
    private ProgressDialog progressDialog;
    /**
     * Builds the layout, clears the stored scanStarted flag, then binds views. bindViews needs the
     * inflated view because loadPreferences writes into its text fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pay_compound, container, false);
        progressDialog = new ProgressDialog(getActivity());
        saveScanStarted();
        bindViews(getActivity(), view);
        return view;
    }

    /**
     * Handles the scanner activity's result. The scanned code is placed in the field and looked up
     * at once, as a lookup and not a payment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads language, credentials and URL so the lookup and the dialog text use current
        // settings.
        loadPreferences();
        if(requestCode == 1909 && resultCode == Activity.RESULT_OK){
            showLoading(true);
            //Get the scanned result
            paymentFlag = "No";
            // The scanner returns its result in the "code" extra; data is only read when the
            // result is RESULT_OK.
            scannedCode = data.getStringExtra("code");
            compoundEdit.setText(scannedCode);
            Log.v("Flexi", "Scanned result " + scannedCode);
            // The scan result goes straight to a lookup without the 250 ms delay and length check
            // of lookupWithDelay.
            new LookupTask(getActivity(), scannedCode).execute("");
        }
        // RESULT_CANCELED is checked for every request code. topup is reset so that
        // closing this dialog never jumps to MainActivity.
        if(resultCode == Activity.RESULT_CANCELED) {
            //Scan canceled
            topup = "No";
            String infoTitle, infoMsg;
            // Picks the dialog title and message for the current language.
            if(language == 0){
                infoTitle = "Info";
                infoMsg = getActivity().getString(R.string.scan_canceled);
            }
            else if(language == 2){
                infoTitle = "信息";
                infoMsg = getActivity().getString(R.string.scan_canceled_cn);
            }
            else {
                infoTitle = "Info";
                infoMsg = getActivity().getString(R.string.scan_canceled_bm);
            }
            showDialog(getActivity(), infoTitle, infoMsg);
        }
    }

    /**
     * Records the camera permission answer for request 1909 and stores it. Other request codes go
     * to the superclass.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1909) {
            // With several permissions the last one decides cameraAllowed; checkCameraPermission
            // only ever requests CAMERA, so there is one entry.
            for(int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                shouldShowRequestPermissionRationale(permission);
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("Flexi", "Permission Granted: " + permissions[i]);
                    cameraAllowed = true;
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.v("Flexi", "Permission` Denied: " + permissions[i]);
                    cameraAllowed = false;
                }
            }
            // Persisted so that loadPreferences sees the same value next time.
            saveCameraAllowed();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Looks up every view, applies the language texts, hides the result widgets and attaches click
     * handlers. Finally it asks for camera permission and, if a compound number came from a
     * summons, looks it up at once.
     */
    public void bindViews(final Context context, View view){
        loadingView = view.findViewById(R.id.login_progress);
        infoText = view.findViewById(R.id.infoText);
        compoundLabel = view.findViewById(R.id.compoundLabel);
        vehicleNumLabel = view.findViewById(R.id.vehicleNumLabel);
        pictureButton = view.findViewById(R.id.pictureButton);
        scanButton = view.findViewById(R.id.buttonScanQR);
        payButton = view.findViewById(R.id.payButton);
        enterButton = view.findViewById(R.id.enterButton);
        compoundEdit = view.findViewById(R.id.compoundEdit);
        nameView = view.findViewById(R.id.nameEdit);
        icEdit = view.findViewById(R.id.icEdit);
        phoneView = view.findViewById(R.id.phoneEdit);
        addressEdit = view.findViewById(R.id.addressEdit);
        vehicleNumLabel.setMovementMethod(new ScrollingMovementMethod());
        // The scan handler calls startActivityForResult on this fragment, not the activity, so the
        // 1909 result is delivered to this fragment's onActivityResult.
        final CompoundPayFragment owner = this;

        // Must follow the findViewById calls above, because loadPreferences sets text on nameView,
        // phoneView, icEdit and addressEdit.
        loadPreferences();
        //Set language for different languages
        if(language == 0){
            scanButton.setText(getString(R.string.scan_barcode));
            pictureButton.setText(R.string.picture);
            payButton.setText(R.string.pay);
            infoText.setText(compoundText);
            icEdit.setHint(R.string.icnumber);
            addressEdit.setHint(R.string.address);
            compoundEdit.setHint(R.string.compound_car);
        }
        else if(language == 2) {
            scanButton.setText(getString(R.string.scan_barcode_cn));
            pictureButton.setText(R.string.picture_cn);
            payButton.setText(getString(R.string.pay_cn));
            infoText.setText(compoundText);
            icEdit.setHint(R.string.icnumber_cn);
            addressEdit.setHint(R.string.address_cn);
            compoundEdit.setHint(R.string.compound_car_cn);
        }
        else {
            scanButton.setText(getString(R.string.scan_barcode_bm));
            pictureButton.setText(R.string.picture_bm);
            payButton.setText(R.string.pay_bm);
            infoText.setText(compoundText);
            icEdit.setHint(R.string.icnumber_bm);
            addressEdit.setHint(R.string.address_bm);
            compoundEdit.setHint(R.string.compound_car_bm);
        }
        // Result widgets stay hidden until a lookup succeeds; onPostExecute decides which ones to
        // show.
        compoundLabel.setVisibility(View.INVISIBLE);
        vehicleNumLabel.setVisibility(View.INVISIBLE);
        pictureButton.setVisibility(View.INVISIBLE);
        payButton.setVisibility(View.INVISIBLE);

        // Preferences are reloaded before each manual lookup so the request carries the latest
        // credentials and URL.
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                loadPreferences();
                lookupWithDelay(getActivity());
            }
        });

        // Opens the scanner activity only when CAMERA is already granted. Otherwise it explains
        // the problem and asks for the permission again.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                int hasCameraPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                int requestCode = 1909;
                Log.v("Flexi", "Request code in fragment is " + requestCode);
                Log.v("Flexi", "Has permission: " + hasCameraPermission);
                if(hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), CompoundPayActivity.class);
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("language", language);
                    intent.putExtra("secret", secret);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("testurl", testUrl);
                    intent.putExtra("location", location);
                    // CLEAR_TOP removes any scanner instance already above it, so only one is on
                    // the back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    owner.startActivityForResult(intent, requestCode);
                }
                else {
                    String infoTitle, infoMsg;
                    if(language == 0){
                        infoTitle = "No permission";
                        infoMsg = getString(R.string.camera_error);
                    }
                    else if(language == 2) {
                        infoTitle = "没有权限";
                        infoMsg = getString(R.string.camera_error_cn);
                    }
                    else {
                        infoTitle = "Tiada kebenaran";
                        infoMsg = getString(R.string.camera_error_bm);
                    }
                    showDialog(getActivity(), infoTitle, infoMsg);
                    // The request is made after the dialog is shown; a grant then lets the next
                    // tap on the scan button start the scanner.
                    checkCameraPermission();
                }
            }
        });

        vehicleNumLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                hideKeyboard(view);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                submitPayment(getActivity());
            }
        });

        pictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                openPhotoActivity(getActivity());
            }
        });

        // Runtime permission requests exist from API 23; older versions grant CAMERA at install,
        // which loadPreferences reflects by forcing cameraAllowed true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkCameraPermission();
        }

        // A value other than "No" under "from_summon" is treated as a compound number to fill in
        // and look up as soon as the view is bound.
        if(!summonCompound.equals("No")){
            compoundEdit.setText(summonCompound);
            lookupWithDelay(context);
        }
    }

    /**
     * Shows a one-button message dialog. Its OK button also carries the top-up path: when the last
     * lookup set topup to "Yes", the current compound number is saved as the summons value and
     * MainActivity is opened before the dialog closes.
     */
    public void showDialog(final Context context, String title, String message){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button confirmOK = dialog.findViewById(R.id.confirmOK);
        TextView confirmText = dialog.findViewById(R.id.confirmTextView);
        confirmText.setText(message);
        if(language == 2){
            confirmOK.setText("确认");
        }
        else {
            confirmOK.setText("OK");
        }
        confirmOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(topup.equals("Yes")){
                    // Saving the compound number under "from_summon" means the next bindViews of
                    // this fragment fills it in and looks it up again automatically.
                    summonCompound = compoundEdit.getText().toString();
                    savePreferences();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("language", language);
                    intent.putExtra("title", "");
                    intent.putExtra("message", "");
                    intent.putExtra("secret", secret);
                    intent.putExtra("testurl", testUrl);
                    intent.putExtra("location", location);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Requests CAMERA with code 1909 only when it is not granted. The list stays empty otherwise,
     * so no request is made.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkCameraPermission(){
    int hasCameraPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
    List<String> permissions = new ArrayList<>();
    int REQUEST_CODE_CAM = 1909;
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!permissions.isEmpty()) {
            requestPermissions( permissions.toArray(new String[permissions.size()]), REQUEST_CODE_CAM);
        }
    }

    /**
     * Loads the fragment's shared fields from "FlexiKey" and fills the profile fields. Any
     * exception, for example a null activity or unbound views, is logged and leaves the remaining
     * fields at their earlier values.
     */
    public void loadPreferences(){
        //Read from preferences
        try{
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            cameraAllowed = settings.getBoolean("camera_allowed", false);
            nameView.setText(settings.getString("name", ""));
            phoneView.setText(settings.getString("phone_number", ""));
            compoundPayment = settings.getString("compoundPayment", "0");
            pbtChosen = settings.getString("PbtChosen", "SMART SELANGOR PARKING");
            icEdit.setText(settings.getString("ic_num", ""));
            addressEdit.setText(settings.getString("address", ""));
            compoundText = settings.getString("compoundText", "");
            summonCompound = settings.getString("from_summon", "No");
            // Below API 23 the stored flag is ignored because the permission is granted at
            // install.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                cameraAllowed = true;
            }

            // The stored "phone" value gets a "6" prefix, so "123" becomes "6123"; an empty value
            // gives just "6".
            phoneNumber =  "6" + settings.getString("phone", "");
            language = settings.getInt("lang", 0);
            message = settings.getString("message", "");
            title = settings.getString("title", "");
            testUrl = settings.getString("testurl", "");
            location = settings.getString("location", "Selangor");
            // The "hidden" value is stored with extra characters; only indexes 4, 9, 14 and so on
            // are kept, each prepended, so the kept characters end up reversed.
            String hiddenSecret = settings.getString("hidden", "");
            secret = "";
            //read every fifth char, in reverse order
            for(int i = 0; i < hiddenSecret.length(); i++) {
                // Example with "abcdefghij": i=4 gives "e", i=9 prepends "j", giving "je" and then
                // "6je" after the prefix below. A value shorter than five characters yields just
                // "6".
                if(i%5 == 4) secret = hiddenSecret.substring(i,i+1) + secret;
            }
            secret =  "6" + secret;
        }catch (Exception e){
            Log.v("Flexi", "Exception in readlog pay compound: " + e.getMessage());
        }
    }

    /**
     * Writes cameraAllowed synchronously with commit; any failure is silently ignored.
     */
    public void saveCameraAllowed(){
        try{
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("camera_allowed", cameraAllowed);
            editor.commit();
        }catch (Exception e){

        }
    }

    /**
     * Writes scanStarted, which is always false at this point, so the stored flag is reset
     * whenever the view is created.
     */
    public void saveScanStarted(){
        try{
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("scanStarted", scanStarted);
            editor.commit();
        }catch (Exception e){

        }
    }

    /**
     * Stores the picture folder from the last response, the user's IC number and address, the
     * summons value and the compound number shown in the field. Write errors are ignored.
     */
    public void savePreferences(){
        try{
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("strPicServer_folder", picServer);
            editor.putString("ic_num", icEdit.getText().toString());
            editor.putString("address", addressEdit.getText().toString());
            editor.putString("from_summon", summonCompound);
            editor.putString("compound_number", compoundEdit.getText().toString());
            editor.commit();
        }
        catch (Exception e){

        }
    }
    /**
     * Opens the photo screen for the compound and vehicle returned by the last lookup; "image" is
     * always "1" and "title" is empty.
     */
    public  void openPhotoActivity(Context context){
        //Open the photo activity
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("language", language);
        intent.putExtra("secret", secret);
        intent.putExtra("title", "");
        intent.putExtra("message", message);
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        intent.putExtra("compound_number", compoundNumber);
        intent.putExtra("image", "1");
        intent.putExtra("carNum", vehicleNumber);
        startActivity(intent);
    }
    /**
     * Checks that the IC number has at least 6 characters and the address at least 10, toasting
     * the first failure. Only when both pass does it send a payment request for the number in the
     * field.
     */
    public void submitPayment(Context context){
        String toastMessage = "Invalid IC number";
        if(icEdit.getText().toString().length() < 6){
            if(language == 0) toastMessage = "Invalid IC number";
            else if(language == 2) toastMessage = "身份证号码不正确";
            else toastMessage = "Nombor KP tidak sah";
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        }
        else if(addressEdit.getText().toString().length() < 10){
            if(language == 0) toastMessage = "Invalid address";
            else if(language == 2) toastMessage = "地址不正确";
            else toastMessage = "Alamat tidak sah";
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        }
        else {
            showLoading(true);
            // The button is disabled while the request runs and re-enabled in onPostExecute, so a
            // double tap sends one payment.
            payButton.setEnabled(false);
            paymentFlag = "Yes";
            new LookupTask(context, compoundEdit.getText().toString()).execute("");
        }
    }
    /**
     * Plays the zoom animation on the enter button, then validates and starts a lookup 250 ms
     * later on the main thread.
     */
    public void lookupWithDelay(final Context context){
        Animation zoomAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom);
        enterButton.startAnimation(zoomAnimation);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String toastMessage;
                // Needs at least 2 characters; a single character or an empty field only shows the
                // invalid-number toast.
                if(compoundEdit.getText().toString().length() > 1) {
                    showLoading(true);
                    paymentFlag = "No";
                    new LookupTask(context, compoundEdit.getText().toString()).execute("");
                }
                else{
                    if(language == 0) toastMessage = "Invalid compound number";
                    else if(language == 2) toastMessage = "罚款号码不正确";
                    else toastMessage = "Nombor kompaun tidak sah";
                    Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
                }

            }
        }, 250);
    }
    /**
     * Hides the soft keyboard for the window holding the given view; a null view does nothing.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Posts one lookup or payment request and applies the reply to the screen. doInBackground runs
     * off the UI thread and stores results in the outer fields; onPostExecute reads them on the UI
     * thread.
     */
    public class LookupTask extends AsyncTask<String, String, Boolean> {
        Context context = null;
        String code = "";
        /**
         * Current time in whole seconds, fixed when the task is created.
         */
        String token =  String.valueOf(System.currentTimeMillis()/1000);
        /**
         * IC number and address are read from the fields when the task is built on the UI thread,
         * since doInBackground must not touch views.
         */
        String icNumber = icEdit.getText().toString();
        String address = addressEdit.getText().toString();
        Exception exception = null;
        LookupTask(Context context, String code){
            this.context = context;
            // Trimming means "  ABC123 " is sent as "ABC123".
            this.code = code.trim();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Any failure from here, such as a bad or empty testUrl, a timeout or malformed
                // JSON, is caught below and stored in exception.
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Request body is form-encoded; payment carries paymentFlag, so the same call
                // serves both lookups and payments.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("pass", secret)
                        .appendQueryParameter("code", code)
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("payment", paymentFlag)
                        .appendQueryParameter("ic_number", icNumber)
                        .appendQueryParameter("address", address)
                        .appendQueryParameter("enableCompound", compoundPayment)
                        .appendQueryParameter("test", "4");
                // getEncodedQuery gives the "a=1&b=2" form without a leading "?", matching a form
                // POST body.
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                int responseCode=conn.getResponseCode();
                // A non-200 response leaves the body empty; indexOf then returns -1, substring
                // throws, and the catch records it, so the network-error toast is shown.
                responseBody = "";
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBody += line;
                    }
                    br.close();
                }
                else{
                    responseBody = "";
                }
                conn.disconnect();
                // Keeps only the text from the first "{" to the last "}", so text before or after
                // the JSON object is ignored.
                int trimmedAt = responseBody.indexOf("{");
                int trimmedTo = responseBody.lastIndexOf("}");
                JSONObject jsonResponse = new JSONObject(responseBody.substring(trimmedAt, (trimmedTo + 1)));
                try {
                    // Fields are assigned in order; if a key is missing the earlier ones keep
                    // their new values and the later ones keep those of the previous response.
                    status = jsonResponse.getString("status");
                    compoundNumber = jsonResponse.getString("compound_number");
                    vehicleNumber = jsonResponse.getString("vehicle_number");
                    compoundInfo = jsonResponse.getString("compound_info");
                    picServer = jsonResponse.getString("picServer");
                    responseMessage= jsonResponse.getString("msg");
                    topup = jsonResponse.getString("topup");

                } catch (JSONException e) {
                    exception = e;
                    Log.v("Flexi", "Error1: " + e + ":" + jsonResponse);
                }

            }catch (Exception e) {
                exception = e;
                Log.v("Flexi", "Error2: " + e.getMessage());
            }
            // Always true; success or failure is signalled through the exception field.
            return true;
        }
        @Override
        protected void onPostExecute (final Boolean result) {
            showLoading(false);
            payButton.setEnabled(true);
            try{
                progressDialog.dismiss();
            }catch (Exception e){
                Log.v("Flexi", "Progress dialog error: " + e.getMessage());
            }
            // Any stored exception, including a JSON parse error, is reported as a network error.
            if (exception != null) {
                Log.v("Flexi", "Exception: " + exception.getMessage());
                String message;
                if(language == 0) message = "Network error. Please check your internet connectivity.";
                else if(language == 2) message = "网络错误. 请检查您的互联网连接.";
                else message = "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.";
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.show();
            }
            else if(status.equals("Invalid Compound Number") || status.equals("Nombor Kompaun Tidak Sah") || status.equals("不正确的惩罚号码")){
                compoundLabel.setVisibility(View.VISIBLE);
                compoundLabel.setText(status);
                vehicleNumLabel.setVisibility(View.INVISIBLE);

            }
            else{
                // The field is replaced with the number the server returned and saved, along with
                // the new picture folder.
                compoundEdit.setText(compoundNumber);
                savePreferences();
                compoundLabel.setVisibility(View.VISIBLE);
                compoundLabel.setText(status);
                vehicleNumLabel.setVisibility(View.VISIBLE);
                vehicleNumLabel.setText(compoundInfo);
                // The pay button appears only when the status contains the unpaid wording in one
                // of the three languages.
                if(status.contains("Unpaid") || status.contains("Belum bayar") || status.contains("没有付款")){
                    payButton.setVisibility(View.VISIBLE);
                    if(language == 0) payButton.setText(R.string.pay);
                    else if(language == 2) payButton.setText(getString(R.string.pay_cn));
                    else payButton.setText(R.string.pay_bm);
                }
                else payButton.setVisibility(View.INVISIBLE);
                // An empty picServer means no photo, so the picture button stays hidden.
                if(picServer.equals("")) pictureButton.setVisibility(View.INVISIBLE);
                else {
                    if(language == 0) pictureButton.setText(R.string.picture);
                    else if(language == 2) pictureButton.setText(getString(R.string.picture_cn));
                    else pictureButton.setText(R.string.picture_bm);
                    pictureButton.setVisibility(View.VISIBLE);
                }
                // Messages of five characters or fewer are treated as empty and no dialog is
                // shown; when topup is "Yes", this dialog's OK button leads to MainActivity.
                if(responseMessage.length() > 5) {
                    if(language == 0){
                        showDialog(getActivity(), "Status", responseMessage);
                    }
                    else if(language == 2){
                        showDialog(getActivity(), "信息", responseMessage);
                    }
                    else {
                        showDialog(getActivity(), "Status", responseMessage);
                    }
                }
            }
        }
    }
}
