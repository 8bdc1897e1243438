/*
 * Loads the signed-in user's parking payment history from a server and shows it as a list, and
 * opens a receipt screen when a row is tapped. onCreateView reads saved settings with
 * loadPreferences, shows a spinner and starts RecordFetchTask. The task posts a form to testUrl
 * off the UI thread and copies the JSON reply into string fields that join one value per record
 * with "::". On the UI thread, showResult hides the spinner and either shows a toast or calls
 * showRecordList, whose PaymentAdapter builds its rows with buildRecords by splitting those
 * strings. loadPreferences must run before the task starts, because the request uses the values it
 * sets.
 */
package my.com.welrora.smartselangorparking.payment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import my.com.welrora.smartselangorparking.PayParkingReceipt;
import my.com.welrora.smartselangorparking.R;

import org.json.JSONObject;

public class PaymentHistoryFragment2 extends Fragment {

    /**
     * Each of these seven strings holds one field for every record, joined by "::"; entry i of
     * each list belongs to the same payment once split.
     */
    String carNumbers;
    String parkLocations;
    String paidAmounts;
    String parkTimes;
    String parkStartTimes;
    String durations;
    String serialNumbers;
    /**
     * Status lines from the reply; they are shown in the info lines only when status1 is
     * non-empty.
     */
    String status1;
    String status2;
    public String phoneNumber;
    /**
     * Language code from preferences: 0 selects English text, 2 Chinese, and any other value
     * Malay.
     */
    public int language;
    public String message;
    public String title;
    /**
     * Built by loadPreferences from the stored "hidden" key and sent with the request and to the
     * receipt screen.
     */
    public String secret;
    /**
     * Address the history request is posted to, read from preferences under "testurl".
     */
    public String testUrl;
    public String location;

    private ListView listView;
    public TextView infoLine1;
    public TextView infoLine2;
    private View progressView;
    public boolean networkAvailable;
    public int selectedPosition = 0;
    public int defaultLanguage = 3;

    /**
     * Toggles the loading spinner: from API 13 it fades the alpha over the short system animation
     * time, and on older versions it only switches visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Any exception here is only logged, so the spinner keeps whatever state it had.
            try {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set before the fade so a shown spinner is visible while its alpha
                // rises.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Setting visibility again at the end hides the view once a
                                // fade-out has reached zero alpha.
                                progressView.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                            }
                        });
            } catch (Exception e) {
                Log.v("Flexi", "Exception in receipt loading icon");
            }
        }

        else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_history,
                container, false);

        infoLine1 = rootView.findViewById(R.id.record_info1);
        infoLine2 = rootView.findViewById(R.id.record_info2);
        listView = rootView.findViewById(R.id.listView1);

        progressView = rootView.findViewById(R.id.login_progress);

        infoLine1.setText("");
        infoLine2.setText("");

        // This must come first: the task reads testUrl, phoneNumber, secret, location and
        // language.
        loadPreferences();

        showProgress(true);

        // The activity is kept by the task as the context for its toasts.
        RecordFetchTask task = new RecordFetchTask(getActivity());
        // The single empty string reaches fetchRecords through doInBackground but is not read
        // there.
        task.execute(new String[]{""});

        // The check runs after the task has started, so the request is still attempted offline and
        // its own error toast can follow this one.
        networkAvailable = isNetworkAvailable();
        if (!networkAvailable) {
            if (language == 0) {
                Toast.makeText(getActivity(), "Network not available.",
                        Toast.LENGTH_SHORT).show();
            }
            else if (language == 2) {
                Toast.makeText(getActivity(), "网络错误. 请检查您的互联网连接.",
                        Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getActivity(), "Tiada rangkaian disambung.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        return rootView;
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads from the private "FlexiKey" preferences; an exception stops the method and leaves the
     * remaining fields unset.
     */
    public void loadPreferences() {
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            phoneNumber = "6" + preferences.getString("phone", "");
            language = preferences.getInt("lang", 0);
            message = preferences.getString("message", "");
            title = preferences.getString("title", "");
            testUrl = preferences.getString("testurl", "");
            location = preferences.getString("location", "Selangor");

            String key = preferences.getString("hidden", "");

            // every fifth character of the stored key, in reverse order
            String secretChars = "";
            // Example: for a ten-character key "abcdefghij", indexes 4 and 9 give 'e' then 'j',
            // each prepended, so secretChars is "je" and secret is "6je". A key shorter than five
            // characters yields "6" alone.
            for (int i=0; i < key.length(); i++) {
                if (i%5 == 4) {
                    secretChars = key.substring(i,i+1) + secretChars;
                }
            }
            secret = "6" + secretChars;

        } catch (Exception e) {
        }

    }

    /**
     * Splits the joined strings and installs a fresh adapter. The arrays are split again when the
     * adapter is constructed, because its field initializer calls buildRecords.
     */
    public void showRecordList() {
        carNumberArray = carNumbers.split("::", -1);
        durationArray = durations.split("::", -1);
        startTimeArray = parkStartTimes.split("::", -1);
        parkTimeArray = parkTimes.split("::", -1);
        paidArray = paidAmounts.split("::", -1);
        serialArray = serialNumbers.split("::", -1);
        locationArray = parkLocations.split("::", -1);

        Log.v("Flexi", "number of items is " + carNumberArray.length);

        adapter = new PaymentAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                // The click position is used directly as the index into the adapter's records,
                // matching getItemId.
                PaymentRecord r = adapter.getRecordAt(i);

                Intent intent =
                        new Intent(getActivity(), PayParkingReceipt.class);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("language", language);
                // The title extra is left empty, while the message from preferences is passed on.
                intent.putExtra("title", "");
                intent.putExtra("message", message);
                intent.putExtra("secret", secret);
                intent.putExtra("testurl", testUrl);

                intent.putExtra("car_number", r.carNumber);
                intent.putExtra("parklocation", r.parkLocation);
                intent.putExtra("location", location);
                intent.putExtra("duration", r.duration);
                intent.putExtra("paid", r.paid);
                intent.putExtra("start_time", r.startTime);
                // The "parktime_a" value is sent as the expiry time; the start time comes from
                // "parktimestart_a".
                intent.putExtra("expired_time", r.expiredTime);
                intent.putExtra("sn", r.serialNumber);

                // If a receipt activity is already in the task, the activities above it are
                // cleared instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

    }

    /**
     * One payment row, filled by index from the split lists.
     */
    public class PaymentRecord {
        String carNumber;
        String serialNumber;
        String parkLocation;
        String duration;
        String startTime;
        String expiredTime;
        String paid;
    }

    /**
     * Split results, overwritten on every call to showRecordList or buildRecords.
     */
    String[] startTimeArray;
    String[] parkTimeArray;
    String[] carNumberArray;
    String[] paidArray;
    String[] serialArray;
    String[] durationArray;
    String[] locationArray;

    /**
     * Turns the parallel "::" lists into records. Example: carNumbers "A::B" with paidAmounts
     * "1.00::2.00" gives two records, (A, 1.00) and (B, 2.00). A list with fewer entries than the
     * car numbers makes the loop throw ArrayIndexOutOfBoundsException.
     */
    public List<PaymentRecord> buildRecords() {

        List<PaymentRecord> records = new ArrayList<PaymentRecord>();

        carNumberArray = carNumbers.split("::", -1);
        durationArray = durations.split("::", -1);
        startTimeArray = parkStartTimes.split("::", -1);
        parkTimeArray = parkTimes.split("::", -1);
        paidArray = paidAmounts.split("::", -1);
        serialArray = serialNumbers.split("::", -1);
        locationArray = parkLocations.split("::", -1);

        // The car-number count drives the loop. Every other "::" list must have at least as many
        // entries. split keeps trailing empty entries, so "A::B::" yields three, the last one empty.
        for (int i = 0; i < carNumberArray.length; i++) {

            PaymentRecord pr = new PaymentRecord();
            pr.carNumber = carNumberArray[i];
            pr.serialNumber = serialArray[i];
            pr.duration = durationArray[i];
            pr.startTime = startTimeArray[i];
            pr.expiredTime = parkTimeArray[i];
            pr.paid = paidArray[i];
            pr.parkLocation = locationArray[i];

            records.add(pr);
        }

        return records;
    }

    PaymentAdapter adapter;

    /**
     * List adapter over the payment records; its rows are fixed when it is created, so new data
     * needs a new adapter, as showRecordList makes.
     */
    public class PaymentAdapter extends BaseAdapter {

        /**
         * The initializer runs during construction, so the joined strings must already be set by
         * the fetch task.
         */
        List<PaymentRecord> records = buildRecords();

        public PaymentRecord getRecord(int i) {
            return records.get(i);
        }

        public PaymentRecord getRecordAt(int position) {
            return records.get(position);
        }

        /**
         * The row count equals the number of car-number entries.
         */
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return getRecord(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position itself.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused, and a new one is inflated only when none is given. Every
            // text view is overwritten below, so no text remains from an earlier row.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_payment, parent, false);
            }

            TextView dateText = v.findViewById(R.id.dateText);
            TextView durationText = v.findViewById(R.id.durationText);
            TextView carText = v.findViewById(R.id.carText);
            TextView feeText = v.findViewById(R.id.feeText);
            TextView locationText = v.findViewById(R.id.locationText);
            PaymentRecord record = records.get(position);

            // The date column shows the value passed on as the expiry time.
            dateText.setText(record.expiredTime);
            durationText.setText(record.duration);
            feeText.setText(record.paid);
            carText.setText(record.carNumber);
            locationText.setText(record.parkLocation);

            return v;
        }

    }

    /**
     * Raw AsyncTask, so the parameters and the result are cast by hand. doInBackground runs
     * fetchRecords off the UI thread, and onPostExecute then runs showResult on the UI thread.
     */
    public class RecordFetchTask extends AsyncTask {

        Context context = null;
        /**
         * Set by fetchRecords on any failure; showResult checks it to choose the outcome.
         */
        Exception error = null;

        RecordFetchTask(Context c) {
            context = c;
        }

        /**
         * Posts the form, reads the reply and stores its fields into the fragment's shared
         * strings.
         */
        protected Boolean fetchRecords(String... requestParams) {

            try {

                URL url = new URL(testUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 s for reading and 15 s for connecting.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The parameters are encoded as "lang=0&app_web=AndroidSSP&..." and written as the
                // POST body, not added to the URL.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("id", phoneNumber)
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("test", "20");

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer =
                        new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // getOutputStream has already opened the connection, so this call has no further
                // effect.
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                String jsonText = "";

                // Reply lines are joined without line breaks; for any non-200 code the text stays
                // empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        jsonText = jsonText + inputLine;
                    }
                    in.close();
                }
                else {
                    jsonText = "";
                }
                urlConnection.disconnect();

                // the JSON object may be surrounded by other text
                int jsonStart = jsonText.indexOf("{");
                // Example: for "ok{\"a\":1}\n", indexOf gives 2 and lastIndexOf gives 8, so
                // substring(2, 9) is the object. With no braces, indexOf gives -1 and substring
                // throws, which ends in the catch.
                int jsonEnd = jsonText.lastIndexOf("}");
                String json = jsonText.substring(jsonStart, jsonEnd + 1);

                // getString throws if a key is missing; fields assigned before that key keep their
                // new values.
                JSONObject obj = new JSONObject(json);

                carNumbers = obj.getString("car_number_a");
                durations = obj.getString("duration_a");
                parkStartTimes = obj.getString("parktimestart_a");
                parkTimes = obj.getString("parktime_a");
                serialNumbers = obj.getString("sn_a");
                paidAmounts = obj.getString("paid_a");
                parkLocations = obj.getString("parklocation_a");
                status1 = obj.getString("stat1");
                status2 = obj.getString("stat2");

            } catch (Exception e) {
                // The exception is kept rather than rethrown, so it can be reported on the UI
                // thread.
                error = e;
            }
            // true is returned in every case, so only the error field tells failure from success.
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String[] param = (String[]) params;
            return fetchRecords(param);
        }

        /**
         * Chooses one of three outcomes: a network error toast, a no-records toast naming the
         * location, or the status lines and the record list.
         */
        protected void showResult(Boolean result) {

            // This local hides the fragment's message field, so the text loaded from preferences
            // is not changed.
            String message = "";

            showProgress(false);

            if (error != null) {
                Log.v("Flexi", "Error is " + error.getMessage());
                if (language == 0) {
                    message =
                            "Network error. Please check your internet connectivity.";
                }
                else if (language == 2) {
                    message =
                            "网络错误. 请检查您的互联网连接..";
                }
                else {
                    message =
                            "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.";
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            else if (parkTimes.length() < 3) {
                if (language == 0) {
                    message = "You do not have parking payment record at " + location;
                }
                else if (language == 2) {
                    message = "您没有停车付款记录在 " + location;
                }
                else {
                    message = "Anda tidak mempunyai rekod bayaran pakir di " + location;
                }

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            else {

                // status2 is shown only together with a non-empty status1.
                if (status1.length() > 0) {
                    infoLine1.setText(status1);
                    infoLine2.setText(status2);
                }

                showRecordList();
            }
        }
    }
}
