/*
 * Fetches a list of payment records from a server and shows them as list rows, and a tap on a row
 * asks the server about that one record. onCreateView loads stored preferences into fields and
 * then starts a HistoryTask of type "25". The task POSTs form fields to the stored URL and stores
 * the comma-separated JSON values on the fragment. handleResult then fills the two summary labels
 * and the list, or shows a toast. A row tap stores that row's serial and starts a type "31" task,
 * whose status, title and msg become a dialog or a toast.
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
import android.support.v4.app.Fragment;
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

public class PaymentHistoryFragment3 extends Fragment {


    String[] descriptionItems;
    HistoryAdapter adapter;
    private View progressView;
    private ListView listView;

    /**
     * Filled by loadPreferences and sent by HistoryTask as form fields; serial is set only by a
     * row tap, before a type "31" request.
     */
    public String testUrl, userId, secret, title, message, serial, location;
    public String requestType;
    public TextView recordInfo1, recordInfo2;
    /**
     * Picks the message text: 0 gives English, 2 gives Chinese, and any other value gives Malay.
     */
    public int language;
    public boolean connected;

    /**
     * Raw comma-separated values from a type "25" reply; each is split into the matching array
     * below, and item c of every array makes one row.
     */
    String loadTimes, paidAmounts, serialNumbers, balancesBefore, balancesAfter, descriptions, responseTitle, responseMsg, responseStatus;
    String summary1, summary2;
    public int maxRetries = 3;
    public int pageIndex = 0;
    String[] loadTimeList, paidList, serialList, balanceBeforeList, balanceAfterList;

    /**
     * Fades the progress view in or out with the platform's short animation time on API 13 and up,
     * and only switches its visibility on older versions.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try { int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                // Visibility is set before the fade so a fade-in can be seen; the end listener
                // sets it again once the alpha animation stops.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
            catch (Exception e) { Log.v("Flexi", "Exception in receipt loading icon"); }
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_history, container, false);
        recordInfo1 = rootView.findViewById(R.id.record_info1);
        recordInfo2 = rootView.findViewById(R.id.record_info2);
        listView = rootView.findViewById(R.id.listView1);
        progressView = rootView.findViewById(R.id.login_progress);
        recordInfo1.setText("");
        recordInfo2.setText("");
        // Must run before the task starts, because the task reads the URL, ids, secret and
        // language from these fields.
        loadPreferences();
        showProgress(true);
        requestType = "25";
        // The request starts whether or not a network is found; a failed connection comes back
        // through the task's error field and its toast.
        new HistoryTask(this.getActivity(), requestType).execute(new String[]{""});
        connected = isNetworkAvailable();
        if (!connected) {
            if(language == 0){ Toast.makeText(this.getActivity(), "Network not available.", Toast.LENGTH_SHORT).show(); }
            else if(language == 2){ Toast.makeText(this.getActivity(), "网络错误. 请检查您的互联网连接.", Toast.LENGTH_SHORT).show(); }
            else { Toast.makeText(this.getActivity(), "Tiada rangkaian disambung.", Toast.LENGTH_SHORT).show(); }
        }
        return rootView;
    }


    /**
     * Shows a dialog with the given title and text and one OK button that only dismisses it; the
     * button label is the Chinese string when language is 2.
     */
    public void showConfirmDialog (Context context, String title, String text)
    {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        final Button confirmOK = dialog.findViewById(R.id.confirmOK);
        final TextView confirmText = dialog.findViewById(R.id.confirmTextView);
        confirmText.setText(text);
        if(language == 2){ confirmOK.setText(context.getString(R.string.OK_cn)); } else { confirmOK.setText(context.getString(R.string.OK)); }
        confirmOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss();
            } });
        dialog.show();
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public void loadPreferences()
    {

        // Any exception ends loading early, and the fields not yet read keep their earlier values.
        try {
            SharedPreferences sharedPref = this.getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            // The stored phone gets a "6" prefix, so an empty phone gives "6".
            userId = "6" + sharedPref.getString("phone", "");
            language = sharedPref.getInt("lang", 0);
            message = sharedPref.getString("message", "");
            title = sharedPref.getString("title", "");
            testUrl = sharedPref.getString("testurl", "");
            location = sharedPref.getString("location", "Selangor");
            String pin = sharedPref.getString("hidden", "");
            String reversedPin = "";
            // Only characters at indexes 4, 9, 14 and so on are kept, each put in front of the
            // rest. For a 10-character value "abcdefghij" that gives "je", and the secret becomes
            // "6je".
            for (int i = 0; i < pin.length(); i++) { if(i%5==4) {reversedPin = pin.substring(i, i+1) + reversedPin; }}
            secret = "6" + reversedPin;
        }
        catch(Exception e) {}
    }


    /**
     * Builds a new adapter from the current raw strings, replaces the list's adapter and makes
     * each row tap send a type "31" request for that row's serial.
     */
    public void showRecords()
    {
        loadTimeList = loadTimes.split(",", -1);
        paidList = paidAmounts.split(",", -1);
        serialList = serialNumbers.split(",", -1);
        balanceBeforeList = balancesBefore.split(",", -1);
        balanceAfterList = balancesAfter.split(",", -1);
        descriptionItems = descriptions.split(",", -1);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used as an index into the adapter's records; getItemId
                // returns the position itself.
                PaymentRecord history = adapter.getRecordAt(position);
                showProgress(true);
                serial = history.serial;
                requestType = "31";
                // The task reads the serial field when it runs, so serial must be set before this
                // call.
                new HistoryTask(getActivity(), requestType).execute(new String[]{""});
            }
        });
    }


    /**
     * Makes a new list with one PaymentRecord per load-time item. For example, "t1,t2" with
     * matching lists of two gives two records.
     */
    public List<PaymentRecord> buildRecords()
    {
        List<PaymentRecord> list = new ArrayList<PaymentRecord>();
        loadTimeList = loadTimes.split(",", -1);
        paidList = paidAmounts.split(",", -1);
        serialList = serialNumbers.split(",", -1);
        balanceBeforeList = balancesBefore.split(",", -1);
        balanceAfterList = balancesAfter.split(",", -1);
        descriptionItems = descriptions.split(",", -1);
        // The loop length comes from the loadtime list, so every other list must have at least as
        // many items or indexing throws. split keeps trailing empty items, so "a,b," gives 3
        // entries, the last one empty.
        for (int c=0; c<loadTimeList.length; ++c) { PaymentRecord entry = new PaymentRecord();
            entry.serial = serialList[c];
            entry.loadTime = loadTimeList[c];
            entry.paid = paidList[c];
            entry.balanceBefore = balanceBeforeList[c];
            entry.balanceAfter = balanceAfterList[c];
            entry.description = descriptionItems[c];
            list.add(entry); }
        return list;
    }


    /* HistoryAdapter class is to populate item in table list */
    public class HistoryAdapter extends BaseAdapter {
        /**
         * Fixed when the adapter is built; later replies need a new adapter, which showRecords
         * makes.
         */
        List<PaymentRecord> records;
        HistoryAdapter() { records = buildRecords(); }
        public PaymentRecord getRecord(int position) { return (records.get(position)); }
        public PaymentRecord getRecordAt(int position) { return (records.get(position)); }
        public int getCount() { return records.size(); }
        public Object getItem(int position) { return getRecord(position); }
        public long getItemId(int position) { return position; }

        /**
         * Reuses the recycled row when one is given and inflates a new row only when it is null;
         * every text view is set again, so no old values remain.
         */
        public View getView (int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row ==null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.list_reload, parent, false); }
            TextView dateText = row.findViewById(R.id.dateText);
            TextView codeText = row.findViewById(R.id.codeText);
            TextView feeText = row.findViewById(R.id.feeText);
            TextView currentBalance = row.findViewById(R.id.currentBalance);
            TextView lastBalance = row.findViewById(R.id.lastBalance);
            TextView descText = row.findViewById(R.id.descText);
            PaymentRecord history = records.get(position);
            dateText.setText(history.loadTime);
            codeText.setText(history.serial);
            feeText.setText(history.paid);
            // The current-balance view shows the balance after the payment, and the last-balance
            // view shows the balance before it.
            currentBalance.setText(history.balanceAfter);
            lastBalance.setText(history.balanceBefore);
            descText.setText(history.description);
            return row;
        }

    }

    /**
     * Raw AsyncTask that sends one request. Type "25" asks for the record list, and any other type
     * asks about the one record in serial. The type also chooses which reply fields are read and
     * how handleResult reacts.
     */
    public class HistoryTask extends AsyncTask {
        Context context = null;
        String type = "25";
        Exception error;

        HistoryTask(Context context, String type) {
            error = null;
            this.context = context;
            this.type = type; }

        /**
         * Runs off the UI thread and writes its results into the fragment's fields; handleResult
         * reads them later on the UI thread.
         */
        protected Boolean doInBackground(String[] args)
        {
            HttpURLConnection conn = null;

            try
            {
                //Constructs a URL connection to the specified URL.
                //The connection is not established yet
                URL url = new URL(testUrl);
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The request type goes in the "test" field next to the language, user id, secret,
                // location and serial.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "AndroidSSP")
                        .appendQueryParameter("id", userId)
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("location", PaymentHistoryFragment3.this.location)
                        .appendQueryParameter("serial", serial)
                        .appendQueryParameter("test", type);

                // The encoded form string is sent as the POST body in UTF-8.
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                //Receive the response from the server
                int responseCode = conn.getResponseCode();
                String responseText = "";

                // Any status other than 200 leaves responseText empty, so the JSON step below
                // throws and the error path is taken.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); String line;
                    // Lines are joined with no separator, because only the JSON inside matters.
                    while ((line = reader.readLine()) != null) { responseText += line; }
                    reader.close();
                }
                conn.disconnect();

                // An empty or non-JSON response fails here and is reported as a network error
                int startIndex = responseText.indexOf("{");
                int endIndex = responseText.lastIndexOf("}");
                // Keeps the text from the first "{" to the last "}", so text around the object is
                // dropped; "ok {\"a\":1} end" gives {"a":1}.
                String json = responseText.substring(startIndex, endIndex + 1);
                JSONObject jObj = new JSONObject(json);

                // A list reply must have all eight keys; a missing key throws and the call counts
                // as an error.
                if(type.equals("25")){
                    loadTimes = jObj.getString("loadtime");
                    serialNumbers = jObj.getString("sn");
                    paidAmounts = jObj.getString("paid");
                    balancesBefore = jObj.getString("before");
                    balancesAfter = jObj.getString("after");
                    descriptions = jObj.getString("description");
                    summary1 = jObj.getString("stat1");
                    summary2 = jObj.getString("stat2");
                }
                else {
                    responseStatus = jObj.getString("status");
                    responseTitle = jObj.getString("title");
                    responseMsg = jObj.getString("msg");
                }
            } catch (Exception ex) {
                this.error = ex;
            }

            // Always true; success or failure is known only from the error field.
            return true;
        }


        /**
         * Hides the progress view first in every case, then shows an error toast, a single-record
         * reply or the list.
         */
        protected void handleResult(Boolean result) {
            showProgress(false);
            if (this.error != null) {
                Log.v("Flexi", "Error is " + this.error.getMessage());
                Toast toast = null;
                if(language == 0){ toast = Toast.makeText(context, "Network error. Please check your internet connectivity.", Toast.LENGTH_LONG); }
                else if(language == 2){ toast = Toast.makeText(context, "网络错误. 请检查您的互联网连接..", Toast.LENGTH_LONG); }
                else { toast = Toast.makeText(context, "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.", Toast.LENGTH_LONG); }
                toast.show(); }
            else if (!type.equals("25")) {
                // A reply that comes after the screen is left is dropped.
                if (!isAdded()) return;
                // Only the status "pass" gives the dialog; any other status shows the server's msg
                // as a short toast.
                if(responseStatus.equals("pass")) { showConfirmDialog(getActivity(), responseTitle, responseMsg); }
                else {
                    Toast toast = Toast.makeText(getActivity(), responseMsg, Toast.LENGTH_SHORT);
                    toast.show(); }
            }
            else {
                // A serial string shorter than three characters, such as "" or ",", is treated as
                // having no records, and a toast naming the location is shown instead.
                if(serialNumbers.length()>=3) {
                    // The summary labels change only when stat1 is not empty; the list is shown
                    // either way.
                    if(summary1.length()>0) {recordInfo1.setText(summary1); recordInfo2.setText(summary2);}
                    showRecords();
                }
                else {
                    String toastText;
                    if(language == 0){ toastText = "You do not have reload record at " + location; }
                    else if(language == 2){ toastText = "您没有加载预付费记录在 " + location; }
                    else { toastText = "Anda tidak mempunyai rekod tambah nilai di " + location; }
                    Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) { return doInBackground((String[]) params); }
        @Override
        protected void onPostExecute(Object result) { handleResult((Boolean) result); }

    }/* End HistoryTask */


    /**
     * Holds one row's values as the server's strings, shown without parsing or formatting.
     */
    public class PaymentRecord
    {
        String loadTime, paid, serial, balanceBefore, balanceAfter, description;
    }

}
