/*
 * Runs a parking-credit purchase page. On creation it loads cached settings from the FlexiKey
 * preferences and binds and labels the buttons. It then posts to testUrl in the background to
 * fetch current prices, fees and switches, and on success saves them, reloads them and rebinds the
 * views. Each top-up button copies its amount, display amount and fee into shared fields and hands
 * them to startPayment, which builds an Intent for one of two payment activities; a monthly pass
 * first passes through a car and month-count dialog. The QR button posts a type 40 request, shows
 * the returned code as a bitmap and runs a one-second countdown on refreshHandler that polls with
 * type 42 requests until it expires. Network replies are written into fragment fields on
 * background threads and read on the UI thread in onPostExecute.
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
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import my.com.welrora.smartselangorparking.PaymentPortal2;
import my.com.welrora.smartselangorparking.BankActivity;
import my.com.welrora.smartselangorparking.QRCodeEncoder;
import my.com.welrora.smartselangorparking.R;
import my.com.welrora.smartselangorparking.ResidencePayActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state lives in public fields that the click listeners, dialogs and both AsyncTask
 * classes read and overwrite. A value such as amount or status therefore holds whatever the most
 * recent action or reply wrote, not a value tied to the current screen.
 */
public class PaymentPortalFragment2 extends android.support.v4.app.Fragment {
    /**
     * Sent as the version parameter in both the settings and the QR request bodies.
     */
    public String appVersion = "4.6";
    /**
     * 0 selects the English texts, 2 the Chinese texts, and any other value the Malay texts
     * throughout the page. It is loaded from the lang preference with a default of 0.
     */
    public int language;
    /**
     * Built in loadPreferences as the stored phone value prefixed with 6. It is sent as id in both
     * requests and passed on to every payment and residence activity.
     */
    public String phoneNumber;
    /**
     * The single endpoint for both the settings request and the QR request, read from the testurl
     * preference.
     */
    public String testUrl;
    /**
     * Derived in loadPreferences from the hidden preference. It is sent as secret in the settings
     * request, as pass in the QR request, and passed to the payment activities.
     */
    public String secret;
    public String title;
    public String message;
    public String location;

    /**
     * Sentinel meaning no car was chosen. startPayment treats it as a top-up and resets the field
     * to it after every launch.
     */
    public String selectedCar = "Empty";
    /**
     * amount, amountDisplay and transactionFee are filled by the buy methods or by the monthly
     * dialog just before startPayment copies them into the Intent. Monthly purchases never set
     * amountDisplay, so it carries the last top-up's value or the initial 0.00.
     */
    public String amount = "0.00";
    public String amountDisplay = "0.00";
    public String transactionFee = "1.00";
    /**
     * Set by startPayment to Topup or Monthly, depending on whether selectedCar still holds its
     * sentinel.
     */
    public String passType;

    /**
     * Replaced from the monthly_pass preference and then from the server's flexi_monthly value. It
     * is multiplied by passMonths for multi-month passes.
     */
    public Double monthlyPassPrice = 100.00;
    public String monthlyEnabled;
    public String residentialEnabled, residentialValue, gateway, pbtChosen, multiMonthOn;
    public int maxPassDays = 7;
    /**
     * Month count in the monthly dialog. The plus and minus icons keep it between 1 and 6, and
     * startMonthlyPurchase resets it to 1.
     */
    public int passMonths = 1;
    /**
     * portalText1 is the text the page shows. The two Setting fields hold the server copies until
     * savePreferences stores them, after which loadPreferences reads portalText1 back from
     * storage.
     */
    public String portalText1, portalText1Setting, portalText2Setting;
    /**
     * The exact value OFF hides the QR button; any other value shows it.
     */
    public String qrTopup;

    public TextView infoTextView;
    public Button top5Button;
    public Button top10Button;
    public Button top20Button;
    public Button top50Button;
    public Button top100Button;
    public Button top150Button;
    public Button monthlyButton;
    public Button residenceButton;

    public String fromSummon, fee, fee1, fee2, fee3, fee4, fee5, fee6, feeMonth;
    public String creditCardEnabled, residentialGateway, residentialFee;
    public String car1Plate, car2Plate, car3Plate, car4Plate, car5Plate, car6Plate;
    public String car1Expiry, car2Expiry, car3Expiry, car4Expiry, car5Expiry, car6Expiry;
    public Button qrButton;
    public ImageView qrImage;
    public TextView counterText;

    /**
     * Posts countdownRunnable on the main thread. Its callbacks are removed in onDestroyView,
     * before each new countdown and when a status 2 reply arrives.
     */
    private Handler refreshHandler = new Handler();
    /**
     * The last request type sent: 1 for settings, 40 for a new QR code, and 42 for a countdown
     * poll.
     */
    public int requestType;
    /**
     * Set in onAttach. savePreferences and the QR label in bindViews read resources and
     * preferences through it.
     */
    public Context appContext;
    public boolean cameraAllowed;
    /**
     * Seconds between polls. The countdown sends a type 42 request whenever the remaining seconds
     * modulo this value equal 1.
     */
    public long refreshInterval = 3;
    /**
     * Remaining QR validity in seconds. It is seeded from validTime and decremented once per tick
     * before it is displayed.
     */
    public long countdownSeconds;

    public String merchantCode, merchantKey;
    /**
     * Seconds string taken from a type 40 reply and parsed with Long.parseLong when a countdown
     * starts.
     */
    public String validTime;

    public String iPayBank, iPayId, iPayBankFull, iPayIdFull;
    public String iPayTest, backEnd;
    public String gst, urlPost, urlReturn, urlEncrypted, credit5, credit10, credit20, credit50, credit100, credit150;
    public String credit5Display, credit10Display, credit20Display, credit50Display, credit100Display, credit150Display;
    /**
     * QR reply status: 1 shows the code, 0 shows a confirm dialog, and 2 clears the code.
     * QrRequestTask writes it on a background thread.
     */
    public String status = "0";
    /**
     * Overwritten by every QrRequestTask reply; qrCode is written only by type 40 replies.
     */
    public String qrCode, responseMessage, responseTitle, responseBody;

    public boolean paymentInProgress = false;

    public int portalMode = 1;

    /**
     * Preferences must load before bindViews, because bindViews labels and shows buttons from
     * those fields and calls equals on monthlyEnabled, residentialEnabled and qrTopup. A null in
     * any of those fields would throw at that point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_payment_portal, container, false);
        loadPreferences();
        bindViews(getActivity(), rootView);

        // Hiding the three optional buttons again after bindViews keeps them hidden until a
        // settings fetch succeeds and rebinds the views. If the fetch fails, they stay hidden.
        monthlyButton.setVisibility(View.INVISIBLE);
        residenceButton.setVisibility(View.INVISIBLE);
        qrButton.setVisibility(View.INVISIBLE);

        reloadSettings(rootView);

        // Every button needs a connection. When offline, isNetworkAvailable has already shown its
        // toast, and the reload then loads preferences and retries the settings fetch against the
        // current view.
        top5Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    buyCredit5(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });
        top10Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    buyCredit10(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });
        top20Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    buyCredit20(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });
        top50Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    buyCredit50(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });
        top100Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    buyCredit100(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });
        top150Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    buyCredit150(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    startMonthlyPurchase(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });
        residenceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {

                    // The residence value is normalised through double parsing, so 30 becomes
                    // 30.0. The intent below carries only the user and session extras, not this
                    // amount.
                    amount = String.valueOf(Double.parseDouble(residentialValue));

                    Intent residenceIntent = new Intent(getActivity(), ResidencePayActivity.class);
                    residenceIntent.putExtra("phone_number", phoneNumber);
                    residenceIntent.putExtra("language", language);
                    residenceIntent.putExtra("secret", secret);
                    residenceIntent.putExtra("title", title);
                    residenceIntent.putExtra("message", message);
                    residenceIntent.putExtra("testurl", testUrl);
                    residenceIntent.putExtra("location", location);

                    // If ResidencePayActivity is already in the task, the activities above it are
                    // cleared and that instance is brought to the front.
                    residenceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(residenceIntent);
                } else {
                    reloadSettings(getView());
                }
            }
        });
        qrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    onQrClick(getActivity());
                } else {
                    reloadSettings(getView());
                }
            }
        });

        return rootView;
    }

    // The QR countdown and its polls end with the page.
    @Override
    public void onDestroyView() {
        refreshHandler.removeCallbacks(countdownRunnable);
        super.onDestroyView();
    }

    /**
     * Keeps the attach context so that later code can reach resources and preferences through
     * appContext.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    /**
     * Called from onCreateView and again after every successful settings fetch, so it must
     * tolerate running more than once. Each run re-finds every view under rootView and resets
     * labels, visibilities and the QR button anchor. It also hides the QR image and the counter,
     * which removes a code shown before the refresh even if its countdown is still running.
     */
    public void bindViews(Context context, View rootView) {
        infoTextView = rootView.findViewById(R.id.infoText);
        top5Button = rootView.findViewById(R.id.buttonTop5);
        top10Button = rootView.findViewById(R.id.buttonTop10);
        top20Button = rootView.findViewById(R.id.buttonTop20);
        top50Button = rootView.findViewById(R.id.buttonTop50);
        top100Button = rootView.findViewById(R.id.buttonTop100);
        top150Button = rootView.findViewById(R.id.buttonTop150);
        monthlyButton = rootView.findViewById(R.id.monthlyButton);
        qrButton = rootView.findViewById(R.id.buttonQR);
        residenceButton = rootView.findViewById(R.id.buttonResidence);
        qrImage = rootView.findViewById(R.id.QRImage);
        counterText = rootView.findViewById(R.id.counterText);

        // The pass labels format the price to two decimals, so 100.0 shows as RM100.00. The
        // residence value is shown exactly as stored.
        if (language == 0) {
            monthlyButton.setText("Monthly pass RM" + String.format("%.2f", monthlyPassPrice));
            residenceButton.setText("Residence pass RM" + residentialValue);
            qrButton.setText(appContext.getText(R.string.qr_reload));
        } else if (language == 2) {
            monthlyButton.setText("月票 RM" + String.format("%.2f", monthlyPassPrice));
            residenceButton.setText("住宅月票 RM" + residentialValue);
            qrButton.setText(appContext.getText(R.string.qr_reload_cn));
        } else {
            monthlyButton.setText("Pas bulanan RM" + String.format("%.2f", monthlyPassPrice));
            residenceButton.setText("Pas Penduduk RM" + residentialValue);
            qrButton.setText(appContext.getText(R.string.qr_reload_bm));
        }
        // Top-up labels come from the display strings, which can differ from the amounts actually
        // charged.
        top5Button.setText(credit5Display);
        top10Button.setText(credit10Display);
        top20Button.setText(credit20Display);
        top50Button.setText(credit50Display);
        top100Button.setText(credit100Display);
        top150Button.setText(credit150Display);
        infoTextView.setText(portalText1);
        qrImage.setVisibility(View.INVISIBLE);
        counterText.setVisibility(View.INVISIBLE);

        // Only the exact string 1 shows the monthly button.
        if (monthlyEnabled.equals("1")) {
            monthlyButton.setVisibility(View.VISIBLE);
        } else {
            monthlyButton.setVisibility(View.INVISIBLE);
        }
        // When the residence button is hidden, the QR button is anchored below the monthly button
        // so no gap is left; otherwise it sits below the residence button. addRule replaces the
        // earlier BELOW anchor on the same params, so rebinding does not stack rules.
        if (residentialEnabled.equals("No") || residentialEnabled.equals("0")) {
            residenceButton.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams lpButton = (RelativeLayout.LayoutParams) qrButton.
                    getLayoutParams();
            lpButton.addRule(RelativeLayout.BELOW, R.id.monthlyButton);
            qrButton.setLayoutParams(lpButton);
        } else {
            residenceButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lpButton = (RelativeLayout.LayoutParams) qrButton.
                    getLayoutParams();
            lpButton.addRule(RelativeLayout.BELOW, R.id.buttonResidence);
            qrButton.setLayoutParams(lpButton);
        }
        // Visibility here is reapplied on every rebind, so a server change to qrTopup takes effect
        // after the next successful fetch.
        if (this.qrTopup.equals("OFF")) {
            qrButton.setVisibility(View.INVISIBLE);
        } else {
            qrButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a one-button dialog with the given title and text, whose OK button dismisses it.
     * QrRequestTask uses it for status 0 replies, which end handling without showing the message
     * dialog.
     */
    public void showConfirmDialog(Context context, String title, String message) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);

        Button okButton = dialog.findViewById(R.id.confirmOK);
        TextView confirmTextView = dialog.findViewById(R.id.confirmTextView);
        confirmTextView.setText(message);
        // Only Chinese has its own OK text; English and Malay share one resource.
        if (language == 2) {
            okButton.setText(context.getString(R.string.OK_cn));
        } else {
            okButton.setText(context.getString(R.string.OK));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status.equals("1")) ;
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Returns true only when an active network reports itself connected. Otherwise it shows a
     * language-specific toast itself, so callers only need to choose a fallback. It calls
     * getActivity(), so it needs the fragment to be attached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        String message = "";
        if (language == 0) {
            message = "Network error. Please check your internet connectivity.";
        } else if (language == 2) {
            message = "网络错误. 请检查您的互联网连接.";
        } else {
            message = "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.";
        }
        Toast.makeText(getContext(), message,
                Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Reads every cached setting from the FlexiKey preferences, with defaults for a first run. Any
     * exception is caught and ignored, which ends the copying at that point and leaves the later
     * fields at their previous values.
     */
    public void loadPreferences() {
        try {
            SharedPreferences userInfo
                    = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            credit5 = userInfo.getString("credit5", "10.00");
            credit10 = userInfo.getString("credit10", "30.00");
            credit20 = userInfo.getString("credit20", "50.00");
            credit50 = userInfo.getString("credit50", "100.00");
            credit100 = userInfo.getString("credit100", "150.00");
            credit150 = userInfo.getString("credit150", "200.00");
            credit5Display = userInfo.getString("credit5display", "10.00");
            credit10Display = userInfo.getString("credit10display", "30.00");
            credit20Display = userInfo.getString("credit20display", "50.00");
            credit50Display = userInfo.getString("credit50display", "100.00");
            credit100Display = userInfo.getString("credit100display", "150.00");
            credit150Display = userInfo.getString("credit150display", "200.00");
            fee = userInfo.getString("fee", "0.00");
            fee1 = userInfo.getString("fee1", "0.00");
            fee2 = userInfo.getString("fee2", "0.00");
            fee3 = userInfo.getString("fee3", "0.00");
            fee4 = userInfo.getString("fee4", "0.00");
            fee5 = userInfo.getString("fee5", "0.00");
            fee6 = userInfo.getString("fee6", "0.00");
            feeMonth = userInfo.getString("feeMonth", "0.00");
            monthlyEnabled = userInfo.getString("monthly_enabled", "0");
            // A stored monthly_pass that is not a number throws at this point. All fields read
            // after it then keep their earlier values.
            monthlyPassPrice = Double.parseDouble(userInfo.
                    getString("monthly_pass", "100.00"));
            residentialEnabled = userInfo.getString("residential_enabled", "No");
            residentialValue = userInfo.getString("residential_value", "30.00");
            residentialGateway = userInfo.getString("residential_gateway", "IPAY88");
            residentialFee = userInfo.getString("residential_fee", "0.00");
            creditCardEnabled = userInfo.getString("creditCard", "No");

            cameraAllowed = userInfo.getBoolean("camera_allowed", false);
            car1Plate = userInfo.getString("car1", "Empty");
            car2Plate = userInfo.getString("car2", "Empty");
            car3Plate = userInfo.getString("car3", "Empty");
            car4Plate = userInfo.getString("car4", "Empty");
            car5Plate = userInfo.getString("car5", "Empty");
            car6Plate = userInfo.getString("car6", "Empty");
            car1Expiry = userInfo.getString("car1Time", "Expired");
            car2Expiry = userInfo.getString("car2Time", "Expired");
            car3Expiry = userInfo.getString("car3Time", "Expired");
            car4Expiry = userInfo.getString("car4Time", "Expired");
            car5Expiry = userInfo.getString("car5Time", "Expired");
            car6Expiry = userInfo.getString("car6Time", "Expired");
            gateway = userInfo.getString("gateway", "NA");
            pbtChosen = userInfo.getString("PbtChosen", "SSP");
            multiMonthOn = userInfo.getString("multiMonthOn", "0");
            portalText1 = userInfo.getString("portalText1", "");
            qrTopup = userInfo.getString("qrTopup", "OFF");
            fromSummon = userInfo.getString("from_summon", "No");

            // The same 6 prefix is applied to secret below, so both values sent to the server
            // start with it.
            phoneNumber = "6" + userInfo.getString("phone", "");
            language = userInfo.getInt("lang", 0);
            message = userInfo.getString("message", "");
            title = userInfo.getString("title", "");
            testUrl = userInfo.getString("testurl", "");
            location = userInfo.getString("location", "Selangor");
            // get password from shared preferences: every fifth character of the stored value, in reverse order
            String password = userInfo.getString("hidden", "");
            String plainPassword = "";
            // Indices 4, 9, 14 and so on are taken, and each one is prepended. For a 12-character
            // value, the character at index 9 therefore comes before the one at index 4.
            for (int i = 0; i < password.length(); i++) {
                if (i % 5 == 4) {
                    plainPassword = password.substring(i, i + 1) + plainPassword;
                }
            }
            secret = "6" + plainPassword;

        } catch (Exception ex) {

        }

    }

    /**
     * Writes the settings held in fields back to FlexiKey. commit writes synchronously on the
     * calling thread, which here is the UI thread. portalText1Setting is stored under portalText1,
     * so the loadPreferences that follows in handleSettingsResponse moves the server text into
     * portalText1. On any exception it calls loadPreferences, which refills the fields it covers
     * from what is already stored.
     */
    public void savePreferences() {

        try {
            SharedPreferences userInfo
                    = appContext.getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = userInfo.edit();
            e.putString("credit5", credit5);
            e.putString("credit10", credit10);
            e.putString("credit20", credit20);
            e.putString("credit50", credit50);
            e.putString("credit100", credit100);
            e.putString("credit150", credit150);
            e.putString("credit5display", credit5Display);
            e.putString("credit10display", credit10Display);
            e.putString("credit20display", credit20Display);
            e.putString("credit50display", credit50Display);
            e.putString("credit100display", credit100Display);
            e.putString("credit150display", credit150Display);
            e.putString("gst", gst);
            e.putString("monthly_enabled", monthlyEnabled);
            e.putString("multiMonthOn", multiMonthOn);
            e.putString("monthly_pass", String.valueOf(monthlyPassPrice));
            e.putString("residential_enabled", residentialEnabled);
            e.putString("residential_value", residentialValue);
            e.putString("residential_gateway", residentialGateway);
            e.putString("residential_fee", residentialFee);
            e.putString("creditCard", creditCardEnabled);
            e.putString("iPayBank", iPayBank);
            e.putString("iPayID", iPayId);
            e.putString("iPayBankFull", iPayBankFull);
            e.putString("iPayIDFull", iPayIdFull);
            e.putString("fee", fee);
            e.putString("fee1", fee1);
            e.putString("fee2", fee2);
            e.putString("fee3", fee3);
            e.putString("fee4", fee4);
            e.putString("fee5", fee5);
            e.putString("fee6", fee6);
            e.putString("feeMonth", feeMonth);
            e.putString("mc", merchantCode);
            e.putString("mk", merchantKey);
            e.putString("iPayTest", iPayTest);
            e.putString("backEnd", backEnd);
            e.putString("urlPost", urlPost);
            e.putString("urlRet", urlReturn);
            e.putString("urlEnc", urlEncrypted);
            e.putString("gateway", gateway);
            e.putString("portalText1", portalText1Setting);
            e.putString("portalText2", portalText2Setting);
            e.putString("qrTopup", qrTopup);
            e.commit();

        } catch (Exception ex) {
            loadPreferences();
        }
    }

    /**
     * Every monthly purchase starts at one month. For example, a price of 100.0 gives amount 100.0
     * with the monthly fee, before the dialog lets the user change the count.
     */
    public void startMonthlyPurchase(Context context) {
        passMonths = 1;
        amount = String.valueOf(monthlyPassPrice);
        transactionFee = feeMonth;
        showMonthlyCarDialog(context);
    }

    /**
     * Builds the pass dialog: a month counter, an expiry preview, and six car buttons labelled
     * with the stored plates or an empty label. Picking a non-empty car stores its label in
     * selectedCar and calls startPayment, using whatever amount and fee the counter last set. The
     * dialog closes on a successful car choice or on cancel.
     */
    public void showMonthlyCarDialog(Context context) {


        final Dialog monthlyPaymentDialog = new Dialog(context);
        monthlyPaymentDialog.setContentView(R.layout.confirmation_dialog_cars);
        if (language == 0) {
            monthlyPaymentDialog.setTitle(context.getText(R.string.monthly_car));
        } else if (language == 2) {
            monthlyPaymentDialog.setTitle(context.getText(R.string.monthly_car_cn));
        } else {
            monthlyPaymentDialog.setTitle(context.getText(R.string.monthly_car_bm));
        }

        Button cancelDialogButton = monthlyPaymentDialog.findViewById(R.id.confirmCancel);
        TextView monthText = monthlyPaymentDialog.findViewById(R.id.monthText);
        ImageView addIcon = monthlyPaymentDialog.findViewById(R.id.add_icon);
        ImageView minusIcon = monthlyPaymentDialog.findViewById(R.id.minus_icon);
        Button car1Button = monthlyPaymentDialog.findViewById(R.id.car1);
        Button car2Button = monthlyPaymentDialog.findViewById(R.id.car2);
        Button car3Button = monthlyPaymentDialog.findViewById(R.id.car3);
        Button car4Button = monthlyPaymentDialog.findViewById(R.id.car4);
        Button car5Button = monthlyPaymentDialog.findViewById(R.id.car5);
        Button car6Button = monthlyPaymentDialog.findViewById(R.id.car6);
        TextView confirmTextView = monthlyPaymentDialog.findViewById(R.id.confirmTextView);
        // Formatting today's date and parsing it back drops the time of day, so the calendar
        // starts at midnight today.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String dateString = (dateFormat.format(new Date()));
        Date currentDate = null;
        try {
            currentDate = dateFormat.parse(dateString);
        } catch (Exception e) {
        }
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        // The expiry is one month ahead, minus one day when the local hour is before 17. For
        // example, on 15/03 at 10:00 the preview shows 14/04, while at 18:00 it shows 15/04.
        c.add(Calendar.MONTH, 1);
        Time now = new Time(System.currentTimeMillis());
        int hour = now.getHours();
        if (hour < 17) {
            c.add(Calendar.DATE, -1);
        }

        String dateString1 = dateFormat.format(c.getTime());

        // Only the exact value 1 keeps the counter icons. Without them, passMonths stays at one
        // month for the whole dialog.
        if (!multiMonthOn.equals("1")) {
            minusIcon.setVisibility(View.INVISIBLE);
            addIcon.setVisibility(View.INVISIBLE);
        }

        // Empty slots are labelled with the current language's empty text. The car listeners later
        // compare the button text against all three empty texts to refuse that choice.
        if (language == 0) {
            monthText.setText("1 month");
            confirmTextView.setText("Select the vehicle number to apply for 1 month monthly pass." +
                    " Pass expires on " + dateString1 + " 11:59pm");
            if (car1Plate.equals("Empty") || car1Plate.equals(context.getString(R.string.empty_bm))) {
                car1Button.setText(context.getString(R.string.empty));
            } else {
                car1Button.setText(car1Plate);
            }
            if (car2Plate.equals("Empty") || car2Plate.equals(context.getString(R.string.empty_bm))) {
                car2Button.setText(context.getString(R.string.empty));
            } else {
                car2Button.setText(car2Plate);
            }
            if (car3Plate.equals(context.getString(R.string.empty)) || car3Plate.equals(context.getString(R.string.empty_bm))) {
                car3Button.setText(context.getString(R.string.empty));
            } else {
                car3Button.setText(car3Plate);
            }
            if (car4Plate.equals(context.getString(R.string.empty)) || car4Plate.equals(context.getString(R.string.empty_bm))) {
                car4Button.setText(context.getString(R.string.empty));
            } else {
                car4Button.setText(car4Plate);
            }
            if (car5Plate.equals(context.getString(R.string.empty)) || car5Plate.equals(context.getString(R.string.empty_bm))) {
                car5Button.setText(context.getString(R.string.empty));
            } else {
                car5Button.setText(car5Plate);
            }
            car6Button.setText(!car6Plate.equals(context.getString(R.string.empty)) && !car6Plate.equals(context.getString(R.string.empty_bm)) ? car6Plate : context.getString(R.string.empty));
            cancelDialogButton.setText(R.string.cancel);

        } else if (language == 2) {
            monthText.setText("1个月");
            confirmTextView.setText("选择你的车辆登记号码来申请1个月月票." +
                    " 月票有效期至 " + dateString1 + " 11:59pm");
            if (car1Plate.equals(context.getString(R.string.empty)) || car1Plate.equals(context.getString(R.string.empty_bm))) {
                car1Button.setText(context.getString(R.string.empty_cn));
            } else {
                car1Button.setText(car1Plate);
            }
            if (car2Plate.equals(context.getString(R.string.empty)) || car2Plate.equals(context.getString(R.string.empty_bm))) {
                car2Button.setText(context.getString(R.string.empty_cn));
            } else {
                car2Button.setText(car2Plate);
            }
            if (car3Plate.equals(context.getString(R.string.empty)) || car3Plate.equals(context.getString(R.string.empty_bm))) {
                car3Button.setText(context.getString(R.string.empty_cn));
            } else {
                car3Button.setText(car3Plate);
            }
            if (car4Plate.equals(context.getString(R.string.empty)) || car4Plate.equals(context.getString(R.string.empty_bm))) {
                car4Button.setText(context.getString(R.string.empty_cn));
            } else {
                car4Button.setText(car4Plate);
            }
            if (car5Plate.equals(context.getString(R.string.empty)) || car5Plate.equals(context.getString(R.string.empty_bm))) {
                car5Button.setText(context.getString(R.string.empty_cn));
            } else {
                car5Button.setText(car5Plate);
            }
            car6Button.setText(!car6Plate.equals(context.getString(R.string.empty)) && !car6Plate.equals(context.getString(R.string.empty_bm)) ? car6Plate : context.getString(R.string.empty_cn));
            cancelDialogButton.setText(R.string.cancel_cn);

        } else {
            monthText.setText("1 bulan");
            confirmTextView.setText("Pilih nombor kenderaan untuk memohon 1 bulan pas bulanan." +
                    " Tempoh tamat pas pada " + dateString1 + " 11:59pm");
            car1Button.setText(!car1Plate.equals(context.getString(R.string.empty)) && !car1Plate.equals(context.getString(R.string.empty_bm)) ? car1Plate : context.getString(R.string.empty_bm));
            car2Button.setText(!car2Plate.equals(context.getString(R.string.empty)) && !car2Plate.equals(context.getString(R.string.empty_bm)) ? car2Plate : context.getString(R.string.empty_bm));
            car3Button.setText(!car3Plate.equals(context.getString(R.string.empty)) && !car3Plate.equals(context.getString(R.string.empty_bm)) ? car3Plate : context.getString(R.string.empty_bm));
            car4Button.setText(!car4Plate.equals(context.getString(R.string.empty)) && !car4Plate.equals(context.getString(R.string.empty_bm)) ? car4Plate : context.getString(R.string.empty_bm));
            car5Button.setText(!car5Plate.equals(context.getString(R.string.empty)) && !car5Plate.equals(context.getString(R.string.empty_bm)) ? car5Plate : context.getString(R.string.empty_bm));
            car6Button.setText(!car6Plate.equals(context.getString(R.string.empty)) && !car6Plate.equals(context.getString(R.string.empty_bm)) ? car6Plate : context.getString(R.string.empty_bm));
            cancelDialogButton.setText(R.string.cancel_bm);
        }

        // the new expiry date is shown in the dialog's dd/MM/yyyy format
        SimpleDateFormat displayFormat = dateFormat;
        // Increments the month count up to 6: from 5 it becomes 6, and from 6 it stays at 6.
        // amount becomes the price times the months, so 100.0 times 3 gives the string 300.0.
        addIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Animation zoomAnimation;
                zoomAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom);
                addIcon.startAnimation(zoomAnimation);
                if (passMonths > 5) {
                    passMonths = 6;
                } else {
                    passMonths = passMonths + 1;
                }

                amount = String.valueOf(monthlyPassPrice * passMonths);
                transactionFee = feeMonth;

                // Recomputes the expiry the same way as the first preview, but with passMonths
                // months. For example, 3 months from 15/03 before 17:00 gives 14/06. The
                // yyyy-MM-dd format here only truncates the time, and the shown text uses
                // displayFormat.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dateString = (dateFormat.format(new Date()));
                Date currentDate = null;
                try {
                    currentDate = dateFormat.parse(dateString);
                } catch (Exception e) {
                }
                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                c.add(Calendar.MONTH, passMonths);
                Time now = new Time(System.currentTimeMillis());
                int hour = now.getHours();
                if (hour < 17) {
                    c.add(Calendar.DATE, -1);
                }
                String dateString1 = displayFormat.format(c.getTime());
                if (language == 0) {
                    if (passMonths < 2) {
                        monthText.setText(passMonths + " month");
                        confirmTextView.setText("Select the vehicle number to apply for " + passMonths +
                                " month monthly pass." +
                                " Pass expires on " + dateString1 + " 11:59pm");

                    } else {
                        monthText.setText(passMonths + " months");
                        confirmTextView.setText("Select the vehicle number to apply for " + passMonths +
                                " months monthly pass." +
                                " Pass expires on " + dateString1 + " 11:59pm");
                    }

                } else if (language == 2) {
                    monthText.setText(passMonths + "个月");
                    confirmTextView.setText("选择你的车辆登记号码来申请" + passMonths + "个月月票." +
                            " 月票有效期至 " + dateString1 + " 11:59pm");
                } else {
                    monthText.setText(passMonths + " bulan");
                    confirmTextView.setText("Pilih nombor kenderaan untuk memohon " + passMonths +
                            " bulan pas bulanan." +
                            " Tempoh tamat pas pada " + dateString1 + " 11:59pm");
                }
            }
        });

        // Decrements down to 1, and any value below 2 is set to 1. Amount, fee and the expiry
        // preview are then recomputed exactly as for the add icon.
        minusIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Animation zoomAnimation;
                zoomAnimation = AnimationUtils.loadAnimation(context, R.anim.zoom);
                minusIcon.startAnimation(zoomAnimation);
                if (passMonths < 2) {
                    passMonths = 1;
                } else {
                    passMonths = passMonths - 1;
                }

                amount = String.valueOf(monthlyPassPrice * passMonths);
                transactionFee = feeMonth;

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String dateString = (dateFormat.format(new Date()));
                Date currentDate = null;
                try {
                    currentDate = dateFormat.parse(dateString);
                } catch (Exception e) {
                }
                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                c.add(Calendar.MONTH, passMonths);
                Time now = new Time(System.currentTimeMillis());
                int hour = now.getHours();
                if (hour < 17) {
                    c.add(Calendar.DATE, -1);
                }
                String dateString1 = displayFormat.format(c.getTime());
                if (language == 0) {
                    if (passMonths < 2) {
                        monthText.setText(passMonths + " month");
                        confirmTextView.setText("Select the vehicle number to apply for " + passMonths +
                                " month monthly pass." +
                                " Pass expires on " + dateString1 + " 11:59pm");

                    } else {
                        monthText.setText(passMonths + " months");
                        confirmTextView.setText("Select the vehicle number to apply for " + passMonths +
                                " months monthly pass." +
                                " Pass expires on " + dateString1 + " 11:59pm");
                    }

                } else if (language == 2) {
                    monthText.setText(passMonths + "个月");
                    confirmTextView.setText("选择你的车辆登记号码来申请" + passMonths + "个月月票." +
                            " 月票有效期至 " + dateString1 + " 11:59pm");
                } else {
                    monthText.setText(passMonths + " bulan");
                    confirmTextView.setText("Pilih nombor kenderaan untuk memohon " + passMonths +
                            " bulan pas bulanan." +
                            " Tempoh tamat pas pada " + dateString1 + " 11:59pm");
                }
            }
        });

        // A button showing any of the three empty labels gets the select-valid toast. Otherwise
        // both expiry branches store the label and start payment. The parking-active toast appears
        // only if startPayment throws, and in that case the dialog stays open because dismiss
        // comes after the call.
        car1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (car1Button.getText().toString().equals(context.getString(R.string.empty)) ||
                        car1Button.getText().toString().equals(context.getString(R.string.empty_bm))
                        || car1Button.getText().toString().equals(context.getString(R.string.empty_cn))) {
                    showSelectValidToast(context);
                } else {
                    if (car1Expiry.equals("Expired")) {
                        selectedCar = car1Button.getText().toString();
                        startPayment(context);
                        monthlyPaymentDialog.dismiss();
                    } else {
                        try {
                            selectedCar = car1Button.getText().toString();
                            startPayment(context);
                            monthlyPaymentDialog.dismiss();
                        } catch (Exception e) {
                            showParkingActiveToast(context);
                        }
                    }
                }
            }
        });
        // Same rules as the first car, reading the second slot's button and expiry; the third to
        // sixth car listeners below repeat this pattern.
        car2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (car2Button.getText().toString().equals(context.getString(R.string.empty)) ||
                        car2Button.getText().toString().equals(context.getString(R.string.empty_bm))
                        || car2Button.getText().toString().equals(context.getString(R.string.empty_cn))) {
                    showSelectValidToast(context);
                } else {
                    if (car2Expiry.equals("Expired")) {
                        selectedCar = car2Button.getText().toString();
                        startPayment(context);
                        monthlyPaymentDialog.dismiss();
                    } else {
                        try {
                            selectedCar = car2Button.getText().toString();
                            startPayment(context);
                            monthlyPaymentDialog.dismiss();
                        } catch (Exception e) {
                            showParkingActiveToast(context);
                        }
                    }
                }
            }
        });
        car3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (car3Button.getText().toString().equals(context.getString(R.string.empty)) ||
                        car3Button.getText().toString().equals(context.getString(R.string.empty_bm))
                        || car3Button.getText().toString().equals(context.getString(R.string.empty_cn))) {
                    showSelectValidToast(context);
                } else {
                    if (car3Expiry.equals("Expired")) {
                        selectedCar = car3Button.getText().toString();
                        startPayment(context);
                        monthlyPaymentDialog.dismiss();
                    } else {
                        try {
                            selectedCar = car3Button.getText().toString();
                            startPayment(context);
                            monthlyPaymentDialog.dismiss();
                        } catch (Exception e) {
                            showParkingActiveToast(context);
                        }
                    }
                }
            }
        });
        car4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (car4Button.getText().toString().equals(context.getString(R.string.empty)) ||
                        car4Button.getText().toString().equals(context.getString(R.string.empty_bm))
                        || car4Button.getText().toString().equals(context.getString(R.string.empty_cn))) {
                    showSelectValidToast(context);
                } else {
                    if (car4Expiry.equals("Expired")) {
                        selectedCar = car4Button.getText().toString();
                        startPayment(context);
                        monthlyPaymentDialog.dismiss();
                    } else {
                        try {
                            selectedCar = car4Button.getText().toString();
                            startPayment(context);
                            monthlyPaymentDialog.dismiss();
                        } catch (Exception e) {
                            showParkingActiveToast(context);
                        }
                    }
                }
            }
        });
        car5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (car5Button.getText().toString().equals(context.getString(R.string.empty)) ||
                        car5Button.getText().toString().equals(context.getString(R.string.empty_bm))
                        || car5Button.getText().toString().equals(context.getString(R.string.empty_cn))) {
                    showSelectValidToast(context);
                } else {
                    if (car5Expiry.equals("Expired")) {
                        selectedCar = car5Button.getText().toString();
                        startPayment(context);
                        monthlyPaymentDialog.dismiss();
                    } else {
                        try {
                            selectedCar = car5Button.getText().toString();
                            startPayment(context);
                            monthlyPaymentDialog.dismiss();
                        } catch (Exception e) {
                            showParkingActiveToast(context);
                        }
                    }
                }
            }
        });
        car6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (car6Button.getText().toString().equals(context.getString(R.string.empty)) ||
                        car6Button.getText().toString().equals(context.getString(R.string.empty_bm))
                        || car6Button.getText().toString().equals(context.getString(R.string.empty_cn))) {
                    showSelectValidToast(context);
                } else {
                    if (car6Expiry.equals("Expired")) {
                        selectedCar = car6Button.getText().toString();
                        startPayment(context);
                        monthlyPaymentDialog.dismiss();
                    } else {
                        try {
                            selectedCar = car6Button.getText().toString();
                            startPayment(context);
                            monthlyPaymentDialog.dismiss();
                        } catch (Exception e) {
                            showParkingActiveToast(context);
                        }
                    }
                }
            }
        });
        // Cancel leaves passMonths, amount and transactionFee as the dialog last set them; the
        // next monthly purchase resets them.
        cancelDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthlyPaymentDialog.dismiss();
            }
        });
        monthlyPaymentDialog.show();

    }

    /**
     * Sends the purchase to one of two activities. The single exact gateway value compared here
     * opens BankActivity, and anything else, including the NA default, opens PaymentPortal2.
     */
    public void startPayment(Context context) {
        Intent paymentIntent;
        if (gateway.equals("IPAY88")) {
            paymentIntent = new Intent(context, BankActivity.class);
        } else {
            paymentIntent = new Intent(context, PaymentPortal2.class);
        }
        // Top-up buttons never set selectedCar, so they send Topup. Only a car choice in the
        // monthly dialog sends Monthly.
        if (selectedCar.equals("Empty")) {
            passType = "Topup";
        } else {
            passType = "Monthly";
        }
        paymentIntent.putExtra("phone_number", phoneNumber);
        paymentIntent.putExtra("language", language);
        paymentIntent.putExtra("secret", secret);
        paymentIntent.putExtra("title", title);
        paymentIntent.putExtra("message", message);
        paymentIntent.putExtra("testurl", testUrl);
        paymentIntent.putExtra("location", location);
        paymentIntent.putExtra("carSelected", selectedCar);
        paymentIntent.putExtra("amount", amount);
        paymentIntent.putExtra("amountDisplay", amountDisplay);
        paymentIntent.putExtra("transactionFee", transactionFee);
        // monthly_pass is put as a Double extra, while the other extras are strings or the int
        // language.
        paymentIntent.putExtra("monthly_pass", monthlyPassPrice);
        paymentIntent.putExtra("passType", passType);
        // Resetting after the extras are set keeps a later top-up from being tagged as a monthly
        // pass for the previous car.
        selectedCar = "Empty";

        paymentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(paymentIntent);
    }

    /**
     * Shown when an empty car slot is picked; each language takes its text from a string resource.
     */
    public void showSelectValidToast(Context context) {
        if (language == 0) {
            Toast.makeText(context, getString(R.string.select_valid),
                    Toast.LENGTH_LONG).show();
        } else if (language == 2) {
            Toast.makeText(context, getString(R.string.select_valid_cn),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, getString(R.string.select_valid_bm),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shown only when startPayment throws inside a car listener.
     */
    public void showParkingActiveToast(Context context) {
        if (language == 0) {
            Toast.makeText(context, "Parking time still active. Please select another vehicle number.",
                    Toast.LENGTH_LONG).show();
        } else if (language == 2) {
            Toast.makeText(context, "停车时间还在跑. 请选择其他注册车号.",
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, "Tempoh masa parkir masih sah. Sila pilih nombor kenderaan yang lain.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the portal settings off the main thread and applies them on the UI thread. Because
     * the raw AsyncTask passes Object arrays, execute must be given a String[], or the cast in
     * doInBackground fails.
     */
    public class SettingsFetchTask extends AsyncTask {


        Context context = null;
        String id = "", flag = "";
        Exception error = null;
        View rootView;

        /**
         * request becomes the flag parameter; reloadSettings passes 1.
         */
        SettingsFetchTask(Context context, String id, int request, View rootView) {
            this.context = context;
            this.id = id;
            this.flag = String.valueOf(request);
            this.rootView = rootView;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            return sendSettingsRequest((String[]) objects);
        }

        /**
         * Posts a form-encoded body to testUrl and copies the JSON reply into the fragment's
         * fields. It always returns true, so failure is signalled only through error. Fields are
         * assigned one by one, so a missing key throws after the earlier fields have already
         * changed in memory. Those changes are not saved to preferences.
         */
        protected Boolean sendSettingsRequest(String... param) {

            try {

                URL url = new URL(testUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Waits up to 15 seconds to connect and up to 10 seconds between reads; a timeout
                // becomes error.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Only id, version, flag, location, secret and lang carry values. The car and
                // other keys are sent empty, and test is always 1.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", id)
                        .appendQueryParameter("version", appVersion)
                        .appendQueryParameter("car", "")
                        .appendQueryParameter("duration", "")
                        .appendQueryParameter("flag", flag)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("app_web", "AndroidSSP")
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

                // getEncodedQuery gives the percent-encoded a=b&c=d string, which is written as
                // the request body.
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
                // Only a 200 reply is read, and its lines are joined without separators.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        responseText += line;
                    }

                } else {
                    responseText = "";
                }

                // Trims anything outside the outermost braces. If there is no brace, as with the
                // empty body from a non-200 reply, both indexes are -1 and substring(-1, 0)
                // throws, which is caught and recorded as error.
                int jsonStart = responseText.indexOf("{");
                int jsonEnd = responseText.lastIndexOf("}");
                responseText = responseText.substring(jsonStart, jsonEnd + 1);
                JSONObject obj;

                obj = new JSONObject(responseText);
                // getDouble also accepts a numeric string. Every key below must be present, or the
                // JSONException ends the parse at that key.
                monthlyPassPrice = obj.getDouble("flexi_monthly");
                monthlyEnabled = obj.getString("monthlyPassOn");
                residentialEnabled = obj.getString("residentialPassOn");
                residentialValue = obj.getString("residentialPassValue");
                residentialGateway = obj.getString("residentialGateway");
                residentialFee = obj.getString("residentialPassFee");
                multiMonthOn = obj.getString("multiMonthlyPassOn");
                credit5 = obj.getString("credit5");
                credit10 = obj.getString("credit10");
                credit20 = obj.getString("credit20");
                credit50 = obj.getString("credit50");
                credit100 = obj.getString("credit100");
                credit150 = obj.getString("credit150");
                credit5Display = obj.getString("credit5display");
                credit10Display = obj.getString("credit10display");
                credit20Display = obj.getString("credit20display");
                credit50Display = obj.getString("credit50display");
                credit100Display = obj.getString("credit100display");
                credit150Display = obj.getString("credit150display");
                iPayBank = obj.getString("iPayBank");
                iPayId = obj.getString("iPayID");
                iPayBankFull = obj.getString("iPayBankFull");
                iPayIdFull = obj.getString("iPayIDFull");
                creditCardEnabled = obj.getString("creditCard");
                fee = obj.getString("fee");
                fee1 = obj.getString("fee1");
                fee2 = obj.getString("fee2");
                fee3 = obj.getString("fee3");
                fee4 = obj.getString("fee4");
                fee5 = obj.getString("fee5");
                fee6 = obj.getString("fee6");
                feeMonth = obj.getString("feeMonth");
                merchantCode = obj.getString("mc");
                merchantKey = obj.getString("mk");
                iPayTest = obj.getString("iPayTest");
                backEnd = obj.getString("backend");
                gst = obj.getString("gst");
                urlPost = obj.getString("urlPost");
                urlReturn = obj.getString("urlRet");
                urlEncrypted = obj.getString("urlEnc");
                // The server's payment key becomes gateway, which selects the activity in
                // startPayment.
                gateway = obj.getString("payment");
                portalText1Setting = obj.getString("portalText1");
                portalText2Setting = obj.getString("portalText2");
                qrTopup = obj.getString("qrTopup");

            } catch (Exception ex) {

                error = ex;
            }
            return true;
        }

        /**
         * On failure it only logs, leaving the stored settings and the views as they were. On
         * success it saves the settings, reloads them so portalText1 and the other loaded fields
         * take the new values, and then rebinds the root view captured when the task was created.
         */
        protected void handleSettingsResponse(Boolean result) {
            if (error != null) {
                Log.v("Flexi", "Exception Payment Portal:" + error.getMessage());
            } else {
                savePreferences();
                loadPreferences();
                bindViews(getActivity(), rootView);
            }
        }

        @Override
        protected void onPostExecute(Object result) { // invoked on the UI thread
            handleSettingsResponse((Boolean) result);
        }
    }

    /**
     * Posts a QR request to testUrl off the main thread and acts on the reply's status on the UI
     * thread. The reply values are fragment fields, so each task's handler reads whatever the
     * latest reply wrote; only error belongs to the task.
     */
    public class QrRequestTask extends AsyncTask {

        Context context = null;
        String code = "";
        /**
         * Seconds since the epoch at task creation, sent as token.
         */
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        Exception error = null;
        // The task keeps its own request type, so a later request does not change what this one reads.
        int requestType;

        QrRequestTask(Context context, String code, int requestType) {
            this.context = context;
            this.code = code;
            this.requestType = requestType;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            return sendRequest((String[]) objects);
        }

        protected Boolean sendRequest(String... param) {

            try {

                URL url = new URL(testUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // test carries the request type, which is 40 or 42 from the callers shown. code is
                // always empty from them, and value is fixed at 0.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(PaymentPortalFragment2.this.language))
                        .appendQueryParameter("version", PaymentPortalFragment2.this.appVersion)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("id", PaymentPortalFragment2.this.phoneNumber)
                        .appendQueryParameter("pass", PaymentPortalFragment2.this.secret)
                        .appendQueryParameter("code", this.code)
                        .appendQueryParameter("value", "0")
                        .appendQueryParameter("token", this.timeStamp)
                        .appendQueryParameter("location", PaymentPortalFragment2.this.location)
                        .appendQueryParameter("test", String.valueOf(requestType));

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

                // responseBody is a fragment field and is reset before each read.
                responseBody = "";
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        responseBody += line;
                    }

                } else {
                    responseBody = "";
                }

                int jsonStart = responseBody.indexOf("{");
                int jsonEnd = responseBody.lastIndexOf("}");
                // Uses the same brace trimming as the settings request, so a body without a brace
                // throws and becomes error.
                JSONObject obj = new JSONObject(responseBody.substring(jsonStart, jsonEnd + 1));
                // msg, title and status are read for every type. code and valid_time are read only
                // for type 40, so a poll reply leaves the earlier qrCode and validTime in place. A
                // missing key stops the remaining assignments and becomes error.
                try {
                    responseMessage = obj.getString("msg");
                    responseTitle = obj.getString("title");
                    status = obj.getString("status");
                    if (requestType == 40) {
                        qrCode = obj.getString("code");
                        validTime = obj.getString("valid_time");
                    }
                } catch (JSONException e) {
                    error = e;
                    Log.v("Flexi", "Error: " + e);
                }

            } catch (Exception ex) {
                error = ex;
                Log.v("Flexi", "Error: " + error);

            }
            return true;
        }

        /**
         * Any error produces the same network toast whatever its cause, including a missing JSON
         * key.
         */
        protected void handleResponse(Boolean result) {
            if (error != null) {
                Log.v("Flexi", "Exception: " + error);
                if (language == 0) {
                    Toast.makeText(context, "Network error. Please check your internet connectivity.",
                            Toast.LENGTH_LONG).show();
                } else if (language == 2) {
                    Toast.makeText(context, "网络错误. 请检查您的互联网连接.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // A reply that comes after the page is left is dropped, and starts no countdown.
                if (!isAdded()) return;
                // Status 1 shows the code and restarts the countdown from validTime; removing the
                // callbacks first keeps two countdowns from running at once. A type 42 poll that
                // returns 1 reuses the earlier code and validTime. Status 2 stops the countdown
                // and hides the code. Both cases then show the message dialog, while status 0
                // shows the confirm dialog instead and any other status does nothing.
                if (status.equals("1")) {
                    showQrCode(getActivity(), qrCode);
                    refreshHandler.removeCallbacks(countdownRunnable);
                    // Long.parseLong throws on a valid_time that is not a whole number.
                    countdownSeconds = Long.parseLong(validTime);
                    refreshHandler.postDelayed(countdownRunnable, 0);
                } else if (status.equals("0")) {
                    showConfirmDialog(getActivity(), responseTitle, responseMessage);
                    return;
                } else if (status.equals("2")) {
                    refreshHandler.removeCallbacks(countdownRunnable);
                    qrImage.setVisibility(View.INVISIBLE);
                    counterText.setVisibility(View.INVISIBLE);
                } else {
                    return;
                }
                showMessageDialog(getActivity(), responseTitle, responseMessage);
            }
        }

        @Override
        protected void onPostExecute(Object result) { // invoked on the UI thread
            handleResponse((Boolean) result);
        }
    }

    /**
     * Each buy method pairs an amount and its display string with a fee of its own: credit5 with
     * fee1, credit10 with fee2, and so on up to credit150 with fee6.
     */
    public void buyCredit5(Context context) {
        amount = credit5;
        amountDisplay = credit5Display;
        transactionFee = fee1;
        startPayment(context);
    }

    public void buyCredit10(Context context) {
        amount = credit10;
        amountDisplay = credit10Display;
        transactionFee = fee2;
        startPayment(context);
    }

    public void buyCredit20(Context context) {
        amount = credit20;
        amountDisplay = credit20Display;
        transactionFee = fee3;
        startPayment(context);
    }

    public void buyCredit50(Context context) {
        amount = credit50;
        amountDisplay = credit50Display;
        transactionFee = fee4;
        startPayment(context);
    }

    public void buyCredit100(Context context) {
        amount = credit100;
        amountDisplay = credit100Display;
        transactionFee = fee5;
        startPayment(context);
    }

    public void buyCredit150(Context context) {
        amount = credit150;
        amountDisplay = credit150Display;
        transactionFee = fee6;
        startPayment(context);
    }

    public void onQrClick(Context context) {
        requestQrCode(context);
    }

    /**
     * Stores 40 in requestType and passes it to the task, which keeps its own copy for the request
     * and for reading code and valid_time.
     */
    public void requestQrCode(Context context) {
        requestType = 40;
        new PaymentPortalFragment2.QrRequestTask(context, "", requestType).execute(new String[]{""});
    }

    /**
     * Passes three quarters of the shorter screen side as the size argument; for example, 1080 by
     * 1920 gives 810. If encoding fails, the stack trace is printed and the image keeps its
     * previous bitmap and visibility.
     */
    public void showQrCode(Context context, String code) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int smallestSize = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;
        int qrSize = smallestSize * 3 / 4;
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(code, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), qrSize);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            qrImage.setImageBitmap(bitmap);
            qrImage.setVisibility(View.VISIBLE);

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to a toast with the message if the dialog cannot be built or shown, and only logs
     * if the toast fails too. Unlike showConfirmDialog, all of the dialog setup runs inside the
     * try.
     */
    public void showMessageDialog(Context context, String title, String message) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.confirmation_dialog_ok);
            dialog.setTitle(title);

            Button okButton = dialog.findViewById(R.id.confirmOK);
            TextView confirmTextView = dialog.findViewById(R.id.confirmTextView);
            confirmTextView.setText(message);
            if (language == 2) {
                okButton.setText(context.getString(R.string.OK_cn));
            } else {
                okButton.setText(context.getString(R.string.OK));
            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            try {

                Toast.makeText(context, message,
                        Toast.LENGTH_LONG).show();
            } catch (Exception e1) {
                Log.v("Flexi", "Payment portal error: " + e1.getMessage());
            }
        }
    }

    // Reloads the stored settings and requests the current portal settings from the server
    public void reloadSettings(View rootView) {
        loadPreferences();
        // Request type 1 is sent as the flag parameter of the settings request.
        requestType = 1;
        new PaymentPortalFragment2.SettingsFetchTask(getActivity(), phoneNumber, requestType, rootView).execute(new String[]{""});
    }

    /**
     * Runs once per second on refreshHandler and decrements before displaying. With validTime 5 it
     * shows 4, 3, 2, 1 and 0, and the next tick expires the code; with refreshInterval 3 it polls
     * at 4 and at 1. At expiry it stops, hides the code and counter, and shows a localised expiry
     * message.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            if (countdownSeconds >= 0) {
                counterText.setVisibility(View.VISIBLE);
                counterText.setText(countdownSeconds + "");
                // A poll changes the countdown only if its reply status is 1, which restarts it,
                // or 2, which stops it.
                if (countdownSeconds % refreshInterval == 1) {
                    requestType = 42;
                    new PaymentPortalFragment2.QrRequestTask(getActivity(), "", requestType).execute(new String[]{""});
                }
                // Reposting itself keeps the ticks going. removeCallbacks in onDestroyView, before
                // a new countdown, or on a status 2 reply stops it.
                refreshHandler.postDelayed(this, 1000);
            } else {
                refreshHandler.removeCallbacks(countdownRunnable);
                qrImage.setVisibility(View.INVISIBLE);
                counterText.setVisibility(View.INVISIBLE);
                if (language == 0) {
                    showMessageDialog(getActivity(), "Expired", "QR code has expired");
                } else if (language == 2) {
                    showMessageDialog(getActivity(), "过期", "QR码已过期");
                } else {
                    showMessageDialog(getActivity(), "Tempoh Tamat", "Kod QR telah tamat tempoh");
                }
            }
        }
    };
}
