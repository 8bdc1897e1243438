/*
 * Lets the user pick a parking area inside the location passed in by the intent, then forwards the
 * choice to MainActivity. loadPreferences reads the "PbtDetect" preference, keeps the
 * comma-separated group whose key matches location, and moves the last used area to the front.
 * buildEntries turns each "name=type=rate[=rate2]" entry into a row with a rate text, and
 * filterLocations narrows those rows as the search box changes. When location permission is
 * granted, a position fix is reverse-geocoded and then posted to mapLink by LocationLookupTask,
 * whose answer can fill the search box and so narrow the list.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.content.ContentResolver;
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.Locale;

import org.json.JSONObject;

public class ChooseLocationActivity extends Activity {

    public String secret, pbt, pbtDesc, pbtDomain, pbtMsg, pbtTitle, pbtLoc, pbtPic, pbtGreetPic, autoLogin;
    public String location, locationList, area, rate, lastLocation, lastRate;
    public String title, message, messagePop, backTitle, backMessage, testUrl, testUrl2, testUrl3, phoneNumber;
    /**
     * language picks the text set throughout: 0 uses the plain resources, 2 uses the _cn resources
     * and any other value uses the _bm resources.
     */
    public int searchState = 0, lookupState = 0, language;
    public EditText searchInput;
    public Button backButton;
    public ImageView searchIcon;
    public TextView titleView, statusView;
    public int maxResults = 100;

    /**
     * pbtDetect holds the raw "::"-separated groups from preferences; mapLink and mapKey are read
     * with it and used only by LocationLookupTask.
     */
    public String pbtDetect, locKey, locValue, mapLink, mapKey;
    /**
     * When true, openMainActivity rebuilds lastRate from the current list before leaving;
     * saveLastLocation always stores it back as false.
     */
    public boolean locChanged;
    String[] locationArray;
    LocationAdapter adapter;
    private ListView listView;

    final Context context = this;
    /**
     * These stay empty strings until a geocode succeeds, and a failed geocode leaves them as they
     * were, so the status text shows the last known parts.
     */
    public String street = "", city = "", district = "", state = "", country = "";
    public double latitude, longitude;
    public long refreshSeconds = 1800;
    public int refreshMillis = 300000;
    public double lowThreshold = 0.2, midThreshold = 5.0, highThreshold = 100.0;
    public LocationManager locationManager = null;
    public LocationListener gpsListener = null, networkListener = null;
    private Boolean busy = false;
    /**
     * Written by LocationLookupTask on its background thread and read on the UI thread in
     * onPostExecute, after the background work has finished.
     */
    public String cityFound, locFound;
    /**
     * Shows a "detecting" message first, and replaces it with an error message when neither
     * provider is on or permission is missing. It is only called from onCreate after
     * locationManager has been set, because isLocationEnabled reads that field.
     */
    private void updateGpsStatus() {
        if (language == 0) {
            statusView.setText(R.string.gps_detection);
        } else if (language == 2) {
            statusView.setText(R.string.gps_detection_cn);
        } else {
            statusView.setText(R.string.gps_detection_bm);
        }

        // Both the provider check and the permission check must pass before a fix is requested.
        if (isLocationEnabled()) {
            // Check the result of Location Permission
            int locationPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                // The callback stores the fix, reverse-geocodes it, starts the server lookup and
                // updates the status text, in that order.
                LocationFinder.requestLocation(context, new LocationFinder.LocationCallback() {
                    @Override
                    public void onLocationFound(LocationFinder.LocationFix locationFix) {
                        latitude = locationFix.latitude;
                        longitude = locationFix.longitude;

                        Log.v("Flexi", "Pay Parking longitude: " + longitude);
                        Log.v("Flexi", "Pay Parking latitude: " + latitude);

                        try {
                            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                            // Only the first (and at most one) geocoder result is used.
                            List<Address> addresses = geocoder.getFromLocation(latitude,longitude,1);
                            street = addresses.get(0).getThoroughfare();
                            district = addresses.get(0).getSubLocality();
                            city = addresses.get(0).getLocality();
                            state = addresses.get(0).getAdminArea();
                            country = addresses.get(0).getCountryName();
                        } catch (Exception e) {
                            Log.v("Flexi", e.getMessage());
                        }

                        String debug = "Duration Activity Geocoding information:\n"
                                + "Longitude: " + longitude + "\nLatitude: " + latitude + "\n"
                                + "Current Street: " + street + "\nCurrent Sub: " + district + "\n"
                                + "Current City: " + city + "\nCurrent State: " + state + "\n"
                                + "Current Country: " + country;

                        // The debug text is logged only for one specific phoneNumber value.
                        if (phoneNumber.equals("6devuser")) {
                            Log.v("Flexi", debug);
                        }

                        // The lookup runs even when geocoding failed, because it needs only the
                        // coordinates.
                        new LocationLookupTask(ChooseLocationActivity.this, latitude, longitude).execute("");
                        // The address is shown only when a sub-locality was found; otherwise the
                        // "detecting" text stays.
                        if (!TextUtils.isEmpty(district)) statusView.setText(street + " " + district + " " + city);
                    }

                });
            } else {
                if (language == 0) {
                    statusView.setText(R.string.gps_error);
                } else if (language == 2) {
                    statusView.setText(R.string.gps_error_cn);
                } else {
                    statusView.setText(R.string.gps_error_bm);
                }
            }
        } else {
            if (language == 0) {
                statusView.setText(R.string.gps_error);
            } else if (language == 2) {
                statusView.setText(R.string.gps_error_cn);
            } else {
                statusView.setText(R.string.gps_error_bm);
            }
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled.
     */
    private Boolean isLocationEnabled() {
        ContentResolver contentResolver = getBaseContext().getContentResolver();
        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsStatus || networkStatus) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Filters by a case-insensitive substring match of the search text against each whole entry
     * string, so the rate numbers can match too.
     */
    public void filterLocations() {

        // loadPreferences restores the full list first, because the previous filter overwrote
        // locationList with only its matches.
        loadPreferences();
        locationArray = locationList.split(",");
        locationList = "";

        for (int i = 0; i < locationArray.length; i++) {
            // An empty search text is contained in every entry, so clearing the box brings back
            // the full list.
            if (locationArray[i].toUpperCase().contains(searchInput.getText().toString().toUpperCase())) {
                if (locationList.equals("")) {
                    locationList = locationArray[i];
                } else {
                    locationList += "," + locationArray[i];
                }
            }
        }

        // With no matches a toast is shown and the list view keeps its previous rows, even though
        // locationList is now empty.
        if (locationList.length() < 1) {
            if (language == 0) {
                Toast.makeText(getBaseContext(), R.string.search_empty, Toast.LENGTH_LONG).show();
            } else if (language == 2) {
                Toast.makeText(getBaseContext(), R.string.search_empty_cn, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), R.string.search_empty_bm, Toast.LENGTH_LONG).show();
            }
        } else {
            showLocationList();
        }
    }

    /**
     * Stores the chosen area name and its formatted rate text under "lastLocation" and "lastRate",
     * and clears the locChanged flag.
     */
    public void saveLastLocation(String location, String rate) {
        try {
            SharedPreferences pref = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor setPref = pref.edit();
            setPref.putString("lastLocation", location);
            setPref.putString("lastRate", rate);
            setPref.putBoolean("locChanged", false);
            // commit writes synchronously, so a loadPreferences call right after sees the new last
            // location.
            setPref.commit();
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    public void backClicked(View v) {
        onBackPressed();
    }

    /**
     * Rebuilds locationList from preferences and orders it with the last used area first. Any
     * exception, such as a group without "=" in its first token or a null location, is swallowed
     * and leaves locationList as it was up to that point.
     */
    public void loadPreferences() {
        try {
            SharedPreferences pref = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            pbtDetect = pref.getString("PbtDetect", "");
            lastLocation = pref.getString("lastLocation", "");
            lastRate = pref.getString("lastRate", "");
            locChanged = pref.getBoolean("locChanged", false);
            mapKey = pref.getString("mapKey", "");
            mapLink = pref.getString("mapLink", "");

            // Example: with "SEL=x,A=0=1,B=3=1=2::KL=y,C=0=2" and location "sel", the first group
            // matches, and removing "SEL=x," leaves locationList as "A=0=1,B=3=1=2".
            String[] pbtArray = pbtDetect.split("::");
            for (int i = 0; i < pbtArray.length; i++) {
                String[] pbtLocList = pbtArray[i].split(",");
                String[] pbtLocArray = pbtLocList[0].split("=");
                locKey = pbtLocArray[0];
                locValue = pbtLocArray[1];

                // The group key is compared case-insensitively against the location from the
                // intent, and the first matching group wins.
                if (locKey.toUpperCase().equals(location.toUpperCase())){
                    // If no group matches, locationList keeps whatever value it had before this
                    // call.
                    locationList = pbtArray[i].replace(pbtLocList[0] + ",", "");
                    break;
                }
            }

            // Pick out the last location used and put at the top
            locationArray = locationList.split(",");
            for (int i = 0; i < locationArray.length; i++) {
                String[] param = locationArray[i].split("=");
                // The area name (the text before the first "=") is matched case-insensitively.
                // With lastLocation "b", the example list becomes "B=3=1=2,A=0=1", and the other
                // entries keep their original order.
                if (param[0].toUpperCase().equals(lastLocation.toUpperCase())) {
                    locationList = locationArray[i];
                    for (int j = 0; j < locationArray.length; j++)
                        if (j != i) locationList += "," + locationArray[j];
                    break;
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Leaves for MainActivity with CLEAR_TOP and finishes this activity; the chosen area and rate
     * are passed through preferences, with only location and area sent as extras.
     */
    public void openMainActivity() {
        // Unlike loadPreferences, the area name is compared here case-sensitively, and only the
        // first exact match updates lastRate.
        if (locChanged) {
            locationArray = locationList.split(",");
            // Pick out the last location used and update the last rate
            for (int i = 0; i < locationArray.length; i++) {
                String[] param = locationArray[i].split("=");
                if (lastLocation.equals(param[0])) {
                    // Populate rates
                    if (param[1].equals("0")) {
                        if (language == 0) {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " per hour";
                        } else if (language == 2) {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " 每小时 hour";
                        } else {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " per jam";
                        }
                    } else if (param[1].equals("1")) {
                        if (language == 0) {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " per hour, Max " + param[1] + " hour";
                        } else if (language == 2) {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " 每小时, 最多 " + param[1] + " 小时";
                        } else {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " per jam, Max " + param[1] + " jam";
                        }
                    } else {
                        if (language == 0) {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " first hour, " + String.format("%.2f", Double.parseDouble(param[3])) + " next hour, Max " + param[1] + " hours";
                        } else if (language == 2) {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " 第一个小时, " + String.format("%.2f", Double.parseDouble(param[3])) + " 下个小时, 最多 " + param[1] + " 小时";
                        } else {
                            lastRate = String.format("%.2f", Double.parseDouble(param[2])) + " jam pertama, " + String.format("%.2f", Double.parseDouble(param[3])) + " jam kedua, Max " + param[1] + " jam";
                        }
                    }
                    // Save to local
                    saveLastLocation(lastLocation, lastRate);
                    break;
                }
            }
        }

        // message_pop and barcode are sent as empty strings.
        Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
        intentMain.putExtra("phone_number", phoneNumber);
        intentMain.putExtra("language", language);
        intentMain.putExtra("secret", secret);
        intentMain.putExtra("message", message);
        intentMain.putExtra("message_pop", "");
        intentMain.putExtra("title", title);
        intentMain.putExtra("testurl", testUrl);
        intentMain.putExtra("location", location);
        intentMain.putExtra("area", area);
        intentMain.putExtra("barcode", "");
        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentMain);
        finish();
    }

    /**
     * Plays the zoom animation on the search icon, then clears the box after 250 ms so the
     * animation is visible first.
     */
    public void deleteClicked(View v) {
        ImageView img = (ImageView) findViewById(R.id.searchImage);
        Animation zoomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom);
        img.startAnimation(zoomAnimation);

        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                hideKeyboard();
                // Setting empty text fires the TextWatcher, which calls filterLocations and shows
                // the full list again.
                searchInput.setText("");
            }
        };
        handler.postDelayed(runnable, 250);
    }

    /**
     * Builds a new adapter from the current locationList every time, so the list view always
     * reflects the latest filter.
     */
    public void showLocationList() {
        locationArray = locationList.split(",");

        // Create your adapter
        adapter = new LocationAdapter();

        // Get your list view
        listView = (ListView) findViewById(R.id.listView1);

        // Set the adapter on the list view
        listView.setAdapter(adapter);

        // Set an item click listener to react on
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Get the corresponding entry
                final LocationEntry entry = adapter.getEntryAt(position);
                try {
                    // Location updates are stopped before leaving; any exception, for example from
                    // a listener that was never set, is ignored.
                    locationManager.removeUpdates(gpsListener);
                    locationManager.removeUpdates(networkListener);
                } catch (Exception ex) {
                }

                // Save as last location
                saveLastLocation(entry.name, entry.description);
                area = entry.name;
                rate = entry.description;
                openMainActivity();
            }
        });

    }

    /**
     * Parses each "name=type=rate[=rate2]" entry into a row. A malformed entry (missing fields or
     * non-numeric rates) throws out of this method, because nothing here catches it.
     */
    public List<LocationEntry> buildEntries() {
        List<LocationEntry> entries = new ArrayList<LocationEntry>();
        locationArray = locationList.split(",");
        // Create some data
        for (int i = 0; i < locationArray.length; i++) {
            String[] param = locationArray[i].split("=");
            LocationEntry entry = new LocationEntry();
            entry.name = param[0];

            // Example: "A=0=1.5" gives "1.50 per hour" when language is 0.
            if (param[1].equals("0")) {
                if (language == 0) {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " per hour";
                } else if (language == 2) {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " 每小时 hour";
                } else {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " per jam";
                }
            } else if (param[1].equals("1")) {
                if (language == 0) {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " per hour, Max " + param[1] + " hour";
                } else if (language == 2) {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " 每小时, 最多 " + param[1] + " 小时";
                } else {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " per jam, Max " + param[1] + " jam";
                }
            } else {
                if (language == 0) {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " first hour, " + String.format("%.2f", Double.parseDouble(param[3])) + " next hour, Max " + param[1] + " hours";
                } else if (language == 2) {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " 第一个小时, " + String.format("%.2f", Double.parseDouble(param[3])) + " 下个小时, 最多 " + param[1] + " 小时";
                } else {
                    entry.description = String.format("%.2f", Double.parseDouble(param[2])) + " jam pertama, " + String.format("%.2f", Double.parseDouble(param[3])) + " jam kedua, Max " + param[1] + " jam";
                }
            }

            entries.add(entry);
        }
        return entries;
    }

    // Create a LocationAdapter
    public class LocationAdapter extends BaseAdapter {

        /**
         * The entries are built once, in the constructor, so a later change to locationList needs
         * a new adapter.
         */
        List<LocationEntry> entries;

        public LocationAdapter() {
            entries = buildEntries();
        }

        public LocationEntry getEntry(int position) {
            return entries.get(position);
        }

        // Need access to the entry outside of this class
        public LocationEntry getEntryAt(int position) {
            return entries.get(position);
        }

        @Override
        public int getCount() {
            // Just return the number of entries here
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            // In this case the id of the item is just its position
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is refilled, and a new one is inflated only when none is passed
            // in.
            if (convertView == null) {
                // Inflate a new view if necessary.
                convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.list_locations, parent, false);
            }
            // Fill the view with our data
            TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
            TextView descText = (TextView) convertView.findViewById(R.id.descriptionText);

            LocationEntry entry = entries.get(position);
            nameText.setText(entry.name);
            descText.setText(entry.description);

            return convertView;
        }

    }

    // An entry of the location feed
    public class LocationEntry {
        // The name of the location
        String name;
        // The rate description
        String description;
    }

    /**
     * Goes back to ChoosePBTActivity instead of the default back action, with auto_login "no" so
     * that screen does not skip forward again.
     */
    @Override
    public void onBackPressed() {
        // Location updates are stopped first; errors such as unset listeners are ignored.
        try {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
        } catch (Exception ex) {}

        // The PBT extras received in onCreate are sent back unchanged so the previous screen can
        // rebuild its state.
        Intent intentMain = new Intent(getApplicationContext(), ChoosePBTActivity.class);
        intentMain.putExtra("phone_number", phoneNumber);
        intentMain.putExtra("language", language);
        intentMain.putExtra("secret", secret);
        intentMain.putExtra("message", backMessage);
        intentMain.putExtra("title", backTitle);
        intentMain.putExtra("testurl2", testUrl2);
        intentMain.putExtra("testurl3", testUrl3);
        intentMain.putExtra("pbt", pbt);
        intentMain.putExtra("pbtDesc", pbtDesc);
        intentMain.putExtra("pbtDomain", pbtDomain);
        intentMain.putExtra("pbtLoc", pbtLoc);
        intentMain.putExtra("pbtPic", pbtPic);
        intentMain.putExtra("pbtMsg", pbtMsg);
        intentMain.putExtra("pbtTitle", pbtTitle);
        intentMain.putExtra("pbtGreetPic", pbtGreetPic);
        intentMain.putExtra("auto_login", "no");
        intentMain.putExtra("agree", "yes");
        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentMain);
        finish();
    }

    /**
     * The order matters here: loadPreferences needs location from the extras, and updateGpsStatus
     * needs locationManager, which is set only when permission is granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone);

        // Get the intent
        Bundle b = getIntent().getExtras();
        // Without extras every field stays null, and loadPreferences then fails inside its try
        // block.
        if (b != null) {
            phoneNumber = b.getString("phone_number");
            language = b.getInt("language");
            secret = b.getString("secret");
            title = b.getString("title");
            message = b.getString("message");
            messagePop = b.getString("message_pop");
            testUrl = b.getString("testurl");
            testUrl2 = b.getString("testurl2");
            testUrl3 = b.getString("testurl3");
            location = b.getString("location");
            pbt = b.getString("pbt");
            pbtDesc = b.getString("pbtDesc");
            pbtDomain = b.getString("pbtDomain");
            pbtLoc = b.getString("pbtLoc");
            pbtPic = b.getString("pbtPic");
            pbtMsg = b.getString("pbtMsg");
            pbtTitle = b.getString("pbtTitle");
            pbtGreetPic = b.getString("pbtGreetPic");
            autoLogin = b.getString("auto_login");
        }

        titleView = (TextView) findViewById(R.id.titleText);
        backButton = (Button) findViewById(R.id.backButton);
        searchInput = (EditText) findViewById(R.id.searchText);
        searchIcon = (ImageView) findViewById(R.id.searchImage);
        statusView = (TextView) findViewById(R.id.locationText);
        // The search icon starts hidden, and the status text starts empty until location detection
        // reports.
        searchIcon.setVisibility(View.INVISIBLE);
        statusView.setText("");

        // Load preferences
        loadPreferences();

        // Check the result of Location Permission
        int locationPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Without permission, locationManager stays null and no location detection starts.
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            updateGpsStatus();
        }

        // Load and apply language
        if (language == 0) {
            titleView.setText(R.string.area);
            backButton.setText(R.string.cancel);
        } else if (language == 2) {
            titleView.setText(R.string.area_cn);
            backButton.setText(R.string.cancel_cn);
        } else {
            titleView.setText(R.string.area_bm);
            backButton.setText(R.string.cancel_bm);
        }

        // A missing auto_login extra counts as "no".
        if (autoLogin == null) autoLogin = "no";
        // Auto-login skips the choice only when a last location is stored; finish() does not stop
        // the rest of onCreate from running.
        if (autoLogin.equals("yes") && !lastLocation.equals("")) {
            openMainActivity();
        }

        showLocationList();

        // The watcher is attached after the first list is shown. From then on, every change to the
        // text, including the one set by LocationLookupTask or deleteClicked, refilters the list.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterLocations();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Asynchronous task that sends the user's coordinates to the map server
     * and reads back the matching city and location.
     */
    public class LocationLookupTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The coordinates are copied into these fields, so the request uses the fix that started
         * this task.
         */
        Context context = null;
        Exception error = null;
        Double latitude = 0.0;
        Double longitude = 0.0;

        LocationLookupTask(Context c, Double lat, Double lng) {
            this.context = c;
            this.latitude = lat;
            this.longitude = lng;

        }

        /**
         * Posts the coordinates to mapLink and parses city_found and loc_found from the reply.
         * Every failure is stored in error rather than thrown, and the method always returns true,
         * so onPostExecute tells success apart only by whether error is null.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                URL url = new URL(mapLink);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout is 10 s and the connect timeout is 15 s; a timeout throws and
                // ends up in error.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The parameters are sent as a form-encoded body rather than in the URL.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("page", "ChooseLocation")
                        .appendQueryParameter("latitude", String.valueOf(latitude))
                        .appendQueryParameter("longitude", String.valueOf(longitude))
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("mapKey", mapKey)
                        .appendQueryParameter("location", location);

                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int responseCode = conn.getResponseCode();

                String response = "";
                // A non-200 status leaves the response empty. indexOf then returns -1 and
                // substring throws, so the error path is taken.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without newlines, which is enough for reading JSON.
                        response += line;
                    }
                    br.close();
                } else {
                    response = "";
                }
                conn.disconnect();

                // Only the text from the first "{" to the last "}" is parsed, so extra text before
                // or after the JSON object is ignored.
                int jsonStart = response.indexOf("{");
                int jsonEnd = response.lastIndexOf("}");
                JSONObject jsonObject = new JSONObject(response.substring(jsonStart, jsonEnd + 1));
                cityFound = jsonObject.getString("city_found");
                locFound = jsonObject.getString("loc_found");

            } catch (Exception ex) {
                error = ex;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread, so the views can be touched from here.
            showLookupResult(success);
        }

        /**
         * On error, the exception message is only logged.
         */
        protected void showLookupResult(Boolean success) {
            if (error != null) {
                Log.v("Flexi", "Acme Geolocation exception: " + error.getMessage());
            } else {
                locationList.split(",");
                // The found location is put into the search box only when that box is empty, so
                // text the user already typed is kept. Setting the text fires the TextWatcher,
                // which filters the list down to the entries containing locFound.
                if (!TextUtils.isEmpty(locFound)) {
                    if (searchInput.getText().length() < 1 ) searchInput.setText(locFound);
                    statusView.setText(street + " " + district + " " + city);
                }
            }
        }
    }

}
