/*
 * Main signed-in screen: it restores saved settings, sets the toolbar title from the location and
 * a "::"-separated detect list, hosts a tabs fragment, and wires a navigation drawer whose items
 * open other screens with the same session extras (phone number, language, secret, title, message,
 * server address, location). Five drawer items (parking, transfer, receipts, vehicles, settings)
 * first check networkError and, while it is set, only call refreshAccount instead of navigating.
 * refreshAccount starts ServerRequestTask, which posts form fields to the server address, parses
 * the JSON reply into this activity's public fields and clears networkError, or on failure reloads
 * stored settings and sets networkError. onCreate must call loadPreferences before building the
 * title, because pbtDetect and lastLocation only get values there.
 */
package my.com.welrora.smartselangorparking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import my.com.welrora.smartselangorparking.payment.CompoundPayFragment;
import my.com.welrora.smartselangorparking.payment.PayParkingFragment;
import my.com.welrora.smartselangorparking.payment.PaymentPortalFragment2;
import my.com.welrora.smartselangorparking.payment.PaymentTabsFragment;

import org.json.JSONObject;

/**
 * Most fields are filled by loadPreferences from stored settings and then overwritten by
 * ServerRequestTask from a server reply; field initializers only hold until one of those runs, and
 * some fields (the rates, the credit and payment values) are set only by a reply.
 */
@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity {

    /**
     * Request type sent as "flag": refreshAccount uses 1; 4 and 5 send the request to the advert
     * address instead of testUrl; 5 parses advert fields and 1 to 3 parse the full account reply.
     */
    public int requestFlag;

    public String location;
    /**
     * Entries are separated by "::"; each entry starts with "key=mode" before any comma, and
     * onCreate uses it to decide whether the title is the current or the last known location.
     */
    public String pbtDetect;

    public String groupType;
    /**
     * The rate fields keep their initializers (4.0, 0.40, 63.60) until a flag 1 to 3 reply parses
     * them; a non-numeric value makes parseDouble throw, so that reply stops there and sets error.
     */
    public double flexiDailyDisplay;
    public double flexiDaily = 4.0;
    public String parkRate;
    public double parkValue = .40;
    public double flexiMonthly = 63.60;
    public String monthlyPassOn;
    public String multiMonthlyPassOn;
    public String credit5Value;
    public String credit10Value;
    public String credit20Value;
    public String credit50Value;
    public String credit100Value;
    public String credit150Value;
    public String credit5Display;
    public String credit10Display;
    public String credit20Display;
    public String credit50Display;
    public String credit100Display;
    public String credit150Display;
    public String iPayId;
    public String title;
    public String testUrl;
    public String backend;
    public String fee;
    public String gst;
    public String iPayBank;
    public String iPayBankFull;
    public String iPayIdFull;
    public String merchantCode;
    public String merchantKey;
    public String iPayTest;
    public String urlPost;
    public String urlReturn;
    public String urlEncrypt;
    public String message;
    public String messagePop;
    public String paymentInfo;
    public String webLink1;
    public String webLink2;
    public String helpSetting;
    public String mail;
    public String appLinkStore;
    public String appLink;
    public String advertWeb;
    public String adWeb;
    public String advertOn;
    public String adOnLits;
    public String adSourceLits;
    public String adLinkLits;
    public String pbt;
    public String pbtDesc;
    public String pbtDomain;
    public String pbtLocation;
    public String pbtPic;
    public String concessionPic;
    public String pbtMessage;
    public String pbtTitle;
    public String pbtGreetPic;
    public String pbtPicChosen;
    public String pbtGreetPicChosen;
    public String pbtChosen;
    public String serverVersion;
    /**
     * Stays "0" until an account reply supplies compoundPayment.
     */
    public String compoundPayment = "0";
    public String payDuration;
    public String monthlyCostDisplay;
    public String portalText1;
    public String portalText2;
    public String transferText;
    public String transferOption1;
    public String transferOption2;
    public String transferOption3;
    public String transferOption4;
    public String qrTopup;
    public String smsPhone;
    public String verifyText;
    public String paymentText;
    public String paymentLocation;
    public String litsPic;
    public String agree;
    public String topupRequired;
    public String balanceAmount;
    public String profileName;

    public String phoneNumber;
    public String secret;

    /**
     * 0 and 2 each select their own string set; any other value selects the third set.
     */
    public int language;

    public String car1Time;
    public String car2Time;
    public String car3Time;
    public String car4Time;
    public String car5Time;
    public String car6Time;

    public String lastLocation;
    public String lastRate;

    public String msgUpdate;

    public String popupTitle;

    /**
     * Reassigned four times in onCreate, so afterwards it refers to the last fragment built there,
     * not to the one added to the container.
     */
    private Fragment currentFragment = null;
    private int fragmentIndex = 0
            ;


    private FragmentManager fragmentManager;

    final Context activityContext = this;

    /**
     * Milliseconds: 10 * 60000 = 600000, ten minutes. loadPreferences replaces it with stored
     * seconds times 1000 (default 300 gives 300000), and an account reply with notification_time
     * seconds times 1000.
     */
    public long notificationTime = 10 * 60000;
    /**
     * Milliseconds; loadPreferences replaces 120000 with stored seconds times 1000, so the default
     * 60 gives 60000.
     */
    public long timeOut = 120000;
    public int retryCount = 0;

    /**
     * Reset to 0 whenever a request finishes, whether it failed or not.
     */
    private long lastRequestTime;

    /**
     * Plate strings for the six car slots; "Empty" marks an unused slot. Both loadPreferences and
     * an account reply overwrite them.
     */
    public String car1 = "Empty";
    public String car2 = "Empty";
    public String car3 = "Empty";
    public String car4 = "Empty";
    public String car5 = "Empty";
    public String car6 = "Empty";

    /**
     * Belongs to the activity, not the task: each ServerRequestTask constructor writes it, and
     * sendRequest reads it when it builds the form, so it carries the value of the most recently
     * constructed task.
     */
    String carIndex;

    /**
     * loadPreferences sets this to 1 every time it runs.
     */
    public int carSlotCount;

    /**
     * Selected car slot, read from storage with default 1 and sent to the server as "whichCar".
     */
    public int carSelect = 1;



    public String noticeText = "";
    public String msgCompound1 = "";
    public String msgCompound2 = "";
    public String msgCompound3 = "";
    public String msgCompound4 = "";
    public String msgCompound5 = "";
    public String msgCompound6 = "";
    public String msgReminder1 = "";
    public String msgReminder2 = "";
    public String msgReminder3 = "";
    public String msgReminder4 = "";
    public String msgReminder5 = "";
    public String msgReminder6 = "";
    public String reminderExtra;
    public String reminderTime;

    public String version;

    public String adId;


    /**
     * Starts true and becomes false only after a request completes without error; loadPreferences
     * also reads it from storage with default true, so any reload can set it back to true.
     */
    public boolean networkError = true;

    boolean isNetworkConnected;

    public boolean scanStarted = false;

    public int firstTime = 0;


    @Override

    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which look up the toolbar,
        // the drawer and the navigation view in it.
        setContentView(R.layout.activity_drawer);

        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            Log.v("CityPay", "Main toolbar exception:" + e.getMessage());
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Links the drawer to the toolbar's navigation button; syncState then makes the indicator
        // match whether the drawer is open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);

        toggle.syncState();




        // Runs before the extras are read, so any extras present replace the stored language;
        // profileName's default uses phoneNumber as it was before the extras set it.
        loadPreferences();



        // When a bundle exists, a missing string key sets its field to null and a missing language
        // gives 0, replacing the stored value.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            phoneNumber = extras.getString("phone_number");
            language = extras.getInt("language");
            secret = extras.getString("secret");
            message = extras.getString("message");
            messagePop = extras.getString("message_pop");
            title = extras.getString("title");
            testUrl = extras.getString("testurl");
            location = extras.getString("location");
        }


        // The title stays as the location only while localMode still holds "same". An entry
        // without "=" makes keyValue[1] throw, which is caught and logged, so from that entry on
        // nothing more is read.
        String localTitle = location;
        String localMode = "same";

        try {
            // Example: pbtDetect "A=same,x::B=other,y" with location "b": entry A sets localMode
            // "same" and does not match; entry B sets "other" and matches case-insensitively, so
            // the loop breaks and the title becomes lastLocation. If no key matches, localMode
            // keeps the mode of the last entry that was read.
            String[] entries = pbtDetect.split("::");

            for (int x = 0; x < entries.length; x++) {

                String[] entryParts = entries[x].split(",");

                String[] keyValue = entryParts[0].split("=");

                String localKey = keyValue[0];
                localMode = keyValue[1];

                // Both sides are upper-cased, so the match ignores case; a null location throws
                // here and ends the loop in the catch.
                if (localKey.toUpperCase().equals(location.toUpperCase())) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.v("CityPay", "Title location not found: " + e.getMessage());
        }

        // Once a detect entry has been read, the last known location becomes the title
        if (!localMode.equals("same")) {
            localTitle = lastLocation;
        }

        // The chosen title is shown upper-cased.
        getSupportActionBar().setTitle(localTitle.toUpperCase());


        fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction;

        fragmentTransaction = fragmentManager.beginTransaction();

        // Transaction
        currentFragment = createTabsFragment();
        // commit only schedules the transaction, so the arguments set below are in place before
        // the fragment is attached and created.
        fragmentTransaction.add(R.id.main_container_wrapper, currentFragment);
        fragmentTransaction.commit();

        // Carries the same session keys as the navigation intents, so every screen receives the
        // same values.
        Bundle arguments;
        arguments = new Bundle();
        arguments.putString("phone_number", phoneNumber);
        arguments.putInt("language", language);
        arguments.putString("secret", secret);
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("testurl", testUrl);
        arguments.putString("location", location);

        currentFragment.setArguments(arguments);



        // Only the tabs fragment is used in the transaction above. The same bundle goes to the
        // other three.
        currentFragment = new PayParkingFragment();

        currentFragment.setArguments(arguments);



        currentFragment = new PaymentPortalFragment2();

        currentFragment.setArguments(arguments);




        currentFragment = new CompoundPayFragment();

        currentFragment.setArguments(arguments);


        // Set behavior of Navigation drawer
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);


        // The header is inflated in code, and the profile name set next comes from
        // loadPreferences.
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_flexi);

        TextView profileTextView = (TextView) headerView.findViewById(R.id.profile_name);

        profileTextView.setText(profileName);



        // Titles are set per language from string resources; the drawer items keep the ids used by
        // the listener below.
        Menu menu = navigationView.getMenu();
        MenuItem council = menu.findItem(R.id.nav_council);
        MenuItem pay = menu.findItem(R.id.nav_parking);
        MenuItem transfer = menu.findItem(R.id.nav_transfer);
        MenuItem receipt = menu.findItem(R.id.nav_receipts);
        MenuItem vehicle = menu.findItem(R.id.nav_vehicles);
        MenuItem setting = menu.findItem(R.id.nav_settings);
        MenuItem about = menu.findItem(R.id.nav_about);
        MenuItem update = menu.findItem(R.id.nav_update);
        MenuItem logout = menu.findItem(R.id.nav_logout);

        if (language == 0) {

            council.setTitle(R.string.councils);
            pay.setTitle(R.string.main);
            transfer.setTitle(R.string.transfer);
            receipt.setTitle(R.string.receipts);
            vehicle.setTitle(R.string.vehicles);
            setting.setTitle(R.string.settings);
            about.setTitle(R.string.about);
            update.setTitle(R.string.update);
            logout.setTitle(R.string.logout);
        } else if (language == 2) {
            council.setTitle(R.string.councils_cn);
            pay.setTitle(R.string.main_cn);
            transfer.setTitle(R.string.transfer_cn);
            receipt.setTitle(R.string.receipts_cn);
            vehicle.setTitle(R.string.vehicles_cn);
            setting.setTitle(R.string.settings_cn);
            about.setTitle(R.string.about_cn);
            update.setTitle(R.string.update_cn);
            logout.setTitle(R.string.logout_cn);
        } else {
            council.setTitle(R.string.councils_bm);
            pay.setTitle(R.string.main_bm);
            transfer.setTitle(R.string.transfer_bm);
            receipt.setTitle(R.string.receipts_bm);
            vehicle.setTitle(R.string.vehicles_bm);
            setting.setTitle(R.string.settings_bm);
            about.setTitle(R.string.about_bm);
            update.setTitle(R.string.update_bm);
            logout.setTitle(R.string.logout_bm);
        }


        // The council item calls changeCouncil and keeps this screen; every other item either
        // starts a refresh or replaces this screen with another one.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override

            public boolean onNavigationItemSelected(MenuItem item) {

                if (item.getItemId() == R.id.nav_council) {
                    changeCouncil();
                } else {
                    Intent i;

                    // Restarts this same class through getClass, so a subclass restarts itself;
                    // CLEAR_TOP plus finish leaves a single instance.
                    if (item.getItemId() == R.id.nav_parking) {
                        // While networkError is set, a tap only starts a balance request; the
                        // drawer still closes, and the user has to choose the item again once a
                        // successful reply has cleared networkError.
                        if (networkError) {
                            refreshAccount();
                        } else {
                            persistState();
                            i = new Intent(getApplicationContext(), MainActivity.this.getClass());
                            i.putExtra("phone_number", phoneNumber);
                            i.putExtra("language", language);
                            i.putExtra("secret", secret);
                            i.putExtra("title", title);
                            i.putExtra("message", message);
                            i.putExtra("testurl", testUrl);
                            i.putExtra("location", location);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else if (item.getItemId() == R.id.nav_transfer) {
                        if (networkError) {
                            refreshAccount();
                        } else {
                            persistState();
                            i = new Intent(getApplicationContext(), TransferActivity.class);
                            i.putExtra("phone_number", phoneNumber);
                            i.putExtra("language", language);
                            i.putExtra("secret", secret);
                            i.putExtra("title", title);
                            i.putExtra("message", message);
                            i.putExtra("testurl", testUrl);
                            i.putExtra("location", location);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else if (item.getItemId() == R.id.nav_receipts) {
                        if (networkError) {
                            refreshAccount();
                        } else {
                            persistState();
                            i = new Intent(getApplicationContext(), ReceiptActivity.class);
                            i.putExtra("phone_number", phoneNumber);
                            i.putExtra("language", language);
                            i.putExtra("secret", secret);
                            i.putExtra("title", title);
                            i.putExtra("message", message);
                            i.putExtra("testurl", testUrl);
                            i.putExtra("location", location);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else if (item.getItemId() == R.id.nav_vehicles) {
                        if (networkError) {
                            refreshAccount();
                        } else {
                            persistState();
                            i = new Intent(getApplicationContext(), ManageCarActivity.class);
                            i.putExtra("phone_number", phoneNumber);
                            i.putExtra("language", language);
                            i.putExtra("secret", secret);
                            i.putExtra("title", title);
                            i.putExtra("message", message);
                            i.putExtra("testurl", testUrl);
                            i.putExtra("location", location);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else if (item.getItemId() == R.id.nav_settings) {
                        // Settings also require a live connection: with no connected network
                        // nothing happens apart from the drawer closing.
                        isNetworkConnected = isNetworkAvailable();
                        if (!isNetworkConnected) {
                            // Settings need the network; stay on this page
                        } else if (networkError) {
                            refreshAccount();
                        } else {
                            persistState();
                            i = new Intent(getApplicationContext(), SettingsMenuActivity.class);
                            i.putExtra("phone_number", phoneNumber);
                            i.putExtra("language", language);
                            i.putExtra("secret", secret);
                            i.putExtra("title", title);
                            i.putExtra("message", message);
                            i.putExtra("testurl", testUrl);
                            i.putExtra("location", location);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else if (item.getItemId() == R.id.nav_about) {
                        // About opens without a network check and also passes from_where, which
                        // the other screens do not receive.
                        persistState();
                        i = new Intent(getApplicationContext(), AboutActivity.class);
                        i.putExtra("phone_number", phoneNumber);
                        i.putExtra("language", language);
                        i.putExtra("secret", secret);
                        i.putExtra("title", title);
                        i.putExtra("message", message);
                        i.putExtra("testurl", testUrl);
                        i.putExtra("location", location);
                        i.putExtra("from_where","mainpage");
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    } else if (item.getItemId() == R.id.nav_update) {

                        // appLink comes from stored settings; the link is opened with a view
                        // intent, and this screen then finishes.
                        Uri uridest = Uri.parse(appLink);

                        Intent intentPlay = new Intent(Intent.ACTION_VIEW, uridest);

                        startActivity(intentPlay);
                        finish();
                    } else if (item.getItemId() == R.id.nav_logout) { persistState(); i = new Intent(getApplicationContext(), LoginPageActivity.class); i.putExtra("auto_login", "no"); startActivity(i); finish(); }
                    }

                // Every item closes the drawer, and returning true marks the selection as handled.
                DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);

                assert drawer != null;
                drawer.closeDrawer(Gravity.START);

                return true;
            }
        });



    }



    /**
     * The tabs fragment this screen hosts in main_container_wrapper. MainGatedActivity returns
     * the gated area tabs instead.
     */
    protected Fragment createTabsFragment() {
        return new PaymentTabsFragment();
    }


    /**
     * Returns true only when there is an active network that reports itself connected; no active
     * network gives null and therefore false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = mgr.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Sends an account request (flag 1) with amount 0.0, registration "0", duration 0 and "0" in
     * all six car slots; the reply arrives asynchronously, so callers cannot see its result when
     * this returns.
     */
    public void refreshAccount() {

        // The activity field is set first because the constructor copies it into the task as a
        // string.
        requestFlag = 1;

        // Request for balance
        ServerRequestTask task = new ServerRequestTask(getApplicationContext(), phoneNumber, 0.0, "0", 0, "0", "0", "0", "0", "0", "0", requestFlag, carSelect);
        task.execute("");
    }







    /**
     * Inner, non-static task: the form reads activity fields (testUrl, adWeb, version, location,
     * secret, agree, adId, language), and the reply is written straight into activity fields from
     * the background thread before onPostExecute runs on the main thread.
     */
    public class ServerRequestTask extends AsyncTask<String, Void, Boolean> {

        Context context = null;

        String userId = "";
        String amount = "";
        String carPlate = "";
        String duration = "";
        String car1Plate = "";
        String car2Plate = "";
        String car3Plate = "";
        String car4Plate = "";
        String car5Plate = "";
        String car6Plate = "";
        /**
         * A string copy that hides the activity's int field of the same name inside this task.
         */
        String requestFlag = "";

        /**
         * Set when sendRequest catches an exception; handleResult uses it as the only sign of
         * failure.
         */
        Exception error = null;

        /**
         * Example conversions: paymentAmount 0.0 becomes "0.0" and period 0 becomes "0". Each car
         * argument is dereferenced, so a null plate throws here on the calling thread.
         */
        ServerRequestTask(Context ctxt,
                          String phoneNumber,
                          Double paymentAmount,
                          String registration,
                          long period,
                          String oCar1,
                          String oCar2,
                          String oCar3,
                          String oCar4,
                          String oCar5,
                          String oCar6,
                          int flag,
                          int whichCar) {

            context = ctxt;

            userId = phoneNumber;
            amount = paymentAmount.toString();
            carPlate = registration;
            duration = String.valueOf(period);

            // Either of two fixed labels is sent as "Empty", and any other value is sent
            // unchanged; the same rule is applied to each of the six slots.
            if (oCar1.equals("Tiada")  || oCar1.equals("未注册车号"))  {
                car1Plate = "Empty";
            } else {
                car1Plate = oCar1;
            }

            if (oCar2.equals("Tiada") || oCar2.equals("未注册车号")) {
                car2Plate = "Empty";
            } else {
                car2Plate = oCar2;
            }
            if (oCar3.equals("Tiada") || oCar3.equals("未注册车号")) {
                car3Plate = "Empty";
            } else {
                car3Plate = oCar3;
            }
            if (oCar4.equals("Tiada") || oCar4.equals("未注册车号")) {
                car4Plate = "Empty";
            } else {
                car4Plate = oCar4;
            }
            if (oCar5.equals("Tiada") || oCar5.equals("未注册车号")) {
                car5Plate = "Empty";
            } else {
                car5Plate = oCar5;
            }
            if (oCar6.equals("Tiada") || oCar6.equals("未注册车号")) {
                car6Plate = "Empty";
            } else {
                car6Plate = oCar6;
            }

            carIndex = String.valueOf(whichCar);

            requestFlag = String.valueOf(flag);

        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Runs off the main thread; the network call happens entirely in sendRequest.
            return sendRequest(urls);
        }


        /**
         * Returns true even when the request fails; failure is reported only through error.
         */
        protected Boolean sendRequest(String... urls) {


            String response = "";

            String myJSON = "";

            URL urlObj;

            HttpURLConnection urlConnection;

            try {

                // Advert requests go to the advert server
                if (requestFlag.equals("5") || requestFlag.equals("4")) {
                    // adWeb comes from stored settings, or from advert_web in the latest account
                    // reply.
                    urlObj = new URL(adWeb);
                } else {
                    urlObj = new URL(testUrl);
                }

                urlConnection = (HttpURLConnection) urlObj.openConnection();
                // Read timeout 10 s and connect timeout 15 s; hitting either one throws, which
                // ends in the catch below.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Uri.Builder percent-encodes each name and value, and getEncodedQuery returns the
                // "name=value&..." text that is written as the POST body.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("id", userId).appendQueryParameter("version",version).appendQueryParameter("car", carPlate).appendQueryParameter("duration", duration).appendQueryParameter("flag", requestFlag).appendQueryParameter("location", location).appendQueryParameter("app_web", "AndroidSSP").appendQueryParameter("test", "1").appendQueryParameter("whichCar", carIndex).appendQueryParameter("secret", secret).appendQueryParameter("lang", String.valueOf(language)).appendQueryParameter("car1", car1Plate).appendQueryParameter("car2", car2Plate).appendQueryParameter("car3", car3Plate).appendQueryParameter("car4", car4Plate).appendQueryParameter("car5", car5Plate).appendQueryParameter("car6", car6Plate).appendQueryParameter("agree", agree).appendQueryParameter("adId", adId);


                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // getOutputStream already opens the connection, so the later connect call has no
                // further effect; the body has to be written before the response is read.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();
                //Open
                int responseCode=urlConnection.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK){
                    // Lines are joined with no separators, so line breaks in the reply are dropped
                    // before parsing.
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    while ((line=in.readLine()) != null) {
                        response+=line;
                    }
                    in.close();
                }

                else{
                    response="";
                }
                urlConnection.disconnect();

                //get proper json string first
                int jsonStart = response.indexOf("{");
                int jsonEnd = response.lastIndexOf("}");

                // A non-200 reply leaves response empty, so indexOf gives -1 and substring
                // throws. That case, bad JSON and missing keys all land in the catch and set
                // error. Text outside the outermost braces is dropped before parsing.
                myJSON = response.substring(jsonStart,jsonEnd+1);

                JSONObject json = new JSONObject(myJSON);

                // Flag 5 fills only the advert fields, and its adID replaces the adId that was
                // sent. Flag 4 selects the advert address, but no branch reads its reply; for such
                // flags the reply only has to parse as JSON.
                if (requestFlag.equals("5")) {
                    adSourceLits = json.getString("adSource");
                    adLinkLits = json.getString("adLink");
                    adId = json.getString("adID");
                } else if (requestFlag.equals("1") || requestFlag.equals("2") || requestFlag.equals("3")) {
                    balanceAmount = json.getString("balance_amount");
                    noticeText = json.getString("msg");
                    msgUpdate = json.getString("msg_update");
                    popupTitle = json.getString("title");

                    car1 = json.getString("car1");
                    car2 = json.getString("car2");
                    car3 = json.getString("car3");
                    car4 = json.getString("car4");
                    car5 = json.getString("car5");
                    car6 = json.getString("car6");

                    car1Time = json.getString("car1_time");
                    car2Time = json.getString("car2_time");
                    car3Time = json.getString("car3_time");
                    car4Time = json.getString("car4_time");
                    car5Time = json.getString("car5_time");
                    car6Time = json.getString("car6_time");

                    msgCompound1 = json.getString("msg_compound1");
                    msgCompound2 = json.getString("msg_compound2");
                    msgCompound3 = json.getString("msg_compound3");
                    msgCompound4 = json.getString("msg_compound4");
                    msgCompound5 = json.getString("msg_compound5");
                    msgCompound6 = json.getString("msg_compound6");

                    reminderExtra = json.getString("reminder_extra");
                    reminderTime = json.getString("reminder_time");
                    msgReminder1 = json.getString("reminder1");
                    msgReminder2 = json.getString("reminder2");
                    msgReminder3 = json.getString("reminder3");
                    msgReminder4 = json.getString("reminder4");
                    msgReminder5 = json.getString("reminder5");
                    msgReminder6 = json.getString("reminder6");

                    // The server sends seconds: "600" becomes 600000 ms. A non-numeric value makes
                    // parseLong throw, and the remaining fields are skipped.
                    notificationTime =  Long.parseLong(json.getString("notification_time")) * 1000;
                    timeOut = Long.parseLong(json.getString("timeout")) * 1000;

                    groupType = json.getString("gtype");

                    flexiDaily = Double.parseDouble(json.getString("flexi_daily"));
                    flexiDailyDisplay = Double.parseDouble(json.getString("flexi_daily_display"));
                    parkRate = json.getString("park_rate");
                    flexiMonthly  = Double.parseDouble(json.getString("flexi_monthly"));
                    parkValue = Double.parseDouble(json.getString("park_value"));

                    monthlyPassOn = json.getString("monthlyPassOn");
                    multiMonthlyPassOn = json.getString("multiMonthlyPassOn");

                    credit5Value = json.getString("credit5");
                    credit10Value = json.getString("credit10");
                    credit20Value = json.getString("credit20");
                    credit50Value = json.getString("credit50");
                    credit100Value = json.getString("credit100");
                    credit150Value = json.getString("credit150");
                    credit5Display = json.getString("credit5display");
                    credit10Display = json.getString("credit10display");
                    credit20Display = json.getString("credit20display");
                    credit50Display = json.getString("credit50display");
                    credit100Display = json.getString("credit100display");
                    credit150Display = json.getString("credit150display");

                    iPayBank = json.getString("iPayBank");
                    iPayId = json.getString("iPayID");
                    iPayBankFull = json.getString("iPayBankFull");
                    iPayIdFull = json.getString("iPayIDFull");
                    fee = json.getString("fee");
                    merchantCode = json.getString("mc");
                    merchantKey = json.getString("mk");
                    iPayTest = json.getString("iPayTest");
                    backend = json.getString("backend");
                    gst = json.getString("gst");
                    urlPost = json.getString("urlPost");
                    urlReturn = json.getString("urlRet");
                    urlEncrypt = json.getString("urlEnc");
                    paymentInfo = json.getString("payment");
                    transferOption1 = json.getString("transfer1");
                    transferOption2 = json.getString("transfer2");
                    transferOption3 = json.getString("transfer3");
                    transferOption4 = json.getString("transfer4");
                    webLink1 = json.getString("web1");
                    webLink2 = json.getString("web2");
                    helpSetting = json.getString("help_setting");
                    mail = json.getString("mail");
                    appLinkStore = json.getString("appLink_store");
                    advertWeb = json.getString("advert_web");
                    // From now on, flag 4 and 5 requests go to the advert address given in this
                    // reply.
                    adWeb = advertWeb;
                    advertOn = json.getString("advert_on");
                    pbt = json.getString("pbt");
                    pbtDesc = json.getString("pbtDesc");
                    pbtDomain = json.getString("pbtDomain");
                    pbtLocation = json.getString("pbtLoc");
                    pbtPic = json.getString("pbtPic");
                    concessionPic = json.getString("concessionPic");
                    pbtMessage = json.getString("pbtMsg");
                    pbtTitle = json.getString("pbtTitle");
                    pbtGreetPic = json.getString("pbtGreetPic");
                    serverVersion = json.getString("server_version");



                    compoundPayment = json.getString("compoundPayment");
                    payDuration = json.getString("payDuration");
                    monthlyCostDisplay = json.getString("monthly_cost_display");

                    litsPic = json.getString("litsPic");

                    portalText1 = json.getString("portalText1");
                    portalText2 = json.getString("portalText2");
                    transferText = json.getString("transferText");
                    qrTopup = json.getString("qrTopup");
                    smsPhone = json.getString("sms_phone");
                    verifyText = json.getString("verify_text");
                    paymentText = json.getString("payment_text");
                    paymentLocation = json.getString("payment_location");



                }



            } catch (Exception e) {
                // Catches everything, including a null or malformed address, timeouts, an empty
                // reply and JSON errors.
                error = e;

            }

            return true;
        }


        /**
         * The outcome depends on error, not on the argument. On failure, loadPreferences resets
         * every field it reads to its stored value, which replaces any fields a partly parsed
         * reply had set.
         */
        protected void handleResult(Boolean success) {
            lastRequestTime = 0;

            if(error != null) {
                Log.v("CityPay","JSON Error (Flag " + requestFlag + "): " + error.getMessage());
                loadPreferences();
                // Must come after loadPreferences, which would otherwise leave networkError at its
                // stored value.
                networkError = true;
            }
            else
            {
                // Post to server success
                networkError = false;




            }
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        protected void onPostExecute(final Boolean success) {
            handleResult(success);
        }


    }



    /**
     * Reads the private "FlexiKey" store. Fields with no stored key (testUrl, secret, location,
     * the rates) are left alone, and an exception such as a key stored with another type is
     * logged, which leaves every field after it with its previous value.
     */
    public void loadPreferences() {

        try {

            SharedPreferences settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);

            carSelect = settings.getInt("carSelect",1);
            // Stored in seconds: the default 60 becomes 60000 ms.
            timeOut = settings.getInt("timeOut",60) * 1000;

            adOnLits = settings.getString("adOnLits","0");
            adSourceLits = settings.getString("adSourceLits","");
            adLinkLits = settings.getString("adLinkLits","");
            adWeb = settings.getString("adWeb","");
            appLink = settings.getString("appLink","https://www.app-vendor.example");


            // The default is phoneNumber as it stands when this runs, which in onCreate is before
            // the extras are read.
            profileName = settings.getString("name",phoneNumber);


            firstTime = settings.getInt("first_time",0);



            // Stored in seconds: the default 300 becomes 300000 ms.
            notificationTime = settings.getInt("notification",300) * 1000;
            pbtPicChosen = settings.getString("PbtPicChosen","https://www.citypay.example/images/citypay.png");
            pbtGreetPicChosen = settings.getString("PbtGreetPicChosen","https://www.citypay.example/images/citypay.png");

            pbtChosen = settings.getString("PbtChosen","SMART SELANGOR PARKING");
            // Like the fields that follow, the default holds two "::"-separated entries;
            // changeCouncil passes these lists together to ChoosePBTActivity.
            pbt = settings.getString("PBT","Majlis Perbandaran Sepang::Majlis Bandaraya Shah Alam");

            pbtDesc = settings.getString("PBTdesc","Sepang, Selangor::Shah Alam, Selangor");

            pbtDomain = settings.getString("PbtDomain","sepang::mbsa");

            pbtLocation = settings.getString("PbtLoc","Sepang::Shah Alam");

            pbtPic = settings.getString("PbtPic","https://www.citypay.example/images/sepang.png::https://www.citypay.example/images/shahalam.png");

            concessionPic = settings.getString("concessionPic","https://www.citypay.example/images/citypay.png::https://www.citypay.example/images/citypay.png");

            pbtMessage = settings.getString("PbtMsg","Sepang::Shah Alam");

            pbtTitle = settings.getString("PbtTitle","Sepang::Shah Alam");

            pbtGreetPic = settings.getString("PbtGreetPic","https://www.citypay.example/images/citypay.png::https://www.citypay.example/images/citypay.png");

            // The default is a single entry without "=", so onCreate catches the failed split and
            // keeps location as the title.
            pbtDetect = settings.getString("PbtDetect","CITYPAY");

            lastLocation = settings.getString("lastLocation","");
            lastRate = settings.getString("lastRate","");

            // Always 1 here, whatever the stored car slots hold.
            carSlotCount = 1;

            car1 = settings.getString("car1","Empty");
            car2 = settings.getString("car2","Empty");
            car3 = settings.getString("car3","Empty");
            car4 = settings.getString("car4","Empty");
            car5 = settings.getString("car5","Empty");
            car6 = settings.getString("car6","Empty");

            car1Time = settings.getString("car1_time","Expired");
            car2Time = settings.getString("car2_time","Expired");
            car3Time = settings.getString("car3_time","Expired");
            car4Time = settings.getString("car4_time","Expired");
            car5Time = settings.getString("car5_time","Expired");
            car6Time = settings.getString("car6_time","Expired");

            msgCompound1 = settings.getString("msg_compound1","");
            msgCompound2 = settings.getString("msg_compound2","");
            msgCompound3 = settings.getString("msg_compound3","");
            msgCompound4 = settings.getString("msg_compound4","");
            msgCompound5 = settings.getString("msg_compound5","");
            msgCompound6 = settings.getString("msg_compound6","");

            msgReminder1 = settings.getString("msgreminder1","");
            msgReminder2 = settings.getString("msgreminder2","");
            msgReminder3 = settings.getString("msgreminder3","");
            msgReminder4 = settings.getString("msgreminder4","");
            msgReminder5 = settings.getString("msgreminder5","");
            msgReminder6 = settings.getString("msgreminder6","");

            version = settings.getString("version","NA");
            language = settings.getInt("lang",0);
            topupRequired = settings.getString("topup_required","No");

            agree = settings.getString("agree","No");

            // Defaults to true, so a reload with nothing stored marks the network as failed even
            // after a successful reply.
            networkError = settings.getBoolean("network_error",true);


            scanStarted = settings.getBoolean("scanStarted",false);

        } catch (Exception e) {
            Log.v("CityPay", "Readlog error: " + e.getMessage());
        }
    }


    public void persistState() {
        // Nothing is persisted here
    }

    /**
     * Reloads stored settings first, so the council lists sent come from storage, not from the
     * latest reply. A non-empty pbt opens ChoosePBTActivity; an empty one restarts this screen.
     * Unlike the drawer items, this screen is not finished.
     */
    public void changeCouncil() {

        loadPreferences();

        persistState();



        try {

            Intent i;

            // A null pbt throws here, and the catch shows the toast instead of starting any
            // screen.
            if (pbt.length() > 0) {

                i = new Intent(getApplicationContext(), ChoosePBTActivity.class);
                i.putExtra("phone_number", phoneNumber);
                i.putExtra("language", language);
                i.putExtra("secret", secret);
                i.putExtra("message", "");
                i.putExtra("title", "");

                // The chooser gets two fixed server parts and an empty message and title, not this
                // screen's testUrl.
                i.putExtra("testurl3", "main.php");
                i.putExtra("testurl2", "citypay.example");

                i.putExtra("pbt", pbt);
                i.putExtra("pbtDesc", pbtDesc);
                i.putExtra("pbtDomain", pbtDomain);
                i.putExtra("pbtLoc", pbtLocation);
                i.putExtra("pbtPic", pbtPic);
                i.putExtra("pbtGreetPic", pbtGreetPic);
                i.putExtra("concessionPic",concessionPic);
                i.putExtra("pbtMsg", pbtMessage);
                i.putExtra("pbtTitle", pbtTitle);

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            } else {

                i = new Intent(getApplicationContext(), getClass());
                i.putExtra("phone_number", phoneNumber);
                i.putExtra("language", language);
                i.putExtra("secret", secret);
                i.putExtra("title", title);
                i.putExtra("message", message);
                i.putExtra("testurl", testUrl);
                i.putExtra("location", location);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            startActivity(i);

        } catch (Exception e) {

            // Language 0 and any value other than 2 show the same English text; only 2 gets its
            // own text.
            if (language == 0) {
                Toast.makeText(getApplicationContext(), "Network not available. Not able to change council.", Toast.LENGTH_LONG).show();
            } else if (language != 2) {
                Toast.makeText(getApplicationContext(), "Network not available. Not able to change council.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "网络不可用 不能改变议会.", Toast.LENGTH_LONG).show();
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v("CityPay","Main request code:" + requestCode);
        Log.v("CityPay","Main result code:" + resultCode);
        // Logs the "code" extra returned by the finished activity.
        Log.v("CityPay","Main data:" + data.getStringExtra("code"));
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.music, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            changeCouncil();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Back never closes the app. With the drawer closed it shows a hint and opens the drawer; a
     * second back press, now with the drawer open, goes to the login screen and finishes this one.
     */
    @Override
    public void onBackPressed() {

        // Reloading restores the stored language, so the hint follows stored settings rather than
        // the extras; it also resets networkError from storage.
        loadPreferences();

        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);

        // Check the state of the navigation drawer
        if (drawer.isDrawerOpen(Gravity.START)) {

            persistState();

            Intent i = new Intent(getApplicationContext(), LoginPageActivity.class);
            i.putExtra("auto_login", "no");
            startActivity(i);
            finish();

        } else {

            if (language == 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.close_app), Toast.LENGTH_LONG).show();
            } else if (language == 2) {
                Toast.makeText(getApplicationContext(), getString(R.string.close_app_cn), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.close_app_bm), Toast.LENGTH_LONG).show();
            }

            drawer.openDrawer(Gravity.START);
        }

    }










}
