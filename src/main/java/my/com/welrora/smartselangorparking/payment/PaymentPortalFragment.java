/*
 * Shows the parking top-up screen: a row of fixed-amount credit buttons, plus optional
 * monthly-pass, residence-pass and QR top-up buttons whose labels and visibility come from the
 * "FlexiKey" SharedPreferences. On creation it binds the cached values first, then ConfigLoadTask
 * posts to testUrl, copies the JSON reply into the public fields, saves them, reloads them and
 * binds the views again. A credit tap copies that slot's amount, display text and fee into amount,
 * amountDisplay and transactionFee, then launches the payment activity chosen by gateway. The QR
 * button runs QrRequestTask, whose reply draws the code and starts countdownTask on the shared
 * handler, which ticks every second and sends refresh polls until the time runs out.
 */
package my.com.welrora.smartselangorparking.payment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import my.com.welrora.smartselangorparking.PaymentPortal2;
import my.com.welrora.smartselangorparking.BankActivity;
import my.com.welrora.smartselangorparking.QRCodeEncoder;
import my.com.welrora.smartselangorparking.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment portal fragment that shows the top-up buttons , prepare parameters and start payment activity
 */
public class PaymentPortalFragment extends Fragment {

    /**
     * Log tag used by every Log.v call here, including the ones inside both background tasks.
     */
    private static final String TAG = "Flexi";
    /**
     * Sent as the "version" parameter in both the QR and the config POST bodies.
     */
    public String appVersion = "4.6";
    /**
     * Nothing in this class reassigns it, so startPaymentActivity sends carSelected "Empty" and
     * passType "Topup" unless other code changes this public field.
     */
    public String selectedCarDefault = "Empty";

    public String fromSummon;

    /**
     * These three are overwritten by a payCreditN method just before startPaymentActivity copies
     * them into the intent, so their initial values are only placeholders.
     */
    public String amount = "0.00";
    public String amountDisplay = "0.00";
    public String transactionFee = "1.00";
    public String passType;
    /**
     * Parsed from a preference string or read with getDouble from the server reply, and shown on
     * the monthly button through "%.2f", so 100.0 displays as RM100.00.
     */
    public Double monthlyPass = 100.00;
    /**
     * Runs countdownTask; one Handler is shared so removeCallbacks can cancel any pending tick
     * from onDestroyView, onPostExecute or the task itself.
     */
    private Handler handler = new Handler();
    /**
     * 0 selects English text, 2 Chinese, and every other value, including 1, falls to the Malay
     * branches.
     */
    public int language; //default English
    /**
     * Stored with a "6" prefix by loadPreferences, so a saved "0123456789" becomes "60123456789".
     */
    public String phoneNumber;
    /**
     * Built by loadPreferences from the "hidden" preference and sent as "pass" in QR requests and
     * "secret" in config requests.
     */
    public String secret;
    public String title;
    public String message;
    /**
     * Endpoint that both QrRequestTask and ConfigLoadTask post to; an empty or malformed value
     * makes new URL throw, which the tasks treat as a network error.
     */
    public String testUrl;
    /**
     * Written by QrRequestTask on its background thread and read by its onPostExecute; "1", "0"
     * and "2" each choose a different branch there.
     */
    public String status = "0";
    public boolean flag = false;
    public int stage = 1;

    public String location;
    public String pbtChosen;
    public String portalText;
    /**
     * Compared with "OFF" in bindViews to hide the QR button; any other value shows it.
     */
    public String qrTopup;

    // Cars
    public String car1;
    public String car2;
    public String car3;
    public String car4;
    public String car5;
    public String car6;
    public String car1Time;
    public String car2Time;
    public String car3Time;
    public String car4Time;
    public String car5Time;
    public String car6Time;

    // Payment Portal
    public String gateway;
    public String monthlyEnabled;
    public String multiMonthOn;
    public String creditCard;
    public String residentialEnabled;
    public String residentialValue;
    public String residentialGateway;
    public String residentialFee;
    public String iPayBank;
    public String iPayId;
    public String credit5;
    public String credit10;
    public String credit20;
    public String credit50;
    public String credit100;
    public String credit150;
    public String credit5display;
    public String credit10display;
    public String credit20display;
    public String credit50display;
    public String credit100display;
    public String credit150display;
    public String gst;
    public String fee;
    public String fee1;
    public String fee2;
    public String fee3;
    public String fee4;
    public String fee5;
    public String fee6;
    public String feeMonth;
    /**
     * These gateway settings arrive in the config reply and are saved under short keys such as
     * "mc" and "mk", but loadPreferences does not read them back into this class.
     */
    public String merchantCode;
    public String merchantKey;
    public String iPayTest;
    public String backend;
    public String iPayBankFull;
    public String iPayIdFull;
    public String urlPost;
    public String urlRet;
    public String urlEnc;
    public String portalText1;
    public String portalText2;

    // Camera
    public boolean cameraAllowed;

    // UI all
    public TextView infoText;
    public Button buttonTop5;
    public Button buttonTop10;
    public Button buttonTop20;
    public Button buttonTop50;
    public Button buttonTop100;
    public Button buttonTop150;
    public Button monthlyButton;
    public Button buttonResidence;
    public Button buttonQr;
    public ImageView qrImage;
    public TextView counterText;

    // QR part
    public long refreshInterval = 3; // refresh QR code every 3 seconds
    /**
     * Loaded from validTime when a QR reply succeeds and decremented once per tick; the countdown
     * ends when it drops below zero.
     */
    public long remainingSeconds; // remaining seconds for counter
    public int defaultDuration= 7;
    public int defaultMode = 1;
    /**
     * Holds the last request kind started here: 1 for config, 40 for a new QR code, 42 for a
     * refresh poll.
     */
    public int requestType;
    /**
     * Filled only by replies to request type 40, so a refresh reply leaves these two holding the
     * last new-code values.
     */
    public String qrCode;
    public String validTime;
    public String responseBody;
    public String responseMsg;
    public String responseTitle;

    /**
     * Set in onAttach and used by bindViews for string resources and by savePreferences for the
     * preference store.
     */
    public Context appContext;

    /**
     * Cached preferences are bound first so the screen shows at once, and the server config then
     * replaces them asynchronously.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_portal, container, false);

        // Must run before bindViews, which reads credit texts, language and the enable flags
        // straight from the fields.
        loadPreferences();
        bindViews(getActivity(), rootView);

        // Hides the optional buttons right after bindViews showed them from cached values, so they
        // reappear only when ConfigLoadTask binds the server reply.
        monthlyButton.setVisibility(View.INVISIBLE);
        buttonResidence.setVisibility(View.INVISIBLE);
        buttonQr.setVisibility(View.INVISIBLE);

        // rootView is passed in because getView() is still null while onCreateView runs, and
        // ConfigLoadTask needs the view to bind later.
        reloadConfig(rootView);


        // Every credit button follows the same pattern: pay when a network is reported, otherwise
        // isNetworkAvailable has already shown a toast and reloadConfig reloads the cached values
        // and tries a config request again.
        buttonTop5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable())
                    payCredit5(getActivity());
                else{
                    reloadConfig(getView());
                }
            }
        });


        buttonTop10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable())
                    payCredit10(getActivity());
                else{
                    reloadConfig(getView());
                }
            }
        });

        buttonTop20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable())
                    payCredit20(getActivity());
                else{
                    reloadConfig(getView());
                }
            }
        });

        buttonTop50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable())
                    payCredit50(getActivity());
                else{
                    reloadConfig(getView());
                }
            }
        });

        buttonTop100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable())
                    payCredit100(getActivity());
                else{
                    reloadConfig(getView());
                }
            }
        });

        buttonTop150.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable())
                    payCredit150(getActivity());
                else{
                    reloadConfig(getView());
                }
            }
        });

        // Same online check as the credit buttons, but a tap starts a QR request of type 40 rather
        // than a payment.
        buttonQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNetworkAvailable())
                    onQrButtonClicked(getActivity());
                else{
                    reloadConfig(getView());
                }
            }
        });

        return rootView;
    }

    // The QR countdown and its polls end with the page.
    @Override
    public void onDestroyView() {
        handler.removeCallbacks(countdownTask);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context c){
        super.onAttach(c);
        appContext = c;
    }

     /**
      * Looks up every widget again on each call, then reapplies labels and visibility, so it can
      * be rerun after new config arrives. The c argument is not read; string resources come from
      * appContext.
      */
     public void bindViews(Context c, View v){
        infoText = v.findViewById(R.id.infoText);
        buttonTop5 = v.findViewById(R.id.buttonTop5);
        buttonTop10 = v.findViewById(R.id.buttonTop10);
        buttonTop20 = v.findViewById(R.id.buttonTop20);
        buttonTop50 = v.findViewById(R.id.buttonTop50);
        buttonTop100 = v.findViewById(R.id.buttonTop100);
        buttonTop150 = v.findViewById(R.id.buttonTop150);
        monthlyButton = v.findViewById(R.id.monthlyButton);
        buttonQr = v.findViewById(R.id.buttonQR);
        buttonResidence = v.findViewById(R.id.buttonResidence);
        qrImage = v.findViewById(R.id.QRImage);
        counterText = v.findViewById(R.id.counterText);

        // The monthly label is built as label plus "RM" plus monthlyPass at two decimals, so a
        // value of 120.5 shows as "Monthly pass RM120.50".
        if(language==0){
            monthlyButton.setText("Monthly pass RM" + String.format("%.2f", monthlyPass));
            // residentialValue is a raw string and is shown as received, without number
            // formatting.
            buttonResidence.setText("Residence pass RM" + residentialValue);
            buttonQr.setText(appContext.getText(R.string.qr_reload));
        }else if(language==2){
            monthlyButton.setText("月票 RM" + String.format("%.2f", monthlyPass));
            buttonResidence.setText("住宅月票 RM" + residentialValue);
            buttonQr.setText(appContext.getText(R.string.qr_reload_cn));
        }else{
            monthlyButton.setText("Pas bulanan RM" + String.format("%.2f", monthlyPass));
            buttonResidence.setText("Pas Penduduk RM" + residentialValue);
            buttonQr.setText(appContext.getText(R.string.qr_reload_bm));
        }


        // Buttons show the display strings, while the amount sent on payment comes from the
        // separate credit strings.
        buttonTop5.setText(credit5display);
        buttonTop10.setText(credit10display);
        buttonTop20.setText(credit20display);
        buttonTop50.setText(credit50display);
        buttonTop100.setText(credit100display);
        buttonTop150.setText(credit150display);
        infoText.setText(portalText);
        qrImage.setVisibility(View.INVISIBLE);
        counterText.setVisibility(View.INVISIBLE);

        //Show monthly button if monthlyEnabled=1
        if(monthlyEnabled.equals("1"))
           monthlyButton.setVisibility(View.VISIBLE);
        else
           monthlyButton.setVisibility(View.INVISIBLE);

        //Show residence button unless residentialEnabled is "No" or "0"
        if(residentialEnabled.equals("No") || residentialEnabled.equals("0")) {
            buttonResidence.setVisibility(View.INVISIBLE);
            // addRule changes the existing params in place, and setLayoutParams is called so the
            // new rule takes effect.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonQr.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.monthlyButton);
            buttonQr.setLayoutParams(params);
        }
        else{
            buttonResidence.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonQr.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.buttonResidence);
            buttonQr.setLayoutParams(params);
        }

        //Show QR button
        if(qrTopup.equals("OFF")){
            buttonQr.setVisibility(View.INVISIBLE);
        }
        else{
            buttonQr.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a one-button dialog with the shared confirmation layout; only language 2 gets the
     * Chinese OK label, all others get the default one.
     */
    public void showAlertDialog(Context context, String title, String contentText) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);

        Button buttonOK = dialog.findViewById(R.id.confirmOK);
        final TextView textView = dialog.findViewById(R.id.confirmTextView);
        textView.setText(contentText);
        if(language==2){
            buttonOK.setText(context.getString(R.string.OK_cn));
        }
        else{
            buttonOK.setText(context.getString(R.string.OK));
        }
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status.equals("1")) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();


    }


    /**
     * Returns true only when an active network reports connected; otherwise it shows a
     * language-specific toast as a side effect before returning false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {

            if (language == 0) {
                Toast.makeText(getContext(), "Network error. Please check your internet connectivity.", Toast.LENGTH_LONG).show();
            } else if (language == 2) {
                Toast.makeText(getContext(), "网络错误. 请检查您的互联网连接.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.", Toast.LENGTH_LONG).show();

            }
            return false;
        }
    }

    /**
     * Copies every cached setting from "FlexiKey" into the fields, with defaults for keys that
     * were never saved. Callers need it before bindViews and after savePreferences so the fields
     * and the store agree.
     */
    public void loadPreferences(){
        try {
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);

            // Credits and fees
            credit5 = settings.getString("credit5", "10.00");
            credit10 = settings.getString("credit10", "30.00");
            credit20 = settings.getString("credit20", "50.00");
            credit50 = settings.getString("credit50", "100.00");
            credit100 = settings.getString("credit100", "150.00");
            credit150 = settings.getString("credit150", "200.00");
            credit5display = settings.getString("credit5display", "10.00");
            credit10display = settings.getString("credit10display", "30.00");
            credit20display = settings.getString("credit20display", "50.00");
            credit50display = settings.getString("credit50display", "100.00");
            credit100display = settings.getString("credit100display", "150.00");
            credit150display = settings.getString("credit150display", "200.00");
            fee = settings.getString("fee", "0.00");
            fee1 = settings.getString("fee1", "0.00");
            fee2 = settings.getString("fee2", "0.00");
            fee3 = settings.getString("fee3", "0.00");
            fee4 = settings.getString("fee4", "0.00");
            fee5 = settings.getString("fee5", "0.00");
            fee6 = settings.getString("fee6", "0.00");
            feeMonth = settings.getString("feeMonth", "0.00");

            // Monthly and residential passes
            monthlyEnabled = settings.getString("monthly_enabled", "0"); //by default is no
            // Double.parseDouble throws on a non-numeric stored value, which jumps to the empty
            // catch and leaves every later field in this method unread.
            monthlyPass = Double.parseDouble(settings.getString("monthly_pass", "100.00")); //by default is 100
            residentialEnabled = settings.getString("residential_enabled", "No"); //by default is no
            residentialValue = settings.getString("residential_value", "30.00"); //by default is 30
            residentialGateway = settings.getString("residential_gateway", "IPAY88"); //by default is ipay88
            residentialFee = settings.getString("residential_fee", "0.00"); //by default is 0

            // Credit card
            creditCard = settings.getString("creditCard", "No");

            // Camera
            cameraAllowed = settings.getBoolean("camera_allowed", false);

            //Car slots
            car1 = settings.getString("car1", "Empty");
            car2 = settings.getString("car2", "Empty");
            car3 = settings.getString("car3", "Empty");
            car4 = settings.getString("car4", "Empty");
            car5 = settings.getString("car5", "Empty");
            car6 = settings.getString("car6", "Empty");
            car1Time = settings.getString("car1Time", "Expired");
            car2Time = settings.getString("car2Time", "Expired");
            car3Time = settings.getString("car3Time", "Expired");
            car4Time = settings.getString("car4Time", "Expired");
            car5Time = settings.getString("car5Time", "Expired");
            car6Time = settings.getString("car6Time", "Expired");

            // Payment portal Gateway
            gateway = settings.getString("gateway", "NA");

            pbtChosen = settings.getString("PbtChosen", "SSP");
            multiMonthOn = settings.getString("multiMonthOn", "0");

            // portalText is filled only from the "portalText1" key, so new portal text from the
            // server reaches the screen only after savePreferences writes that key and this method
            // runs again.
            portalText = settings.getString("portalText1", "");
            qrTopup = settings.getString("qrTopup", "OFF");
            fromSummon = settings.getString("from_summon", "No");

            String plainPwd = "";

            phoneNumber = settings.getString("phone", ""); //phone number
            phoneNumber = "6" + phoneNumber;

            //get the language
            language = settings.getInt("lang", 0); //0:EN, 1:MY, 2:CN
            message = settings.getString("message", "");
            title = settings.getString("title", "");
            testUrl = settings.getString("testurl", "");
            location = settings.getString("location", "Selangor");
            String encryptedPwd = settings.getString("hidden", "");

            // every fifth character, in reverse order
            for (int i=0; i < encryptedPwd.length(); i++) {
                if (i % 5 == 4) plainPwd = encryptedPwd.substring(i, i+1) + plainPwd;
            }

            // The same "6" prefix used for the phone number is added to the extracted characters.
            secret = "6" + plainPwd;



        }  catch (Exception e) {
        }
    }

    /**
     * Writes the fields set by ConfigLoadTask back into "FlexiKey" under the same keys
     * loadPreferences reads, plus gateway keys that only this method touches.
     */
    public void savePreferences(){
        try {
            SharedPreferences settings = appContext.getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();

            prefEditor.putString("credit5", credit5);
            prefEditor.putString("credit10", credit10);
            prefEditor.putString("credit20", credit20);
            prefEditor.putString("credit50", credit50);
            prefEditor.putString("credit100", credit100);
            prefEditor.putString("credit150", credit150);

            prefEditor.putString("credit5display", credit5display);
            prefEditor.putString("credit10display", credit10display);
            prefEditor.putString("credit20display", credit20display);
            prefEditor.putString("credit50display", credit50display);
            prefEditor.putString("credit100display", credit100display);
            prefEditor.putString("credit150display", credit150display);

            // gst is saved here but never read back by loadPreferences in this class.
            prefEditor.putString("gst", gst);

            //Payment portal Gateway
            prefEditor.putString("monthly_enabled", monthlyEnabled);
            prefEditor.putString("multiMonthOn", multiMonthOn);
            // Stored as String.valueOf of the Double, for example "100.0", which loadPreferences
            // parses back with Double.parseDouble.
            prefEditor.putString("monthly_pass", String.valueOf(monthlyPass));
            prefEditor.putString("residential_enabled", residentialEnabled);
            prefEditor.putString("residential_value", residentialValue);
            prefEditor.putString("residential_gateway", residentialGateway);
            prefEditor.putString("residential_fee", residentialFee);

            //Credit card
            prefEditor.putString("creditCard", creditCard);

            // iPay88
            prefEditor.putString("iPayBank", iPayBank);
            prefEditor.putString("iPayID", iPayId);
            prefEditor.putString("iPayBankFull", iPayBankFull);
            prefEditor.putString("iPayIDFull", iPayIdFull);

            prefEditor.putString("fee", fee);
            prefEditor.putString("fee1", fee1);
            prefEditor.putString("fee2", fee2);
            prefEditor.putString("fee3", fee3);
            prefEditor.putString("fee4", fee4);
            prefEditor.putString("fee5", fee5);
            prefEditor.putString("fee6", fee6);
            prefEditor.putString("feeMonth", feeMonth);

            prefEditor.putString("mc", merchantCode);
            prefEditor.putString("mk", merchantKey);
            prefEditor.putString("iPayTest", iPayTest);
            prefEditor.putString("backEnd", backend);
            prefEditor.putString("urlPost", urlPost);
            prefEditor.putString("urlRet", urlRet);
            prefEditor.putString("urlEnc", urlEnc);

            //Payment portal Gateway
            prefEditor.putString("gateway", gateway);
            // Saving the server's portalText1 here is what lets loadPreferences later place it
            // into portalText for display.
            prefEditor.putString("portalText1", portalText1);
            prefEditor.putString("portalText2", portalText2);
            prefEditor.putString("qrTopup", qrTopup);


            // commit writes synchronously, so the loadPreferences call that follows in
            // ConfigLoadTask reads the new values.
            prefEditor.commit();

        } catch (Exception e) {
            Log.v(TAG, "Recordlogload Error is " +  e.getMessage());
            loadPreferences();
        }
    }

    /**
     * Button slots map to fee fields with a shift: the first button uses fee1, the second fee2, up
     * to the sixth using fee6; fee and feeMonth are not used by these methods.
     */
    public void payCredit5(Context c) {
        amount = credit5;
        amountDisplay = credit5display;
        transactionFee = fee1;
        startPaymentActivity(c); // show the confirm payment activity

    }

    /**
     * Sizes the code to three quarters of the shorter screen side, then draws it into qrImage and
     * makes it visible.
     */
    public void showQrCode(Context context, String code) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // The multiply runs before the integer divide, so a 1080 by 1920 screen gives 1080 * 3 =
        // 3240, then 3240 / 4 = 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(code, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), smallerDimension);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            qrImage.setImageBitmap(bitmap);
            qrImage.setVisibility(View.VISIBLE);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one QR request in the background and acts on the reply on the main thread. It writes
     * the reply into fragment fields (status, qrCode, validTime and the messages) that
     * onPostExecute then reads.
     */
    public class QrRequestTask extends AsyncTask {
        Context context = null;
        String code = "";
        /**
         * Seconds since the epoch, taken when the task object is built rather than when it runs.
         */
        String token = String.valueOf(System.currentTimeMillis() / 1000);
        // The task keeps its own request type, so a later request does not change what this one reads.
        int requestType;

        Exception error = null;

        QrRequestTask(Context c, String inputCode, int reqType) {
            context = c;
            code = inputCode;
            requestType = reqType;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000); // milliseconds
                conn.setConnectTimeout(15000); // milliseconds
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // These fragment fields are read on the background thread at execution time, so
                // the values used are the ones present when the task runs.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("version", appVersion)
                        .appendQueryParameter("app_web", "Android")
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("pass", secret)
                        .appendQueryParameter("code", code)
                        .appendQueryParameter("value", "0")
                        .appendQueryParameter("token", token)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("test", String.valueOf(requestType));

                // getEncodedQuery gives the name=value pairs joined by "&" without a leading "?",
                // which is the form body written below.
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

                // A non-200 reply leaves the body empty, which the cleanup below turns into an
                // exception and so into the error path.
                responseBody = "";
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String responseStr = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null)
                        responseStr += inputLine; //combine all lines into one
                    responseBody = responseStr;
                } else
                    responseBody = "";

                //clean response body
                int start = responseBody.indexOf("{");
                int end = responseBody.lastIndexOf("}");
                JSONObject response = new JSONObject(responseBody.substring(start, end + 1));
                try {
                    responseMsg = response.getString("msg");
                    responseTitle = response.getString("title");
                    status = response.getString("status");

                    // Only a new-code reply carries "code" and "valid_time"; a refresh reply
                    // leaves the previous values in place.
                    if (requestType == 40) { //new QR code request
                        qrCode = response.getString("code");
                        validTime = response.getString("valid_time");
                    }
                } catch (JSONException e) {
                    error = e;
                    Log.v(TAG, "Error: " + e);
                }
            } catch (Exception e) {
                error = e;
                Log.v(TAG, "Error: " + e);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object res) {
            if (error == null) {
                // A reply that comes after the page is left is dropped, and starts no countdown.
                if (!isAdded()) return;
                if (status.equals("1")) {
                    showQrCode(getActivity(), qrCode);
                    // Cancelling before posting keeps a single countdown chain running, since
                    // every status-1 reply, refreshes included, reaches this branch.
                    handler.removeCallbacks(countdownTask);
                    // validTime must be a whole number of seconds; for a refresh it is still the
                    // value from the last new-code reply, so the countdown restarts from that
                    // figure.
                    remainingSeconds = Long.parseLong(validTime);
                    handler.postDelayed(countdownTask, 0);
                } else if (status.equals("0")) {
                    showAlertDialog(getActivity(), responseTitle, responseMsg);
                    return;
                } else if (status.equals("2")) {
                    handler.removeCallbacks(countdownTask);
                    qrImage.setVisibility(View.INVISIBLE);
                    counterText.setVisibility(View.INVISIBLE);
                } else {
                    return;
                }

                // Reached only for status "1" and "2", so each of those replies, refreshes
                // included, also shows the server's title and message.
                showDialogOrToast(getActivity(), responseTitle, responseMsg);

            } else { //show network error
                Log.v(TAG, "Exception: " + error);
                if (language == 0) {
                    Toast.makeText(context, "Network error. Please check your internet connectivity.", Toast.LENGTH_LONG).show();
                } else if (language == 2) {
                    Toast.makeText(context, "网络错误. 请检查您的互联网连接.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    //for refresh every second
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            remainingSeconds--;
            if (remainingSeconds >= 0) {
                counterText.setVisibility(View.VISIBLE);
                counterText.setText(remainingSeconds + "");
                if (remainingSeconds % refreshInterval == 1) { // check QR code every 3 second
                    requestType = 42; //refresh qr
                    new QrRequestTask(getActivity(), "", requestType).execute("");
                }
                // Rescheduling itself one second later is what keeps the countdown going; a
                // removeCallbacks elsewhere ends it.
                handler.postDelayed(this, 1000);
            } else {
                // time finished
                handler.removeCallbacks(countdownTask);
                qrImage.setVisibility(View.INVISIBLE);
                counterText.setVisibility(View.INVISIBLE);
                //check language

                if(language==0){
                    showDialogOrToast(getActivity(), "Expired", "QR code has expired");
                }
                else if(language==2){
                    showDialogOrToast(getActivity(), "过期", "QR码已过期");
                }
                else{
                    showDialogOrToast(getActivity(), "Tempoh Tamat", "Kod QR telah tamat tempoh");
                }
            }
        }
    };

    /**
     * Same dialog as showAlertDialog, but any exception while building or showing it falls back to
     * a toast of the message, and a failing toast is only logged.
     */
    public void showDialogOrToast(Context context, String title, String contentText) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.confirmation_dialog_ok);
            dialog.setTitle(title);

            Button buttonOK = dialog.findViewById(R.id.confirmOK);
            final TextView textView = dialog.findViewById(R.id.confirmTextView);
            textView.setText(contentText);
            if(language==2){
                buttonOK.setText(context.getString(R.string.OK_cn));
            }
            else{
                buttonOK.setText(context.getString(R.string.OK));
            }

            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            try {
                Toast.makeText(context, contentText, Toast.LENGTH_LONG).show();
            } catch (Exception ee) {
                Log.v(TAG, "Payment portal error: " + ee.getMessage());
            }
        }
    }

    /**
     * Refreshes the fields from the store so the request carries the current phone number, secret
     * and location, then starts ConfigLoadTask with flag 1.
     */
    public void reloadConfig(View v) {
        loadPreferences();
        // Also overwrites the shared requestType field, which running QR tasks do not read since
        // each keeps its own copy.
        requestType = 1;
        new ConfigLoadTask(getActivity(), phoneNumber, requestType, v)
                .execute("");
    }

    /**
     * Second slot: amount from credit10 with fee2, following the same shifted mapping as
     * payCredit5.
     */
    public void payCredit10(Context c) {
        amount = credit10;
        amountDisplay = credit10display;
        transactionFee = fee2;
        startPaymentActivity(c);

    }

    public void payCredit20(Context c) {
        amount = credit20;
        amountDisplay = credit20display;
        transactionFee = fee3;
        startPaymentActivity(c);

    }

    public void payCredit50(Context c) {
        amount = credit50;
        amountDisplay = credit50display;
        transactionFee = fee4;
        startPaymentActivity(c);

    }

    public void payCredit100(Context c) {
        amount = credit100;
        amountDisplay = credit100display;
        transactionFee = fee5;
        startPaymentActivity(c);

    }

    public void payCredit150(Context c) {
        amount = credit150;
        amountDisplay = credit150display;
        transactionFee = fee6;
        startPaymentActivity(c);

    }

    /**
     * Each tap asks for a brand-new code; any countdown already running is replaced when a
     * status-1 reply arrives.
     */
    public void onQrButtonClicked(Context c) {
        requestQrCode(c);
    }

    public void requestQrCode(Context c) {
        requestType = 40;
        new QrRequestTask(c, "", requestType).execute("");
    }

    /**
     * Chooses the target activity from gateway, tags the payment as top-up or monthly, and passes
     * the identity, endpoint and amount fields as extras.
     */
    public void startPaymentActivity(Context c) {
        Intent paymentIntent;

        if(gateway.equals("IPAY88"))
            paymentIntent = new Intent(c, BankActivity.class);
        else
            paymentIntent = new Intent(c, PaymentPortal2.class);

        // Any car value other than "Empty" marks the payment as a monthly pass.
        if (selectedCarDefault.equals("Empty"))
            passType = "Topup";
        else
            passType = "Monthly";

        paymentIntent.putExtra("phone_number", phoneNumber);
        paymentIntent.putExtra("language", language);
        paymentIntent.putExtra("secret", secret);
        paymentIntent.putExtra("title", title);
        paymentIntent.putExtra("message", message);
        paymentIntent.putExtra("testurl", testUrl);
        paymentIntent.putExtra("location", location);
        paymentIntent.putExtra("carSelected", selectedCarDefault);
        paymentIntent.putExtra("amount", amount);
        paymentIntent.putExtra("amountDisplay", amountDisplay);
        paymentIntent.putExtra("transactionFee", transactionFee);
        // monthlyPass goes in as a Double extra, unlike amount and transactionFee, which are
        // strings.
        paymentIntent.putExtra("monthly_pass", monthlyPass);
        paymentIntent.putExtra("passType", passType);

        //clear back button history
        paymentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(paymentIntent);
    }

    /**
     * Fetches the portal configuration for one phone number, copies every field of the reply into
     * the fragment's fields on the background thread, and on success saves, reloads and rebinds
     * the given view.
     */
    public class ConfigLoadTask extends AsyncTask {
        Context context = null;
        String id = "";
        String flag = "";
        View view;

        Exception error = null;

        ConfigLoadTask(Context c, String phone, int request, View view) {
            context = c;
            id = phone;
            // The int request code travels as a string "flag" parameter; reloadConfig always
            // passes 1.
            flag = String.valueOf(request);
            this.view = view;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000); // milliseconds
                conn.setConnectTimeout(15000); // milliseconds
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Most car and duration parameters are sent empty; only id, version, flag,
                // location, secret and language carry values.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", id)
                        .appendQueryParameter("version", appVersion)
                        .appendQueryParameter("car", "")
                        .appendQueryParameter("duration", "")
                        .appendQueryParameter("flag", flag)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("app_web", "Android")
                        .appendQueryParameter("test", "1")
                        .appendQueryParameter("whichCar", "")
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("car1", "")
                        .appendQueryParameter("car2", "")
                        .appendQueryParameter("car3", "")
                        .appendQueryParameter("car4", "")
                        .appendQueryParameter("car5", "")
                        .appendQueryParameter("car6", "")
                        .appendQueryParameter("agree", "")
                        .appendQueryParameter("adId", "");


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

                String responseText = "";
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String responseStr = "";
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    while ((inputLine = in.readLine()) != null)
                        responseStr += inputLine; //combine all lines into one
                    responseText = responseStr;
                } else
                    responseText = "";


                //clean response body
                int start = responseText.indexOf("{");
                int end = responseText.lastIndexOf("}");
                responseText = responseText.substring(start, end + 1);

                //JSON
                JSONObject response = new JSONObject(responseText);

                //Payment portal Gateway
                monthlyPass = response.getDouble("flexi_monthly");
                monthlyEnabled = response.getString("monthlyPassOn");
                residentialEnabled = response.getString("residentialPassOn");
                residentialValue = response.getString("residentialPassValue");
                residentialGateway = response.getString("residentialGateway");
                residentialFee = response.getString("residentialPassFee");
                multiMonthOn = response.getString("multiMonthlyPassOn");

                //Credit and fee
                credit5 = response.getString("credit5");
                credit10 = response.getString("credit10");
                credit20 = response.getString("credit20");
                credit50 = response.getString("credit50");
                credit100 = response.getString("credit100");
                credit150 = response.getString("credit150");

                credit5display = response.getString("credit5display");
                credit10display = response.getString("credit10display");
                credit20display = response.getString("credit20display");
                credit50display = response.getString("credit50display");
                credit100display = response.getString("credit100display");
                credit150display = response.getString("credit150display");

                //iPay
                iPayBank = response.getString("iPayBank");
                iPayId = response.getString("iPayID");
                iPayBankFull = response.getString("iPayBankFull");
                iPayIdFull = response.getString("iPayIDFull");

                //Credit card
                creditCard = response.getString("creditCard");

                //Fee
                fee = response.getString("fee");
                fee1 = response.getString("fee1");
                fee2 = response.getString("fee2");
                fee3 = response.getString("fee3");
                fee4 = response.getString("fee4");
                fee5 = response.getString("fee5");
                fee6 = response.getString("fee6");
                feeMonth = response.getString("feeMonth");

                merchantCode = response.getString("mc");
                merchantKey = response.getString("mk");
                iPayTest = response.getString("iPayTest");
                backend = response.getString("backend");
                gst = response.getString("gst");

                urlPost = response.getString("urlPost");
                urlRet = response.getString("urlRet");
                urlEnc = response.getString("urlEnc");

                // Payment portal Gateway
                gateway = response.getString("payment");

                portalText1 = response.getString("portalText1");
                portalText2 = response.getString("portalText2");
                qrTopup = response.getString("qrTopup");

            } catch (Exception e) {
                error = e;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object res) {
            if (error == null) {
                savePreferences();
                loadPreferences();
                bindViews(getActivity(), view);
            } else { //log error and do nothing if bad request
                Log.v(TAG, "Exception Payment Portal:" + error.getMessage());
            }
        }
    }
}
