/*
 * Shows the user's parking compound payment records for one location in a list, and sends a
 * follow-up request when a row is tapped. On creation it reads the user id, language, server URL,
 * location and a derived secret from shared preferences, shows a spinner and starts a QueryTask
 * with request type "21". That task POSTs form fields to the stored URL on a background thread and
 * stores the JSON reply's comma-separated columns in fragment fields. Back on the UI thread it
 * either reports an error or builds the list through RecordAdapter. Tapping a row stores that
 * record's serial, sets the fragment's request type to "22" and runs a new QueryTask, whose
 * status, title and message reply appears as a dialog or toast.
 */
package my.com.welrora.smartselangorparking.payment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONObject;

import my.com.welrora.smartselangorparking.R;

public class PaymentHistoryFragment extends android.support.v4.app.Fragment {

    public String userId;
    public String title;
    public String message;
    /**
     * Picks the message language: 0 gives English, 2 gives Chinese, and any other value gives
     * Malay, as in the toasts below.
     */
    public int language;
    /**
     * Only assigned when a row is tapped; it is sent with every query, including the first list
     * request.
     */
    public String serial;
    public String testUrl;
    public String location;
    /**
     * QueryTask reads this field both to choose which reply keys to parse and as the "test"
     * request parameter, so it must be set before each task starts.
     */
    public String requestType;
    public String secret;
    public int retryLimit = 3;
    public int selectedIndex = 0;
    public boolean connected;

    private View progressView;
    private ListView listView;
    RecordAdapter recordAdapter;
    /**
     * QueryTask's background step writes these fields and showResult reads them after it ends; the
     * seven column strings are parallel, with one comma-separated entry per record.
     */
    String carNumbers,durations,parkStartTimes,parkTimes,serialNumbers,paidFlags,parkLocations,responseTitle,responseMessage,responseStatus,firstStat,secondStat;
    String[] carNumberArray;
    String[] durationArray;
    String[] parkStartArray;
    String[] parkTimeArray;
    String[] paidArray;
    String[] serialArray;
    String[] locationArray;

    public TextView  infoText1, infoText2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_history, container, false);

        infoText1 = view.findViewById(R.id.record_info1);
        infoText2 = view.findViewById(R.id.record_info2);

        listView = view.findViewById(R.id.listView1);
        progressView = view.findViewById(R.id.login_progress);

        infoText1.setText("");
        infoText2.setText("");
        // Preferences must load before the task starts, because its request uses the URL, id,
        // secret, location and language read there.
        loadPreferences();
        showProgress(true);
        requestType = "21";
        // Runs asynchronously; showResult hides the spinner when the task ends, whatever the
        // outcome.
        new QueryTask(getActivity(),requestType).execute(new String[]{""});

        // This check only warns, because the request above has already started; with no network
        // that request ends in the task's error toast.
        connected = isNetworkAvailable();
        if(!connected) {
            Toast toast = Toast.makeText(getActivity(), language == 0 ? "Network not available."
                    : (language == 2 ? "网络错误. 请检查您的互联网连接." : "Tiada rangkaian disambung."), Toast.LENGTH_SHORT);
            toast.show();
        }
        return view;
    }

    /**
     * The OK label uses the Chinese string only when language is 2, and the button just dismisses
     * the dialog.
     */
    public void showConfirmationDialog(Context context, String title, String textConfirm) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button dialogButton = dialog.findViewById(R.id.confirmOK);
        TextView dialogText = dialog.findViewById(R.id.confirmTextView);
        dialogText.setText(textConfirm);
        dialogButton.setText(context.getString(language == 2 ? R.string.OK_cn : R.string.OK));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false both when there is no active network and when one exists but is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void loadPreferences() {
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            // The stored phone gets a leading "6"; with no stored phone the id is just "6".
            userId = "6" + preferences.getString("phone", "");
            language = preferences.getInt("lang",0);
            message = preferences.getString("message","");
            title = preferences.getString("title","");
            testUrl = preferences.getString("testurl", "");
            location = preferences.getString("location","Selangor");

            // The secret is every fifth character of the stored value, in reverse order
            String hiddenKey = preferences.getString("hidden","");
            String inverseKey ="";
            for(int i=0; i<hiddenKey.length(); i++)
            {
                // Indexes 4, 9, 14 and so on are picked and each is prepended, so a stored
                // "abcdefghij" gives "je" and a secret of "6je".
                if (i % 5 == 4) {
                    inverseKey = hiddenKey.substring(i, i + 1) + inverseKey;
                }
            }
            secret = "6" + inverseKey;
        }
        catch (Exception e) {

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set at once so the spinner appears or disappears without waiting
                // for the fade; the end listener sets it again once the fade finishes.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
            catch (Exception e) {
                Log.v("Flexi","Exception in receipt loading icon");
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void populateRecords(){
        // Fills the column arrays; RecordAdapter's constructor then builds the rows again from the
        // same strings through buildRecords.
        carNumberArray = carNumbers.split(",", -1);
        durationArray = durations.split(",", -1);
        parkStartArray = parkStartTimes.split(",", -1);
        parkTimeArray = parkTimes.split(",", -1);
        paidArray =paidFlags.split(",", -1);
        serialArray = serialNumbers.split(",", -1);
        locationArray = parkLocations.split(",", -1);
        recordAdapter = new RecordAdapter();
        listView.setAdapter(recordAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                Record record = recordAdapter.getRecordAt(pos);
                showProgress(true);
                // The serial and the new request type go into fragment fields before the task
                // starts, because the task reads both from there.
                serial = record.serialNumber;
                requestType = "22";
                new QueryTask(getActivity(),requestType).execute(new String[]{""});
            }
        });
    }

    /**
     * The car number column sets the row count. Every other column needs at least as many entries,
     * or indexing throws ArrayIndexOutOfBoundsException. For example, "A,B" with durations "1"
     * fails at row 1. split keeps trailing empty entries, so "A,B," gives three rows, the last
     * with an empty car number.
     */
    public List<Record> buildRecords() {
        List<Record> records = new ArrayList<Record>();
        carNumberArray = carNumbers.split(",", -1);
        durationArray = durations.split(",", -1);
        parkStartArray = parkStartTimes.split(",", -1);
        parkTimeArray = parkTimes.split(",", -1);
        paidArray =paidFlags.split(",", -1);
        serialArray = serialNumbers.split(",", -1);
        locationArray = parkLocations.split(",", -1);

        for (int j = 0; j < carNumberArray.length; j++) {
            Record record = new Record();
            record.carNumber = carNumberArray[j];
            record.serialNumber = serialArray[j];
            record.duration = durationArray[j];
            record.startTime = parkStartArray[j];
            record.parkTime = parkTimeArray[j];
            record.paidStatus = paidArray[j];
            record.location = locationArray[j];

            records.add(record);
        }

        return records;
    }

    public class RecordAdapter extends BaseAdapter {

        /**
         * Built once in the constructor, so a new reply needs a new adapter, which populateRecords
         * creates.
         */
        List<Record> records;

        public RecordAdapter() {
            records = buildRecords();
        }

        public Record getRecordAt(int pos){
            return records.get(pos);
        }

        public Record getRecord(int index) {
            return records.get(index);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int index) {
            return getRecord(index);
        }

        @Override
        public long getItemId(int index) {
            // The row position doubles as its id.
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused, but its text views are looked up again on every call.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_compound, parent, false);
            }

            TextView dateText = view.findViewById(R.id.dateText);
            TextView durationText = view.findViewById(R.id.durationText);
            TextView carText = view.findViewById(R.id.carText);
            TextView feeText = view.findViewById(R.id.feeText);
            TextView locationText = view.findViewById(R.id.locationText);
            Record record = records.get(index);

            // Each row shows park time, duration, paid flag, car number and location; start time
            // and serial are kept but not displayed.
            dateText.setText(record.parkTime);
            durationText.setText(record.duration );
            feeText.setText(record.paidStatus);
            carText.setText(record.carNumber);
            locationText.setText(record.location);
            return view;
        }
    }

    public class Record {
        String carNumber;
        String duration;
        String parkTime;
        String startTime;
        String serialNumber;
        String paidStatus;
        String location;
    }

    /**
     * doInBackground runs fetchData off the UI thread, and onPostExecute passes its result to
     * showResult on the UI thread.
     */
    public class QueryTask extends AsyncTask {

        Context context = null;
        Exception exception = null;
        String requestType = "25";

        QueryTask (Context cx, String type) {
            context = cx;
            requestType = type;
        }

        protected Object doInBackground(Object[] result) {
            // The cast succeeds because execute is called with a String[], which becomes this
            // params array.
            return fetchData((String[])result);
        }
        protected void onPostExecute(Object result) {
            showResult((Boolean)result);
        }

        /**
         * Failures are not returned: any exception is kept in the exception field and the method
         * still returns true, so showResult decides by that field.
         */
        protected Boolean fetchData(String... strings) {

            try {
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // Reading waits up to 10 s and connecting up to 15 s before an exception ends the
                // request.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /*milliseconds*/);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The parameters go as a form-encoded POST body, and "test" carries the fragment's
                // request type rather than this task's own field.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("id",userId)
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("serial", serial)
                        .appendQueryParameter("test",PaymentHistoryFragment.this.requestType);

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
                String responseStr="";
                // On any other status code the body stays empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // Lines are joined without separators.
                        responseStr += line;
                    }
                    in.close();
                }
                conn.disconnect();

                // Only the text from the first '{' to the last '}' is parsed, so "x{"paid":"1"}y"
                // yields {"paid":"1"}. With an empty body both indexes are -1, substring(-1, 0)
                // throws, and the catch records that as an error.
                int startIn = responseStr.indexOf("{");
                int endIn = responseStr.lastIndexOf("}");
                JSONObject jsonResponse = new JSONObject(responseStr.substring(startIn, endIn + 1));

                // The list reply must hold all nine keys, because getString throws on a missing
                // one. Fields assigned before the failing key keep their new values.
                if (PaymentHistoryFragment.this.requestType.equals("21")) {
                    carNumbers = jsonResponse.getString("car_number");
                    durations = jsonResponse.getString("duration");
                    parkStartTimes = jsonResponse.getString("parktimestart");
                    parkTimes = jsonResponse.getString("parktime");
                    serialNumbers = jsonResponse.getString("sn");
                    paidFlags = jsonResponse.getString("paid");
                    parkLocations = jsonResponse.getString("parklocation");
                    firstStat = jsonResponse.getString("stat1");
                    secondStat = jsonResponse.getString("stat2");
                }
                else {
                    // Replies to a row tap must carry status, title and msg, or the request counts
                    // as an error.
                    responseStatus = jsonResponse.getString("status");
                    responseTitle = jsonResponse.getString("title");
                    responseMessage = jsonResponse.getString("msg");
                }
            }
            catch (Exception e) {
                exception = e;
            }
            return true;
        }

        protected void showResult (Boolean result) {
            // The spinner is hidden first, for errors and replies alike.
            showProgress(false);
            if (exception != null) {
                Log.v("Flexi", "Error is " + exception.getMessage());
                Toast toast = Toast.makeText(context,
                        language == 0 ?
                                "Network error. Please check your internet connectivity."
                                : (language == 2 ? "网络错误. 请检查您的互联网连接.."
                                : "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda."),
                        Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                if (PaymentHistoryFragment.this.requestType.equals("21")) {
                    // A park time column shorter than three characters counts as no records; for
                    // example "" or "a," triggers the toast, while "a,b" fills the list.
                    if (parkTimes.length() < 3) {
                        Toast toast = Toast.makeText(context,
                                language == 0 ? "You do not have compound payment record at " + location
                                        : (language == 2 ? "你没有罚票支付记录在 " + location
                                        : "Anda tidak mempunyai rekod bayaran kompaun di " + location),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The info lines change only when stat1 is not empty; otherwise they keep
                        // the blank text set in onCreateView.
                        if (firstStat.length() > 0) {
                            infoText1.setText(firstStat);
                            infoText2.setText(secondStat);
                        }
                        populateRecords();
                    }
                }
                else {
                    // A reply that comes after the screen is left is dropped.
                    if (!isAdded()) return;
                    // Any status other than "pass" shows the server's message as a short toast
                    // instead.
                    if (responseStatus.equals("pass")) {
                        showConfirmationDialog(getActivity(),responseTitle,responseMessage);
                    }
                    else {
                        Toast toast = Toast.makeText(getActivity(),responseMessage,Toast.LENGTH_SHORT);
                        toast.show();
                    }

                }
            }
        }
    }
}
