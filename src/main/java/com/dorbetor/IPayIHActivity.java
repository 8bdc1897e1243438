/*
 * Hosts a payment page in a WebView. onCreate reads a payment, a result delegate and a method code
 * from the launching intent, then loadPaymentPage collects device and app details, joins them with
 * the payment fields into a form string, encrypts it and posts it to the payment address. The page
 * answers through a JavaScript bridge named cpjs, whose ActivateNextScreen call reaches
 * handleResult; handleResult parses the reply into the response fields, calls one delegate
 * callback and finishes. loadPaymentPage may return early to ask for phone permissions and is then
 * called again from onRequestPermissionsResult, so it can run twice per instance.
 */
package com.dorbetor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.res.AppResources;
import com.dorbetor.util.UrlHelper;
import com.dorbetor.constants.ConnectAddress;
import com.dorbetor.web.PaymentWebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

import org.apache.http.util.EncodingUtils;

public class IPayIHActivity extends Activity {
    /**
     * Tag for the Log.d calls here and the logcat filter used by writeLogToFile.
     */
    private static final String logTag = IPayIHActivity.class.getSimpleName();
    /**
     * Loaded by reflection in loadPaymentPage so its static get(key, default) can be called.
     */
    private static final String systemPropertiesClassName = "android.os.SystemProperties";
    /**
     * Request code of the single combined permission request; its branch in
     * onRequestPermissionsResult rebuilds the page whatever the answer.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    private static final int REQUEST_READ_SMS = 2;
    private static final int REQUEST_READ_PHONE_NUMBERS = 3;
    /**
     * Set before the permission request, so the second pass through loadPaymentPage goes on to
     * build the page instead of asking again.
     */
    private boolean permissionsRequested;
    IPayIHPayment payment;
    public static IPayIH hostSdk;
    /**
     * Receives every outcome; handleResult and reportConnectionError call it without a null check,
     * so the intent must carry it.
     */
    private IPayIHResultDelegate resultDelegate;
    /**
     * Read from the intent with 0 as the default, the only value getPaymentUrl maps to an address.
     */
    private int paymentMethod;
    /**
     * Response fields start empty and are only overwritten by keys present in a reply, so a
     * callback gets "" for any key the page left out.
     */
    private String refNo = "";
    private String amount = "";
    private String remark = "";
    private String transId = "";
    private String authCode = "";
    private String status = "";
    private String errorDesc = "";
    private String reserved1 = "";
    private String reserved2 = "";
    private String ccName = "";
    private String ccNo = "";
    private String bankName = "";
    private String country = "";

    /**
     * Gives the POST address for method 0 and an empty string for any other value.
     */
    private String getPaymentUrl(int paymentMethod) {
        switch (paymentMethod) {
            case 0: //all
                return ConnectAddress.getPaymentPOSTAddr ();
        }
        return "";
    }

    // Parses the "Key:Value;Key:Value;..." response sent from the payment page.
    private void parseResponse(String responseData) {
        // Splits on every semicolon, then each pair on colons; only the text between the first and
        // second colon is kept, so "Remark:a:b" stores "a" and a pair with no colon stores "".
        String[] fields = responseData.split(";");
        for (int i = 0; i < fields.length; i++) {
            String[] keyValue = fields[i].split(":");
            String value = "";
            if (keyValue.length > 1) {
                value = keyValue[1];
            }
            // Keys match ignoring case and unknown keys are skipped; e.g. "RefNo:A1;status:1;X:9"
            // sets refNo to A1 and status to 1 and leaves every other field as it was.
            if (keyValue[0].toString().equalsIgnoreCase("RefNo")) {
                this.refNo = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("Amount")) {
                this.amount = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("Remark")) {
                this.remark = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("TransId")) {
                this.transId = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("AuthCode")) {
                this.authCode = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("Status")) {
                this.status = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("ErrDesc")) {
                this.errorDesc = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("CCName")) {
                this.ccName = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("CCNo")) {
                this.ccNo = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("S_bankname")) {
                this.bankName = value;
            } else if (keyValue[0].toString().equalsIgnoreCase("S_country")) {
                this.country = value;
            }
        }
    }

    /**
     * With no intent all three stay unset; a missing payment extra leaves payment null, which
     * loadPaymentPage answers with a dialog instead of a post.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent ();
        if (intent != null) {
            this.payment = (IPayIHPayment) intent.getSerializableExtra ("com.dorbetor.android.IPAY_PAYMENT");
            this.resultDelegate = (IPayIHResultDelegate) intent.getSerializableExtra ("com.paypal.android.RESULT_DELEGATE");
            this.paymentMethod = intent.getIntExtra ("com.dorbetor.android.IPAY_METHOD", 0);
        }
    }

    /**
     * Lets the bridge's print call, which arrives off the UI thread, hand its data to a
     * ScriptRunnable run on the UI thread.
     */
    final void showOnUiThread(final String data) {
        runOnUiThread (new ScriptRunnable (this, data));
    }

    private void loadPaymentPage() {

        // Cookies are cleared before anything loads, so the page starts without cookies left in
        // the shared cookie store.
        CookieSyncManager.createInstance (this);
        CookieManager.getInstance ().removeAllCookie ();

        String installSource = getPackageManager ().getInstallerPackageName (getPackageName ());
        String strIMEI = "";
        String strIMSI = "";
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        String andoirdId = Settings.Secure.getString (getContentResolver (), Settings.Secure.ANDROID_ID);
        String strSerial1 = null;
        String strSerial2 = null;
        String strMACAddress = null;
        String strLine1Number = null;
        String strSimSerial = null;
        try {

            // Any exception in this block skips the rest of it and leaves the later values null;
            // they become "na" when the payload is built.
            Class systemPropertiesClass = Class.forName (systemPropertiesClassName);
            Method getMethod = systemPropertiesClass.getMethod ("get", String.class, String.class);
            // Both lookups read the same property and differ only in the default returned when it
            // is unset: Build.UNKNOWN here, "Unknown" below.
            strSerial1 = (String) getMethod.invoke (systemPropertiesClass, "ro.serialno", Build.UNKNOWN);

            Method getMethodDef = systemPropertiesClass.getMethod ("get", String.class, String.class);
            strSerial2 = (String) getMethodDef.invoke (systemPropertiesClass, new Object[] { "ro.serialno", "Unknown" });

            WifiManager manager = (WifiManager) this.getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
            strMACAddress = manager.getConnectionInfo ().getMacAddress ();

            // The request happens only when none of the three permissions is granted and none has
            // been asked for yet; if any one is granted, the line number and SIM serial are read
            // below instead.
            if (!permissionsRequested &&
                    ActivityCompat.checkSelfPermission (this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission (this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission (this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                // The three are asked once, in one request: the page is built from
                // onRequestPermissionsResult once the user answers, granted or not.
                permissionsRequested = true;
                ActivityCompat.requestPermissions (this,
                        new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                                Manifest.permission.READ_PHONE_NUMBERS },
                        REQUEST_READ_PHONE_STATE);
                return;
            } else {
                strLine1Number = telephonyManager.getLine1Number ();
                strSimSerial = telephonyManager.getSimSerialNumber ();
            }


        } catch (Exception ex) {
            ex.printStackTrace ();
        }

        // Builds the view tree top to bottom: toolbar, a hidden indeterminate progress bar, a
        // 200x200 logo 300 pixels down, a waiting message, then the WebView filling the rest.
        LinearLayout mainLayout = new LinearLayout (this);
        mainLayout.setOrientation (LinearLayout.VERTICAL);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams (lp);

        LayoutInflater li = LayoutInflater.from (IPayIHActivity.this);
        int layoutId = AppResources.Layout.tool_bar; //R.layout.tool_bar
        Toolbar toolBar = (Toolbar) li.inflate (layoutId, null, false);

        int iconId = AppResources.Id.iv_back; //R.id.iv_back
        ImageView iconIv = (ImageView) toolBar.findViewById (iconId);

        mainLayout.addView (toolBar);
        // The back icon inside the inflated toolbar gets a BackClickListener bound to this
        // activity.
        iconIv.setOnClickListener (new BackClickListener (IPayIHActivity.this));

        ProgressBar progressBar = new ProgressBar (this, null, android.R.attr.progressBarStyleHorizontal);

        progressBar.setIndeterminate (true);
        LinearLayout.LayoutParams pbParam = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams (pbParam);


        mainLayout.addView (progressBar);
        progressBar.setVisibility (View.GONE);

        LinearLayout.LayoutParams ivParam = new LinearLayout.LayoutParams (200, 200);
        ivParam.setMargins (0, 300, 0, 0);
        ivParam.gravity = Gravity.CENTER;


        ImageView logoIv = new ImageView (this);
        logoIv.setLayoutParams (ivParam);
        logoIv.setImageDrawable (this.getResources ().getDrawable (AppResources.Drawable.ic_ipay));  //R.drawable.ic_ipay
        mainLayout.addView (logoIv);


        LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParam.setMargins (0, 20, 0, 0);
        tvParam.gravity = Gravity.CENTER;
        TextView msgTv = new TextView (this);
        msgTv.setLayoutParams (tvParam);
        msgTv.setGravity (Gravity.CENTER);
        msgTv.setText ("Your request is in process...");
        msgTv.setTextSize (18);
        mainLayout.addView (msgTv);


        WebView payWebView = new WebView (this);
        lp = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        payWebView.setLayoutParams (lp);
        payWebView.setId (UrlHelper.generateViewId ());

        // Scale 0 leaves the initial zoom to the WebView default; JavaScript must stay enabled for
        // the page and the cpjs bridge to run.
        payWebView.setInitialScale (0);
        payWebView.getSettings ().setPluginState (WebSettings.PluginState.ON);
        payWebView.getSettings ().setDefaultTextEncodingName ("utf-8");
        payWebView.getSettings ().setJavaScriptEnabled (true);
        payWebView.getSettings ().setDomStorageEnabled (true);
        payWebView.getSettings ().setJavaScriptCanOpenWindowsAutomatically (true);
        payWebView.getSettings ().setSupportMultipleWindows (true);
        mainLayout.addView (payWebView);
        setContentView (mainLayout);

        // The posted body is args[0], "&", then args[1] followed by the encrypted payload, giving
        // "platform=android&key=<payload>".
        String[] args = { "platform=android", "key=" };
        String strPayload = "";

        // Handed, in this order, to PaymentWebViewClient once the post has been issued.
        View vs[] = { progressBar, payWebView, logoIv, msgTv };


        payWebView.setWebChromeClient (new PaymentChromeClient (IPayIHActivity.this, this, payWebView));


        // Without a payment nothing is posted; the dialog cannot be cancelled and offers only OK,
        // handled by DialogOkListener.
        if (payment == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder (IPayIHActivity.this);
            builder.setMessage (getResources ().getString (AppResources.StringRes.msg_transition_empty)); //R.string.msg_transition_empty

            builder.setCancelable (false);
            builder.setPositiveButton (getResources ().getString (AppResources.StringRes.strOK), new DialogOkListener (IPayIHActivity.this)); //R.string.strOK

            AlertDialog alert = builder.create ();
            alert.show ();
        } else {

            // Values are joined unencoded with & separators; a null getter result appears as the
            // text "null" and the int card fields as numbers, so an unset CVV gives "CCCVV=0".
            strPayload = "MerchantCode=" + payment.getMerchantCode ();
            strPayload += "&MerchantKey=" + payment.getMerchantKey ();
            strPayload += "&PaymentId=" + payment.getPaymentId ();
            strPayload += "&RefNo=" + payment.getRefNo ();
            strPayload += "&Amount=" + payment.getAmount ();
            strPayload += "&Currency=" + payment.getCurrency ();
            strPayload += "&ProdDesc=" + payment.getProdDesc ();
            strPayload += "&UserName=" + payment.getUserName ();
            strPayload += "&UserEmail=" + payment.getUserEmail ();
            strPayload += "&UserContact=" + payment.getUserContact ();
            strPayload += "&Remark=" + payment.getRemark ();
            strPayload += "&Lang=" + payment.getLang ();
            strPayload += "&Country=" + payment.getCountry ();
            strPayload += "&BackendURL=" + payment.getBackendPostURL ();
            strPayload += "&ResponseURL=" + payment.getResponseURL ();

            strPayload += "&CCHolderName=" + payment.getCCHolderName ();
            strPayload += "&CCNo=" + payment.getCCNo ();
            strPayload += "&CCCVV=" + payment.getCCCVV ();
            strPayload += "&CCMonth=" + payment.getCCMonth ();
            strPayload += "&CCYear=" + payment.getCCYear ();


            // Each identifier becomes "na" when null and again below when blank after trimming;
            // other values are sent untrimmed, so " abc" stays " abc" while "  " becomes "na".
            if (installSource == null) {
                installSource = "na";
            }

            if (andoirdId == null) {
                andoirdId = "na";
            }

            if (strSerial1 == null) {
                strSerial1 = "na";
            }

            if (strSerial2 == null) {
                strSerial2 = "na";
            }

            if (strMACAddress == null) {
                strMACAddress = "na";
            }

            if (strLine1Number == null) {
                strLine1Number = "na";
            }

            if (strSimSerial == null) {
                strSimSerial = "na";
            }


            installSource = installSource.trim ().equalsIgnoreCase ("") ? "na" : installSource;
            // strIMEI and strIMSI start as "" and get no device value in this method, so they are
            // always sent as "na".
            strIMEI = strIMEI.trim ().equalsIgnoreCase ("") ? "na" : strIMEI;
            strIMSI = strIMSI.trim ().equalsIgnoreCase ("") ? "na" : strIMSI;
            andoirdId = andoirdId.trim ().equalsIgnoreCase ("") ? "na" : andoirdId;
            strSerial1 = strSerial1.trim ().equalsIgnoreCase ("") ? "na" : strSerial1;
            strSerial2 = strSerial2.trim ().equalsIgnoreCase ("") ? "na" : strSerial2;
            strMACAddress = strMACAddress.trim ().equalsIgnoreCase ("") ? "na" : strMACAddress;
            strLine1Number = strLine1Number.trim ().equalsIgnoreCase ("") ? "na" : strLine1Number;


            strSimSerial = strSimSerial.trim ().equalsIgnoreCase ("") ? "na" : strSimSerial;


            strPayload += "&StoreNameStr=" + installSource;
            strPayload += "&IMEIStr=" + strIMEI;
            strPayload += "&IMSIStr=" + strIMSI;
            strPayload += "&ANDROIDIDStr=" + andoirdId;
            strPayload += "&Serial1Str=" + strSerial1;
            strPayload += "&Serial2Str=" + strSerial2;
            strPayload += "&MACStr=" + strMACAddress;
            strPayload += "&Line1Str=" + strLine1Number;
            strPayload += "&SimSerialStr=" + strSimSerial;


            String packageName = "";
            String versionCode = "";
            String versionName = "";

            PackageManager pm = getPackageManager ();
            // If the package lookup fails all three stay "" and turn into "na"; versionCode comes
            // from an int and so is never null.
            try {
                PackageInfo pInfo = pm.getPackageInfo (this.getPackageName (), 0);
                packageName = pInfo.packageName;
                versionCode = pInfo.versionCode + "";
                versionName = pInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace ();
            }


            if (packageName == null) {
                packageName = "na";
            }
            if (versionName == null) {
                versionName = "na";
            }

            packageName = packageName.trim ().equalsIgnoreCase ("") ? "na" : packageName;
            versionCode = versionCode.trim ().equalsIgnoreCase ("") ? "na" : versionCode;
            versionName = versionName.trim ().equalsIgnoreCase ("") ? "na" : versionName;


            strPayload += "&pname=" + packageName;
            strPayload += "&pvcode=" + versionCode;
            strPayload += "&pvname=" + versionName;


            PayloadCipher cipher = new PayloadCipher ();

            String encryptedPayload = "";
            // If encrypt or encode throws, encryptedPayload stays "" and the body sent becomes
            // "platform=android&key=".
            try {
                encryptedPayload = PayloadCipher.encode (cipher.encrypt (strPayload));
            } catch (Exception e) {
                e.printStackTrace ();
            }

            strPayload = args[0] + "&" + args[1] + encryptedPayload;
            // Turns the form string into the byte array postUrl takes as its body.
            byte[] byteBankCode = EncodingUtils.getBytes (strPayload, "BASE64");
            // The bridge is registered before the post, so the page can call cpjs from its first
            // load.
            payWebView.addJavascriptInterface (new IJavascriptHandler (this), "cpjs");
            Log.d (logTag, "postString: " + strPayload);
            payWebView.clearSslPreferences ();
            // The stored address is decoded before use; for an unmapped method it is "" here.
            String thePostString = getPaymentUrl (paymentMethod);
            try {
                thePostString = UrlHelper.decode (thePostString);
                payWebView.postUrl (thePostString, byteBankCode);
                // The client is attached right after postUrl; a decode failure skips both calls
                // and shows a non-cancellable dialog handled by DecodeErrorListener.
                payWebView.setWebViewClient (new PaymentWebViewClient (this, vs, thePostString));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace ();

                AlertDialog.Builder builder = new AlertDialog.Builder (IPayIHActivity.this);
                builder.setMessage (getResources ().getString (AppResources.StringRes.msg_decode_error));

                builder.setCancelable (false);
                builder.setPositiveButton (getResources ().getString (AppResources.StringRes.strOK), new DecodeErrorListener (IPayIHActivity.this));

                AlertDialog alert = builder.create ();
                alert.show ();

            }

        }
    }


    /**
     * Runs logcat once in dump mode filtered to logTag, collects its lines and appends them to
     * Log_HostedPaymentSDK.txt in a HostedPaymentSDK folder on external storage, creating the
     * folder first if needed. The writer opens in append mode, so earlier dumps are kept; I/O
     * failures are printed and dropped.
     */
    private void writeLogToFile() {
        try {

            Process process = Runtime.getRuntime ().exec ("logcat -d -s " + logTag);
            BufferedReader bufferedReader = new BufferedReader (
                    new InputStreamReader (process.getInputStream ()));

            StringBuilder log = new StringBuilder ();
            String line;
            while ((line = bufferedReader.readLine ()) != null) {
                log.append (line + "\n");
            }
            String path = Environment.getExternalStorageDirectory ().getAbsolutePath ()
                    + "/HostedPaymentSDK";
            File appDirectory = new File (path);

            if (!appDirectory.exists ()) {
                appDirectory.mkdirs ();
            }

            File logFile = new File (appDirectory, "Log_HostedPaymentSDK.txt");
            FileWriter fwriter = new FileWriter (logFile, true);
            fwriter.append (log.toString ());
            fwriter.flush ();
            fwriter.close ();
        } catch (FileNotFoundException e) {
            e.printStackTrace ();
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }


    /**
     * Passes the original request fields to onConnectionError, sets an empty RESULT_OK result and
     * finishes; payment and resultDelegate must both be non-null here.
     */
    public void reportConnectionError() {

        Intent resultIntent = new Intent ();

        resultDelegate.onConnectionError (payment.getMerchantCode (), payment.getMerchantKey (), payment.getRefNo (),
                payment.getAmount (), payment.getRemark (), payment.getLang (), payment.getCountry ());
        // When this activity is embedded in a parent, the result goes to the parent instead, as in
        // handleResult.
        if (this.getParent () == null) {
            setResult (Activity.RESULT_OK, resultIntent);
        } else {
            getParent ().setResult (Activity.RESULT_OK, resultIntent);
        }

        closeActivity ();

    }


    /**
     * Below KitKat it only shows the unsupported message. Otherwise it starts an A5 print job from
     * the WebView's print adapter and checks the job state at once; a toast appears only if the
     * job is already completed or failed, else the method returns without one.
     */
    public void printPage(WebView mWebView) {

        String msg = "Print is not supported for this device.";
        Context context = getApplicationContext ();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


            PrintManager printManager = (PrintManager) getSystemService (Context.PRINT_SERVICE);


            PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter ();

            PrintAttributes.Builder builder = new PrintAttributes.Builder ();
            builder.setMediaSize (PrintAttributes.MediaSize.ISO_A5);

            PrintJob printJob = printManager.print ("Payment Document", printAdapter,
                    builder.build ());


            if (printJob.isCompleted ()) {

                msg = "Print Complete";

            } else if (printJob.isFailed ()) {
                msg = "Print Failed";

            } else {
                return;
            }
        }

        Toast.makeText (context, msg, Toast.LENGTH_LONG).show ();
    }

    /**
     * Receives the reply string from the page's ActivateNextScreen call. Cancellation is tested
     * first, by finding "customer cancel transaction" in errorDesc ignoring case, so it wins even
     * when status is "1"; otherwise status "1" means success and anything else, an empty status
     * included, means failure. E.g. "Status:1;TransId:T9" calls onPaymentSucceeded with transId
     * T9. The result intent carries no data, so the outcome reaches the caller only through the
     * delegate.
     */
    public void handleResult(final String data) {
        this.parseResponse (data);
        Intent resultIntent = new Intent ();

        if (errorDesc.toLowerCase ().indexOf ("customer cancel transaction") > -1) {
            resultDelegate.onPaymentCanceled (transId, refNo,
                    amount, remark,
                    errorDesc, ccName, this.ccNo, bankName, country);

        } else if (status.equalsIgnoreCase ("1")) {
            resultDelegate.onPaymentSucceeded (transId, refNo,
                    amount, remark,
                    authCode, ccName, this.ccNo, bankName, country);
        } else {
            resultDelegate.onPaymentFailed (transId, refNo,
                    amount, remark,
                    errorDesc, ccName, this.ccNo, bankName, country);
        }
        if (this.getParent () == null) {
            setResult (Activity.RESULT_OK, resultIntent);
        } else {
            getParent ().setResult (Activity.RESULT_OK, resultIntent);
        }

        closeActivity ();


    }


    public void closeActivity() {

        finish ();
    }

    /**
     * Extras are read first because loadPaymentPage uses payment and paymentMethod; the page
     * itself may be built later, after the permission answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        loadIntentExtras ();


        loadPaymentPage ();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                // Granted, denied or cancelled (empty result arrays), the page is built now with
                // what the permissions allow.
                loadPaymentPage ();
                return;
            }
            // For these codes the page is built only when the first listed permission was granted;
            // on denial or cancellation nothing further happens.
            case REQUEST_READ_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadPaymentPage ();

                }
                return;
            }

            case REQUEST_READ_PHONE_NUMBERS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadPaymentPage ();

                }
                return;
            }
        }
    }

    /**
     * Exposed to page JavaScript as cpjs; its annotated methods are called on a WebView background
     * thread, not on the UI thread.
     */
    static class IJavascriptHandler {
        final IPayIHActivity activity;

        IJavascriptHandler(final IPayIHActivity theActivity) {
            super();
            activity = theActivity;
        }

        @JavascriptInterface
        public void ActivateNextScreen(final String data) {
            activity.handleResult(data);
        }

        @JavascriptInterface
        public void print(final String data) {
            // Logs the data, then hands it to showOnUiThread.
            Log.d("sada",data);
            activity.showOnUiThread(data);
        }
        @JavascriptInterface
        public void sendToAndroid(final String data) {
            // Shows the page's text as a long toast through the application context.
            Toast.makeText(activity.getApplicationContext (), data, Toast.LENGTH_LONG).show();
        }
    }
}
