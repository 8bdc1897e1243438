/*
 * Lists parking locations with their rates, fetched from a server. On view creation it loads
 * stored settings from shared preferences, shows a progress spinner and starts LocationFetchTask.
 * The task posts a form to the stored URL on a background thread and parses a JSON object out of
 * the reply. Back on the main thread, the task hides the spinner and then either toasts an error
 * or, for request type "21", turns the "::"-separated location and rate strings into rows through
 * LocationAdapter. Results pass from the background thread to the UI through the fragment's
 * fields, and are read in onPostExecute after doInBackground has set them.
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

public class LocationFragment extends Fragment {

    private ListView listView;
    LocationAdapter adapter;
    /**
     * Raw "::"-separated strings from the "location" and "rate" keys of the last type "21" reply.
     * The names and rates arrays hold their split parts, and row i pairs names[i] with rates[i].
     */
    String locationsJson;
    String ratesJson;
    String[] names;
    String[] rates;

    public String version = "4.6";

    private View progressView;

    public String userId;
    public int language;
    public int tabCount = 3;
    public String requestType;
    public String message;
    public String title;
    public String testUrl;
    public String location;
    public String secret;
    public boolean connected;
    public String serial;

    public int position = 0;

    /**
     * Set only when the request type is not "21". They are then shown by onPostExecute, either in
     * a dialog or a toast.
     */
    String responseTitle, responseMessage;
    String status;

    /**
     * Sets visibility at once, then animates alpha to 1 or 0 over the platform's short duration.
     * The end listener applies the visibility again, so a hidden spinner ends as GONE after its
     * fade.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            // getResources throws when the fragment is no longer attached. In that case the catch
            // logs the exception and the spinner keeps its current state.
            try {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } catch(Exception e){
                Log.v("Flexi", "Exception in receipt loading icon");
            }

        } else {

            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_parking_locations, container, false);

        listView = (ListView)rootView.findViewById(R.id.listView1);

        progressView = rootView.findViewById(R.id.login_progress);

        // Must run before the task starts, because doInBackground reads testUrl, userId, secret
        // and location from the fields set there.
        loadPreferences();

        showProgress(true);

        // "21" asks for the location and rate lists. Both the task and onPostExecute test the
        // fragment's field, not the task's own copy, to decide how to parse and show the reply.
        requestType = "21";

        LocationFetchTask fetchTask = new LocationFetchTask(getActivity(), requestType);
        fetchTask.execute("");

        // The check comes after the task has already started, so it does not hold the request
        // back. An offline device sees this toast and then the task's own error toast once the
        // connection fails.
        connected = isNetworkAvailable();

        if (!connected) {

            if (language == 0) {
                Toast.makeText(getActivity(), "Network not available.",
                        Toast.LENGTH_SHORT).show();
            }
            else if (language == 2){
                Toast.makeText(getActivity(), "网络错误. 请检查您的互联网连接.",
                        Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getActivity(), "Tiada rangkaian disambung.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        return rootView;
    }

    /**
     * Only language 2 gets the OK_cn label; every other code, including those that pick _bm text
     * elsewhere, gets the plain OK label. Tapping the button just dismisses the dialog.
     */
    public void showDialog(Context context, String title, String message){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);

        final Button button = (Button)dialog.findViewById(R.id.confirmOK);
        TextView text = (TextView)dialog.findViewById(R.id.confirmTextView);
        text.setText(message);
        String ok;
        if (language == 2){
            ok = context.getString(R.string.OK_cn);
        }
        else {
            ok = context.getString(R.string.OK);
        }
        button.setText(ok);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * True only when there is an active network and it reports itself connected. getActivity must
     * be non-null when this is called.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Outcome reaches onPostExecute through the error field and the fragment's fields, not through
     * the Boolean result, which doInBackground returns as true on every path.
     */
    public class LocationFetchTask extends AsyncTask<String, Void, Boolean> {

        Context context = null;
        String requestType = "21";
        Exception error = null;

        LocationFetchTask(Context context, String requestType){
            this.context = context;
            this.requestType = requestType;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Runs first so the spinner clears on both the error and success paths.
            showProgress(false);

            // Non-null when any step in doInBackground threw. This includes a missing JSON key or
            // a non-200 reply, since either leaves nothing to parse.
            if (error != null){

                Log.v("Flexi", "Error is " + error.getMessage());

                if (language == 0) {
                    Toast.makeText(context, "Network error. Please check your internet connectivity.",
                            Toast.LENGTH_LONG).show();
                }
                else if (language == 2){
                    Toast.makeText(context, "网络错误. 请检查您的互联网连接..",
                            Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(context, "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.",
                            Toast.LENGTH_LONG).show();
                }

            }

            else {
                // For type "21" the rows are built. Otherwise a "pass" status opens a dialog with
                // the server's title and message, and any other status toasts the message.
                if (LocationFragment.this.requestType.equals("21")) {
                    showLocations();
                }
                else if(status.equals("pass")){
                    showDialog(getActivity(), responseTitle, responseMessage);
                }
                else {
                    Toast.makeText(getActivity(), responseMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                // Send post data request
                URL url = new URL(testUrl);
                HttpURLConnection conn = (HttpURLConnection)
                        url.openConnection();
                // A 10-second read timeout and a 15-second connect timeout. Either one expiring
                // throws, and the exception is stored in error.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The parameters are form-encoded into the POST body, not the URL, and "test"
                // carries the request type.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lang", String.valueOf(language))
                        .appendQueryParameter("app_web", "Android")
                        .appendQueryParameter("id", userId)	// user id from phone number
                        .appendQueryParameter("secret", secret)
                        .appendQueryParameter("location", location)
                        .appendQueryParameter("serial", serial)
                        .appendQueryParameter("test", requestType);

                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                // Only a 200 reply has its body read. Its lines are joined without separators, and
                // any other status leaves result empty.
                int response = conn.getResponseCode();
                String line;
                String result = "";

                if (response == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    while ((line=br.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    br.close();
                }
                conn.disconnect();

                // An empty response fails here and is reported as a network error
                int beginIndex = result.indexOf("{");
                // Cutting from the first "{" to the last "}" drops any text around the JSON. For
                // example, abc{"status":"pass"}xyz parses as {"status":"pass"}.
                int lastIndex = result.lastIndexOf("}");

                JSONObject object = new JSONObject(result.substring(beginIndex, lastIndex + 1));

                // getString throws JSONException when a key is absent. The catch below turns that
                // into the same network-error toast.
                if (LocationFragment.this.requestType.equals("21")) {
                    locationsJson = object.getString("location");
                    ratesJson = object.getString("rate");
                }

                else{
                    status = object.getString("status");
                    responseTitle = object.getString("title");
                    responseMessage = object.getString("msg");
                }

            }
            catch (Exception e) {
                // Keeping the exception is the only failure signal, since the method still returns
                // true.
                error = e;
                Log.v("Flexi", "Error: " + e);
            }

            return true;
        }
    }

    /**
     * Reads the "FlexiKey" preferences into fields and uses defaults for missing keys. Because the
     * catch is empty, an exception part-way leaves every later field at its previous value.
     */
    public void loadPreferences(){
        try{
            SharedPreferences prefs = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            String rawId = prefs.getString("phone", "");

            // The stored phone value gets a "6" prefix, so a stored "123" becomes "6123".
            userId = "6" + rawId;
            language = prefs.getInt("lang", 0);
            message = prefs.getString("message", "");
            title = prefs.getString("title", "");
            testUrl = prefs.getString("testurl", "");
            location = prefs.getString("location", "Selangor");

            String rawHidden = prefs.getString("hidden","");

            // Every fifth character, in reverse order
            String hidden = "";
            // For a 10-character value, indexes 4 and 9 are kept, and the result is character 9
            // followed by character 4.
            for (int i = 0; i < rawHidden.length(); i++){
                if (i % 5 == 4){
                    hidden = rawHidden.substring(i, i + 1) + hidden;
                }
            }

            secret = "6" + hidden;

        }catch(Exception e){}
    }

    /**
     * The LocationAdapter constructor runs parseLocations, which splits the same strings again
     * into these fields. The rows therefore come from that second split, where rates keeps
     * trailing empty entries.
     */
    public void showLocations(){
        names = locationsJson.split("::");
        rates = ratesJson.split("::");

        adapter = new LocationAdapter();
        listView.setAdapter(adapter);
    }

    public List<LocationItem> parseLocations(){

        List<LocationItem> result = new ArrayList<LocationItem>();

        Log.v("Flexi", "Json Location: " + locationsJson);

        names = locationsJson.split("::");
        // The limit -1 keeps an empty last rate, so each name still has its rate.
        rates = ratesJson.split("::", -1);

        // The loop runs over names, so rates needs at least as many fields or rates[i] throws. For
        // example, "A::B" with "1::" gives rows A with rate 1 and B with an empty rate.
        for (int i = 0; i < names.length; i++){
            LocationItem item = new LocationItem();
            item.name = names[i];
            item.rate = rates[i];

            result.add(item);
        }

        return result;
    }

    /**
     * Builds its row list once, in the constructor. New data needs a new adapter, which
     * showLocations creates on each call.
     */
    public class LocationAdapter extends BaseAdapter {

        List<LocationItem> locations;

        public LocationAdapter(){
            locations = parseLocations();
        }

        public LocationItem getLocation(int position){
            return locations.get(position);
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return getLocation(position);
        }

        @Override
        public long getItemId(int position) {

            // The position doubles as the id, so ids are not kept stable across data changes.
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // ListView hands back recycled rows, so a view is inflated only when none is offered.
            // Both texts are set on every call so a reused row never shows old values.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_locations, parent, false);
            }

            TextView description = (TextView) convertView.findViewById(R.id.descriptionText);
            TextView name = (TextView) convertView.findViewById(R.id.nameText);

            LocationItem item = locations.get(position);

            description.setText(item.rate);
            name.setText(item.name);

            return convertView;
        }

    }

    /**
     * One row's data: the name and rate text, taken unchanged from the split strings.
     */
    public class LocationItem{
        String name;
        String rate;
    }

}
