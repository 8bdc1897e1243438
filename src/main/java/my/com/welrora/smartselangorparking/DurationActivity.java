/*
 * Lets the user pick a parking duration, prices it, optionally checks the phone's position against
 * the chosen PBT, and submits the payment. onCreate reads intent extras and saved preferences,
 * then parses the pbtDetect string into rates and the set of visible duration buttons. It also
 * labels those buttons from the configured block length. Each duration button sets
 * parkingDurationSeconds and halfHourCost, then startLocation runs the permission check, one
 * location fix with a 15-second timeout, reverse geocoding and a server lookup in GeocodeTask.
 * That path ends either in a dialog offering to switch PBT or in showConfirmationDialog, whose OK
 * button runs SubmitPaymentTask and returns to MainActivity with the server's reply.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import java.util.Locale;

import org.json.JSONObject;

/**
 * Most state lives in public fields shared between the UI code and the two AsyncTask inner
 * classes, which read and write them directly instead of passing values around.
 */
public class DurationActivity extends Activity {

    /**
     * Session values come from the intent extras and preference values from loadPreferences;
     * pbtChosen names the PBT the payment goes to and appears in the confirmation text.
     */
    public String phoneNumber, secret, title, message, location, testUrl, zoneType, gType, payDuration, monthlyCostDisplay, monthlyEnabled, parkRate, paymentText, paymentLocation, pbtChosen, concessionPic, pbtPicChosen;
    /**
     * Raw preference strings. pbt, pbtLoc and pbtDetect are lists joined with "::", where pbt and
     * pbtLoc are matched by index; they are passed on unchanged when ChoosePBTActivity is
     * restarted.
     */
    public String pbtDetect, pbt, pbtLoc, pbtDesc, pbtDomain, pbtPic, pbtGreetPic, concessionPicUrl, pbtMsg, pbtTitle;
    public Context context = this;
    /**
     * 0 selects English text, 2 Chinese, and any other value Malay, in every branch of this class.
     */
    public int languageCode;
    /**
     * The first four duration buttons stand for one to four payment blocks, button360 for a day
     * pass and button480 for a month pass; their real lengths come from durationMillis, not from
     * their names.
     */
    public Button cancelButton, button60, button120, button180, button240, button360, button480;
    public ImageView councilLogoView, concessionLogoView;
    public boolean pbtChanged;
    private ProgressDialog progressDialog;

    public TextView priceView, paymentTextView, debugTextView;

    /**
     * Length of one payment block in milliseconds; starts at one hour and is replaced in onCreate
     * by payDuration minutes, e.g. "30" gives 1,800,000.
     */
    public long durationMillis = DateUtils.HOUR_IN_MILLIS;

    /**
     * halfHourCost is the price of 30 minutes used by the block cost formula, and the duration
     * buttons overwrite it before each payment; dailyPass and monthlyPass are credit amounts that
     * the day and month buttons turn into block counts.
     */
    public double halfHourCost, dailyPass, dailyPassDisplay, monthlyPass, longitude, latitude;

    /**
     * Address parts start empty so the payment request still has values when geocoding fails or
     * never runs.
     */
    public String area, rate, car, lastLocation, serverMessage, mapKey, mapLink, serverTitle, topupRequired, street = "", city = "", subLocality = "", state = "", country = "";

    public LocationManager locationManager = null;
    public LocationListener networkListener = null;
    public LocationListener gpsListener = null;

    private Boolean gpsEnabled = false;

    public int locationTimeoutMillis = 300000;
    public int locationAccuracyMeters = 100;

    /**
     * currentZone is the zone type of the pbtDetect entry that matches location; "diff" means
     * rates depend on the area.
     */
    public String currentPbtName, currentZone;

    public String cityFound, locFound;

    /**
     * These two flags decide whether the location callback or the 15-second timeout continues the
     * flow; both are reset at the start of every attempt.
     */
    public boolean locationTimedOut = false;
    public boolean locationReceived = false;

    /**
     * Rates parsed from pbtDetect in onCreate; each duration button derives halfHourCost from
     * them.
     */
    public double baseRate, secondaryRate;

    /**
     * Chosen duration in seconds, set by a duration button before startLocation and read by every
     * path that ends in showConfirmationDialog.
     */
    public long parkingDurationSeconds;


    /**
     * Shows the spinner, then either asks LocationFinder for one fix or, when no provider is on or
     * fine location is not granted, goes straight to the confirmation. locationManager must
     * already be set because isLocationEnabled reads it; startLocation, checkLocationPermission
     * and onRequestPermissionsResult all set it before calling.
     */
    private void requestLocation() {

        locationTimedOut = false;
        locationReceived = false;

        // runOnUiThread keeps the dialog calls on the UI thread; when this already runs there, the
        // runnable executes at once.
        runOnUiThread(new Runnable() {
            public void run() {
                if (languageCode == 0) {
                    progressDialog.setMessage("Getting location...");
                } else if (languageCode == 2) {
                    progressDialog.setMessage("正在检测位置...");
                } else {

                    progressDialog.setMessage("Sedang menetapkan lokasi...");
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        });
        gpsEnabled = isLocationEnabled();
        // Permission is checked again here because the pre-M path in startLocation reaches this
        // method without going through checkLocationPermission.
        if (gpsEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationTimedOut = false;
            locationReceived = false;

            LocationFinder.requestLocation(context, new LocationFinder.LocationCallback() {
                @Override
                public void onLocationFound(LocationFinder.LocationFix fix) {
                    // Set before the timeout test so the timeout runnable, if it runs later, sees
                    // the fix and does nothing.
                    locationReceived = true;

                    if (locationTimedOut) {
                        // The timeout already fired and showed the confirmation, so the location
                        // result is ignored.
                        return;
                    } else {

                        // These become the coordinates sent with the payment in SubmitPaymentTask,
                        // as well as the input to GeocodeTask.
                        latitude = fix.latitude;
                        longitude = fix.longitude;

                        Log.v("AcmePay", "Pay Parking longitude: " + longitude);
                        Log.v("AcmePay", "Pay Parking latitude: " + latitude);

                        // Now Get Address
                        try {
                            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                            try {
                                // Asks for at most one address; an empty list makes get(0) throw,
                                // the catch logs it, and the address fields keep their earlier
                                // values, which start as empty strings.
                                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                                street = addresses.get(0).getThoroughfare();
                                subLocality = addresses.get(0).getSubLocality();
                                city = addresses.get(0).getLocality();
                                state = addresses.get(0).getAdminArea();
                                country = addresses.get(0).getCountryName();

                            } catch (Exception e) {
                                Log.v("AcmePay", e.getMessage());
                            }
                        } catch (Exception e) {
                            Log.v("AcmePay", e.getMessage());
                        }

                        String debugInfo = "";
                        debugInfo = debugInfo + "Duration Activity Geocoding information:";
                        debugInfo = debugInfo + "\nLongitude: " + longitude;
                        debugInfo = debugInfo + "\nLatitude: " + latitude;
                        debugInfo = debugInfo + "\nCurrent Street: " + street;
                        debugInfo = debugInfo + "\nCurrent Sub: " + subLocality;
                        debugInfo = debugInfo + "\nCurrent City: " + city;
                        debugInfo = debugInfo + "\nCurrent State: " + state;
                        debugInfo = debugInfo + "\nCurrent Country: " + country;
                        // The debug summary is logged only for one fixed phoneNumber value.
                        if (phoneNumber.equals("devtester")) {
                            Log.v("AcmePay", debugInfo);
                        }

                        // The server lookup in GeocodeTask chooses between the PBT change dialog
                        // and the confirmation, so no confirmation is shown from this callback.
                        new GeocodeTask(DurationActivity.this, latitude, longitude).execute("");
                    }
                }
            });

            // A Handler created without a looper argument posts to the looper of the thread that
            // called requestLocation.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v("AcmePay", "Time out on location");
                    // Fires the confirmation only if no fix arrived within 15 seconds; setting
                    // locationTimedOut makes a late fix return early, so the confirmation appears
                    // once.
                    if (!locationReceived) {
                        locationTimedOut = true;
                        showConfirmationDialog(parkingDurationSeconds, "");
                    }
                }
            }, 15000);

        } else {
            // Without location the payment still proceeds, sending empty address fields and the
            // coordinates last stored (0.0 at first).
            showConfirmationDialog(parkingDurationSeconds, "");
        }
    }

    /**
     * True when either the GPS or the network provider is enabled; locationManager must be
     * assigned before this is called.
     */
    private Boolean isLocationEnabled() {

        getBaseContext().getContentResolver();
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Entry point for every duration button. From Android M the permission is checked at runtime.
     * On older versions it is granted at install, so the location manager is fetched and the fix
     * requested directly, and any exception falls back to the confirmation without location.
     */
    public void startLocation() {

        locationTimedOut = false;
        locationReceived = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkLocationPermission();

        } else {
            try {

                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                requestLocation();
            } catch (Exception e) {
                Log.v("AcmePay", "GPS start error: " + e.getMessage());
                showConfirmationDialog(parkingDurationSeconds, "");
            }
        }
    }


    /**
     * Builds the localized confirmation for a duration in seconds and submits it on OK. newZone,
     * when longer than one character, becomes a "you are in" prefix and is handed to
     * SubmitPaymentTask. A duration of zero shows nothing, which happens when no duration button
     * has set parkingDurationSeconds.
     */
    public void showConfirmationDialog(final long duration, final String newZone) {

        try {
            // Every caller may have left the spinner showing, so it is dismissed first; failures
            // are only logged.
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.v("AcmePay", "Progress dismiss error:" + e.getMessage());
        }

        try {
            // Stops any updates registered through these listeners; exceptions from either call
            // are logged and ignored.
            locationManager.removeUpdates(networkListener);
            locationManager.removeUpdates(gpsListener);
        } catch (Exception e) {

            Log.v("AcmePay", "Location error: " + e.getMessage());
        }
        Log.v("AcmePay", "Duration chosen:" + duration);

        // Zero means no duration was chosen, so the method ends after the cleanup above.
        if (duration != 0) {

            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.confirmation_dialog);
            if (languageCode == 0) {

                dialog.setTitle("Parking Confirmation");
            } else if (languageCode == 2) {
                dialog.setTitle("确认");

            } else {

                dialog.setTitle("Pengesahan parkir");
            }
            final Button button = (Button) dialog.findViewById(R.id.confirmOK);
            final Button cancelButton = (Button) dialog.findViewById(R.id.confirmCancel);
            final TextView confirmTextView = (TextView) dialog.findViewById(R.id.confirmTextView);
            if (languageCode == 0) {

                button.setText("OK");
                cancelButton.setText("Cancel");
            } else if (languageCode == 2) {

                button.setText("确认");
                cancelButton.setText("取消");

            } else {

                button.setText("OK");
                cancelButton.setText("Batal");
            }

            // For "diff" zones the area is appended to the PBT name, e.g. pbtChosen "X" with area
            // "A1" shows "X (A1)".
            String zoneToUse = pbtChosen;
            if (currentZone.equals("diff")) {

                zoneToUse = pbtChosen + " (" + area + ")";
            }

            // Splits the seconds into whole hours and leftover minutes, e.g. 5400 gives
            // durationHours 1 and minsRemainder 30.
            long durationMinutes = duration / 60;
            long durationHours = duration / 3600;
            long secondsRemainder = duration % 60;
            long minsRemainder = durationMinutes % 60;
            String hourString = "hour";
            String minuteString = " ";

            String zoneNamePrefix = "";
            // A single-character or empty newZone adds no prefix, which is the case for every
            // caller passing "".
            if (newZone.length() > 1) {
                if (languageCode == 0) {
                    zoneNamePrefix = "You are in " + newZone + ". ";
                } else if (languageCode == 2) {

                    zoneNamePrefix = "你现在在 " + newZone + ". ";
                } else {

                    zoneNamePrefix = "Anda berada di " + newZone + ". ";
                }
            }

            // Price bands: more than 24 whole hours uses monthlyPass, up to 4 hours uses the block
            // formula, and anything in between uses dailyPassDisplay. Hours are truncated, so 4 h
            // 59 min still counts as 4 and uses the block formula.
            if (languageCode == 0) {
                if (durationHours > 24) {
                    String durationText = zoneNamePrefix + "Do you want to pay parking for " + car + " for 1 month (" + String.format("%.2f", monthlyPass) + " credit) at " + zoneToUse + "?";
                    confirmTextView.setText(durationText);
                } else if (durationHours <= 4) {

                    // "hours" is used from 2 hours on; the minute text takes the plural above 2,
                    // disappears at 0, and otherwise uses the singular form.
                    if (durationHours > 1) {
                        hourString = "hours";
                    }
                    if (minsRemainder > 2) {
                        minuteString = minsRemainder + " minutes ";
                    } else if (minsRemainder == 0) {
                        minuteString = "";
                    } else {
                        minuteString = minsRemainder + " minute ";
                    }

                    // Cost is whole blocks times half-hours per block times halfHourCost. The long
                    // division duration*1000/durationMillis gives the block count, and
                    // durationMillis/1.8E06 is the block length in half hours. With 60-minute
                    // blocks, 7200 seconds and halfHourCost 0.5: 2 * 0.5 * 2 = 2.00 credit.
                    String durationText = zoneNamePrefix + "Do you want to pay parking for " + car + " for " + durationHours + " " + hourString + " " + minuteString + "(" + String.format("%.2f", (duration * 1000 / durationMillis) * halfHourCost * durationMillis / 1.8E06) + " credit) at " + zoneToUse + "?";
                    confirmTextView.setText(durationText);
                } else {
                    if (minsRemainder > 2) {
                        minuteString = minsRemainder + " minutes ";
                    } else if (minsRemainder == 0) {
                        minuteString = "";
                    } else {
                        minuteString = minsRemainder + " minute ";
                    }
                    String durationText = zoneNamePrefix + "Do you want to pay parking for " + car + " for " + durationHours + " hours " + minuteString + "(" + String.format("%.2f", dailyPassDisplay) + " credit) at " + zoneToUse + "?";
                    confirmTextView.setText(durationText);
                }

            } else if (languageCode == 2) {
                // Same three price bands as the English text, with Chinese wording and no singular
                // form.
                if (durationHours > 24) {
                    String durationText = zoneNamePrefix + "你需要支付1个月停车费 (" + String.format("%.2f", monthlyPass) + " 余额) " + car + " 在 " + zoneToUse + " 吗?";
                    confirmTextView.setText(durationText);
                } else if (durationHours <= 4) {

                    if (minsRemainder > 2) {
                        minuteString = " " + minsRemainder + " 分钟";
                    } else if (minsRemainder == 0) {
                        minuteString = "";
                    } else {
                        minuteString = " " + minsRemainder + " 分钟";
                    }

                    String durationText = zoneNamePrefix + "你需要支付 " + durationHours + " 小时" + minuteString + "停车费(" + String.format("%.2f", (duration * 1000 / durationMillis) * halfHourCost * durationMillis / 1.8E06) + " 余额) " + car + " 在 " + zoneToUse + " 吗?";
                    confirmTextView.setText(durationText);

                } else {
                    if (minsRemainder > 2) {
                        minuteString = " " + minsRemainder + " 分钟";
                    } else if (minsRemainder == 0) {
                        minuteString = "";
                    } else {
                        minuteString = " " + minsRemainder + " 分钟";
                    }
                    String durationText = zoneNamePrefix + "你需要支付 " + durationHours + " 小时" + minuteString + "停车费(" + String.format("%.2f", dailyPassDisplay) + " 余额) " + car + " 在 " + zoneToUse + " 吗?";
                    confirmTextView.setText(durationText);

                }

            } else {

                // Malay wording for every languageCode other than 0 and 2, with the same price
                // bands.
                if (durationHours > 24) {
                    String durationText = zoneNamePrefix + "Adakah anda hendak bayar parkir untuk " + car + " selama 1 bulan (" + String.format("%.2f", monthlyPass) + " kredit) di " + zoneToUse + "?";
                    confirmTextView.setText(durationText);
                } else if (durationHours <= 4) {

                    if (minsRemainder > 2) {
                        minuteString = minsRemainder + " minit ";
                    } else if (minsRemainder == 0) {
                        minuteString = "";
                    } else {
                        minuteString = minsRemainder + " minit ";
                    }

                    String durationText = zoneNamePrefix + "Adakah anda hendak bayar parkir untuk " + car + " selama " + durationHours + " jam " + minuteString + "(" + String.format("%.2f", (duration * 1000 / durationMillis) * halfHourCost * durationMillis / 1.8E06) + " kredit) di " + zoneToUse + "?";
                    confirmTextView.setText(durationText);
                } else {

                    if (minsRemainder > 2) {
                        minuteString = minsRemainder + " minit ";
                    } else if (minsRemainder == 0) {
                        minuteString = "";
                    } else {
                        minuteString = minsRemainder + " minit ";
                    }

                    String durationText = zoneNamePrefix + "Adakah anda hendak bayar parkir untuk " + car + " selama " + durationHours + " jam " + minuteString + "(" + String.format("%.2f", dailyPassDisplay) + " kredit) di " + zoneToUse + "?";
                    confirmTextView.setText(durationText);
                }
            }

            // Copied to a final local so the click listener can pass it to SubmitPaymentTask;
            // inside this method it shadows the currentZone field.
            final String currentZone = newZone;

            // The spinner is shown before the task starts and is dismissed in handlePaymentResult
            // once the server replies.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DurationActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (languageCode == 0) {
                                progressDialog.setMessage("Paying parking...");
                            } else if (languageCode == 2) {
                                progressDialog.setMessage("支付停车费...");
                            } else {

                                progressDialog.setMessage("Parkir sedang dibayar...");
                            }
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        }
                    });
                    // Sends the same number of seconds this dialog priced, with the car from the
                    // intent.
                    new SubmitPaymentTask(DurationActivity.this, car, duration, currentZone).execute("");
                    dialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Errors from show are logged and the dialog is skipped.
            try {
                dialog.show();
            } catch (Exception e) {
                Log.v("AcmePay", "Error showing dialog in duration: " + e.getMessage());
            }
        }
    }

    /**
     * Asks whether to switch payment to the PBT that the location lookup found. locationName is
     * matched against pbtLoc to pick the PBT, and lastLocation is the location name stored with
     * that choice. Any exception while building or showing the dialog is caught and nothing is
     * shown.
     */
    public void showPbtChangeDialog(final String title, final String message, final String locationName, final String lastLocation) {

        try {
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.confirmation_dialog);
            dialog.setTitle(title);
            final Button okButton = (Button) dialog.findViewById(R.id.confirmOK);
            final Button cancelButton = (Button) dialog.findViewById(R.id.confirmCancel);


            TextView confirmTextView = (TextView) dialog.findViewById(R.id.confirmTextView);

            confirmTextView.setText(message);

            // Button texts come from string resources, unlike the inline strings in
            // showConfirmationDialog.
            if (languageCode == 0) {

                okButton.setText(R.string.yes);
                cancelButton.setText(R.string.no);
            } else if (languageCode == 2) {

                okButton.setText(R.string.yes_cn);
                cancelButton.setText(R.string.no_cn);
            } else {

                okButton.setText(R.string.yes_bm);
                cancelButton.setText(R.string.no_bm);
            }


            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // pbt and pbtLoc are parallel "::" lists: the index of the case-insensitive
                    // match in pbtLoc selects the PBT name at the same index in pbt. With no match
                    // nothing is saved, but ChoosePBTActivity still opens.
                    String[] pbArray = pbt.split("::");
                    String[] locArray = pbtLoc.split("::");

                    for (int i = 0; i < locArray.length; i++) {
                        if (locationName.toUpperCase().equals(locArray[i].toUpperCase())) {
                            String pbtChosen = pbArray[i];
                            // Records the new PBT, its location and locChanged true in the shared
                            // preferences file.
                            savePbtPreferences(pbtChosen, true, lastLocation, true);

                            break;
                        }
                    }

                    // Restarts ChoosePBTActivity with the stored PBT lists;
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of it
                    // in the task.
                    Intent intent = new Intent(getApplicationContext(), ChoosePBTActivity.class);
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("language", languageCode);
                    intent.putExtra("secret", secret);
                    intent.putExtra("message", "");
                    intent.putExtra("title", "");
                    intent.putExtra("testurl3", "main.php");
                    intent.putExtra("testurl2", "acme-pay.example");
                    intent.putExtra("pbt", pbt);
                    intent.putExtra("pbtDesc", pbtDesc);
                    intent.putExtra("pbtDomain", pbtDomain);
                    intent.putExtra("pbtLoc", pbtLoc);
                    intent.putExtra("pbtPic", pbtPic);
                    intent.putExtra("pbtGreetPic", pbtGreetPic);
                    intent.putExtra("concessionPic", concessionPicUrl);
                    intent.putExtra("pbtMsg", pbtMsg);
                    intent.putExtra("pbtTitle", pbtTitle);
                    intent.putExtra("auto_login", "yes");

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    dialog.dismiss();

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining keeps pbtChosen but stores area as the last location with
                    // locChanged false, then continues to the confirmation with area as the zone
                    // prefix.
                    savePbtPreferences(pbtChosen, true, area, false);

                    currentZone.equals("diff");
                    showConfirmationDialog(parkingDurationSeconds, area);

                    dialog.dismiss();

                }
            });

            dialog.show();
        } catch (Exception e) {

        }


    }


    /**
     * Writes four keys to the "FlexiKey" preferences file that loadPreferences reads; commit
     * writes synchronously, and any exception is swallowed.
     */
    public void savePbtPreferences(String pbtChosen, boolean pbtChanged, String lastLocation, boolean locChanged) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("PbtChosen", pbtChosen);
            editor.putBoolean("PBTChanged", pbtChanged);
            editor.putString("lastLocation", lastLocation);
            editor.putBoolean("locChanged", locChanged);
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Reads the "FlexiKey" values this screen uses, each with a default for a missing key.
     * concessionPic and concessionPicUrl read the same key with different defaults. An exception
     * is logged and leaves the fields after the failing read unset.
     */
    public void loadPreferences() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            pbtPicChosen = sharedPreferences.getString("PbtPicChosen", "https://www.acme-pay.example/images/AcmePay.png");
            pbtChosen = sharedPreferences.getString("PbtChosen", "Acme Pay");
            concessionPic = sharedPreferences.getString("concessionPic", "https://www.acme-pay.example/images/AcmePay.png");
            zoneType = sharedPreferences.getString("zoneType", "1");
            gType = sharedPreferences.getString("gtype", "Network");
            payDuration = sharedPreferences.getString("payDuration", "60");
            monthlyCostDisplay = sharedPreferences.getString("monthly_cost_display", "70");
            monthlyEnabled = sharedPreferences.getString("monthly_enabled", "0");
            parkRate = sharedPreferences.getString("park_rate", "Acme Pay");
            paymentText = sharedPreferences.getString("payment_text", " ");
            paymentLocation = sharedPreferences.getString("payment_location", " ");
            pbtChanged = sharedPreferences.getBoolean("PBTChanged", false);
            pbtDetect = sharedPreferences.getString("PbtDetect", "");

            pbt = sharedPreferences.getString("PBT", "");
            pbtLoc = sharedPreferences.getString("PbtLoc", "");
            pbtDesc = sharedPreferences.getString("PBTdesc", "");
            pbtDomain = sharedPreferences.getString("PbtDomain", "");
            pbtPic = sharedPreferences.getString("PbtPic", "");
            pbtGreetPic = sharedPreferences.getString("PbtGreetPic", "");
            concessionPicUrl = sharedPreferences.getString("concessionPic", "");
            pbtMsg = sharedPreferences.getString("PbtMsg", "");
            pbtTitle = sharedPreferences.getString("PbtTitle", "");
            mapKey = sharedPreferences.getString("mapKey", "");
            mapLink = sharedPreferences.getString("mapLink", "");
            lastLocation = sharedPreferences.getString("lastLocation", "");

        } catch (Exception e) {
            Log.v("AcmePay", "Exception in duration readlog: " + e.getMessage());
        }
    }

    /**
     * Requests fine location when it is missing, using request code 1909, which
     * onRequestPermissionsResult matches; when it is already granted the flow goes straight to
     * requestLocation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkLocationPermission() {
        int locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> permissions = new ArrayList<String>();
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            requestLocation();
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1909);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only code 1909 is handled here; other codes go to the default implementation.
        switch (requestCode) {
            case 1909:
                for (int i = 0; i < permissions.length; i++) {
                    shouldShowRequestPermissionRationale(permissions[i]);

                    // A grant starts the location request. A denial skips location and still opens
                    // the confirmation, passing location as the zone name so the text begins with
                    // the current location.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        requestLocation();
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (languageCode == 0) {
                                    progressDialog.setMessage("Paying parking...");
                                } else if (languageCode == 2) {
                                    progressDialog.setMessage("支付停车费...");
                                } else {

                                    progressDialog.setMessage("Parkir sedang dibayar...");
                                }
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setIndeterminate(true);
                                progressDialog.show();
                            }
                        });
                        showConfirmationDialog(parkingDurationSeconds, location);
                    }
                }
                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Posts the fix to the mapLink server, which answers with the city and location names it
     * found; onPostExecute then compares them with the current location to choose the next dialog.
     */
    public class GeocodeTask extends AsyncTask<String, Void, Boolean> {

        Context contextFromOutside = null;
        Exception error = null;
        /**
         * Own copies of the coordinates, set by the constructor and shadowing the activity fields
         * inside this class.
         */
        Double latitude = 0.0;
        Double longitude = 0.0;

        GeocodeTask(Context context, Double useLat, Double useLng){
            contextFromOutside = context;
            latitude = useLat;
            longitude = useLng;

        }

        /**
         * Runs on the worker thread and always returns true. Any failure is kept in
         * error for handleLocationInfo. Results go to the activity fields cityFound
         * and locFound.
         */
        protected Boolean fetchLocationInfo(String... param) {

            String bufferedHttp = "";
            try {
                // mapLink and mapKey come from preferences; the parameters below are sent as a
                // URL-encoded form body in the POST.
                URL url = new URL(mapLink);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                //Append parameters
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(languageCode))
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("page","DurationPage")
                        .appendQueryParameter("latitude",String.valueOf(latitude))
                        .appendQueryParameter("longitude", String.valueOf(longitude))
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("mapKey", mapKey)
                        .appendQueryParameter("location", location);
                // Encode as form body
                String query = builder.build().getEncodedQuery();

                //Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // A non-200 reply leaves bufferedHttp empty, so the substring below throws and the
                // failure is kept in error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String currentRow = "";
                    while ((currentRow = bufferedReader.readLine()) != null) {
                        bufferedHttp += currentRow;
                    }
                    bufferedReader.close();
                }
                conn.disconnect();

                // Keeps only the text from the first "{" to the last "}", so anything around the
                // JSON object is dropped; a missing key makes getString throw, which also ends in
                // error.
                bufferedHttp = bufferedHttp.substring(bufferedHttp.indexOf("{"), bufferedHttp.lastIndexOf("}") + 1);
                JSONObject jObject = new JSONObject(bufferedHttp);
                cityFound = jObject.getString("city_found");
                locFound = jObject.getString("loc_found");

            }
            catch (Exception ex) {
                error = ex;
            }

            return true;
        }

        /**
         * Runs on the UI thread after fetchLocationInfo. A failed lookup is only logged before the
         * confirmation. Otherwise cityFound is mapped onto a pbtDetect entry name; a name
         * different from location shows the PBT change dialog, and in a "diff" zone a locFound
         * differing from lastLocation shows it too. Each dialog returns early, and every other
         * outcome ends in showConfirmationDialog with no zone prefix.
         */
        protected void handleLocationInfo(Boolean result) {

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.v("AcmePay", "Progress dismiss error:" + e.getMessage());
            }
            if(error != null){
                Log.v("AcmePay", "Nexa Geolocation exception: " + error.getMessage());

            } else{
                boolean isMismatch = false;
                String newZone = location;
                String[] detectArray = pbtDetect.split("::");

                // An empty cityFound keeps the current location, so no switch is offered on the
                // PBT level.
                if (TextUtils.isEmpty(cityFound)) {
                    newZone = location;
                } else {

                    // if proper match, use:
                    for (int i = 0; i < detectArray.length; i++) {
                        // Each pbtDetect entry begins "name=zonetype", so this takes the text
                        // before the first comma and equals sign; e.g. "NAMEA=diff,A1=3=1.0=0.5"
                        // gives "NAMEA".
                        String loc = detectArray[i].split(",")[0].split("=")[0];
                        if (cityFound.toUpperCase().equals(loc.toUpperCase())) {
                            newZone = loc;
                            // A match under a name other than the current location marks a
                            // mismatch; a match with the same name leaves isMismatch false.
                            if (!cityFound.toUpperCase().equals(location.toUpperCase())) {
                                isMismatch = true;
                            }
                            break;
                        }
                    }
                }

                if (isMismatch) {

                    // Looks up the PBT for newZone by index, as in showPbtChangeDialog; with no
                    // match pbtChosen stays empty and the message names an empty PBT.
                    String[] pbArray = pbt.split("::");
                    String[] locArray = pbtLoc.split("::");
                    String pbtChosen = "";
                    for (int i = 0; i < locArray.length; i++) {
                        if (newZone.toUpperCase().equals(locArray[i].toUpperCase())) {
                            pbtChosen = pbArray[i];
                            break;
                        }
                    }

                    String dialogMessage;
                    if (languageCode == 0) {
                        dialogMessage = "Your GPS location shows that you are now in " + newZone + ".\nDo you want to change payment to " + pbtChosen.toUpperCase() + "?";
                    } else if (languageCode == 2) {
                        dialogMessage = "现在您的 GPS 位置显示您在 " + newZone + ".\n你想改付款去 " + pbtChosen.toUpperCase() + " 吗?";
                    } else {
                        dialogMessage = "Lokasi GPS anda menunjukkan anda berada di " + newZone + ".\nAdakah anda ingin menukar bayaran ke " + pbtChosen.toUpperCase() + "?";
                    }
                    // locFound becomes the lastLocation saved if the user accepts.
                    showPbtChangeDialog("GPS", dialogMessage, newZone, locFound);
                    return;
                } else {

                    // Within the same PBT, a "diff" zone compares the server's location name with
                    // the one saved last time; a change offers to switch.
                    if (currentZone.equals("diff")) {
                        if (!lastLocation.equals(locFound)) {

                            String dialogMessage;
                            if (languageCode == 0) {
                                dialogMessage = "Your GPS location shows that you are now in " + locFound + ".\nDo you want to change payment to " + locFound + "?";
                            } else if (languageCode == 2) {
                                dialogMessage = "现在您的 GPS 位置显示您在 " + locFound + ".\n你想改付款去 " + locFound + " 吗?";
                            } else {
                                dialogMessage = "Lokasi GPS anda menunjukkan anda berada di " + locFound + ".\nAdakah anda ingin menukar bayaran ke " + locFound + "?";
                            }

                            showPbtChangeDialog("GPS", dialogMessage, cityFound, locFound);
                            return;
                        }
                    }
                }

            }

            // Reached on lookup failure, when cityFound is empty, or when nothing differs.
            showConfirmationDialog(parkingDurationSeconds, "");

        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // The result is always true; success or failure is carried by the error field instead.
            return this.fetchLocationInfo(urls);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Calls the handler on the UI thread, where it is allowed to show dialogs.
            handleLocationInfo(result);
        }
    }

    /**
     * Stores the topup flag and popup message from the last payment reply in the shared
     * preferences file.
     */
    public void savePaymentMessages() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("topup_required", topupRequired);
            editor.putString("message_pop", serverMessage);
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Stops location updates and returns to MainActivity with the session extras and an empty
     * popup; finish removes this screen. The cancel button calls this too.
     */
    @Override
    public void onBackPressed() {
        try {
            locationManager.removeUpdates(networkListener);
            locationManager.removeUpdates(gpsListener);
        } catch (Exception e) {

            Log.v("AcmePay", "Location error: " + e.getMessage());
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("phone_number", phoneNumber);
        intent.putExtra("language", languageCode);
        intent.putExtra("secret", secret);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("message_pop", "");
        intent.putExtra("testurl", testUrl);
        intent.putExtra("location", location);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Order matters: extras and loadPreferences must come first because the pbtDetect parsing,
     * button visibility and labels read their values, and durationMillis must be set before the
     * labels are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration);

        progressDialog = new ProgressDialog(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("phone_number");
            languageCode = extras.getInt("language");
            secret = extras.getString("secret");
            title = extras.getString("title");
            message = extras.getString("message");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
            area = extras.getString("area");
            rate = extras.getString("rate");
            car = extras.getString("car");
            halfHourCost = extras.getDouble("halfHourCost");
            dailyPass = extras.getDouble("daily_pass");
            dailyPassDisplay = extras.getDouble("daily_pass_display");
            monthlyPass = extras.getDouble("monthly_pass");
        }

        cancelButton = (Button) findViewById(R.id.button_cancel);

        button60 = (Button) findViewById(R.id.button_60);
        button120 = (Button) findViewById(R.id.button_120);
        button180 = (Button) findViewById(R.id.button_180);
        button240 = (Button) findViewById(R.id.button_240);
        button360 = (Button) findViewById(R.id.button_360);
        button480 = (Button) findViewById(R.id.button_480);

        priceView = (TextView) findViewById(R.id.price);
        paymentTextView = (TextView) findViewById(R.id.payment_text);
        debugTextView = (TextView) findViewById(R.id.debugText);

        councilLogoView = (ImageView) findViewById(R.id.councilLogo);
        concessionLogoView = (ImageView) findViewById(R.id.concessionLogo);

        loadPreferences();

        // Picasso loads both logos asynchronously from the stored URLs.
        Picasso.with(getApplicationContext()).load(pbtPicChosen).into(councilLogoView);
        Picasso.with(getApplicationContext()).load(concessionPic).into(concessionLogoView);

        // Find the zone type of the current location
        String[] locationArray = pbtDetect.split("::");

        // Finds the pbtDetect entry whose name matches location, ignoring case, to set
        // currentZone; with no match the loop leaves the last entry's name and zone in place.
        for (int i = 0; i < locationArray.length; i++) {
            String location = locationArray[i].split(",")[0];
            String[] locationDetails = location.split("=");
            currentPbtName = locationDetails[0];
            currentZone = locationDetails[1];
            if (currentPbtName.toUpperCase().equals(this.location.toUpperCase())) {
                break;
            }
        }
        // The month button shows only when monthly_enabled is not "0"; the per-area layout below
        // can hide it again.
        if (monthlyEnabled.equals("0")) {
            button480.setVisibility(View.INVISIBLE);
        } else {
            button480.setVisibility(View.VISIBLE);
        }

        // In a "diff" zone the payment text carries the area name as well.
        if (currentZone.equals("diff")) {
            paymentTextView.setText(paymentText + " (" + area + ")");
        } else {

            paymentTextView.setText(paymentText);
        }

        locationArray = pbtDetect.split("::");

        // Second pass over the same entries, this time reading rates. In a "diff" entry each comma
        // segment after the first is "area=buttons=base=secondary", and the segment for area sets
        // the rates and how many duration buttons stay visible. Other entries take their rates
        // from the second segment, whose second field is not read.
        loop:
        for (int i = 0; i < locationArray.length; i++) {
            String[] locationArraySplit = locationArray[i].split(",");
            String location = locationArraySplit[0];
            String[] locationDetails = location.split("=");
            currentPbtName = locationDetails[0];
            currentZone = locationDetails[1];
            if (currentPbtName.toUpperCase().equals(this.location.toUpperCase())) {

                if (currentZone.equals("diff")) {

                    for (int zone = 1; zone < locationArraySplit.length; zone++) {
                        String[] zoneDetails = locationArraySplit[zone].split("=");
                        if (zoneDetails[0].equals(area)) {

                            RelativeLayout.LayoutParams cancelButtonParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
                            RelativeLayout.LayoutParams button60Params = (RelativeLayout.LayoutParams) button60.getLayoutParams();

                            baseRate = Double.parseDouble(zoneDetails[2]);
                            secondaryRate = Double.parseDouble(zoneDetails[3]);

                            // Cases fall through, so a lower count hides every button above it: 1
                            // hides the two- to four-block and day buttons, 3 hides the four-block
                            // and day buttons, and 5 hides none of them. The cancel button is
                            // anchored below the last visible row.
                            switch (Integer.parseInt(zoneDetails[1])) {
                                case 1:
                                    button120.setVisibility(View.INVISIBLE);
                                    // With one button left, its side-by-side rules are dropped so
                                    // it is centred.
                                    if (Integer.parseInt(zoneDetails[1]) == 1) {
                                        cancelButtonParams.addRule(RelativeLayout.BELOW, R.id.button_60);
                                        button60Params.removeRule(RelativeLayout.LEFT_OF);
                                        button60Params.removeRule(RelativeLayout.END_OF);
                                        button60Params.removeRule(RelativeLayout.START_OF);
                                        button60Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                    }
                                case 2:
                                    button180.setVisibility(View.INVISIBLE);
                                    if (Integer.parseInt(zoneDetails[1]) == 2) {
                                        cancelButtonParams.addRule(RelativeLayout.BELOW, R.id.button_60);
                                    }
                                case 3:
                                    button240.setVisibility(View.INVISIBLE);
                                    if (Integer.parseInt(zoneDetails[1]) == 3) {
                                        cancelButtonParams.addRule(RelativeLayout.BELOW, R.id.button_180);
                                    }
                                case 4:
                                    button360.setVisibility(View.INVISIBLE);
                                    if (Integer.parseInt(zoneDetails[1]) == 4) {
                                        cancelButtonParams.addRule(RelativeLayout.BELOW, R.id.button_180);
                                    }
                                case 5:
                                    break;
                                default:
                                    // Any other count leaves the outer loop at once, skipping the
                                    // lines after the switch.
                                    break loop;
                            }

                            // Reached for counts 1 to 5, so a per-area layout never keeps the
                            // month button.
                            button480.setVisibility(View.INVISIBLE); // hide the monthly button as well
                            if (Integer.parseInt(zoneDetails[1]) == 5) {
                                cancelButtonParams.addRule(RelativeLayout.BELOW, R.id.button_360);
                            }

                            break;
                        }
                    }
                    break;

                } else {

                    // For example a second segment "X=0=2.0=1.0" gives baseRate 2.0, secondaryRate
                    // 1.0 and halfHourCost 1.0.
                    String[] zoneDetails = locationArraySplit[1].split("=");

                    baseRate = Double.parseDouble(zoneDetails[2]);
                    secondaryRate = Double.parseDouble(zoneDetails[3]);
                    halfHourCost = baseRate / 2;
                    break;
                }
            }
        }

        // payDuration is in minutes; the default "60" gives 3,600,000 ms.
        durationMillis = Long.parseLong(payDuration) * 60 * 1000;


        if (languageCode == 0) {
            cancelButton.setText("Cancel");
            // A block multiple that is not a whole number of hours is labelled in minutes,
            // otherwise in hours. With payDuration 30 the first four buttons read 30 minutes, 1
            // hour, 90 minutes and 2 hours.
            if (durationMillis % DateUtils.HOUR_IN_MILLIS != 0) {

                button60.setText(String.valueOf((durationMillis * 60 / DateUtils.HOUR_IN_MILLIS)) + " minutes");
            } else {
                if (durationMillis / DateUtils.HOUR_IN_MILLIS < 2) {
                    button60.setText(String.valueOf(durationMillis / DateUtils.HOUR_IN_MILLIS) + " hour");
                } else {
                    button60.setText(String.valueOf(durationMillis / DateUtils.HOUR_IN_MILLIS) + " hours");
                }
            }

            if (durationMillis * 2 % DateUtils.HOUR_IN_MILLIS != 0) {

                button120.setText(String.valueOf(((durationMillis * 2) * 60 / DateUtils.HOUR_IN_MILLIS)) + " minutes");
            } else {
                if (durationMillis * 2 / DateUtils.HOUR_IN_MILLIS < 2) {
                    button120.setText(String.valueOf(durationMillis * 2 / DateUtils.HOUR_IN_MILLIS) + " hour");
                } else {
                    button120.setText(String.valueOf(durationMillis * 2 / DateUtils.HOUR_IN_MILLIS) + " hours");
                }
            }

            if (durationMillis * 3 % DateUtils.HOUR_IN_MILLIS != 0) {

                button180.setText(String.valueOf(((durationMillis * 3) * 60 / DateUtils.HOUR_IN_MILLIS)) + " minutes");
            } else {
                if (durationMillis * 3 / DateUtils.HOUR_IN_MILLIS < 2) {
                    button180.setText(String.valueOf(durationMillis * 3 / DateUtils.HOUR_IN_MILLIS) + " hour");
                } else {
                    button180.setText(String.valueOf(durationMillis * 3 / DateUtils.HOUR_IN_MILLIS) + " hours");
                }
            }

            if (durationMillis * 4 % DateUtils.HOUR_IN_MILLIS != 0) {

                button240.setText(String.valueOf(((durationMillis * 4) * 60 / DateUtils.HOUR_IN_MILLIS)) + " minutes");
            } else {
                if (durationMillis * 4 / DateUtils.HOUR_IN_MILLIS < 2) {
                    button240.setText(String.valueOf(durationMillis * 4 / DateUtils.HOUR_IN_MILLIS) + " hour");
                } else {
                    button240.setText(String.valueOf(durationMillis * 4 / DateUtils.HOUR_IN_MILLIS) + " hours");
                }
            }


            button360.setText("1 day");
            button480.setText("1 month");
        } else if (languageCode == 2) {
            cancelButton.setText("取消");

            // Same minutes-or-hours rule as the English labels, without a singular form.
            if (durationMillis % DateUtils.HOUR_IN_MILLIS != 0) {

                button60.setText(String.valueOf((durationMillis * 60 / DateUtils.HOUR_IN_MILLIS)) + " 分钟");
            } else {

                button60.setText(String.valueOf(durationMillis / DateUtils.HOUR_IN_MILLIS) + " 小时");
            }

            if (durationMillis * 2 % DateUtils.HOUR_IN_MILLIS != 0) {

                button120.setText(String.valueOf(((durationMillis * 2) * 60 / DateUtils.HOUR_IN_MILLIS)) + " 分钟");
            } else {

                button120.setText(String.valueOf(durationMillis * 2 / DateUtils.HOUR_IN_MILLIS) + " 小时");
            }

            if (durationMillis * 3 % DateUtils.HOUR_IN_MILLIS != 0) {

                button180.setText(String.valueOf(((durationMillis * 3) * 60 / DateUtils.HOUR_IN_MILLIS)) + " 分钟");
            } else {

                button180.setText(String.valueOf(durationMillis * 3 / DateUtils.HOUR_IN_MILLIS) + " 小时");
            }

            if (durationMillis * 4 % DateUtils.HOUR_IN_MILLIS != 0) {

                button240.setText(String.valueOf(((durationMillis * 4) * 60 / DateUtils.HOUR_IN_MILLIS)) + " 分钟");
            } else {

                button240.setText(String.valueOf(durationMillis * 4 / DateUtils.HOUR_IN_MILLIS) + " 小时");
            }


            button360.setText("一天");
            button480.setText("一个月");

        } else {
            cancelButton.setText("Batal");

            if (durationMillis % DateUtils.HOUR_IN_MILLIS != 0) {

                button60.setText(String.valueOf((durationMillis * 60 / DateUtils.HOUR_IN_MILLIS)) + " minit");
            } else {

                button60.setText(String.valueOf(durationMillis / DateUtils.HOUR_IN_MILLIS) + " jam");
            }

            if (durationMillis * 2 % DateUtils.HOUR_IN_MILLIS != 0) {

                button120.setText(String.valueOf(((durationMillis * 2) * 60 / DateUtils.HOUR_IN_MILLIS)) + " minit");
            } else {

                button120.setText(String.valueOf(durationMillis * 2 / DateUtils.HOUR_IN_MILLIS) + " jam");
            }

            if (durationMillis * 3 % DateUtils.HOUR_IN_MILLIS != 0) {

                button180.setText(String.valueOf(((durationMillis * 3) * 60 / DateUtils.HOUR_IN_MILLIS)) + " minit");
            } else {

                button180.setText(String.valueOf(durationMillis * 3 / DateUtils.HOUR_IN_MILLIS) + " jam");
            }

            if (durationMillis * 4 % DateUtils.HOUR_IN_MILLIS != 0) {

                button240.setText(String.valueOf(((durationMillis * 4) * 60 / DateUtils.HOUR_IN_MILLIS)) + " minit");
            } else {

                button240.setText(String.valueOf(durationMillis * 4 / DateUtils.HOUR_IN_MILLIS) + " jam");
            }


            button360.setText("1 hari");
            button480.setText("1 bulan");
        }

        // Shows the rate label, the area and the rate text received in the intent on three lines.
        priceView.setText(parkRate + "\n" + "(" + area + ")" + "\n" + rate);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each duration button stores the seconds for its block count and resets halfHourCost
        // before startLocation, because the formula in showConfirmationDialog reads both fields.
        button60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parkingDurationSeconds = durationMillis / 1000;
                halfHourCost = baseRate / 2;
                startLocation();
            }
        });

        button120.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parkingDurationSeconds = (durationMillis * 2) / 1000;

                // In a "diff" zone the two-block price mixes both rates. With 60-minute blocks the
                // cost is 4 * (baseRate + secondaryRate) / 4, so base 1.0 and secondary 0.5 give
                // 1.50 credit.
                if (currentZone.equals("diff")) {
                    halfHourCost = (baseRate + secondaryRate) / 4;
                } else {

                    halfHourCost = baseRate / 2;
                }
                startLocation();
            }
        });


        button180.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parkingDurationSeconds = (durationMillis * 3) / 1000;
                halfHourCost = baseRate / 2;
                startLocation();
            }
        });

        button240.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parkingDurationSeconds = (durationMillis * 4) / 1000;
                halfHourCost = baseRate / 2;
                startLocation();
            }
        });

        button360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rescales dailyPass from the halfHourCost in effect to the base rate, then turns
                // it into a block count by rounding dailyPass / (2 * halfHourCost). E.g. dailyPass
                // 10, halfHourCost 0.5 and baseRate 1.0 keep dailyPass at 10 and give 10 blocks.
                // With 60-minute blocks that is 36,000 seconds, which falls in the daily price
                // band.
                dailyPass = (dailyPass / halfHourCost) * (baseRate) / 2;
                halfHourCost = baseRate / 2;

                try {

                    parkingDurationSeconds = (durationMillis * Long.parseLong(String.format("%.0f", ((dailyPass / (halfHourCost * 2)))))) / 1000;
                } catch (Exception e) {
                    // A quotient that formats as Infinity or NaN, such as with a zero rate, makes
                    // parseLong throw; the fallback is 12 blocks.
                    parkingDurationSeconds = (durationMillis * 12) / 1000;
                }
                startLocation();
            }
        });

        button480.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turns monthlyPass into a block count at the current halfHourCost. E.g. 70 credit
                // at 0.5 per half hour gives 70 one-hour blocks, 252,000 seconds, over 24 hours,
                // so the month price band applies.
                parkingDurationSeconds = ((durationMillis * Long.parseLong(String.format("%.0f", ((monthlyPass / (halfHourCost * 2)))))) / 1000);
                startLocation();
            }
        });
    }



    /**
     * Sends the confirmed payment to testUrl and hands the server's reply to MainActivity; one
     * instance runs per OK press.
     */
    public class SubmitPaymentTask extends AsyncTask<String, Void, Boolean> {

        Context contextFromOutside = null;
        String car = "";
        String duration = "";
        String zone = "";
        Exception error = null;

        SubmitPaymentTask(Context context, String useCar, long useDuration, String newZone){
            contextFromOutside = context;
            car = useCar;
            // Duration travels as a decimal string of seconds.
            duration = String.valueOf(useDuration);
            zone = newZone;

        }
        protected Boolean submitPayment(String... param) {

            String bufferedHttp = "";
            try {
                // The POST sends area as zone, together with the coordinates and address parts
                // gathered earlier; these are zeros or empty strings when location was skipped.
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                //Append parameters
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("zone", area)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("test", "28")
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("lang", String.valueOf(languageCode))
                        .appendQueryParameter("car", car)
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("duration", duration)
                        .appendQueryParameter("street", street)
                        .appendQueryParameter("sub", subLocality)
                        .appendQueryParameter("city",city)
                        .appendQueryParameter("latitude",String.valueOf(latitude))
                        .appendQueryParameter("longitude", String.valueOf(longitude));

                // Encode as form body
                String query = builder.build().getEncodedQuery();

                //Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // As in GeocodeTask, a non-200 reply leaves the body empty and the substring
                // throws, which is handled like a network failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String currentRow = "";
                    while ((currentRow = bufferedReader.readLine()) != null) {
                        bufferedHttp += currentRow;
                    }
                    bufferedReader.close();
                }
                conn.disconnect();


                String jsonString = bufferedHttp;
                int j_start = jsonString.indexOf("{");
                int j_end = jsonString.lastIndexOf("}");
                jsonString = jsonString.substring(j_start, j_end + 1);

                JSONObject jObject = new JSONObject(jsonString);
                // All three keys are required; a missing one throws and sends the user back with
                // the network error message.
                serverMessage = jObject.getString("msg");
                serverTitle = jObject.getString("title");
                topupRequired = jObject.getString("topup");

            }
            catch (Exception ex) {
                error = ex;

            }

            return true;
        }

        /**
         * Both outcomes dismiss the spinner, start MainActivity with clear-top and finish this
         * activity. A failure shows a localized network error, and success first saves topup and
         * message, then passes on the server's title and message.
         */
        protected void handlePaymentResult(Boolean result) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.v("AcmePay", "Progress dismiss error:" + e.getMessage());
            }
            String errorMessage = "";
            if(error != null){

                if (languageCode == 0) {
                    errorMessage = "Network error. Please check your internet connectivity.";

                } else if (languageCode == 2) {
                    errorMessage = "网络错. 请检查您的互联网连接.";
                } else {

                    errorMessage = "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.";
                }

                // The same localized text is also passed to MainActivity as message_pop.
                Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();

                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.v("AcmePay", "Progress dismiss error:" + e.getMessage());
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("language", languageCode);
                intent.putExtra("secret", secret);
                intent.putExtra("title", "Acme Pay");
                intent.putExtra("message_pop", errorMessage);
                intent.putExtra("message", message);
                intent.putExtra("testurl", testUrl);
                intent.putExtra("location", location);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else{

                // Saved before leaving so the values stay in the preferences file after this
                // activity finishes.
                savePaymentMessages();
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.v("AcmePay", "Progress dismiss error:" + e.getMessage());
                }

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("language", languageCode);
                intent.putExtra("secret", secret);
                intent.putExtra("title", serverTitle);
                intent.putExtra("message_pop", serverMessage);
                intent.putExtra("message", message);
                intent.putExtra("testurl", testUrl);
                intent.putExtra("location", location);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs for both outcomes, so this screen is never left behind MainActivity.
            finish();
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            return this.submitPayment(urls);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handlePaymentResult(result);
        }




    }

}
