/*
 * Shows the councils it receives as parallel "::"-separated intent extras and routes the user to
 * the next screen once a council is picked. onCreate reads the extras, then the "FlexiKey"
 * preferences. With auto_login "yes" and a saved council id that matches an entry, it moves on at
 * once. Otherwise setupCouncilList fills the list and waits for a tap, or selects the council
 * straight away when there is only one. Every selection stores the choice, looks up the location
 * mode, opens ChooseLocationActivity, MainGatedActivity or MainActivity with all council strings
 * forwarded, and finishes. Back is intercepted so the user must choose.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChoosePBTActivity extends Activity {
    /**
     * Location of the council being selected; it must be set before resolveLocationMode, which
     * compares it against detectedPbts.
     */
    public String location;
    public TextView titleView;
    public String autoLogin;
    public String domainSuffix;
    public String flexiPath;
    /**
     * Each of these pbt strings holds one "::"-separated entry per council, and index i across all
     * of them describes the same council; they are forwarded unsplit to the next screen.
     */
    public String pbtIds;
    public String pbtDescription;
    public String pbtDomain;
    public String pbtLocation;
    public String pbtPicture;
    /**
     * The chosen* fields are written to preferences by saveSelection, so they must be assigned
     * before it is called.
     */
    public String chosenPicture;
    public String chosenPbt;
    public String pbtMessage;
    public String pbtTitle;
    public String pbtGreetPic;
    public String chosenGreetPic;
    public String title;
    public String phoneNumber;
    public String secret;
    public String message;
    String[] pbtIdArray;
    String[] pbtDescriptionArray;
    String[] pbtDomainArray;
    public int tapCount = 0;
    public int attemptCount = 0;
    /**
     * Read from preference "PbtDetect" (default "FLEXI PARKING") and parsed by
     * resolveLocationMode.
     */
    public String detectedPbts;
    /**
     * Picks the message language: 0 gives English, 2 gives Chinese, and any other value gives
     * Malay.
     */
    public int language;
    /**
     * "same" unless a detectedPbts entry matching location says otherwise; "diff" sends the user
     * to ChooseLocationActivity.
     */
    public String locationMode;
    CouncilAdapter adapter;
    String[] pbtLocationArray;
    String[] pbtPictureArray;
    String[] pbtMessageArray;
    String[] pbtTitleArray;
    String[] pbtGreetPicArray;

    /**
     * The arrays are split here and again by buildCouncils when the adapter is constructed, so the
     * pbt strings must already hold the intent values. The list and its click handler are set up
     * before the single-council check, so that case still builds a list before leaving.
     */
    public void setupCouncilList() {
        pbtIdArray = pbtIds.split("::");
        pbtDescriptionArray = pbtDescription.split("::");
        pbtDomainArray = pbtDomain.split("::");
        pbtLocationArray = pbtLocation.split("::");
        pbtPictureArray = pbtPicture.split("::");
        pbtMessageArray = pbtMessage.split("::");
        pbtTitleArray = pbtTitle.split("::");
        pbtGreetPicArray = pbtGreetPic.split("::");
        adapter = new CouncilAdapter();
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is also the index into the council list, because
                // buildCouncils keeps the order of the "::" entries.
                Council selectedCouncil = adapter.councilAt(position);
                chosenPicture = selectedCouncil.picture;
                chosenPbt = selectedCouncil.pbtId;
                chosenGreetPic = selectedCouncil.greetPicture;
                // saveSelection reads chosenPicture, chosenPbt and chosenGreetPic, which is why
                // they are assigned first.
                saveSelection(selectedCouncil.domain, selectedCouncil.location, selectedCouncil.message);
                location = selectedCouncil.location;
                resolveLocationMode();
                Intent intent;
                // A "diff" mode takes priority. Otherwise a location containing "PARKING" in any
                // letter case, such as "Flexi Parking", goes to MainGatedActivity. Any other
                // location goes to MainActivity after a confirmation toast.
                if (locationMode.equals("diff")) {
                    intent = new Intent(getApplicationContext(), ChooseLocationActivity.class);
                } else if (selectedCouncil.location.toUpperCase().contains("PARKING")) {
                    // lastLocation is cleared only on the two paths that skip
                    // ChooseLocationActivity.
                    clearLastLocation();
                    intent = new Intent(getApplicationContext(), MainGatedActivity.class);
                } else {
                    clearLastLocation();
                    if (language == 0)
                        Toast.makeText(getApplicationContext(), "You are now using SMART SELANGOR PARKING in " + chosenPbt, Toast.LENGTH_LONG).show();
                    else if (language == 2)
                        Toast.makeText(getApplicationContext(), "你选择了 " + chosenPbt + " 市议会", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getApplicationContext(), "Kini anda menggunakan SMART SELANGOR PARKING di " + chosenPbt, Toast.LENGTH_LONG).show();
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                }
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("language", language);
                intent.putExtra("title", selectedCouncil.title);
                intent.putExtra("message", selectedCouncil.message);
                intent.putExtra("message_pop", "");
                intent.putExtra("secret", secret);
                intent.putExtra("testurl", "https://" + selectedCouncil.domain + "." + domainSuffix + "/flexi/" + flexiPath);
                intent.putExtra("testurl3", flexiPath);
                intent.putExtra("testurl2", domainSuffix);
                intent.putExtra("location", selectedCouncil.location);
                // The full unsplit strings are passed on, not just the chosen council's values, so
                // the next screen receives the whole council list again.
                intent.putExtra("pbt", pbtIds);
                intent.putExtra("pbtDesc", pbtDescription);
                intent.putExtra("pbtDomain", pbtDomain);
                intent.putExtra("pbtLoc", pbtLocation);
                intent.putExtra("pbtPic", pbtPicture);
                intent.putExtra("pbtMsg", pbtMessage);
                intent.putExtra("pbtTitle", pbtTitle);
                intent.putExtra("pbtGreetPic", pbtGreetPic);
                // A manual tap always forwards "no", whereas the single-council path forwards the
                // autoLogin value it received.
                intent.putExtra("auto_login", "no");
                intent.putExtra("barcode", "");
                // finish() after startActivity keeps this chooser out of the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // Only one council available: select it directly
        if (pbtIdArray.length == 1) {
            // With a single id, the unsplit strings are used as that council's values.
            chosenPicture = pbtPicture;
            chosenPbt = pbtIds;
            chosenGreetPic = pbtGreetPic;
            saveSelection(pbtDomain, pbtLocation, pbtMessage);
            location = pbtLocation;
            resolveLocationMode();
            Intent intent;
            Log.v("Flexi", "3: " + pbtLocation);
            if (locationMode.equals("diff")) {
                intent = new Intent(getApplicationContext(), ChooseLocationActivity.class);
            } else if (pbtLocation.toUpperCase().contains("PARKING")) {
                clearLastLocation();
                intent = new Intent(getApplicationContext(), MainGatedActivity.class);
            } else {
                clearLastLocation();
                if (language == 0)
                    Toast.makeText(getApplicationContext(), "You are now using SMART SELANGOR PARKING in "+ chosenPbt, Toast.LENGTH_LONG).show();
                else if(language == 2)
                    Toast.makeText(getApplicationContext(), "你选择了 "+ chosenPbt + " 市议会", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(), "Kini anda menggunakan SMART SELANGOR PARKING di "+ chosenPbt, Toast.LENGTH_LONG).show();
                intent = new Intent(getApplicationContext(), MainActivity.class);
            }
            intent.putExtra("phone_number", phoneNumber);
            intent.putExtra("language", language);
            intent.putExtra("title", pbtTitle);
            intent.putExtra("message", pbtMessage);
            intent.putExtra("secret", secret);
            intent.putExtra("testurl", "https://" + pbtDomain + "." + domainSuffix + "/flexi/" + flexiPath);
            intent.putExtra("testurl3", flexiPath);
            intent.putExtra("testurl2", domainSuffix);
            intent.putExtra("location", pbtLocation);
            intent.putExtra("pbt", pbtIds);
            intent.putExtra("pbtDesc", pbtDescription);
            intent.putExtra("pbtDomain", pbtDomain);
            intent.putExtra("pbtLoc", pbtLocation);
            intent.putExtra("pbtPic", pbtPicture);
            intent.putExtra("pbtMsg", pbtMessage);
            intent.putExtra("pbtTitle", pbtTitle);
            intent.putExtra("pbtGreetPic", pbtGreetPic);
            intent.putExtra("auto_login", autoLogin);
            intent.putExtra("barcode", "");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * One council's values, each taken from the same index of the split pbt strings.
     */
    public class Council {
        String pbtId, pbtDescription, domain, location, picture, message, title, greetPicture;
    }

    /**
     * Loops over the number of ids, so every other pbt string must have at least as many "::"
     * entries, or indexing throws. For example, ids "A::B" with domains "a::b" give two councils,
     * (A, a) and (B, b).
     */
    public List<Council> buildCouncils() {
        List<Council> buildingCouncils = new ArrayList<>();
        pbtIdArray = pbtIds.split("::");
        pbtDescriptionArray = pbtDescription.split("::");
        pbtDomainArray = pbtDomain.split("::");
        pbtLocationArray = pbtLocation.split("::");
        pbtPictureArray = pbtPicture.split("::");
        pbtMessageArray = pbtMessage.split("::");
        pbtTitleArray = pbtTitle.split("::");
        pbtGreetPicArray = pbtGreetPic.split("::");
        Council councilDetail;
        for(int pidx = 0; pidx < pbtIdArray.length; pidx++) {
            councilDetail = new Council();
            councilDetail.pbtId = pbtIdArray[pidx];
            councilDetail.pbtDescription = pbtDescriptionArray[pidx];
            councilDetail.domain = pbtDomainArray[pidx];
            councilDetail.location = pbtLocationArray[pidx];
            councilDetail.picture = pbtPictureArray[pidx];
            councilDetail.message = pbtMessageArray[pidx];
            councilDetail.title = pbtTitleArray[pidx];
            councilDetail.greetPicture = pbtGreetPicArray[pidx];
            buildingCouncils.add(councilDetail);
        }
        return buildingCouncils;
    }

    /**
     * The councils field is filled by buildCouncils while the adapter is being constructed, so it
     * reflects the pbt strings at that moment.
     */
    public class CouncilAdapter extends BaseAdapter {
        List<Council> councils = buildCouncils();
        public Council getCouncil(int position) {
            return councils.get(position);
        }
        public Council councilAt(int position) {
            return councils.get(position);
        }

        public CouncilAdapter() {

        }
        @Override
        public int getCount() {
            return councils.size();
        }

        @Override
        public Object getItem(int position) {
            return getCouncil(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, matching councilAt(position) in the click
            // handler.
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is supplied;
            // every field is then overwritten for the current position.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_councils, parent, false);
            }
            TextView nameText = (TextView)view.findViewById(R.id.nameText);
            TextView descriptionText = (TextView)view.findViewById(R.id.descriptionText);
            ImageView councilLogo = (ImageView)view.findViewById(R.id.councilLogo);
            Council council = councils.get(position);
            nameText.setText(council.pbtId);
            descriptionText.setText(council.pbtDescription);
            // Picasso loads the council's picture URL into the logo asynchronously.
            Picasso.with(getApplicationContext()).load(council.picture).into(councilLogo);
            return view;
        }
    }

    private ProgressDialog progressDialog;
    private ListView listView;

    /**
     * Takes a View so it can serve as a click handler; it ends in onBackPressed, which only shows
     * a toast.
     */
    public void backClicked(View vw) {
        onBackPressed();
    }

    /**
     * Stores the selection in "FlexiKey". It writes the chosen* fields and builds the testurl in
     * the same format used for the intent extra. commit() writes synchronously before the next
     * screen starts.
     */
    public void saveSelection(String domain, String location, String message) {
        try {
            SharedPreferences prefs = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PbtPicChosen", chosenPicture);
            editor.putString("PbtChosen", chosenPbt);
            editor.putString("PbtGreetPicChosen", chosenGreetPic);
            editor.putString("testurl", "https://" + domain + "." + domainSuffix + "/flexi/" + flexiPath);
            editor.putString("location", location);
            editor.putString("message", message);
            editor.commit();
        }
        catch (Exception e) {
        }
    }

    // Entries are separated by "::"; the first comma-separated part of each is "location=mode"
    public void resolveLocationMode() {
        // Example: with detectedPbts "SHAH ALAM=diff,x::KLANG=same" and location "shah alam", the
        // first entry matches regardless of case and locationMode becomes "diff". With no matching
        // entry the mode stays "same".
        String[] detectedPbtArray = detectedPbts.split("::");
        String[] detectedPbtParts;
        locationMode = "same";
        for (int i = 0; i < detectedPbtArray.length; i++) {
            detectedPbtParts = detectedPbtArray[i].split(",");
            String[] pbtAndMode = detectedPbtParts[0].split("=");
            String pbtNow = pbtAndMode[0];
            if (pbtNow.toUpperCase().equals(location.toUpperCase())) {
                locationMode = pbtAndMode[1];
                break;
            }
        }
    }

    /**
     * Resets lastLocation to an empty string.
     */
    public void clearLastLocation() {

        try {
            SharedPreferences prefs = getSharedPreferences ("FlexiKey",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastLocation","");
            editor.commit();
        }
        catch (Exception e) {

        }
    }

    /**
     * An empty chosenPbt means no council was saved before, which makes onCreate skip the
     * auto-login path.
     */
    public void loadPreferences() {
        try {
            SharedPreferences preferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            chosenPbt = preferences.getString("PbtChosen","");
            detectedPbts = preferences.getString("PbtDetect","FLEXI PARKING");
            location = preferences.getString("location","FLEXI PARKING");
        }
        catch (Exception e) {
            Log.v("Flexi","Choose PBT Readlog error: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Never calls super, so the back key shows a reminder instead of leaving the screen.
        if (language == 0)
            Toast.makeText(getApplicationContext(), "Please select a council", Toast.LENGTH_LONG).show();
        else if(language == 2)
            Toast.makeText(getApplicationContext(), "请选择市议会", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(), "Sila pilih PBT", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_council);
        progressDialog = new ProgressDialog(this);
        Bundle extras = getIntent().getExtras();
        // The extra keys read here are the same ones this screen sends on, so the council strings
        // can pass back and forth between screens unchanged.
        if (extras != null) {
            phoneNumber =  extras.getString("phone_number");
            language = extras.getInt("language");
            secret =  extras.getString("secret");
            title =  extras.getString("title");
            message =  extras.getString("message");
            domainSuffix = extras.getString("testurl2");
            flexiPath = extras.getString("testurl3");
            pbtIds = extras.getString("pbt");
            pbtDescription = extras.getString("pbtDesc");
            pbtDomain = extras.getString("pbtDomain");
            pbtLocation = extras.getString("pbtLoc");
            pbtPicture = extras.getString("pbtPic");
            pbtMessage = extras.getString("pbtMsg");
            pbtTitle = extras.getString("pbtTitle");
            pbtGreetPic = extras.getString("pbtGreetPic");
            autoLogin = extras.getString("auto_login");
        }
        // Runs after the extras are read and replaces chosenPbt and location with the saved
        // values.
        loadPreferences();
        Log.v("Flexi", "pbtChosen = " + chosenPbt);
        // A missing auto_login extra is treated as "no".
        if (autoLogin == null)
            autoLogin = "no";
        // Auto-login: reuse the previously chosen council
        if (autoLogin.equals("yes")) {
            // The match is exact and case-sensitive. If no id matches, the loop ends and the
            // normal list below is shown.
            if (!chosenPbt.equals("")) {
                pbtIdArray = pbtIds.split("::");
                pbtDescriptionArray = pbtDescription.split("::");
                pbtDomainArray = pbtDomain.split("::");
                pbtLocationArray = pbtLocation.split("::");
                pbtPictureArray = pbtPicture.split("::");
                pbtMessageArray = pbtMessage.split("::");
                pbtTitleArray = pbtTitle.split("::");
                pbtGreetPicArray = pbtGreetPic.split("::");
                for (int i = 0; i < pbtIdArray.length; i++) {
                    if (chosenPbt.equals(pbtIdArray[i])) {
                        chosenPicture = pbtPictureArray[i];
                        chosenPbt = pbtIdArray[i];
                        chosenGreetPic = pbtGreetPicArray[i];
                        saveSelection(pbtDomainArray[i], pbtLocationArray[i], pbtMessageArray[i]);
                        location = pbtLocationArray[i];
                        resolveLocationMode();
                        Intent intent;
                        if (locationMode.equals("diff")) {
                            intent = new Intent(getApplicationContext(), ChooseLocationActivity.class);
                        } else if (location.toUpperCase().contains("PARKING")) {
                            clearLastLocation();
                            intent = new Intent(getApplicationContext(), MainGatedActivity.class);
                        } else {
                            clearLastLocation();
                            if (language == 0)
                                Toast.makeText(getApplicationContext(), "You are now using SMART SELANGOR PARKING in "+ chosenPbt, Toast.LENGTH_LONG).show();
                            else if(language == 2)
                                Toast.makeText(getApplicationContext(), "自动选择 "+ chosenPbt + " 市议会", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "Kini anda menggunakan SMART SELANGOR PARKING di "+ chosenPbt, Toast.LENGTH_LONG).show();
                            intent = new Intent(getApplicationContext(), MainActivity.class);
                        }
                        intent.putExtra("phone_number", phoneNumber);
                        intent.putExtra("language", language);
                        intent.putExtra("title", pbtTitleArray[i]);
                        intent.putExtra("message", pbtMessageArray[i]);
                        intent.putExtra("message_pop", "");
                        intent.putExtra("secret", secret);
                        intent.putExtra("testurl", "https://" + pbtDomainArray[i] + "." + domainSuffix + "/flexi/" + flexiPath);
                        intent.putExtra("testurl3", flexiPath);
                        intent.putExtra("testurl2", domainSuffix);
                        intent.putExtra("pbt", pbtIds);
                        intent.putExtra("pbtDesc", pbtDescription);
                        intent.putExtra("pbtDomain", pbtDomain);
                        intent.putExtra("pbtLoc", pbtLocation);
                        intent.putExtra("pbtPic", pbtPicture);
                        intent.putExtra("pbtMsg", pbtMessage);
                        intent.putExtra("pbtTitle", pbtTitle);
                        intent.putExtra("pbtGreetPic", pbtGreetPic);
                        intent.putExtra("location", pbtLocationArray[i]);
                        intent.putExtra("auto_login", autoLogin);
                        intent.putExtra("barcode", "");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // finish() does not end onCreate, so return here: the list setup below
                        // would open the single council's screen a second time.
                        finish();
                        return;
                    }
                }
            }
        }
        // The screen title follows the same language choice as the toasts.
        titleView = (TextView)findViewById(R.id.titleText);
        if (language == 0)
            titleView.setText("Select Council");
        else if (language == 2)
            titleView.setText("选择市议会");
        else
            titleView.setText("Pilih PBT");
        setupCouncilList();
    }
}
