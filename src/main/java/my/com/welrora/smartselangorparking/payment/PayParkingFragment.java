/*
 * Shows a parking-payment screen for up to six registered vehicles, one selected at a time, with a
 * countdown of each vehicle's paid time and a second countdown of its area time. Account data
 * comes from a form POST run by ServerRequestTask, and handleServer then stores it through
 * savePreferences. startTimers turns the returned second counts into wall-clock end times,
 * schedules reminder alarms and restarts the per-vehicle runnables on their Handlers. Settings,
 * the chosen PBT and the vehicle list live in the "FlexiKey" shared preferences, which
 * loadPreferences reads back on create, resume and activity result. After permission the device
 * location is sent to the map lookup by LocationLookupTask, and a mismatch with the current PBT
 * offers a switch through showConfirmDialog. sessionRunnable restarts the app at the login screen
 * once the inactivity deadline set by resetTimeout has passed.
 */
package my.com.welrora.smartselangorparking.payment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import my.com.welrora.smartselangorparking.ChoosePBTActivity;
import my.com.welrora.smartselangorparking.CompoundPayActivity;
import my.com.welrora.smartselangorparking.DurationActivity;
import my.com.welrora.smartselangorparking.LocationFinder;
import my.com.welrora.smartselangorparking.LoginPageActivity;
import my.com.welrora.smartselangorparking.NotificationReceiver;
import my.com.welrora.smartselangorparking.R;

import org.json.JSONObject;

/**
 * Keeps the whole screen state in fields. The Handler runnables read and write them on the thread
 * they were posted from, and both AsyncTasks also write into them from doInBackground before
 * onPostExecute reads them back.
 */
public class PayParkingFragment extends android.support.v4.app.Fragment {
    public ImageButton aboutBtn, backBtn, nextBtn, qrButton;
    public TextView balanceText, vehicleText, balanceView, errorText;
    private TextView timerText1, timerText2, tipsText;
    public Button carNumberBtn;
    public ImageView adView;
    /**
     * carSelect is the 1-based slot shown, cycled within 1..maxCarCount by the prev and next
     * buttons. language picks the string set: 0 uses the plain resources, 2 the "_cn" ones and any
     * other value the "_bm" ones. bannerToggle makes adRunnable alternate what tipsText shows.
     */
    public int carSelect=1, language, maxCarCount=6, firstTime=0, refreshFlag, previousCar=1, requestFlag, bannerToggle=1, spareFlag1=1, spareFlag2=0;
    public String location, serverVersion, agree, name, testUrl, adWebUrl, appLinkUrl, pbtPicChosen, pbtGreetPicChosen, pbtChosen, concessionPic, concessionPic2;
    /**
     * pbtList, pbtDesc, pbtDomain, pbtLoc, pbtPic, pbtMsg, pbtTitle and pbtGreetPic are parallel
     * lists joined by "::"; index i of each describes the same entry, as saveSelectedPbt and
     * showConfirmDialog read them. pbtDetect is a "::" list of entries whose first comma field has
     * the form name=flag, where the flag is compared with "same" and "diff".
     */
    public String pbtList, pbtDesc, pbtDomain, pbtLoc, pbtPic, pbtTitle, pbtMsg, pbtGreetPic, pbtDetect, pbtDetectVersion, pbtDetectNew, pbtDetectVersionNew, cityFound, locFound;
    public String appLink, gType, helpLine, web1, web2, mail, adWeb, adOn, monthlyEnabled, urlPost, urlRet, urlEnc, gateway, multiMonthOn, mc, mk;
    public String credit5,credit10,credit20,credit50,credit100,credit150,credit5Display,credit10Display,credit20Display,credit50Display,credit100Display,credit150Display;
    public String iPayBank, iPayId, iPayBankFull, iPayIdFull, iPayTest, fee1, fee2, fee3, backEnd, gst, transfer1, transfer2, transfer3, transfer4;
    public String msgUpdate, topupRequired, parkRate, residentialOn, residentialValue, residentialGateway, residentialFee, lastArea, lastRate, mapLink, mapKey;
    /**
     * Each carNPayable holds the server's answer for that slot; only "Yes" lets onPayClick open
     * the duration screen, and any other value shows the matching msgCompoundN instead.
     */
    public String car1Payable, car2Payable, car3Payable, car4Payable, car5Payable, car6Payable;
    public String reminderExtra, reminderTime, payDuration, monthlyCostDisplay, smsNumber, smsVerified, logoPic, portalText1, portalText2, transferText, compoundText, receiptText, qrTopup, paymentText, paymentLocation;
    /**
     * carNTime holds the remaining paid time in seconds as text, or one of the words "Expired" or
     * "Tamat"; startTimers parses it with Long.parseLong, so any other text must be digits.
     */
    public String balance, car1Time, car2Time, car3Time, car4Time, car5Time, car6Time;
    /**
     * Area counterparts of carNTime, with the same format, used for the second countdown on
     * timerText2.
     */
    public String car1TimeRes, car2TimeRes, car3TimeRes, car4TimeRes, car5TimeRes, car6TimeRes;
    /**
     * Label text that each area countdown writes on the line above its remaining time.
     */
    public String car1AreaRes, car2AreaRes, car3AreaRes, car4AreaRes, car5AreaRes, car6AreaRes;
    public String phone, secret, message, messagePop, title, version, adOnSetting, adSource, adLink, adId, currentCar, barCode, dialogTitle;
    /**
     * Stays "0" until an account reply is parsed; it is then stored under "compoundPayment" by
     * savePreferences.
     */
    public String compoundPayment="0";
    /**
     * Written by every ServerRequestTask constructor and read in fetchServer, so a task started
     * later overwrites the value an earlier, still running task will send.
     */
    String whichCar;
    public double balanceValue, dailyPassDisplay, latitude, longitude;
    /**
     * Defaults used until an account reply replaces them; onPayClick passes them to
     * DurationActivity.
     */
    public double halfHourCost=0.5, dailyPass=10.0, monthlyPass=100.0;
    /**
     * remainingMillis is shared by all twelve countdown runnables; each one overwrites it before
     * reading it, so its value only matters within a single run. halfHourMillis is 30 minutes: 30
     * × 60 × 1000 = 1800000.
     */
    public long remainingMillis = 0, remainingRefresh = 0, tickMillis = 0, halfHourMillis = 1800000, tipIntervalMillis=3000;
    /**
     * notificationMillis is how long before expiry a reminder fires; 600000 ms is ten minutes,
     * loadPreferences replaces it with the stored "notification" seconds × 1000 and an account
     * reply with its "notification_time". timeoutMillis is the inactivity window used by
     * resetTimeout, and adIntervalMillis the period of adRunnable.
     */
    public long notificationMillis= 600000, timeoutMillis=120000, adIntervalMillis = 5000;
    /**
     * Wall-clock deadline in milliseconds, set by resetTimeout and checked by sessionRunnable.
     */
    public long sessionEnd;
    final Context activityContext = getActivity();
    boolean online;
    /**
     * busy gates every click handler in this class; the handlers return at once while it is true.
     * networkError starts true, so the first pay or top-up click fetches the account first.
     */
    public boolean busy=false, networkError=true;
    public boolean locationFailed=false, locationOk=false, pbtDetectEnabled=false;
    /**
     * The two listeners are removed in stopTimers inside a try, so a missing manager or listener
     * there only logs.
     */
    public LocationManager locationManager = null;
    public LocationListener gpsListener = null;
    public LocationListener networkListener = null;
    private View progressView;
    public int pbtRefreshInterval=300000, pollLimit=100;
    public String spareText1="", spareText2="", spareText3="", spareText4="", spareText5="", spareText6="", spareText7="", spareText8="";
    public String car1="Empty", car2="Empty", car3="Empty", car4="Empty", car5="Empty", car6="Empty";
    public String serverMessage="", msgCompound1="", msgCompound2="", msgCompound3="", msgCompound4="", msgCompound5="", msgCompound6="";
    public String reminder1="", reminder2="", reminder3="", reminder4="", reminder5="", reminder6="";
    /**
     * Loaded from "PBTChanged" and "LastPBTChanged"; onCreateView skips location detection while a
     * hand-made choice is less than 300000 ms (five minutes) old.
     */
    private boolean pbtChanged;
    private long lastPbtChanged=0;
    private Boolean locationEnabled=false;
    /**
     * carNMillis is the parsed paid time in milliseconds; carNEndTime is the wall-clock instant
     * that countdown reaches zero.
     */
    private long car1Millis=0, car2Millis=0, car3Millis=0, car4Millis=0,car5Millis=0, car6Millis=0;
    private long car1EndTime=0, car2EndTime=0, car3EndTime=0, car4EndTime=0, car5EndTime=0, car6EndTime=0;
    /**
     * Handlers built with the no-argument constructor bind to the looper of the thread that
     * constructs the fragment. mainHandler carries sessionRunnable and carOneTimer; every other
     * countdown has a Handler of its own.
     */
    private Handler mainHandler = new Handler();
    private Handler carTwoHandler = new Handler();
    private Handler carThreeHandler =new Handler();
    private Handler carFourHandler = new Handler();
    private Handler carFiveHandler =new Handler();
    private Handler carSixHandler = new Handler();

    /**
     * Area counterparts of carNMillis and carNEndTime, filled by startTimers from carNTimeRes.
     */
    private long car1AreaMillis=0, car2AreaMillis=0, car3AreaMillis=0, car4AreaMillis=0,car5AreaMillis=0, car6AreaMillis=0;
    private long car1AreaEnd=0, car2AreaEnd=0, car3AreaEnd=0, car4AreaEnd=0, car5AreaEnd=0, car6AreaEnd=0;
    private Handler carOneAreaHandler = new Handler();
    private Handler carTwoAreaHandler = new Handler();
    private Handler carThreeAreaHandler =new Handler();
    private Handler carFourAreaHandler = new Handler();
    private Handler carFiveAreaHandler =new Handler();
    private Handler carSixAreaHandler = new Handler();
    /**
     * adHandler carries adRunnable, which onResume posts and stopTimers removes.
     */
    private Handler adHandler = new Handler();
    private Handler spareHandler = new Handler();

    /**
     * Checks the inactivity deadline every ten seconds once onResume posts it. A click or dialog
     * that calls resetTimeout pushes sessionEnd forward, so the restart only happens after
     * timeoutMillis with no such call.
     */
    private Runnable sessionRunnable = new Runnable() {
        @Override
        public void run() {
            // Negative once the deadline has passed; with sessionEnd at t+60000 and a check at
            // t+70000 the value is −10000, which triggers the restart.
            remainingRefresh = sessionEnd  - System.currentTimeMillis();
            if (remainingRefresh < 0) {
                mainHandler.removeCallbacks(sessionRunnable);
                Log.v("Flexi","Timer reached, refresh app");
                // Stops the countdowns, the ad banner and location updates before leaving, so no
                // runnable touches this fragment's views after the activity is finished.
                stopTimers();
                // The "auto_login" extra set to "yes" is handed to the login screen so it can sign
                // in again on its own.
                Intent login = new Intent(getActivity(), LoginPageActivity.class);
                login.putExtra("auto_login","yes");
                startActivity(login);
                getActivity().finish();
            }
            mainHandler.postDelayed(this, 10000);
        }
    };
    /**
     * Alternates tipsText every adIntervalMillis between the selected slot's own message, written
     * through showCar, and the general message from preferences. Setting bannerToggle to 1
     * elsewhere makes the next tick show the general message.
     */
    private Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            // Both fades last one second; they are created anew on each tick and started on
            // tipsText around the text change.
            Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(1000);

            Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(1000);

            if (bannerToggle == 0) {
                tipsText.startAnimation(fadeOutAnimation);
                showCar(carSelect);
                tipsText.startAnimation(fadeInAnimation);
                bannerToggle=1;
            } else if (bannerToggle == 1) {
                tipsText.startAnimation(fadeOutAnimation);
                tipsText.setText(message);
                tipsText.startAnimation(fadeInAnimation);
                bannerToggle=0;
            }

            // Re-posts itself on adHandler, so the banner keeps cycling until stopTimers removes
            // it.
            adHandler.postDelayed(this, adIntervalMillis);
        }
    };

    /**
     * Countdown of slot 1's paid time. Each tick recomputes the remaining time from car1EndTime
     * and the clock, so a late tick does not build up drift. It writes timerText1 only while slot
     * 1 is selected but keeps ticking otherwise, so switching back shows a current value.
     */
    private Runnable carOneTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car1EndTime - System.currentTimeMillis();
            if (remainingMillis > 0) {
                // Worked example: 93784000 ms left gives 93784 s, so days = 1, hours = 26 % 24 =
                // 2, minutes = 1563 % 60 = 3 and seconds = 4; English then shows "1 day", while a
                // value under one day shows "2:03:04".
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 1) {
                    if (language==0) {
                        // Only the English text uses a plural: "days" above one and "day" at
                        // exactly one. Below one day every language shows hours:minutes:seconds
                        // with minutes and seconds padded to two digits.
                        if (days > 1)
                            timerText1.setText(days + " days");
                        else if (days ==1)
                            timerText1.setText(days + " day");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        // Under the "_cn" strings any count of one day or more is shown as a
                        // number of days.
                        if (days > 0)
                            timerText1.setText(days + " 天");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        // The remaining case, any language value other than 0 or 2, uses the "_bm"
                        // wording.
                        if (days > 0)
                            timerText1.setText(days + " hari");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                }

                // The runnable re-queues itself each second. It ends only when the time runs out
                // or its callbacks are removed.
                mainHandler.postDelayed(this, 1000);
            } else {
                // At zero or below the slot is shown as unpaid in the current language, and the
                // runnable stops re-posting itself.
                if (carSelect==1) {
                    if (language==0)
                        timerText1.setText(R.string.not_paid);
                    else if (language==2)
                        timerText1.setText(R.string.not_paid_cn);
                    else
                        timerText1.setText(R.string.not_paid_bm);
                }
                mainHandler.removeCallbacks(carOneTimer);
            }

        }

    };
    /**
     * Same countdown as carOneTimer for slot 2, run on carTwoHandler and drawn on timerText1 while
     * slot 2 is selected.
     */
    private Runnable carTwoTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car2EndTime - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 2) {
                    if (language==0) {
                        if (days > 1)
                            timerText1.setText(days + " days");
                        else if (days ==1)
                            timerText1.setText(days + " day");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText1.setText(days + " 天");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText1.setText(days + " hari");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                }

                carTwoHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==2) {
                    if (language==0)
                        timerText1.setText(R.string.not_paid);
                    else if (language==2)
                        timerText1.setText(R.string.not_paid_cn);
                    else
                        timerText1.setText(R.string.not_paid_bm);
                }
                // SystemClock.uptimeMillis counts from boot and is far smaller than
                // System.currentTimeMillis, so after this any later run of the runnable finds a
                // negative remaining time and goes straight to the unpaid branch.
                car2EndTime = SystemClock.uptimeMillis();
                carTwoHandler.removeCallbacks(carTwoTimer);

            }

        }

    };
    /**
     * Same countdown for slot 3 on carThreeHandler.
     */
    private Runnable carThreeTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car3EndTime - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 3) {
                    if (language==0) {
                        if (days > 1)
                            timerText1.setText(days + " days");
                        else if (days ==1)
                            timerText1.setText(days + " day");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText1.setText(days + " 天");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText1.setText(days + " hari");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                }

                carThreeHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==3) {
                    if (language==0)
                        timerText1.setText(R.string.not_paid);
                    else if (language==2)
                        timerText1.setText(R.string.not_paid_cn);
                    else
                        timerText1.setText(R.string.not_paid_bm);
                }
                // As with slot 2, the boot-relative value keeps later runs in the unpaid branch.
                car3EndTime = SystemClock.uptimeMillis();
                carThreeHandler.removeCallbacks(carThreeTimer);

            }

        }

    };
    /**
     * Same countdown for slot 4 on carFourHandler.
     */
    private Runnable carFourTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car4EndTime - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 4) {
                    if (language==0) {
                        if (days > 1)
                            timerText1.setText(days + " days");
                        else if (days ==1)
                            timerText1.setText(days + " day");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText1.setText(days + " 天");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText1.setText(days + " hari");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                }

                carFourHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==4) {
                    if (language==0)
                        timerText1.setText(R.string.not_paid);
                    else if (language==2)
                        timerText1.setText(R.string.not_paid_cn);
                    else
                        timerText1.setText(R.string.not_paid_bm);
                }
                carFourHandler.removeCallbacks(carFourTimer);

            }

        }

    };
    /**
     * Same countdown for slot 5 on carFiveHandler.
     */
    private Runnable carFiveTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car5EndTime - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 5) {
                    if (language==0) {
                        if (days > 1)
                            timerText1.setText(days + " days");
                        else if (days ==1)
                            timerText1.setText(days + " day");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText1.setText(days + " 天");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText1.setText(days + " hari");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                }

                carFiveHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==5) {
                    if (language==0)
                        timerText1.setText(R.string.not_paid);
                    else if (language==2)
                        timerText1.setText(R.string.not_paid_cn);
                    else
                        timerText1.setText(R.string.not_paid_bm);
                }
                car5EndTime = SystemClock.uptimeMillis();
                carFiveHandler.removeCallbacks(carFiveTimer);

            }

        }

    };
    /**
     * Same countdown for slot 6 on carSixHandler.
     */
    private Runnable carSixTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car6EndTime - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 6) {
                    if (language==0) {
                        if (days > 1)
                            timerText1.setText(days + " days");
                        else if (days ==1)
                            timerText1.setText(days + " day");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText1.setText(days + " 天");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText1.setText(days + " hari");
                        else
                            timerText1.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                }

                carSixHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==6) {
                    if (language==0)
                        timerText1.setText(R.string.not_paid);
                    else if (language==2)
                        timerText1.setText(R.string.not_paid_cn);
                    else
                        timerText1.setText(R.string.not_paid_bm);
                }
                car6EndTime = SystemClock.uptimeMillis();
                carSixHandler.removeCallbacks(carSixTimer);

            }

        }

    };

    /**
     * Countdown of slot 1's area time on timerText2, built like carOneTimer. While time remains
     * the view shows car1AreaRes on one line and the remaining time below it. At expiry it hides
     * timerText2 and re-anchors tipsText through updateTipLayout.
     */
    private Runnable carOneAreaTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car1AreaEnd - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 1) {
                    if (language==0) {
                        if (days > 1)
                            timerText2.setText(days + " days");
                        else if (days ==1)
                            timerText2.setText(days + " day");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText2.setText(days + " 天");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText2.setText(days + " hari");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                    // The time text is written first and then read back, so the final text is the
                    // label, a newline and that time, such as the label followed by "0:45:00".
                    timerText2.setVisibility(View.VISIBLE);
                    timerText2.setText(car1AreaRes+"\n"+timerText2.getText().toString());
                }

                carOneAreaHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==1) {

                    // INVISIBLE keeps the view's space in the layout; updateTipLayout then sets
                    // which view tipsText sits below.
                    timerText2.setVisibility(View.INVISIBLE);
                    updateTipLayout();
                }
                // Moving the end to a boot-relative value keeps any later run of this runnable in
                // the expired branch.
                car1AreaEnd = SystemClock.uptimeMillis();
                carOneAreaHandler.removeCallbacks(carOneAreaTimer);

            }

        }

    };
    /**
     * Area countdown for slot 2, identical to carOneAreaTimer but using car2AreaEnd, car2AreaRes
     * and carTwoAreaHandler.
     */
    private Runnable carTwoAreaTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car2AreaEnd - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 2) {
                    if (language==0) {
                        if (days > 1)
                            timerText2.setText(days + " days");
                        else if (days ==1)
                            timerText2.setText(days + " day");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText2.setText(days + " 天");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText2.setText(days + " hari");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                    timerText2.setVisibility(View.VISIBLE);
                    timerText2.setText(car2AreaRes+"\n"+timerText2.getText().toString());
                }

                carTwoAreaHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==2) {

                    timerText2.setVisibility(View.INVISIBLE);
                    updateTipLayout();
                }
                car2AreaEnd = SystemClock.uptimeMillis();
                carTwoAreaHandler.removeCallbacks(carTwoAreaTimer);

            }

        }

    };
    /**
     * Area countdown for slot 3 on carThreeAreaHandler.
     */
    private Runnable carThreeAreaTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car3AreaEnd - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 3) {
                    if (language==0) {
                        if (days > 1)
                            timerText2.setText(days + " days");
                        else if (days ==1)
                            timerText2.setText(days + " day");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText2.setText(days + " 天");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText2.setText(days + " hari");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                    timerText2.setVisibility(View.VISIBLE);
                    timerText2.setText(car3AreaRes+"\n"+timerText2.getText().toString());
                }

                carThreeAreaHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==3) {

                    timerText2.setVisibility(View.INVISIBLE);
                    updateTipLayout();
                }
                car3AreaEnd = SystemClock.uptimeMillis();
                carThreeAreaHandler.removeCallbacks(carThreeAreaTimer);

            }

        }

    };
    /**
     * Area countdown for slot 4 on carFourAreaHandler.
     */
    private Runnable carFourAreaTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car4AreaEnd - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 4) {
                    if (language==0) {
                        if (days > 1)
                            timerText2.setText(days + " days");
                        else if (days ==1)
                            timerText2.setText(days + " day");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText2.setText(days + " 天");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText2.setText(days + " hari");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                    timerText2.setVisibility(View.VISIBLE);
                    timerText2.setText(car4AreaRes+"\n"+timerText2.getText().toString());
                }

                carFourAreaHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==4) {

                    timerText2.setVisibility(View.INVISIBLE);
                    updateTipLayout();
                }
                car4AreaEnd = SystemClock.uptimeMillis();
                carFourAreaHandler.removeCallbacks(carFourAreaTimer);

            }

        }

    };
    /**
     * Area countdown for slot 5 on carFiveAreaHandler.
     */
    private Runnable carFiveAreaTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car5AreaEnd - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 5) {
                    if (language==0) {
                        if (days > 1)
                            timerText2.setText(days + " days");
                        else if (days ==1)
                            timerText2.setText(days + " day");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText2.setText(days + " 天");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText2.setText(days + " hari");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                    timerText2.setVisibility(View.VISIBLE);
                    timerText2.setText(car5AreaRes+"\n"+timerText2.getText().toString());
                }

                carFiveAreaHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==5) {

                    timerText2.setVisibility(View.INVISIBLE);
                    updateTipLayout();
                }
                car5AreaEnd = SystemClock.uptimeMillis();
                carFiveAreaHandler.removeCallbacks(carFiveAreaTimer);

            }

        }

    };
    /**
     * Area countdown for slot 6 on carSixAreaHandler.
     */
    private Runnable carSixAreaTimer = new Runnable() {

        @Override
        public void run() {

            remainingMillis = car6AreaEnd - System.currentTimeMillis();
            if (remainingMillis > 0) {
                int seconds = (int) (remainingMillis / 1000);
                int minutes = seconds / 60;
                int hours = seconds / 3600;
                int days = seconds / (3600*24);
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (carSelect == 6) {
                    if (language==0) {
                        if (days > 1)
                            timerText2.setText(days + " days");
                        else if (days ==1)
                            timerText2.setText(days + " day");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else if (language==2) {
                        if (days > 0)
                            timerText2.setText(days + " 天");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    } else {
                        if (days > 0)
                            timerText2.setText(days + " hari");
                        else
                            timerText2.setText(hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                    }
                    timerText2.setVisibility(View.VISIBLE);
                    timerText2.setText(car6AreaRes+"\n"+timerText2.getText().toString());
                }

                carSixAreaHandler.postDelayed(this, 1000);
            } else {
                if (carSelect==6) {

                    timerText2.setVisibility(View.INVISIBLE);
                    updateTipLayout();
                }
                car6AreaEnd = SystemClock.uptimeMillis();
                carSixAreaHandler.removeCallbacks(carSixAreaTimer);

            }

        }

    };

    /**
     * True when either the GPS or the network provider is on. locationManager must already be
     * assigned, which startLocation, requestLocationPermission and onRequestPermissionsResult each
     * do before calling initLocationUi.
     */
    private Boolean isLocationEnabled() {
        Boolean locationMode = false;

        getActivity().getContentResolver();
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationMode = false;
        else
            locationMode = true;

        return locationMode;

    }

    /**
     * Schedules a one-shot alarm that hands the notification to NotificationReceiver after delay
     * milliseconds. notificationId is both the extra and the PendingIntent request code, and
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent. So scheduling again with the same id
     * replaces the earlier alarm instead of adding a second one.
     */
    public void scheduleNotification(Notification notification, long delay, int notificationId) {
        Intent notificationIntent = new Intent(getActivity(), NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.notificationIdKey, notificationId);
        notificationIntent.putExtra(NotificationReceiver.notificationKey, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // elapsedRealtime keeps counting while the device sleeps, matching
        // ELAPSED_REALTIME_WAKEUP; a delay of 3000000 fires fifty minutes from now even if the
        // screen is off.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Builds the reminder that opens LoginPageActivity when tapped and clears itself on tap. From
     * Android O on, a notification needs a channel, so the channel is created first; creating one
     * whose id already exists does not add a duplicate.
     */
    private Notification buildNotification(Context c, String contentText) {
        Intent myIntent = new Intent(c, LoginPageActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(c,
                0, myIntent,
                0);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // In a vibration pattern the first value is the wait before vibrating and the values then
        // alternate between on and off durations in milliseconds.
        long[] vibratePattern = {200,200,200,200,300,300};

        NotificationManager notificationManager= (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "flexi_channel_01";
        String channelName = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName,NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

        }

        return new NotificationCompat.Builder(c,channelId)
                .setContentTitle(getString(R.string.app_name).toUpperCase())
                .setContentText(contentText)
                .setSmallIcon(R.drawable.flexi_parking_logo)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVibrate(vibratePattern)
                .build();

    }

    /**
     * Shows a green banner that opens the system location settings when tapped, with text that
     * depends on whether the network provider is on. It then asks LocationFinder for a fix, and
     * the callback hides the banner, stores the coordinates and starts LocationLookupTask. With
     * both providers off it only shows the error text.
     */
    private void initLocationUi(Context c) {
        locationFailed = false;
        locationOk=false;
        locationEnabled= isLocationEnabled();
        if (locationEnabled) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setBackgroundResource(R.color.colorGreen);
            errorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            if (language == 0) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    errorText.setText(R.string.gps_detection);
                else
                    errorText.setText(R.string.gps_satelite);
            }
            else if (language == 2) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    errorText.setText(R.string.gps_detection_cn);
                else
                    errorText.setText(R.string.gps_satelite_cn);
            }
            else {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    errorText.setText(R.string.gps_detection_bm);
                else
                    errorText.setText(R.string.gps_satelite_bm);
            }

            // The lookup runs only once a fix arrives; until then the banner stays visible.
            LocationFinder.requestLocation(c, new LocationFinder.LocationCallback() {
                @Override
                public void onLocationFound(LocationFinder.LocationFix locationFix) {
                    errorText.setVisibility(View.INVISIBLE);

                    latitude = locationFix.latitude;
                    longitude = locationFix.longitude;

                    new LocationLookupTask(getActivity(), latitude, longitude).execute(new String[]{""});
                }
            });

        } else {
            errorText.setVisibility(View.VISIBLE);
            if (language == 0)
                errorText.setText(R.string.gps_error);
            else if (language == 2)
                errorText.setText(R.string.gps_error_cn);
            else
                errorText.setText(R.string.gps_error_bm);
        }
    }

    /**
     * Fades progressView in or out using the platform's short animation time. The end listener
     * applies the final visibility again, so a fade-out ends as GONE. progressView is assigned at
     * the end of onCreateView and in onResume; on API 13 and later a failure here is only logged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } catch (Exception e) {
                Log.v("Flexi","Exception in loading icon");
            }
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds the views, loads preferences, may start location detection, shows a pending pop-up
     * message once and wires the buttons. It then places tipsText for the current PBT list and
     * starts the inactivity deadline.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pay_parking, container, false);
        aboutBtn = (ImageButton) rootView.findViewById(R.id.aboutBtn);
        errorText = (TextView) rootView.findViewById(R.id.errorText);
        balanceText = (TextView) rootView.findViewById(R.id.BalanceText);
        timerText1 = (TextView) rootView.findViewById(R.id.timerValue1);
        timerText2 = (TextView) rootView.findViewById(R.id.timerValue2);
        carNumberBtn = (Button) rootView.findViewById(R.id.CarNumber1);
        tipsText = (TextView) rootView.findViewById(R.id.tipsText);
        balanceView = (TextView) rootView.findViewById(R.id.balanceView);
        backBtn = (ImageButton) rootView.findViewById(R.id.backBtn);
        nextBtn = (ImageButton) rootView.findViewById(R.id.nextBtn);
        vehicleText = (TextView) rootView.findViewById(R.id.vehicleText);
        adView = (ImageView) rootView.findViewById(R.id.adView);
        qrButton = (ImageButton) rootView.findViewById(R.id.qrButton);
        errorText.setVisibility(View.INVISIBLE);
        // Must run before the Picasso call and the pbtChanged check below, since both read fields
        // it fills.
        loadPreferences();
        Picasso.with(getActivity()).load(pbtPicChosen).into(aboutBtn);
        // detect the location again when no PBT was chosen by hand or five minutes have passed since the choice
        if (!pbtChanged || (System.currentTimeMillis()-lastPbtChanged) >= 300000) startLocation();
        if (language == 0)
            balanceView.setText(getString(R.string.balance));
        else if (language == 2)
            balanceView.setText(getString(R.string.balance_cn));
        else
            balanceView.setText(getString(R.string.balance_bm));

        // A stored pop-up longer than one character is shown once and then cleared in preferences;
        // if loading failed and messagePop is null, the exception is swallowed here.
        try {
            if (messagePop.length()>1){
                showPicDialog(getActivity(),title,messagePop);}

            clearMessagePop();
        }
        catch (Exception e) { }

        // After the 100 ms zoom animation, opens the PBT chooser with the parallel PBT lists and
        // finishes this activity.
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                Animation animZoom = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom);
                aboutBtn.startAnimation(animZoom);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent myIntent01 = new Intent(getActivity(), ChoosePBTActivity.class);
                        myIntent01.putExtra("phone_number", phone);
                        myIntent01.putExtra("language", language);
                        myIntent01.putExtra("secret", secret);
                        myIntent01.putExtra("message", "");
                        myIntent01.putExtra("title", "");
                        myIntent01.putExtra("testurl3", "main.php");
                        myIntent01.putExtra("testurl2", "citypay.example");
                        myIntent01.putExtra("pbt", pbtList);
                        myIntent01.putExtra("pbtDesc", pbtDesc);
                        myIntent01.putExtra("pbtDomain", pbtDomain);
                        myIntent01.putExtra("pbtLoc", pbtLoc);
                        myIntent01.putExtra("pbtPic", pbtPic);
                        myIntent01.putExtra("pbtGreetPic", pbtGreetPic);
                        myIntent01.putExtra("pbtMsg", pbtMsg);
                        myIntent01.putExtra("pbtTitle", pbtTitle);
                        myIntent01.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent01);
                        getActivity().finish();
                    }
                }, 100);
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                onNextCarClick();
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                onPrevCarClick();
            }
        });

        carNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                onPayClick(getActivity(), button);
            }
        });

        timerText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                onPayClick(getActivity(), button);
            }
        });

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {

                onAdClick(getActivity(), button);
            }
        });

        // When any entry of pbtLoc contains "PARKING" in any letter case, the QR button is shown
        // and tipsText goes below it; otherwise tipsText goes below the second timer.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tipsText.getLayoutParams();
        if (pbtLoc.toUpperCase().contains("PARKING")) {
            qrButton.setVisibility(View.VISIBLE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.qrButton);
        }
        else {
            qrButton.setVisibility(View.INVISIBLE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.timerValue2);
        }

        // Starting the scan from the fragment routes the result to this fragment's
        // onActivityResult with request code 1930.
        final PayParkingFragment fragment=this;
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                int REQUEST_CODE=1930;
                Log.v("Flexi","Request code in fragment is " + REQUEST_CODE);
                Intent myIntent1 = new Intent(getActivity(), CompoundPayActivity.class);
                myIntent1.putExtra("phone_number", phone);
                myIntent1.putExtra("language", language);
                myIntent1.putExtra("secret", secret);
                myIntent1.putExtra("title", title);
                myIntent1.putExtra("message", message);
                myIntent1.putExtra("testurl", testUrl);
                myIntent1.putExtra("location",location);
                myIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fragment.startActivityForResult(myIntent1,REQUEST_CODE);
            }
        });

        progressView = rootView.findViewById(R.id.login_progress);
        resetTimeout();

        return rootView;
    }

    /**
     * Reloads preferences first so the fields match what the other screen may have stored. A
     * successful scan (request code 1930) keeps the scanned "code" in barCode and moves on through
     * openPbtChooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        loadPreferences();
        int REQUEST_CODE=1930;
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                showProgress(true);
                barCode = intent.getStringExtra("code");
                Log.v("Flexi", "Scanned result at payparking: " + barCode);
                // openPbtChooser saves barCode together with the PARKING entry before leaving this
                // screen.
                openPbtChooser(getActivity());
            }
        }

        // This check does not look at the request code, so any cancelled result shows the
        // scan-cancelled dialog.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (language==0)
                showPicDialog(getActivity(),"Info",getActivity().getString(R.string.scan_canceled));
            else if (language==2)
                showPicDialog(getActivity(),"信息",getActivity().getString(R.string.scan_canceled_cn));
            else
                showPicDialog(getActivity(),"Info",getActivity().getString(R.string.scan_canceled_bm));
        }
    }

    /**
     * Handles the answer to the location request made with code 1909 by requestLocationPermission.
     * Each granted entry starts location detection and each denied one shows the disabled message.
     * If the permissions array comes back empty, the loop does nothing.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(final int requestCode, String permissions[],
                  int[] grantResults) {
        switch (requestCode) {
            case 1909: {
                for (int i=0; i < permissions.length; i++) {
                    String nextPermission = permissions[i];
                    shouldShowRequestPermissionRationale(nextPermission);
                    if (grantResults[i]==PackageManager.PERMISSION_GRANTED) {
                        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        initLocationUi(getActivity());
                    } else if (grantResults[i] ==PackageManager.PERMISSION_DENIED) {
                        errorText.setVisibility(View.VISIBLE);
                        if (language == 0)
                            errorText.setText(R.string.gps_disabled);
                        else if (language == 2)
                            errorText.setText(R.string.gps_disabled_cn);
                        else
                            errorText.setText(R.string.gps_disabled_bm);
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Ignored while busy. With no connection it only shows a message. See the networkError note for
     * the two online paths.
     */
    public void onPayClick(Context context, View v) {
        online = isNetworkAvailable();
        resetTimeout();
        if (!busy) {
            if (online) {
                // networkError is true until a server reply has been parsed without error. In that
                // case this click only fetches account data. The payment branch below runs on a
                // later click, once carNPayable and msgCompoundN are filled from that reply.
                if (networkError) {
                    fetchAccountData();
                }
                else {
                    // previousCar records the slot the payment was started from.
                    previousCar = carSelect;
                    String ifPayable="Yes";
                    String serverMessage="";
                    // The three placeholder labels count as no vehicle, and in that case the
                    // add-vehicle dialog opens instead.
                    if (!(carNumberBtn.getText().toString().equals("Empty") || carNumberBtn.getText().toString().equals("Tiada") || carNumberBtn.getText().toString().equals("未注册车号"))) {
                        // A carSelect outside 1..6 leaves ifPayable at "Yes" and the message
                        // empty.
                        if (carSelect==1) {
                            ifPayable=car1Payable;
                            serverMessage=msgCompound1;
                        }
                        else if (carSelect==2) {
                            ifPayable=car2Payable;
                            serverMessage=msgCompound2;
                        }
                        else if (carSelect==3) {
                            ifPayable=car3Payable;
                            serverMessage=msgCompound3;
                        }
                        else if (carSelect==4) {
                            ifPayable=car4Payable;
                            serverMessage=msgCompound4;
                        }
                        else if (carSelect==5) {
                            ifPayable=car5Payable;
                            serverMessage=msgCompound5;
                        }
                        else if (carSelect==6) {
                            ifPayable=car6Payable;
                            serverMessage=msgCompound6;
                        }
                        if (ifPayable.equals("Yes")) {
                            stopTimers();
                            // Looks up the current location in pbtDetect and stops at the first
                            // name equal to it, ignoring case; with no match, detectAvailable ends
                            // as the last entry's flag. Example: "A=same::B=diff" with location
                            // "B" gives "diff". Each entry's first comma field must contain "=".
                            String[] detectPlace = pbtDetect.split("::");
                            String detectAvailable="same";
                            for (int i=0;i<detectPlace.length;i++) {
                                String[] detectEntry=detectPlace[i].split(",")[0].split("=");
                                String pbtLocation=detectEntry[0];
                                detectAvailable=detectEntry[1];
                                if (pbtLocation.toUpperCase().equals(location.toUpperCase())) {
                                    break;
                                }
                            }

                            // "same" means the area is the PBT location itself, so the area is
                            // reset to it and the stored rate is cleared; otherwise the area and
                            // rate loaded from preferences are sent on.
                            if (detectAvailable.equals("same")) {
                                lastArea=location;
                                lastRate="";
                            }
                            // Hands rates, location, area and vehicle to the duration screen.
                            // FLAG_ACTIVITY_CLEAR_TOP and finish leave only that screen on top.
                            Intent myIntent1 = new Intent(getActivity(), DurationActivity.class);
                            myIntent1.putExtra("phone_number", phone);
                            myIntent1.putExtra("language", language);
                            myIntent1.putExtra("secret", secret);
                            myIntent1.putExtra("message", message);
                            myIntent1.putExtra("title", title);
                            myIntent1.putExtra("testurl", testUrl);
                            myIntent1.putExtra("daily_pass", dailyPass);
                            myIntent1.putExtra("daily_pass_display", dailyPassDisplay);
                            myIntent1.putExtra("monthly_pass", monthlyPass);
                            myIntent1.putExtra("halfHourCost", halfHourCost);
                            myIntent1.putExtra("location",location);
                            myIntent1.putExtra("area",lastArea);
                            myIntent1.putExtra("rate",lastRate);
                            myIntent1.putExtra("car",carNumberBtn.getText().toString());
                            myIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent1);
                            getActivity().finish();
                        }
                        else {
                            // A slot the server marks as not payable shows its compound message
                            // under the server's dialog title.
                            showPicDialog(getActivity(), dialogTitle, serverMessage);
                        }
                    } else {
                        showAddCarDialog(getActivity());
                    }
                }
            }
            else {
                if (language==0)
                    tipsText.setText("Network not available. Not able to modify information.");
                else if (language==2)
                    tipsText.setText("网络不可用 无法修改信息.");
                else
                    tipsText.setText("Rangkaian tidak dapat dihubungi. Pengubahan maklumat tidak aktif.");
            }
        }

    }

    /**
     * One-button message dialog. Its picture is the location-off icon when the title is "GPS" and
     * the chosen PBT's greeting picture otherwise. Pressing OK starts a top-up check when the
     * stored "topup_required" is "Yes" and otherwise only pushes back the inactivity deadline.
     */
    public void showPicDialog(final Context context, String dialogTitle, String contentText) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok_pic);
        dialog.setTitle(dialogTitle);
        Button dialogButton = (Button) dialog.findViewById(R.id.confirmOK);
        TextView textView = (TextView) dialog.findViewById(R.id.confirmTextView);
        final ImageView dialogPic = (ImageView) dialog.findViewById(R.id.dialog_pic);
        textView.setText(contentText);
        if (language==2) dialogButton.setText("确认"); else dialogButton.setText("OK");
        if (dialogTitle.equals("GPS"))
            dialogPic.setImageResource(R.drawable.ic_location_off_black_24dp);
        else {
            Picasso.with(getActivity()).load(pbtGreetPicChosen).into(dialogPic);
        }
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // topupRequired comes from preferences; savePreferences writes "No" there after
                // each full account reply.
                if (topupRequired.equals("Yes")) {
                    onTopUpClick(null);
                } else {
                    resetTimeout();
                }
                dialog.dismiss();

            }

        });

        dialog.show();


    }

    /**
     * Yes/No dialog for a detected location change. Yes stores the PBT whose pbtLoc entry equals
     * pbtName and relaunches the chooser with auto-login. No keeps the current PBT but still
     * records the detected area and the time of the choice. Any failure while building the dialog
     * is only logged.
     */
    public void showConfirmDialog(Context context, String dialogTitle, String contentText, final String pbtName, final String lastLocation) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.confirmation_dialog);
            dialog.setTitle(dialogTitle);
            Button button1 = (Button) dialog.findViewById(R.id.confirmOK);
            Button button2 = (Button) dialog.findViewById(R.id.confirmCancel);
            TextView textView = (TextView) dialog.findViewById(R.id.confirmTextView);
            textView.setText(contentText);
            if (language == 0) {
                button1.setText(R.string.yes);
                button2.setText(R.string.no);
            } else if (language == 2) {
                button1.setText(R.string.yes_cn);
                button2.setText(R.string.no_cn);
            } else {
                button1.setText(R.string.yes_bm);
                button2.setText(R.string.no_bm);
            }
            button1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Case-insensitive match on pbtLoc; the PBT stored is the pbtList entry at the
                    // same index. With no match nothing is saved, but the chooser still opens.
                    String[] pbtUrlList = pbtList.split("::");
                    String[] pbtLocationList = pbtLoc.split("::");
                    for (int i = 0; i < pbtLocationList.length; i++) {
                        if (pbtName.toUpperCase().equals(pbtLocationList[i].toUpperCase())) {
                            String newPbt = pbtUrlList[i];
                            savePbtChoice(newPbt,true,lastLocation,true);
                            break;
                        }
                    }

                    Intent myIntent1 = new Intent(getActivity(), ChoosePBTActivity.class);
                    myIntent1.putExtra("phone_number", phone);
                    myIntent1.putExtra("language", language);
                    myIntent1.putExtra("secret", secret);
                    myIntent1.putExtra("message", "");
                    myIntent1.putExtra("title", "");
                    myIntent1.putExtra("testurl3", "main.php");
                    myIntent1.putExtra("testurl2", "citypay.example");
                    myIntent1.putExtra("pbt", pbtList);
                    myIntent1.putExtra("pbtDesc", pbtDesc);
                    myIntent1.putExtra("pbtDomain", pbtDomain);
                    myIntent1.putExtra("pbtLoc", pbtLoc);
                    myIntent1.putExtra("pbtPic", pbtPic);
                    myIntent1.putExtra("pbtGreetPic", pbtGreetPic);
                    myIntent1.putExtra("pbtMsg", pbtMsg);
                    myIntent1.putExtra("pbtTitle", pbtTitle);
                    myIntent1.putExtra("auto_login", "yes");
                    myIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent1);
                    dialog.dismiss();

                    getActivity().finish();
                }


            });
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Marking the PBT as changed with the current time makes onCreateView skip
                    // location detection for the next five minutes.
                    savePbtChoice(pbtChosen,true,lastLocation,false);
                    dialog.dismiss();
                    resetTimeout();
                }


            });

            dialog.show();
        } catch (Exception e) {
            Log.v("Flexi","Dialog location display error");
        }

    }

    /**
     * Persists a PBT choice with the time it was made. commit writes synchronously, so the values
     * are on disk before the caller starts another activity; failures are swallowed.
     */
    public void savePbtChoice(String newPbt, boolean pbtChanged, String locationDescription, boolean locationChanged) {
        try {
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("PbtChosen", newPbt);
            editor.putLong("LastPBTChanged",System.currentTimeMillis());
            editor.putBoolean("PBTChanged", pbtChanged);
            editor.putString("lastLocation", locationDescription);
            editor.putBoolean("locChanged", locationChanged);
            editor.commit();
        } catch (Exception e) {

        }

    }

    /**
     * From Android M on, location access goes through the runtime permission request; earlier
     * versions start detection directly and show the error text if that throws.
     */
    public void startLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        } else {
            try {

                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                initLocationUi(getActivity());
            } catch (Exception e) {
                Log.v("Flexi","GPS start error: "+e.getMessage());

                errorText.setVisibility(View.VISIBLE);
                if (language == 0)
                    errorText.setText(R.string.gps_error);
                else if (language == 2)
                    errorText.setText(R.string.gps_error_cn);
                else
                    errorText.setText(R.string.gps_error_bm);

            }
        }
    }

    /**
     * Asks only for fine location. When it is already granted, detection starts at once; otherwise
     * the system prompt runs and the answer arrives in onRequestPermissionsResult under code 1909.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestLocationPermission() {
        int accessLocation = android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> permissions = new ArrayList<String>();
        if (accessLocation != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        } else {
            Log.v("Flexi","Permission granted is 0");
            if (accessLocation == PackageManager.PERMISSION_GRANTED) {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                initLocationUi(getActivity());
            } else {
                errorText.setVisibility(View.VISIBLE);
                if (language == 0)
                    errorText.setText(R.string.gps_disabled);
                else if (language == 2)
                    errorText.setText(R.string.gps_disabled_cn);
                else
                    errorText.setText(R.string.gps_disabled_bm);

            }
        }
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1909);

        }
    }

    /**
     * Picks the first PBT entry whose location contains "PARKING" in any case and makes it
     * current. The request URL is built from that entry's domain, and the choice is persisted with
     * the scanned barCode and the shown vehicle. Every parallel list must have at least as many
     * entries as pbtList; with no PARKING entry nothing changes.
     */
    public void saveSelectedPbt() {
        String[] pbtList1 = pbtList.split("::");
        String[] pbtDesc1 = pbtDesc.split("::");
        String[] pbtDomain1 = pbtDomain.split("::");
        String[] pbtLoc1 = pbtLoc.split("::");
        String[] pbtPic1 = pbtPic.split("::");
        String[] pbtMsg1 = pbtMsg.split("::");
        String[] pbtTitle1 = pbtTitle.split("::");
        String[] pbtGreetPic1 = pbtGreetPic.split("::");
        for (int i=0;i<pbtList1.length;i++) {
            String currentLocation=pbtLoc1[i];
            if (currentLocation.toUpperCase().contains("PARKING")) {
                pbtPicChosen = pbtPic1[i];
                pbtChosen = pbtList1[i];
                pbtGreetPicChosen = pbtGreetPic1[i];
                location = pbtLoc1[i];
                testUrl = "https://" + pbtDomain1[i] + ".citypay.example/app/main.php";
                try {
                    SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("PbtPicChosen", pbtPicChosen);
                    editor.putString("PbtChosen", pbtChosen);
                    editor.putString("PbtGreetPicChosen", pbtGreetPicChosen);
                    editor.putString("testurl", testUrl);
                    editor.putString("location", location);
                    editor.putString("message", pbtMsg1[i]);
                    editor.putString("barCode", barCode);
                    editor.putString("vehicle_number",carNumberBtn.getText().toString());
                    // Synchronous commit, so the values are stored before openPbtChooser leaves
                    // the screen.
                    editor.commit();
                } catch (Exception e) {
                    Log.v("Flexi", "Record log gated error: " + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Posts the device coordinates to mapLink on a background thread and keeps the reply's
     * "city_found" and "loc_found" in fragment fields. onPostExecute then decides on the UI thread
     * whether to offer a change of PBT or of area.
     */
    public class LocationLookupTask extends AsyncTask {
        Context context = null;
        /**
         * These fields shadow the fragment's latitude and longitude inside the task.
         */
        Double latitude = 0.0;
        Double longitude = 0.0;
        Exception exception = null;

        LocationLookupTask(Context c, Double lat, Double lon) {
            context = c;
            latitude = lat;
            longitude = lon;

        }

        /**
         * Returns true in every path; a failure is kept in exception and decides what
         * handleLocation does.
         */
        protected Boolean fetchLocation(String... params) {
            try {
                URL fetchUrl = new URL(mapLink);
                HttpURLConnection conn = (HttpURLConnection) fetchUrl.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Sent as a form-encoded body: language code, fixed client and page tags, the
                // coordinates, the phone id, the map key and the current location.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("page", "ParkingPage")
                        .appendQueryParameter("latitude", String.valueOf(latitude))
                        .appendQueryParameter("longitude", String.valueOf(longitude))
                        .appendQueryParameter("id", phone)
                        .appendQueryParameter("mapKey", mapKey)
                        .appendQueryParameter("location", location);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // getOutputStream has already opened the connection, so this call has no further
                // effect; the request is sent when the response code is read.
                conn.connect();

                int responseCode = conn.getResponseCode();
                String line;
                int jsonStart = 0;
                int jsonEnd = 0;
                String response = "";

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }
                } else {
                    // A non-200 reply leaves the body empty; indexOf and lastIndexOf then return
                    // −1, substring(−1, 0) throws, and the error ends up in exception.
                    response = "";

                }

                // Parsing runs from the first "{" to the last "}", so text around the JSON object
                // in the reply is ignored.
                jsonStart = response.indexOf("{");
                jsonEnd = response.lastIndexOf("}");
                JSONObject jObject = new JSONObject(response.substring(jsonStart, jsonEnd + 1));
                cityFound =jObject.getString("city_found");
                locFound =jObject.getString("loc_found");

            } catch (Exception e) {
                exception=e;
            }


            return true;
        }

        /**
         * Runs on the UI thread. It first checks whether the detected city is a known PBT other
         * than the current one and, if so, offers to switch PBT. If not, it offers to switch area
         * when the matched entry is flagged "diff" and the detected area differs from lastArea.
         */
        protected void handleLocation(Boolean status) {
            showProgress(false);

            if (exception!=null) Log.v("Flexi","Server geolocation exception: "+exception.getMessage());
            else {

                String dialogText="";
                String description=location;

                int changeLocation = 0;

                String[] detectPlace= pbtDetect.split("::");
                String detectAvailable="same";
                String pbtLocation="";
                String detectMessage="";
                // With no detected city the loop is skipped and detectAvailable stays "same", so
                // neither dialog appears.
                if (!TextUtils.isEmpty(cityFound)) {
                    for (int i=0;i<detectPlace.length;i++) {
                        // Each entry's first comma field must contain "="; a field without one
                        // throws here, and that exception is not caught in this method.
                        pbtLocation = detectPlace[i].split(",")[0].split("=")[0];
                        detectMessage = detectPlace[i].split(",")[0].split("=")[1];
                        detectAvailable=detectMessage;
                        if (cityFound.toUpperCase().equals(pbtLocation.toUpperCase())) {
                            // the detected city is a known PBT other than the current one
                            if (!cityFound.toUpperCase().equals(location.toUpperCase())) {
                                changeLocation=1;
                                description=pbtLocation;
                            }
                            break;
                        }
                    }
                }

                // Example: pbtDetect "A=same::B=diff" with current location "B" and detected city
                // "A" matches entry A, sets changeLocation and offers to switch to A.
                if (changeLocation==1)
                {
                    // Finds the PBT name for the detected location; newPbt stays empty when no
                    // pbtLoc entry matches, and the dialog then shows an empty name.
                    String[] pbtUrlList= pbtList.split("::");
                    String[] pbtLocationList= pbtLoc.split("::");
                    String newPbt="";
                    for (int i=0;i<pbtLocationList.length;i++) {
                        if (description.toUpperCase().equals(pbtLocationList[i].toUpperCase())) {
                            newPbt=pbtUrlList[i];
                            break;
                        }
                    }

                    if (language==0)
                        dialogText="Your GPS location shows that you are now in " + description
                                +".\nDo you want to change payment to " + newPbt.toUpperCase() + "?";
                    else if (language==2)
                        dialogText="现在您的 GPS 位置显示您在 " + description + ".\n你想改付款去 " + newPbt.toUpperCase() + " 吗?";
                    else
                        dialogText="Lokasi GPS anda menunjukkan anda berada di " + description
                                +".\nAdakah anda ingin menukar bayaran ke " + newPbt.toUpperCase() + "?";

                    // The detected location is passed as pbtName for the Yes button's lookup and
                    // locFound as the area to record; the return keeps the area dialog below from
                    // also appearing.
                    showConfirmDialog(getActivity(),"GPS",dialogText, description,locFound);
                    return;
                }

                // Reached when the city is the current PBT or not in the list. Example: with
                // location "B" and city "B", the flag is "diff"; a locFound other than lastArea
                // then offers an area change.
                if (detectAvailable.equals("diff") && !lastArea.equals(locFound))
                {
                    if (language==0)
                        dialogText="Your GPS location shows that you are now in " + locFound
                                +".\nDo you want to change payment to " + locFound + "?";
                    else if (language==2)
                        dialogText="现在您的 GPS 位置显示您在 " + locFound + ".\n你想改付款去 " + locFound + " 吗?";
                    else
                        dialogText="Lokasi GPS anda menunjukkan anda berada di "+ locFound + ".\nAdakah anda ingin menukar bayaran ke " + locFound + "?";

                    showConfirmDialog(getActivity(),"GPS",dialogText, cityFound,locFound);
                }
            }
        }

        /**
         * execute is called with a String[], which arrives here as params, so the cast succeeds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchLocation((String[]) params);
        }

        /**
         * Runs on the UI thread after doInBackground, which makes it the place where views are
         * touched.
         */
        @Override
        protected void onPostExecute(Object o) {
            handleLocation((Boolean) o);

        }
    }

    /**
     * One request type per flag. Flags 1, 2 and 3 go to testUrl and fill the account fields; flags
     * 4 and 5 go to adWebUrl, and only 5 reads ad fields. Its car1..car6 fields hold the values to
     * send and are separate from the fragment's fields of the same names, which the reply code
     * reaches through PayParkingFragment.this.
     */
    public class ServerRequestTask extends AsyncTask {

        Context context = null;
        String phone="";
        String amount="";
        String carNumber="";
        String durationMillis="";
        String car1="";
        String car2="";
        String car3="";
        String car4="";
        String car5="";
        String car6="";
        String flag="";

        Exception error = null;

        /**
         * duration becomes amount and amountEntry the "duration" parameter, both as text. A
         * vehicle given in the "_bm" or "_cn" empty spelling is sent as the plain empty string,
         * and a null value falls back to "Empty" through the catch.
         */
        ServerRequestTask(Context c, String phoneNumber, Double duration, String carValue, long amountEntry, String newCar1, String newCar2, String newCar3, String newCar4,
                          String newCar5, String newCar6, int requestFlag,int whichCarValue) {
            context = c;
            phone = phoneNumber;
            amount = duration.toString();
            carNumber=carValue;
            durationMillis=String.valueOf(amountEntry);

            try {
                if (newCar1.equals(context.getString(R.string.empty_bm)) || newCar1.equals(context.getString(R.string.empty_cn)))
                    car1=context.getString(R.string.empty); else car1=newCar1;
            } catch (Exception e) {
                car1="Empty";
            }
            try {
                if (newCar2.equals(context.getString(R.string.empty_bm)) || newCar2.equals(context.getString(R.string.empty_cn)))
                    car2=context.getString(R.string.empty); else car2=newCar2;
            } catch (Exception e) {
                car2="Empty";
            }
            try {
                if (newCar3.equals(context.getString(R.string.empty_bm)) || newCar3.equals(context.getString(R.string.empty_cn)))
                    car3=context.getString(R.string.empty); else car3=newCar3;
            } catch (Exception e) {
                car3="Empty";
            }
            try {
                if (newCar4.equals(context.getString(R.string.empty_bm)) || newCar4.equals(context.getString(R.string.empty_cn)))
                    car4=context.getString(R.string.empty); else car4=newCar4;
            } catch (Exception e) {
                car4="Empty";
            }
            try {
                if (newCar5.equals(context.getString(R.string.empty_bm)) || newCar5.equals(context.getString(R.string.empty_cn)))
                    car5=context.getString(R.string.empty); else car5=newCar5;
            } catch (Exception e) {
                car5="Empty";
            }
            try {
                if (newCar6.equals(context.getString(R.string.empty_bm)) || newCar6.equals(context.getString(R.string.empty_cn)))
                    car6=context.getString(R.string.empty); else car6=newCar6;
            } catch (Exception e) {
                car6="Empty";
            }
            // Writes the fragment's shared whichCar field; flag is kept as text for the
            // comparisons in fetchServer and handleServer.
            whichCar=String.valueOf(whichCarValue);
            flag=String.valueOf(requestFlag);

        }

        /**
         * Runs on the background thread and returns true in every path; a failure is kept in
         * error. The whole parse sits in one try, so a reply missing any key stops at that key.
         * Fields assigned before it keep their new values and the ones after it keep their old
         * ones.
         */
        protected Boolean fetchServer(String... params) {
            try {
                URL fetchUrl;
                // Ad display and ad click requests go to the advertising address, and all others
                // to the chosen PBT's address.
                if (flag.equals("5")||flag.equals("4"))
                    fetchUrl = new URL(adWebUrl);
                else
                    fetchUrl = new URL(testUrl);

                HttpURLConnection conn = (HttpURLConnection) fetchUrl.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", phone)
                        .appendQueryParameter("version", version)
                        .appendQueryParameter("car", carNumber)
                        .appendQueryParameter("duration", durationMillis)
                        .appendQueryParameter("flag", flag)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("location_2", lastArea)
                        .appendQueryParameter("internalPbtDetectVersion",pbtDetectVersion)
                        .appendQueryParameter("app_web","AndroidSSP")
                        .appendQueryParameter("test", "1")
                        .appendQueryParameter("whichCar",whichCar)
                        .appendQueryParameter("secret",secret)
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("car1", car1)
                        .appendQueryParameter("car2", car2)
                        .appendQueryParameter("car3", car3)
                        .appendQueryParameter("car4", car4)
                        .appendQueryParameter("car5", car5)
                        .appendQueryParameter("car6", car6)
                        .appendQueryParameter("agree", agree)
                        .appendQueryParameter("adId",adId)
                        ;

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
                String line;
                int jsonStart = 0;
                int jsonEnd = 0;
                String response = "";

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }
                } else {
                    response = "";

                }

                // As in LocationLookupTask, only the text from the first "{" to the last "}" is
                // parsed, and an empty body throws.
                jsonStart = response.indexOf("{");
                jsonEnd = response.lastIndexOf("}");
                JSONObject jObject = new JSONObject(response.substring(jsonStart, jsonEnd + 1));
                // A flag 4 reply is parsed for validity, but no field is read from it.
                if (flag.equals("5")) {
                    adSource = jObject.getString("adSource");
                    adLink = jObject.getString("adLink");
                    adId = jObject.getString("adID");

                } else if (flag.equals("1") || flag.equals("2") || flag.equals("3")) {
                    balance = jObject.getString("balance_amount");
                    serverMessage = jObject.getString("msg");
                    msgUpdate = jObject.getString("msg_update");
                    dialogTitle = jObject.getString("title");
                    PayParkingFragment.this.car1 = jObject.getString("car1");
                    PayParkingFragment.this.car2 = jObject.getString("car2");
                    PayParkingFragment.this.car3 = jObject.getString("car3");
                    PayParkingFragment.this.car4 = jObject.getString("car4");
                    PayParkingFragment.this.car5 = jObject.getString("car5");
                    PayParkingFragment.this.car6 = jObject.getString("car6");
                    car1Time = jObject.getString("car1_time");
                    car2Time = jObject.getString("car2_time");
                    car3Time = jObject.getString("car3_time");
                    car4Time = jObject.getString("car4_time");
                    car5Time=jObject.getString("car5_time");
                    car6Time=jObject.getString("car6_time");
                    car1TimeRes=jObject.getString("car1_time_res");
                    car2TimeRes=jObject.getString("car2_time_res");
                    car3TimeRes=jObject.getString("car3_time_res");
                    car4TimeRes=jObject.getString("car4_time_res");
                    car5TimeRes=jObject.getString("car5_time_res");
                    car6TimeRes=jObject.getString("car6_time_res");
                    car1AreaRes=jObject.getString("car1_area_res");
                    car2AreaRes=jObject.getString("car2_area_res");
                    car3AreaRes=jObject.getString("car3_area_res");
                    car4AreaRes=jObject.getString("car4_area_res");
                    car5AreaRes=jObject.getString("car5_area_res");
                    car6AreaRes=jObject.getString("car6_area_res");
                    msgCompound1 =jObject.getString("msg_compound1");
                    msgCompound2 = jObject.getString("msg_compound2");
                    msgCompound3 = jObject.getString("msg_compound3");
                    msgCompound4 = jObject.getString("msg_compound4");
                    msgCompound5=jObject.getString("msg_compound5");
                    msgCompound6=jObject.getString("msg_compound6");
                    car1Payable=jObject.getString("car1_payable");
                    car2Payable=jObject.getString("car2_payable");
                    car3Payable=jObject.getString("car3_payable");
                    car4Payable=jObject.getString("car4_payable");
                    car5Payable=jObject.getString("car5_payable");
                    car6Payable=jObject.getString("car6_payable");
                    reminderExtra=jObject.getString("reminder_extra");
                    reminderTime=jObject.getString("reminder_time");
                    reminder1 = jObject.getString("reminder1");
                    reminder2 = jObject.getString("reminder2");
                    reminder3 = jObject.getString("reminder3");
                    reminder4 = jObject.getString("reminder4");
                    reminder5=jObject.getString("reminder5");
                    reminder6=jObject.getString("reminder6");

                    // The server sends seconds; "600" becomes 600000 ms.
                    notificationMillis = Long.parseLong(jObject.getString("notification_time")) * 1000;
                    timeoutMillis = Long.parseLong(jObject.getString("timeout")) * 1000;

                    gType = jObject.getString("gtype");
                    dailyPass = jObject.getDouble("flexi_daily");
                    dailyPassDisplay= jObject.getDouble("flexi_daily_display");
                    parkRate=jObject.getString("park_rate");
                    monthlyPass = jObject.getDouble("flexi_monthly");
                    halfHourCost = jObject.getDouble("park_value");
                    monthlyEnabled = jObject.getString("monthlyPassOn");
                    multiMonthOn = jObject.getString("multiMonthlyPassOn");
                    credit5 = jObject.getString("credit5");
                    credit10 = jObject.getString("credit10");
                    credit20 = jObject.getString("credit20");
                    credit50 = jObject.getString("credit50");
                    credit100 = jObject.getString("credit100");
                    credit150 = jObject.getString("credit150");
                    credit5Display = jObject.getString("credit5display");
                    credit10Display = jObject.getString("credit10display");
                    credit20Display = jObject.getString("credit20display");
                    credit50Display = jObject.getString("credit50display");
                    credit100Display = jObject.getString("credit100display");
                    credit150Display = jObject.getString("credit150display");
                    iPayBank = jObject.getString("iPayBank");
                    iPayId = jObject.getString("iPayID");
                    iPayBankFull=jObject.getString("iPayBankFull");
                    iPayIdFull=jObject.getString("iPayIDFull");
                    fee1 = jObject.getString("fee");
                    fee2 = jObject.getString("fee2");
                    fee3 = jObject.getString("fee3");
                    residentialOn = jObject.getString("residentialPassOn");
                    residentialValue = jObject.getString("residentialPassValue");
                    residentialGateway=jObject.getString("residentialGateway");
                    residentialFee=jObject.getString("residentialPassFee");
                    mc = jObject.getString("mc");
                    mk = jObject.getString("mk");
                    iPayTest = jObject.getString("iPayTest");
                    backEnd = jObject.getString("backend");
                    gst= jObject.getString("gst");
                    urlPost = jObject.getString("urlPost");
                    urlRet = jObject.getString("urlRet");
                    urlEnc = jObject.getString("urlEnc");
                    gateway=jObject.getString("payment");
                    transfer1 = jObject.getString("transfer1");
                    transfer2 = jObject.getString("transfer2");
                    transfer3 = jObject.getString("transfer3");
                    transfer4 = jObject.getString("transfer4");
                    web1 = jObject.getString("web1");
                    web2 = jObject.getString("web2");
                    helpLine = jObject.getString("help_setting");
                    mail = jObject.getString("mail");
                    appLink=jObject.getString("appLink_store");
                    adWeb = jObject.getString("advert_web");
                    // Updating adWebUrl here points the next flag 4 or 5 request at the address
                    // from this reply.
                    adWebUrl=adWeb;
                    adOn=jObject.getString("advert_on");
                    pbtList=jObject.getString("pbt");
                    pbtDesc=jObject.getString("pbtDesc");
                    pbtDomain=jObject.getString("pbtDomain");
                    pbtLoc=jObject.getString("pbtLoc");
                    pbtPic=jObject.getString("pbtPic");
                    concessionPic=jObject.getString("concessionPic");
                    concessionPic2=jObject.getString("concessionPic2");
                    pbtMsg=jObject.getString("pbtMsg");
                    pbtTitle=jObject.getString("pbtTitle");
                    pbtGreetPic=jObject.getString("pbtGreetPic");
                    // Kept apart from pbtDetect; savePreferences adopts the new list only when its
                    // version differs from the stored one.
                    pbtDetectNew=jObject.getString("pbtDetect");
                    pbtDetectVersionNew=jObject.getString("pbtDetectVersion");
                    serverVersion=jObject.getString("server_version");
                    compoundPayment=jObject.getString("compoundPayment");
                    payDuration=jObject.getString("payDuration");
                    monthlyCostDisplay=jObject.getString("monthly_cost_display");
                    logoPic=jObject.getString("litsPic");
                    portalText1=jObject.getString("portalText1");
                    portalText2=jObject.getString("portalText2");
                    transferText=jObject.getString("transferText");
                    compoundText=jObject.getString("compoundText");
                    receiptText=jObject.getString("receipt_text");
                    qrTopup=jObject.getString("qrTopup");
                    smsNumber=jObject.getString("sms_phone");
                    smsVerified=jObject.getString("verify_text");
                    paymentText=jObject.getString("payment_text");
                    paymentLocation=jObject.getString("payment_location");
                }

            } catch (Exception e) {error=e;}

            return true;
        }

        /**
         * On failure it shows the network message, reloads preferences and records the error. On
         * success, a flag 5 reply loads the ad picture. A flag 1–3 reply saves everything, shows
         * the balance, may request an ad, shows pending messages and restarts the countdowns.
         */
        protected void handleServer(Boolean result)
        {

            if (error!=null) {
                if (language==0)
                    tipsText.setText("Network error. Please check your internet connectivity.");
                else if (language==2)
                    tipsText.setText("网络错. 请检查您的互联网连接.");
                else
                    tipsText.setText("Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.");
                Log.v("Flexi","JSON Error (Flag "+ flag +"): "+error.getMessage());
                Log.v("Flexi","testurl is "+testUrl);
                Log.v("Flexi","adurl is "+adWebUrl);
                try {
                    showProgress(false);
                }
                catch (Exception e) {}
                // Reloading puts back the stored values of fields that a partly parsed reply may
                // already have overwritten.
                loadPreferences();
                // networkError is set to true after a failed request and to false after a successful
                // one. So in onPayClick and onTopUpClick, true means the account data still has to
                // be fetched.
                networkError=true;
                recordNetworkError();
            }
            else {
                // Clearing networkError here is what lets the next pay click go on to the payment
                // screen instead of fetching again.
                networkError=false;
                try {
                    showProgress(false);
                }
                catch (Exception e) {}

                // Any successful reply, including an ad request, pushes the inactivity deadline
                // back.
                resetTimeout();
                if (flag.equals("5")) {
                    try {
                        Picasso.with(context).load(adSource).into(adView);
                    }
                    catch (Exception e) {
                        Log.v("Flexi","Ad loading exception:"+e.getMessage());
                    }
                }
                if (flag.equals("1") || flag.equals("2") || flag.equals("3")) {
                    // Must run before startTimers so that preferences hold the fresh reply if the
                    // screen is reloaded.
                    savePreferences();
                    // Shown with two decimals; "12.5" becomes "12.50".
                    balanceText.setText(String.format("%.2f", Double.parseDouble(balance)));
                    if (adOn.equals("1")) {
                        Log.v("Flexi","Loading ad:"+adOn);

                        // The ad request goes through the same task with flag 5, and its reply
                        // comes back through this method to load the picture.
                        requestFlag = 5;
                        new ServerRequestTask(getActivity(), PayParkingFragment.this.phone, 0.0, "0", 0,"0","0","0","0","0","0",requestFlag,carSelect).execute(new String[]{""});
                    }
                    if (serverMessage.length() > 1) {
                        showPicDialog(getActivity(), dialogTitle, serverMessage);
                    }
                    // An update notice longer than six characters opens a dialog whose OK button
                    // opens the store link.
                    if (msgUpdate.length() >6) {
                        showNoticeDialog(getActivity(),msgUpdate);
                    }
                    // Turns the new second counts into end times, schedules reminders and restarts
                    // every countdown.
                    startTimers(getActivity());
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchServer((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleServer((Boolean) o);

        }
    }

    /**
     * Reads the detect list, its version and the last hand-made PBT choice. Detection counts as
     * enabled when the third "="-part of the first entry's first comma field is "ENABLE" in any
     * case; "A=same=ENABLE,x" qualifies. Any missing part throws and leaves detection disabled.
     */
    public void loadPbtDetect() {
        try {
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            pbtDetect = settings.getString("PbtDetect","");
            pbtDetectVersion = settings.getString("PbtDetectVersion","0");
            pbtChanged = settings.getBoolean("PBTChanged",false);
            // With no stored time the default is now, so a missing entry reads as a choice just
            // made.
            lastPbtChanged = settings.getLong("LastPBTChanged",System.currentTimeMillis());
            Log.v("Flexi","PBT detect version "+pbtDetectVersion);

            String ifEnable = pbtDetect.split("::")[0].split(",")[0].split("=")[2];


            if (ifEnable.toUpperCase().equals("ENABLE")) pbtDetectEnabled=true;
            else pbtDetectEnabled=false;
        }
        catch (Exception e) {
            pbtDetectEnabled=false;
        }
    }

    /**
     * Fills the fields from "FlexiKey" with defaults for absent keys. All reads share one try, so
     * a failure part-way is only logged and leaves the later fields as they were. loadPbtDetect
     * runs in either case.
     */
    public void loadPreferences() {

        try {

            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            carSelect = settings.getInt("carSelect",1);
            // "timeOut" is stored in seconds; the default of 60 gives 60000 ms.
            timeoutMillis = settings.getInt("timeOut",60)*1000;
            adOnSetting = settings.getString("adOnLits","0");
            adSource = settings.getString("adSourceLits", "");
            adLink = settings.getString("adLinkLits", "");
            adWebUrl = settings.getString("adWeb","");
            appLinkUrl=settings.getString("appLink","");
            name = settings.getString("name",phone);
            firstTime = settings.getInt("first_time",0);
            // "notification" is stored in seconds; the default of 300 gives 300000 ms.
            notificationMillis=settings.getInt("notification",300)*1000;

            pbtPicChosen = settings.getString("PbtPicChosen","https://www.citypay.example/images/logo.png");
            pbtGreetPicChosen = settings.getString("PbtGreetPicChosen","https://www.citypay.example/images/logo.png");
            pbtChosen = settings.getString("PbtChosen","SMART SELANGOR PARKING");
            // Default PBT data used before any account reply has been stored; the "::" lists keep
            // the same entry count so index i matches across them.
            pbtList = settings.getString("PBT","Majlis Perbandaran Sepang::Majlis Bandaraya Shah Alam");
            pbtDesc = settings.getString("PBTdesc","Sepang, Selangor::Shah Alam, Selangor");
            pbtDomain = settings.getString("PbtDomain","sepang::mbsa");
            pbtLoc = settings.getString("PbtLoc","Sepang::Shah Alam");
            pbtPic=settings.getString("PbtPic","https://www.citypay.example/images/sepang.png::https://www.citypay.example/images/shahalam.png");
            concessionPic=settings.getString("concessionPic","https://www.citypay.example/images/logo.png::https://www.citypay.example/images/logo.png");
            concessionPic2=settings.getString("concessionPic2","https://www.citypay.example/images/logo.png::https://www.citypay.example/images/logo.png");
            pbtMsg = settings.getString("PbtMsg","Sepang::Shah Alam");
            pbtTitle = settings.getString("PbtTitle","Sepang::Shah Alam");
            pbtGreetPic = settings.getString("PbtGreetPic","https://www.citypay.example/images/logo.png::https://www.citypay.example/images/logo.png");
            lastArea = settings.getString("lastLocation","");
            lastRate = settings.getString("lastRate","");

            // Reset to 1 on every load.
            refreshFlag=1;

            mapKey=settings.getString("mapKey","");
            mapLink=settings.getString("mapLink","");

            // Absent vehicles default to the plain empty string, which showCar treats as an empty
            // slot.
            car1=settings.getString("car1", getActivity().getString(R.string.empty));
            car2=settings.getString("car2", getActivity().getString(R.string.empty));
            car3=settings.getString("car3", getActivity().getString(R.string.empty));
            car4=settings.getString("car4", getActivity().getString(R.string.empty));
            car5=settings.getString("car5", getActivity().getString(R.string.empty));
            car6=settings.getString("car6", getActivity().getString(R.string.empty));
            car1Time=settings.getString("car1Time",getActivity().getString(R.string.expired));
            car2Time=settings.getString("car2Time",getActivity().getString(R.string.expired));
            car3Time=settings.getString("car3Time",getActivity().getString(R.string.expired));
            car4Time=settings.getString("car4Time",getActivity().getString(R.string.expired));
            car5Time = settings.getString("car5Time",getActivity().getString(R.string.expired));
            car6Time=settings.getString("car6Time",getActivity().getString(R.string.expired));
            car1TimeRes=settings.getString("car1_time_res",getActivity().getString(R.string.expired));
            car2TimeRes=settings.getString("car2_time_res",getActivity().getString(R.string.expired));
            car3TimeRes=settings.getString("car3_time_res",getActivity().getString(R.string.expired));
            car4TimeRes=settings.getString("car4_time_res",getActivity().getString(R.string.expired));
            car5TimeRes=settings.getString("car5_time_res",getActivity().getString(R.string.expired));
            car6TimeRes=settings.getString("car6_time_res",getActivity().getString(R.string.expired));
            car1AreaRes=settings.getString("car1_area_res",getActivity().getString(R.string.expired));
            car2AreaRes=settings.getString("car2_area_res",getActivity().getString(R.string.expired));
            car3AreaRes=settings.getString("car3_area_res",getActivity().getString(R.string.expired));
            car4AreaRes=settings.getString("car4_area_res",getActivity().getString(R.string.expired));
            car5AreaRes=settings.getString("car5_area_res",getActivity().getString(R.string.expired));
            car6AreaRes=settings.getString("car6_area_res",getActivity().getString(R.string.expired));
            msgCompound1=settings.getString("msg_compound1","");
            msgCompound2=settings.getString("msg_compound2","");
            msgCompound3=settings.getString("msg_compound3","");
            msgCompound4=settings.getString("msg_compound4","");
            msgCompound5=settings.getString("msg_compound5","");
            msgCompound6=settings.getString("msg_compound6","");
            reminder1=settings.getString("msgreminder1","");
            reminder2=settings.getString("msgreminder2","");
            reminder3=settings.getString("msgreminder3","");
            reminder4=settings.getString("msgreminder4","");
            reminder5=settings.getString("msgreminder5","");
            reminder6=settings.getString("msgreminder6","");
            version=settings.getString("version","NA");

            topupRequired=settings.getString("topup_required","No");
            agree=settings.getString("agree","No");
            // The stored number gets a leading "6"; onResume strips that one character again with
            // substring(1) when it shows the number.
            phone="6"+settings.getString("phone","");
            language=settings.getInt("lang",0);
            message=settings.getString("message","");
            messagePop=settings.getString("message_pop","");
            title=settings.getString("title","");
            testUrl=settings.getString("testurl","");
            location=settings.getString("location","Selangor");

            // every fifth character of the stored value, read backwards, makes up the secret
            String secretDual=settings.getString("hidden","");
            String secretPin="";
            for (int i=0; i<secretDual.length();i++)
                if ((i%5)==4) secretPin=secretDual.substring(i,i+1)+secretPin;
            // The secret gets the same "6" prefix as phone.
            secret="6"+secretPin;
        }
        catch (Exception e) {
            Log.v("Flexi","Readlog error: "+e.getMessage());
        }
        loadPbtDetect();
    }

    /**
     * Shows progress and sends a flag 1 account request with zero amounts and "0" vehicles; the
     * reply is handled in handleServer, which hides the progress again.
     */
    public void fetchAccountData() {
        showProgress(true);
        requestFlag = 1;
        new ServerRequestTask(getActivity(), phone, 0.0, "0", 0,"0","0","0","0","0","0",requestFlag,carSelect).execute(new String[]{""});
    }

    /**
     * Removes every queued countdown, the session check and the banner, then stops location
     * updates. Each removal has its own try so one failure does not skip the rest. Alarms already
     * scheduled through scheduleNotification are left in place.
     */
    public void stopTimers() {
        try {
            mainHandler.removeCallbacks(carOneTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carTwoTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carThreeTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carFourTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carFiveTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carSixTimer);
        } catch (Exception e){

        }

        try {
            mainHandler.removeCallbacks(carOneAreaTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carTwoAreaTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carThreeAreaTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carFourAreaTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carFiveAreaTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(carSixAreaTimer);
        } catch (Exception e){

        }
        try {
            mainHandler.removeCallbacks(sessionRunnable);
        } catch (Exception e){

        }

        try {
            adHandler.removeCallbacks(adRunnable);
        } catch (Exception e){

        }
        // Each countdown re-posts itself on its own handler, so those handlers are cleared too.
        for (Handler handler : new Handler[]{carTwoHandler, carThreeHandler, carFourHandler, carFiveHandler,
                carSixHandler, carOneAreaHandler, carTwoAreaHandler, carThreeAreaHandler, carFourAreaHandler,
                carFiveAreaHandler, carSixAreaHandler}) {
            handler.removeCallbacksAndMessages(null);
        }

        // Location updates stop last; a missing manager or listener only logs.
        try {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);

        } catch (Exception e) {
            Log.v("Flexi","Location error: "+e.getMessage());
        }
    }

    /**
     * Steps to the previous slot and wraps from 1 to maxCarCount. The 200 ms delay lets the zoom
     * animation play first. The slot is then shown and stored, and bannerToggle 1 makes the next
     * banner tick show the general message.
     */
    public void onPrevCarClick() {
        resetTimeout();
        Animation animZoom = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom);
        backBtn.startAnimation(animZoom);
        if (!busy) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (carSelect > 1)
                        carSelect--;
                    else
                        carSelect = maxCarCount;
                    showCar(carSelect);
                    bannerToggle=1;
                    savePreferences();
                }
            }, 200);
        }
    }

    /**
     * Steps to the next slot and wraps from maxCarCount to 1, with the same delay, display and
     * save as onPrevCarClick.
     */
    public void onNextCarClick() {
        resetTimeout();
        Animation animZoom = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom);
        nextBtn.startAnimation(animZoom);
        if (!busy) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (carSelect < maxCarCount)
                        carSelect++;
                    else
                        carSelect = 1;
                    showCar(carSelect);
                    bannerToggle=1;
                    savePreferences();

                }
            }, 200);
        }
    }

    /**
     * Empties the stored pop-up so the message shown in onCreateView or onResume appears only
     * once.
     */
    public void clearMessagePop() {
        try {
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("message_pop", "");
            editor.commit();
        }
        catch (Exception e) {
            Log.v("Flexi","Clearing Message Error is "+e.getMessage());
        }
    }

    /**
     * Stores true after a failed request, matching the value of networkError at that point.
     */
    public void recordNetworkError() {
        try {
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("network_error", networkError);
            editor.commit();
        }
        catch (Exception e) {
            Log.v("Flexi","Recordlog Network Error is "+e.getMessage());
        }
    }

    /**
     * Before any account reply has been read in full, only the selected slot is written, so the
     * stored account stays.
     */
    public void savePreferences() {
        // After the first full reply this writes every account field. Those calls come from
        // handleServer and from slot changes; a call from handleServer stores networkError as
        // false.
        try {
            SharedPreferences settings = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // paymentLocation is the last key read in the account branch of fetchServer, so it is
            // non-null only after some reply has been parsed to the end.
            if (paymentLocation == null) {
                editor.putInt("carSelect", carSelect);
                editor.commit();
                return;
            }
            editor.putString("server_version", serverVersion);
            editor.putInt("carSelect", carSelect);
            editor.putInt("first_time", firstTime);
            editor.putString("bal", balance);
            editor.putString("car1", car1);
            editor.putString("car2", car2);
            editor.putString("car3", car3);
            editor.putString("car4", car4);
            editor.putString("car5", car5);
            editor.putString("car6", car6);
            editor.putString("car1Time", car1Time);
            editor.putString("car2Time", car2Time);
            editor.putString("car3Time", car3Time);
            editor.putString("car4Time", car4Time);
            editor.putString("car5Time", car5Time);
            editor.putString("car6Time", car6Time);
            editor.putString("car1_time_res", car1TimeRes);
            editor.putString("car2_time_res", car2TimeRes);
            editor.putString("car3_time_res", car3TimeRes);
            editor.putString("car4_time_res", car4TimeRes);
            editor.putString("car5_time_res", car5TimeRes);
            editor.putString("car6_time_res", car6TimeRes);
            editor.putString("car1_area_res", car1AreaRes);
            editor.putString("car2_area_res", car2AreaRes);
            editor.putString("car3_area_res", car3AreaRes);
            editor.putString("car4_area_res", car4AreaRes);
            editor.putString("car5_area_res", car5AreaRes);
            editor.putString("car6_area_res", car6AreaRes);
            editor.putString("car1_payable", car1Payable);
            editor.putString("car2_payable", car2Payable);
            editor.putString("car3_payable", car3Payable);
            editor.putString("car4_payable", car4Payable);
            editor.putString("car5_payable", car5Payable);
            editor.putString("car6_payable", car6Payable);
            editor.putString("web1",web1);
            editor.putString("web2",web2);
            editor.putString("appLink",appLink);
            editor.putString("help_line",helpLine);
            editor.putString("mail",mail);
            editor.putString("gtype",gType);
            editor.putString("adWeb",adWeb);
            editor.putString("adOnLits",adOn);
            editor.putString("credit5",credit5);
            editor.putString("credit10",credit10);
            editor.putString("credit20",credit20);
            editor.putString("credit50",credit50);
            editor.putString("credit100",credit100);
            editor.putString("credit150",credit150);
            editor.putString("credit5display",credit5Display);
            editor.putString("credit10display",credit10Display);
            editor.putString("credit20display",credit20Display);
            editor.putString("credit50display",credit50Display);
            editor.putString("credit100display", credit100Display);
            editor.putString("credit150display",credit150Display);
            editor.putString("gst",gst);
            editor.putString("monthly_enabled", monthlyEnabled);
            editor.putString("residential_enabled", residentialOn);
            editor.putString("residential_value", residentialValue);
            editor.putString("residential_gateway", residentialGateway);
            editor.putString("residential_fee", residentialFee);
            editor.putString("multiMonthOn", multiMonthOn);
            editor.putString("monthly_pass",String.valueOf(monthlyPass));
            editor.putString("daily_pass", String.valueOf(dailyPass));
            editor.putString("daily_pass_display", String.valueOf(dailyPassDisplay));
            editor.putString("halfHourCost", String.valueOf(halfHourCost));
            editor.putString("transfer1", transfer1);
            editor.putString("transfer2", transfer2);
            editor.putString("transfer3", transfer3);
            editor.putString("transfer4", transfer4);
            editor.putString("iPayBank", iPayBank);
            editor.putString("iPayID", iPayId);
            editor.putString("iPayBankFull",iPayBankFull);
            editor.putString("iPayIDFull",iPayIdFull);
            editor.putString("fee", fee1);
            editor.putString("fee2", fee2);
            editor.putString("fee3", fee3);
            editor.putString("mc", mc);
            editor.putString("mk", mk);
            editor.putString("iPayTest", iPayTest);
            editor.putString("backEnd", backEnd);
            editor.putString("urlPost", urlPost);
            editor.putString("urlRet", urlRet);
            editor.putString("urlEnc", urlEnc);
            editor.putString("gateway", gateway);
            editor.putString("PBT",pbtList);
            editor.putString("PBTdesc",pbtDesc);
            editor.putString("PbtDomain",pbtDomain);
            editor.putString("PbtLoc",pbtLoc);
            editor.putString("PbtPic",pbtPic);
            editor.putString("concessionPic",concessionPic);
            editor.putString("concessionPic2",concessionPic2);
            editor.putString("PbtMsg",pbtMsg);
            editor.putString("PbtTitle",pbtTitle);
            editor.putString("PbtGreetPic",pbtGreetPic);
            // The detect list and its version are replaced only when the server's version differs,
            // and the in-memory copies change with them.
            if (!pbtDetectVersion.equals(pbtDetectVersionNew)) {
                editor.putString("PbtDetect",pbtDetectNew);
                editor.putString("PbtDetectVersion",pbtDetectVersionNew);
                pbtDetect=pbtDetectNew;
                pbtDetectVersion=pbtDetectVersionNew;
            }
            editor.putString("compoundPayment",compoundPayment);
            editor.putString("payDuration",payDuration);
            editor.putString("monthly_cost_display", monthlyCostDisplay);
            editor.putString("park_rate",parkRate);
            editor.putString("litsPic",logoPic);
            editor.putString("portalText1",portalText1);
            editor.putString("portalText2",portalText2);
            editor.putString("transferText",transferText);
            editor.putString("compoundText",compoundText);
            editor.putString("receiptText",receiptText);
            editor.putString("qrTopup",qrTopup);
            editor.putString("sms_number",smsNumber);
            editor.putString("sms_verified",smsVerified);
            editor.putString("payment_text",paymentText);
            editor.putString("payment_location",paymentLocation);
            // Writes "No" for "topup_required", so after a reload the dialog OK button no longer
            // starts a top-up check.
            editor.putString("from_summon","No");
            editor.putString("topup_required","No");
            editor.putBoolean("network_error", networkError);
            editor.commit();

        }
        catch (Exception e) {
            Log.v("Flexi","Error recordlog is "+e.getMessage());
        }
    }

    /**
     * Sets the deadline to now plus timeoutMillis; with 60000 the restart comes one minute later,
     * detected by sessionRunnable's next ten-second check.
     */
    public void resetTimeout() {
        sessionEnd = timeoutMillis + System.currentTimeMillis();

    }
    /**
     * Reads the balance back from its view; text that is not a number, such as an empty field,
     * gives 0.0.
     */
    public void parseBalance() {
        try {
            balanceValue = Double.parseDouble(balanceText.getText().toString());
        }
        catch (Exception e) {
            balanceValue=0.00;
        }
    }

    /**
     * No active network gives null here, which counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Re-anchors tipsText after an area countdown hides timerText2. addRule for
     * RelativeLayout.BELOW replaces any earlier BELOW anchor, so each call leaves a single one.
     */
    public void updateTipLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tipsText.getLayoutParams();
        if (pbtLoc.toUpperCase().contains("PARKING")) {
            qrButton.setVisibility(View.VISIBLE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.qrButton);
        }
        else {
            qrButton.setVisibility(View.INVISIBLE);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.timerValue1);
        }
    }

    /**
     * saveSelectedPbt runs first, so the PARKING entry and the scanned barCode are stored before
     * the chooser opens with auto-login and this activity finishes.
     */
    public void openPbtChooser(Context context) {
        saveSelectedPbt();
        Intent myIntent1 = new Intent(getActivity(), ChoosePBTActivity.class);
        myIntent1.putExtra("phone_number", phone);
        myIntent1.putExtra("language", language);
        myIntent1.putExtra("secret", secret);
        myIntent1.putExtra("message", "");
        myIntent1.putExtra("title", "");
        myIntent1.putExtra("testurl3", "main.php");
        myIntent1.putExtra("testurl2", "citypay.example");
        myIntent1.putExtra("pbt", pbtList);
        myIntent1.putExtra("pbtDesc", pbtDesc);
        myIntent1.putExtra("pbtDomain", pbtDomain);
        myIntent1.putExtra("pbtLoc", pbtLoc);
        myIntent1.putExtra("pbtPic", pbtPic);
        myIntent1.putExtra("pbtGreetPic", pbtGreetPic);
        myIntent1.putExtra("pbtMsg", pbtMsg);
        myIntent1.putExtra("pbtTitle", pbtTitle);
        myIntent1.putExtra("auto_login", "yes");
        myIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent1);
        getActivity().finish();
    }

    /**
     * Sends a flag 4 request with the current ad id and opens adLink in a viewer at the same time,
     * without waiting for the reply.
     */
    public void onAdClick(final Context context, View v) {
        if (!busy) {
            requestFlag = 4;
            new ServerRequestTask(context, phone, 0.0, "0", 0, "0", "0", "0", "0", "0", "0", requestFlag, carSelect).execute(new String[]{""});
            Uri weblink = Uri.parse(adLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, weblink);
            startActivity(intent);

        }

    }

    /**
     * Two-button notice dialog. OK opens appLinkUrl, which loadPreferences reads from "appLink",
     * the key savePreferences fills from the reply's store link. Either button pushes the
     * inactivity deadline back.
     */
    public void showNoticeDialog(final Context context, String contentText) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog);
        if (language==0) dialog.setTitle(R.string.information);
        else if (language==2) dialog.setTitle(R.string.information_cn);
        else dialog.setTitle(R.string.information_bm);
        Button button1 = (Button) dialog.findViewById(R.id.confirmOK);
        Button button2 = (Button) dialog.findViewById(R.id.confirmCancel);
        TextView textView = (TextView) dialog.findViewById(R.id.confirmTextView);
        textView.setText(contentText);
        if (language==0) {
            button1.setText(R.string.OK);
            button2.setText(R.string.cancel);
        } else if (language==2) {
            button1.setText(R.string.OK_cn);
            button2.setText(R.string.cancel_cn);
        } else {
            button1.setText(R.string.OK_bm);
            button2.setText(R.string.cancel_bm);
        }
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri weblink = Uri.parse(appLinkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, weblink);
                startActivity(intent);
                dialog.dismiss();
                resetTimeout();

            }


        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                resetTimeout();
            }


        });

        dialog.show();

    }

    /**
     * Online, it fetches the account only while networkError is true and does nothing more
     * otherwise; offline, it shows a message in tipsText.
     */
    public void onTopUpClick(View v) {
        resetTimeout();
        if (!busy) {
            online = isNetworkAvailable();
            if (online) {
                if (networkError) {
                    fetchAccountData();
                }
            }
            else {
                if (language==0)
                    tipsText.setText("Network not available. Not able to top up amount.");
                else if (language==2)
                    tipsText.setText("网络不可用 无法补足数额.");
                else
                    tipsText.setText("Rangkaian tidak dapat dihubungi. Penambahan kredit tidak dapat dilakukan.");

            }
        }
    }

    /**
     * Dialog for adding a vehicle to the selected slot. The input is checked, has its spaces
     * removed and is upper-cased. If it matches a stored vehicle that slot is selected; otherwise
     * it is stored in the current slot and sent to the server with flag 3.
     */
    public void showAddCarDialog(final Context context) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_add_car);
        if (language==0) dialog.setTitle("Enter Vehicle Number");
        else if (language==2) dialog.setTitle("输入车辆登记号码");
        else dialog.setTitle("Masukan Nombor kenderaan");
        TextView textView = (TextView) dialog.findViewById(R.id.textView4);
        Button button1 = (Button) dialog.findViewById(R.id.AddCarButton);
        Button button2 = (Button) dialog.findViewById(R.id.cancelAddNumber);
        if (language==0) {
            textView.setText("Add vehicle number\n(e.g. XYZ1234):");
            button1.setText("Add");
            button2.setText("Cancel");
        } else if (language==2) {
            textView.setText("输入车号\n(例 XYZ1234):");
            button1.setText("输入");
            button2.setText("取消") ;
        } else {
            textView.setText("Masukkan nombor kenderaan\n(Contoh XYZ1234):");
            button1.setText("Hantar");
            button2.setText("Batal");
        }
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText newCarInput = (EditText) dialog.findViewById(R.id.newCarNumberEntry);
                resetTimeout();
                // The 13-character limit is checked before spaces are removed, so "ABC 1234"
                // counts as eight characters.
                if (newCarInput.getText().toString().equals("Empty") || newCarInput.getText().toString().equals("Tiada") || newCarInput.getText().length()==0 || newCarInput.getText().length()>13) {
                    Toast toast;
                    if (language==0)
                        toast=Toast.makeText(context, getString(R.string.invalid_vehicle) , Toast.LENGTH_LONG);
                    else if (language==2)
                        toast=Toast.makeText(context, getString(R.string.invalid_vehicle_cn) , Toast.LENGTH_LONG);
                    else
                        toast=Toast.makeText(context, getString(R.string.invalid_vehicle_bm) , Toast.LENGTH_LONG);

                    toast.show();
                } else {
                    // Example: "abc 123" becomes "ABC123"; if car3 already holds "ABC123", slot 3
                    // is selected and shown instead of adding a duplicate.
                    if (newCarInput.getText().toString().replace(" ", "").toUpperCase().equals(car1)) carSelect = 1;
                    else if (newCarInput.getText().toString().replace(" ", "").toUpperCase().equals(car2)) carSelect = 2;
                    else if (newCarInput.getText().toString().replace(" ", "").toUpperCase().equals(car3)) carSelect = 3;
                    else if (newCarInput.getText().toString().replace(" ", "").toUpperCase().equals(car4)) carSelect = 4;
                    else if (newCarInput.getText().toString().replace(" ", "").toUpperCase().equals(car5)) carSelect = 5;
                    else if (newCarInput.getText().toString().replace(" ", "").toUpperCase().equals(car6)) carSelect = 6;
                    else {

                        carNumberBtn.setText(newCarInput.getText().toString().replace(" ", "").toUpperCase());
                        if (language==0)
                            tipsText.setText(getText(R.string.tip_text));
                        else if (language==2)
                            tipsText.setText(getText(R.string.tip_text_cn));
                        else
                            tipsText.setText(getText(R.string.tip_text_bm));
                        switch (carSelect) {
                            case 1:
                                car1 = newCarInput.getText().toString().replace(" ", "").toUpperCase();
                                break;
                            case 2:
                                car2 = newCarInput.getText().toString().replace(" ", "").toUpperCase();
                                break;
                            case 3:
                                car3 = newCarInput.getText().toString().replace(" ", "").toUpperCase();
                                break;
                            case 4:
                                car4 = newCarInput.getText().toString().replace(" ", "").toUpperCase();
                                break;
                            case 5:
                                car5 = newCarInput.getText().toString().replace(" ", "").toUpperCase();
                                break;
                            case 6:
                                car6 = newCarInput.getText().toString().replace(" ", "").toUpperCase();
                                break;
                        }
                        // All six vehicles go to the server with flag 3; handleServer then saves
                        // the reply and restarts the countdowns, so the early return skips the
                        // local show and save below.
                        requestFlag = 3;
                        showProgress(true);
                        new ServerRequestTask(getActivity(), phone, 0.0, currentCar, 0,car1,car2,car3,car4,car5,car6,requestFlag,carSelect).execute(new String[]{""});
                        dialog.dismiss();
                        return;

                    }

                    showCar(carSelect);
                    bannerToggle=1;
                    savePreferences();
                }
                dialog.dismiss();
            }


        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }


        });

        dialog.show();
    }

    /**
     * Writes the selected slot's number to the button, shows the slot, and schedules the general
     * reminder when reminderTime is above zero. For each slot it then turns the second counts into
     * end times, schedules a reminder notificationMillis before expiry and restarts both
     * countdowns.
     */
    public void startTimers(Context context) {
        // Shows the selected slot's stored number, or the current language's empty label when that
        // number is blank.
        if (carSelect==1) {
            if (!car1.equals(R.string.empty) && !car1.equals(""))
                carNumberBtn.setText(car1);
            else {
                if (language==0)
                    carNumberBtn.setText(R.string.empty);
                else if (language==2)
                    carNumberBtn.setText(R.string.empty_cn);
                else
                    carNumberBtn.setText(R.string.empty_bm);
            }
        }
        if (carSelect==2) {
            if (!car2.equals(R.string.empty) && !car2.equals(""))
                carNumberBtn.setText(car2);
            else {
                if (language==0)
                    carNumberBtn.setText(R.string.empty);
                else if (language==2)
                    carNumberBtn.setText(R.string.empty_cn);
                else
                    carNumberBtn.setText(R.string.empty_bm);
            }
        }
        if (carSelect==3) {
            if (!car3.equals(R.string.empty) && !car3.equals(""))
                carNumberBtn.setText(car3);
            else {
                if (language==0)
                    carNumberBtn.setText(R.string.empty);
                else if (language==2)
                    carNumberBtn.setText(R.string.empty_cn);
                else
                    carNumberBtn.setText(R.string.empty_bm);
            }
        }
        if (carSelect==4) {
            if (!car4.equals(R.string.empty) && !car4.equals(""))
                carNumberBtn.setText(car4);
            else {
                if (language==0)
                    carNumberBtn.setText(R.string.empty);
                else if (language==2)
                    carNumberBtn.setText(R.string.empty_cn);
                else
                    carNumberBtn.setText(R.string.empty_bm);
            }
        }
        if (carSelect==5) {
            if (!car5.equals(R.string.empty) && !car5.equals(""))
                carNumberBtn.setText(car5);
            else {
                if (language==0)
                    carNumberBtn.setText(R.string.empty);
                else if (language==2)
                    carNumberBtn.setText(R.string.empty_cn);
                else
                    carNumberBtn.setText(R.string.empty_bm);
            }
        }
        if (carSelect==6) {
            if (!car6.equals(R.string.empty) && !car6.equals(""))
                carNumberBtn.setText(car6);
            else {
                if (language==0)
                    carNumberBtn.setText(R.string.empty);
                else if (language==2)
                    carNumberBtn.setText(R.string.empty_cn);
                else
                    carNumberBtn.setText(R.string.empty_bm);
            }
        }

        parseBalance();
        showCar(carSelect);

        try {
            // reminderTime is in seconds; a value that does not parse is skipped through the
            // catch.
            if (Long.parseLong(reminderTime) > 0)
                scheduleNotification(buildNotification(context, reminderExtra), Long.parseLong(reminderTime)*1000, 2017);
        } catch (Exception e) {

        }


        // Example: car1Time "3600" with notificationMillis 600000 ends one hour from now and
        // schedules a reminder in 3000000 ms (50 minutes); "300" gives 300000 ms, which is not
        // above the lead time, so no reminder is set.
        if (car1Time.equals("Expired") || car1Time.equals("Tamat")) {
            car1EndTime = System.currentTimeMillis();
        } else {
            car1Millis = Long.parseLong(car1Time)*1000;
            car1EndTime = car1Millis + System.currentTimeMillis();
            if (car1Millis > notificationMillis) {
                scheduleNotification(buildNotification(context, reminder1), car1Millis-notificationMillis, 1978);
            }
        }

        // Removing before posting keeps a single copy of each countdown queued, even when
        // startTimers runs again while one is pending.
        mainHandler.removeCallbacks(carOneTimer);
        mainHandler.postDelayed(carOneTimer, 0);
        if (car2Time.equals("Expired") || car2Time.equals("Tamat")) {
            car2EndTime = System.currentTimeMillis();
        } else {
            car2Millis = Long.parseLong(car2Time)*1000;
            car2EndTime = car2Millis + System.currentTimeMillis();
            if (car2Millis > notificationMillis) {
                scheduleNotification(buildNotification(context, reminder2), car2Millis-notificationMillis, 919);
            }
        }

        carTwoHandler.removeCallbacks(carTwoTimer);
        carTwoHandler.postDelayed(carTwoTimer, 0);
        if (car3Time.equals("Expired") || car3Time.equals("Tamat")) {
            car3EndTime = System.currentTimeMillis();
        } else {
            car3Millis = Long.parseLong(car3Time)*1000;
            car3EndTime = car3Millis + System.currentTimeMillis();
            if (car3Millis > notificationMillis) scheduleNotification(buildNotification(context, reminder3), car3Millis-notificationMillis, 8899);
        }

        carThreeHandler.removeCallbacks(carThreeTimer);
        carThreeHandler.postDelayed(carThreeTimer, 0);
        if (car4Time.equals("Expired") || car4Time.equals("Tamat")) {
            car4EndTime = System.currentTimeMillis();
        } else {
            car4Millis = Long.parseLong(car4Time)*1000;
            car4EndTime = car4Millis + System.currentTimeMillis();
            if (car4Millis > notificationMillis) scheduleNotification(buildNotification(context, reminder4), car4Millis-notificationMillis, 1977);
        }

        carFourHandler.removeCallbacks(carFourTimer);
        carFourHandler.postDelayed(carFourTimer, 0);
        if (car5Time.equals("Expired") || car5Time.equals("Tamat")) {
            car5EndTime = System.currentTimeMillis();
        } else {
            car5Millis = Long.parseLong(car5Time)*1000;
            car5EndTime = car5Millis + System.currentTimeMillis();
            if (car5Millis > notificationMillis) scheduleNotification(buildNotification(context, reminder5), car5Millis-notificationMillis, 930);
        }

        carFiveHandler.removeCallbacks(carFiveTimer);
        carFiveHandler.postDelayed(carFiveTimer, 0);
        if (car6Time.equals("Expired") || car6Time.equals("Tamat")) {
            car6EndTime = System.currentTimeMillis();
        } else {
            car6Millis = Long.parseLong(car6Time)*1000;
            car6EndTime = car6Millis + System.currentTimeMillis();
            if (car6Millis > notificationMillis) scheduleNotification(buildNotification(context, reminder6), car6Millis-notificationMillis, 1100);
        }

        carSixHandler.removeCallbacks(carSixTimer);
        carSixHandler.postDelayed(carSixTimer, 0);

        // The area reminders reuse the ids of the paid-time reminders, so when both are scheduled,
        // the area alarm replaces the paid-time one for that slot.
        if (car1TimeRes.equals("Expired") || car1TimeRes.equals("Tamat")) {
            car1AreaEnd = System.currentTimeMillis();
        } else {
            car1AreaMillis = Long.parseLong(car1TimeRes)*1000;
            car1AreaEnd = car1AreaMillis + System.currentTimeMillis();
            if (car1AreaMillis > notificationMillis) {
                scheduleNotification(buildNotification(context, reminder1), car1AreaMillis-notificationMillis, 1978);
            }
        }

        carOneAreaHandler.removeCallbacks(carOneAreaTimer);
        carOneAreaHandler.postDelayed(carOneAreaTimer, 0);
        if (car2TimeRes.equals("Expired") || car2TimeRes.equals("Tamat")) {
            car2AreaEnd = System.currentTimeMillis();
        } else {
            car2AreaMillis = Long.parseLong(car2TimeRes)*1000;
            car2AreaEnd = car2AreaMillis + System.currentTimeMillis();
            if (car2AreaMillis > notificationMillis) {
                scheduleNotification(buildNotification(context, reminder2), car2AreaMillis-notificationMillis, 919);
            }
        }

        carTwoAreaHandler.removeCallbacks(carTwoAreaTimer);
        carTwoAreaHandler.postDelayed(carTwoAreaTimer, 0);
        if (car3TimeRes.equals("Expired") || car3TimeRes.equals("Tamat")) {
            car3AreaEnd = System.currentTimeMillis();
        } else {
            car3AreaMillis = Long.parseLong(car3TimeRes)*1000;
            car3AreaEnd = car3AreaMillis + System.currentTimeMillis();
            if (car3AreaMillis > notificationMillis) scheduleNotification(buildNotification(context, reminder3), car3AreaMillis-notificationMillis, 8899);
        }

        carThreeAreaHandler.removeCallbacks(carThreeAreaTimer);
        carThreeAreaHandler.postDelayed(carThreeAreaTimer, 0);
        if (car4TimeRes.equals("Expired") || car4TimeRes.equals("Tamat")) {
            car4AreaEnd = System.currentTimeMillis();
        } else {
            car4AreaMillis = Long.parseLong(car4TimeRes)*1000;
            car4AreaEnd = car4AreaMillis + System.currentTimeMillis();
            if (car4AreaMillis > notificationMillis) scheduleNotification(buildNotification(context, reminder4), car4AreaMillis-notificationMillis, 1977);
        }

        carFourAreaHandler.removeCallbacks(carFourAreaTimer);
        carFourAreaHandler.postDelayed(carFourAreaTimer, 0);
        if (car5TimeRes.equals("Expired") || car5TimeRes.equals("Tamat")) {
            car5AreaEnd = System.currentTimeMillis();
        } else {
            car5AreaMillis = Long.parseLong(car5TimeRes)*1000;
            car5AreaEnd = car5AreaMillis + System.currentTimeMillis();
            if (car5AreaMillis > notificationMillis) scheduleNotification(buildNotification(context, reminder5), car5AreaMillis-notificationMillis, 930);
        }

        carFiveAreaHandler.removeCallbacks(carFiveAreaTimer);
        carFiveAreaHandler.postDelayed(carFiveAreaTimer, 0);
        if (car6TimeRes.equals("Expired") || car6TimeRes.equals("Tamat")) {
            car6AreaEnd = System.currentTimeMillis();
        } else {
            car6AreaMillis = Long.parseLong(car6TimeRes)*1000;
            car6AreaEnd = car6AreaMillis + System.currentTimeMillis();
            if (car6AreaMillis > notificationMillis) scheduleNotification(buildNotification(context, reminder6), car6AreaMillis-notificationMillis, 1100);
        }

        carSixAreaHandler.removeCallbacks(carSixAreaTimer);
        carSixAreaHandler.postDelayed(carSixAreaTimer, 0);
    }

    /**
     * Refreshes balanceValue, puts the slot's number on the button and restarts both of its
     * countdowns at once, so the timers update without waiting for a tick. It writes the slot's
     * compound message to tipsText and sets vehicleText according to whether the slot is empty.
     */
    public void showCar(int carID) {

        try {
            balanceValue = Double.parseDouble(balanceText.getText().toString());
        } catch (Exception e) {
            balanceValue = 0.00;
        }

        switch (carID) {
            case 1:
                carNumberBtn.setText(car1);
                mainHandler.removeCallbacks(carOneTimer);
                mainHandler.postDelayed(carOneTimer, 0);
                carOneAreaHandler.removeCallbacks(carOneAreaTimer);
                carOneAreaHandler.postDelayed(carOneAreaTimer,0);
                tipsText.setText(msgCompound1);
                break;
            case 2:
                carNumberBtn.setText(car2);
                carTwoHandler.removeCallbacks(carTwoTimer);
                carTwoHandler.postDelayed(carTwoTimer, 0);
                carTwoAreaHandler.removeCallbacks(carTwoAreaTimer);
                carTwoAreaHandler.postDelayed(carTwoAreaTimer,0);
                tipsText.setText(msgCompound2);
                break;
            case 3:
                carNumberBtn.setText(car3);
                carThreeHandler.removeCallbacks(carThreeTimer);
                carThreeHandler.postDelayed(carThreeTimer, 0);
                carThreeAreaHandler.removeCallbacks(carThreeAreaTimer);
                carThreeAreaHandler.postDelayed(carThreeAreaTimer,0);
                tipsText.setText(msgCompound3);
                break;
            case 4:
                carNumberBtn.setText(car4);
                carFourHandler.removeCallbacks(carFourTimer);
                carFourHandler.postDelayed(carFourTimer, 0);
                carFourAreaHandler.removeCallbacks(carFourAreaTimer);
                carFourAreaHandler.postDelayed(carFourAreaTimer,0);
                tipsText.setText(msgCompound4);
                break;
            case 5:
                carNumberBtn.setText(car5);
                carFiveHandler.removeCallbacks(carFiveTimer);
                carFiveHandler.postDelayed(carFiveTimer, 0);
                carFiveAreaHandler.removeCallbacks(carFiveAreaTimer);
                carFiveAreaHandler.postDelayed(carFiveAreaTimer,0);
                tipsText.setText(msgCompound5);
                break;
            case 6:
                carNumberBtn.setText(car6);
                carSixHandler.removeCallbacks(carSixTimer);
                carSixHandler.postDelayed(carSixTimer, 0);
                carSixAreaHandler.removeCallbacks(carSixAreaTimer);
                carSixAreaHandler.postDelayed(carSixAreaTimer,0);
                tipsText.setText(msgCompound6);
                break;
        }

        try {
            // Any of the three empty spellings or a blank number is shown as the current
            // language's empty label with the add-number prompt.
            if (carNumberBtn.getText().toString().equals(getString(R.string.empty)) || carNumberBtn.getText().toString().equals(getString(R.string.empty_bm)) || carNumberBtn.getText().toString().equals("") || carNumberBtn.getText().toString().equals(getString(R.string.empty_cn))) {
                if (language==0) {

                    carNumberBtn.setText(R.string.empty);
                    vehicleText.setText(R.string.add_number);
                } else if (language==2) {
                    carNumberBtn.setText(R.string.empty_cn);
                    vehicleText.setText(R.string.add_number_cn);
                } else {
                    carNumberBtn.setText(R.string.empty_bm);
                    vehicleText.setText(R.string.add_number_bm);
                }

            } else {
                if (language==0)
                    vehicleText.setText(R.string.pay_parking);
                else if (language==2)
                    vehicleText.setText(R.string.pay_parking_cn);
                else
                    vehicleText.setText(R.string.pay_parking_bm);
                // vehicleText ends up showing pbtChosen followed by a colon, since this call
                // overwrites the text set just before it.
                vehicleText.setText(pbtChosen+":");
            }
        } catch (Exception e) {
            Log.v("Flexi","Exception setting car number: "+e.getMessage());
        }
    }

    @Override
    public void onResume() {
        // Looks the progress view up in the activity, then clears all timers so the posts below do
        // not queue second copies.
        progressView = getActivity().findViewById(R.id.login_progress);
        stopTimers();
        mainHandler.postDelayed(sessionRunnable,0);
        adHandler.postDelayed(adRunnable,adIntervalMillis);
        mainHandler.postDelayed(carOneTimer, 0);
        carTwoHandler.postDelayed(carTwoTimer, 0);
        carThreeHandler.postDelayed(carThreeTimer, 0);
        carFourHandler.postDelayed(carFourTimer, 0);
        carFiveHandler.postDelayed(carFiveTimer, 0);
        carSixHandler.postDelayed(carSixTimer, 0);

        carOneAreaHandler.postDelayed(carOneAreaTimer, 0);
        carTwoAreaHandler.postDelayed(carTwoAreaTimer, 0);
        carThreeAreaHandler.postDelayed(carThreeAreaTimer, 0);
        carFourAreaHandler.postDelayed(carFourAreaTimer, 0);
        carFiveAreaHandler.postDelayed(carFiveAreaTimer, 0);
        carSixAreaHandler.postDelayed(carSixAreaTimer, 0);
        // The countdowns were posted before this reload, so their first ticks use the end times
        // already in the fields; the fetch below replaces them when its reply arrives.
        loadPreferences();
        Picasso.with(getActivity()).load(pbtPicChosen).into(aboutBtn);

        try {
            if (messagePop.length()>1){
                showPicDialog(getActivity(),title,messagePop);}
            clearMessagePop();
        }
        catch (Exception e) { }

        // When online, the fresh account reply restarts every countdown through startTimers;
        // offline, tipsText shows the number without its leading "6".
        online = isNetworkAvailable();

        if (online) {
            fetchAccountData();
        }
        else {
            if (language==0)
                tipsText.setText(phone.substring(1)+": Welcome to SMART SELANGOR PARKING Application. Network not available, please try again when network available.");
            else if (language==1)
                tipsText.setText(phone.substring(1)+": Selamat menggunakan aplikasi SMART SELANGOR PARKING. Rangkaian tidak dapat dihubungi, sila cuba lagi apabila rangkaian bersedia");
            else
                tipsText.setText(phone.substring(1)+": 感谢您使用 SMART SELANGOR PARKING 应用程序. 网络不可用，请在网络可用时重试");
        }
        resetTimeout();

        super.onResume();
    }

    /**
     * Stops handler work while the screen is not in front; it is all posted again in onResume.
     */
    @Override
    public void onPause() {
        stopTimers();
        super.onPause();

    }

    /**
     * Clears every Handler queue so no runnable still refers to this fragment's views after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        stopTimers();
        super.onDestroy();
    }


}
