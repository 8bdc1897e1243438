/*
 * Shows the receipt screen, a navigation-drawer activity that takes session values from its
 * launching intent and council data from the "FlexiKey" shared preferences. It hosts a tabbed
 * fragment and sends drawer and toolbar choices on to other screens. onCreate calls
 * loadPreferences before it builds the drawer header, because the header shows the user name that
 * comes from preferences. Each later navigation repacks the phone number, language, secret, title,
 * message, test URL and location extras so the next screen receives the session. Language code 0
 * selects the English strings, 2 selects the _cn resources, and any other value uses the _bm
 * resources.
 */
package my.com.welrora.smartselangorparking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment;
import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment2;
import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment3;
import my.com.welrora.smartselangorparking.payment.TabbedFragment;

public class ReceiptActivity extends AppCompatActivity
{
    /**
     * The session fields (phoneNumber, secret, message, title, testUrl, location, messagePop) are
     * filled from intent extras in onCreate. The pbt*, concessionPic, compoundNumber, userName and
     * appLink fields are filled from preferences by loadPreferences.
     */
    public String testUrl,phoneNumber,secret,message,title,messagePop,location,pbtChosen,pbt,pbtDesc,pbtLoc,pbtTitle,pbtMsg,compoundNumber,pbtPic,pbtPicChosen,pbtGreetPic,pbtGreetPicChosen,concessionPic,pbtDomain,userName,appLink;
    private FragmentManager fragmentManager;
    private Fragment currentFragment =null;
    public int language;
    public boolean isReady=true;
    public String picServerFolder;

    /**
     * Each getString returns the given default when the key is absent. If an exception occurs, it
     * is only logged, and any field not yet reached keeps its earlier value. The method runs again
     * on back press and on switchCouncil, so values that other screens saved are read fresh each
     * time.
     */
    public void loadPreferences()
    {
        try
        {
            SharedPreferences sharedPreferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            picServerFolder = sharedPreferences.getString("strPicServer_folder", "http://");
            compoundNumber = sharedPreferences.getString("compound_number", "");
            // The fallback is whatever phoneNumber holds when this line runs. In onCreate this
            // call comes before the extras are read.
            userName = sharedPreferences.getString("name", phoneNumber);
            appLink = sharedPreferences.getString("appLink","https://www.app-vendor.example");

            //selected PBT
            pbtPicChosen = sharedPreferences.getString("PbtPicChosen","https://www.vendor.example/images/logo.png");
            pbtGreetPicChosen = sharedPreferences.getString("PbtGreetPicChosen","https://www.vendor.example/images/logo.png");
            pbtChosen = sharedPreferences.getString("PbtChosen","SMART SELANGOR PARKING");

            //all PBT
            pbt = sharedPreferences.getString("PBT", "Majlis Perbandaran Sepang::Majlis Bandaraya Shah Alam");
            pbtDesc = sharedPreferences.getString("PBTdesc", "Sepang, Selangor::Shah Alam, Selangor");
            pbtDomain = sharedPreferences.getString("PbtDomain","sepang::mbsa");
            pbtLoc = sharedPreferences.getString("PbtLoc", "Sepang::Shah Alam");
            pbtPic = sharedPreferences.getString("PbtPic", "https://www.vendor.example/images/sepang.png::https://www.vendor.example/images/shahalam.png");
            concessionPic = sharedPreferences.getString("concessionPic","https://www.vendor.example/images/logo.png::https://www.vendor.example/images/logo.png");
            pbtMsg = sharedPreferences.getString("PbtMsg", "Sepang::Shah Alam");
            pbtTitle = sharedPreferences.getString("PbtTitle", "Sepang::Shah Alam");
            pbtGreetPic = sharedPreferences.getString("PbtGreetPic", "https://www.vendor.example/images/logo.png::https://www.vendor.example/images/logo.png");
        }
        catch (Exception e)
        {
            Log.v("Flexi", "Readlog error: " + e.getMessage());
        }

    }

    /**
     * Reloads preferences first, so the council lists sent to the chooser are current rather than
     * the values from onCreate.
     */
    public void switchCouncil()
    {
        loadPreferences();

        try
        {
            Intent intent;
            // A non-empty council list opens ChoosePBTActivity. An empty one reopens this screen
            // with the current session extras instead.
            if (pbt.length() > 0)
            {
                intent = new Intent(getApplicationContext(), ChoosePBTActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("language", language);
                intent.putExtra("secret", secret);
                intent.putExtra("message", "");
                intent.putExtra("title", "");
                // The chooser receives fixed testurl3 and testurl2 values here, not this screen's
                // testUrl.
                intent.putExtra("testurl3", "main.php");
                intent.putExtra("testurl2", "vendor.example");
                intent.putExtra("pbt", pbt);
                intent.putExtra("pbtDesc", pbtDesc);
                intent.putExtra("pbtDomain", pbtDomain);
                intent.putExtra("pbtLoc", pbtLoc);
                intent.putExtra("pbtPic", pbtPic);
                intent.putExtra("pbtGreetPic", pbtGreetPic);
                intent.putExtra("concessionPic", concessionPic);
                intent.putExtra("pbtMsg", pbtMsg);
                intent.putExtra("pbtTitle", pbtTitle);
                // CLEAR_TOP removes any activities above an existing chooser instance in the task,
                // so repeated switches do not stack screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            }
            else
            {
                intent = new Intent(getApplicationContext(), ReceiptActivity.class);
                intent.putExtra("phone_number", phoneNumber);
                intent.putExtra("language", language);
                intent.putExtra("secret", secret);
                intent.putExtra("title", title);
                intent.putExtra("message", message);
                intent.putExtra("testurl", testUrl);
                intent.putExtra("location", location);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            }
            // Any exception while building or starting either intent lands in the catch below and
            // shows a toast.
            startActivity(intent);
        }
        catch (Exception e)
        {

            // The toast text follows the same language rule as the rest of the screen. Code 2 gets
            // the Chinese message, and every other code gets the English text.
            if(language == 0)
                Toast.makeText(getApplicationContext(), "Network not available. Not able to change council.", Toast.LENGTH_LONG).show();
            else if (language == 2)
                Toast.makeText(getApplicationContext(), "网络不可用 不能改变议会.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getApplicationContext(), "Network not available. Not able to change council.", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Only logs the request code, result code and "code" extra, then defers to the default
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v("Flexi", "Main request code:" +requestCode);
        Log.v("Flexi", "Main result code:" +resultCode);
        Log.v("Flexi", "Main data:" +data.getStringExtra("code"));

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The first back press opens the drawer. A back press while the drawer is open leaves for
     * MainActivity, so leaving takes two presses from the plain screen.
     */
    @Override
    public void onBackPressed()
    {
        loadPreferences();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START))
        {
            // Title is sent empty here, while the other session values are passed through
            // unchanged.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("phone_number",phoneNumber);
            intent.putExtra("language",language);
            intent.putExtra("secret",secret);
            intent.putExtra("title", "");
            intent.putExtra("message", message);
            intent.putExtra("testurl", testUrl);
            intent.putExtra("location", location);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // finish is called after startActivity so this receipt screen is not left under
            // MainActivity.
            finish();
        }
        else
        {
            drawer.openDrawer(Gravity.START);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        // Locks the screen to portrait; the activity may be recreated once if the device is held
        // in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        loadPreferences();

        //get data from intent
        Bundle bundle;
        bundle = getIntent().getExtras();

        // Without extras, every session field stays null, and later calls such as
        // location.toUpperCase() depend on location being set.
        if (bundle != null)
        {
            phoneNumber = bundle.getString("phone_number");
            language = bundle.getInt("language");
            secret = bundle.getString("secret");
            message = bundle.getString("message");
            messagePop = bundle.getString("message_pop");
            title = bundle.getString("title");
            testUrl = bundle.getString("testurl");
            location = bundle.getString("location");
        }

        // Builds the action bar title by the language rule. For example, language 1 falls to the
        // else branch and uses receipt_title_bm.
        String str="";
        if (language==0)
            str += getString(R.string.receipt_title);
        else if (language==2)
            str += getString(R.string.receipt_title_cn);
        else
            str += getString(R.string.receipt_title_bm);

        getSupportActionBar().setTitle(str);

        //fragments
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // commit only schedules the transaction. Setting the arguments on this same TabbedFragment
        // instance just afterwards therefore still happens before it is attached.
        currentFragment = new TabbedFragment();
        transaction.add(R.id.main_container_wrapper, currentFragment);
        transaction.commit();

        // One bundle carries the session values and is shared by all four fragment instances
        // created here.
        Bundle bun = new Bundle();
        bun.putString("phone_number", phoneNumber);
        bun.putInt("language", language);
        bun.putString("secret", secret);
        bun.putString("title", title);
        bun.putString("message", message);
        bun.putString("testurl", testUrl);
        bun.putString("location", location);

        currentFragment.setArguments(bun);

        // currentFragment is reassigned three more times, each time receiving the same bundle. It
        // ends as the PaymentHistoryFragment instance.
        currentFragment = new PaymentHistoryFragment2();
        currentFragment.setArguments(bun);

        currentFragment = new PaymentHistoryFragment3();
        currentFragment.setArguments(bun);

        currentFragment = new PaymentHistoryFragment();
        currentFragment.setArguments(bun);



        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The header is inflated in code, and its profile name shows userName from preferences.
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_flexi);
        TextView navUsername = (TextView) headerView.findViewById(R.id.profile_name);
        navUsername.setText(userName);

        Menu menu = navigationView.getMenu();
        final MenuItem nav_council = menu.findItem(R.id.nav_council);
        final MenuItem nav_parking = menu.findItem(R.id.nav_parking);
        final MenuItem nav_transfer = menu.findItem(R.id.nav_transfer);
        final MenuItem nav_receipt = menu.findItem(R.id.nav_receipts);
        final MenuItem nav_vehicles = menu.findItem(R.id.nav_vehicles);
        final MenuItem nav_settings = menu.findItem(R.id.nav_settings);
        final MenuItem nav_about = menu.findItem(R.id.nav_about);
        final MenuItem nav_update = menu.findItem(R.id.nav_update);
        final MenuItem nav_logout = menu.findItem(R.id.nav_logout);

        // Each drawer item's title is set from the resource set the language code selects, using
        // the same 0 / 2 / other split as the title.
        if (language==0)
        {
            nav_council.setTitle(R.string.councils);
            nav_parking.setTitle(R.string.main);
            nav_transfer.setTitle(R.string.transfer);
            nav_receipt.setTitle(R.string.receipts);
            nav_vehicles.setTitle(R.string.vehicles);
            nav_settings.setTitle(R.string.settings);
            nav_about.setTitle(R.string.about);
            nav_update.setTitle(R.string.update);
            nav_logout.setTitle(R.string.logout);

        }
        else if (language==2)
        {
            nav_council.setTitle(R.string.councils_cn);
            nav_parking.setTitle(R.string.main_cn);
            nav_transfer.setTitle(R.string.transfer_cn);
            nav_receipt.setTitle(R.string.receipts_cn);
            nav_vehicles.setTitle(R.string.vehicles_cn);
            nav_settings.setTitle(R.string.settings_cn);
            nav_about.setTitle(R.string.about_cn);
            nav_update.setTitle(R.string.update_cn);
            nav_logout.setTitle(R.string.logout_cn);

        }
        else
        {
            nav_council.setTitle(R.string.councils_bm);
            nav_parking.setTitle(R.string.main_bm);
            nav_transfer.setTitle(R.string.transfer_bm);
            nav_receipt.setTitle(R.string.receipts_bm);
            nav_vehicles.setTitle(R.string.vehicles_bm);
            nav_settings.setTitle(R.string.settings_bm);
            nav_about.setTitle(R.string.about_bm);
            nav_update.setTitle(R.string.update_bm);
            nav_logout.setTitle(R.string.logout_bm);

        }

        // The handler decides where each drawer item goes. The drawer is then closed at the end
        // for every item, including items that have already finished this activity.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Intent intent;
                int id = item.getItemId();
                if (id == R.id.nav_council)
                {
                    // Council switching is shared with the toolbar's action_settings item.
                    switchCouncil();
                }
                else if (id == R.id.nav_update)
                {
                    // appLink comes from preferences and defaults to the vendor address, as in the
                    // settings menu.
                    Uri uri = Uri.parse(appLink);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    // The link opens in whatever app handles ACTION_VIEW for appLink, and this
                    // screen closes behind it.
                    finish();
                }
                else if (id == R.id.nav_logout)
                {
                    // logout carries no session extras
                    intent = new Intent(getApplicationContext(), LoginPageActivity.class);
                    // Only the auto_login flag is sent. Its "no" value is read by the login
                    // screen.
                    intent.putExtra("auto_login","no");
                    startActivity(intent);
                    finish();
                }
                else if (id == R.id.nav_parking || id == R.id.nav_transfer || id == R.id.nav_receipts
                        || id == R.id.nav_vehicles || id == R.id.nav_about || id == R.id.nav_settings)
                {
                    // The parking screen is chosen by location text, ignoring case. For example,
                    // "Gated Parking Zone" becomes "GATED PARKING ZONE", which contains "PARKING",
                    // so MainGatedActivity opens; "Shah Alam" opens MainActivity.
                    if (id == R.id.nav_parking)
                        if(location.toUpperCase().contains("PARKING"))
                            intent = new Intent(getApplicationContext(), MainGatedActivity.class);
                        else
                            intent = new Intent(getApplicationContext(), MainActivity.class);
                    else if (id == R.id.nav_transfer)
                        intent = new Intent(getApplicationContext(), TransferActivity.class);
                    else if (id == R.id.nav_receipts)
                        intent = new Intent(getApplicationContext(), ReceiptActivity.class);
                    else if (id == R.id.nav_vehicles)
                        intent = new Intent(getApplicationContext(), ManageCarActivity.class);
                    else if (id == R.id.nav_about)
                    {
                        // About gets the session extras here and again in the shared block below
                        // with the same values. Only from_where is unique to it.
                        intent = new Intent(getApplicationContext(), AboutActivity.class);
                        intent.putExtra("phone_number", phoneNumber);
                        intent.putExtra("language", language);
                        intent.putExtra("secret", secret);
                        intent.putExtra("title", title);
                        intent.putExtra("message", message);
                        intent.putExtra("testurl", testUrl);
                        intent.putExtra("location", location);
                        intent.putExtra("from_where","mainpage");
                    }
                    else
                        intent = new Intent(getApplicationContext(), SettingsMenuActivity.class);

                    // Every navigation target in this group gets the same seven session extras.
                    // This includes Receipts, which reopens this activity.
                    intent.putExtra("phone_number", phoneNumber);
                    intent.putExtra("language", language);
                    intent.putExtra("secret", secret);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("testurl", testUrl);
                    intent.putExtra("location", location);
                    // CLEAR_TOP with finish means that if the target is already in the task, the
                    // activities above it are removed and this screen does not stay behind.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    finish();

                }

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                // The assert only matters when assertions are enabled. Otherwise a missing
                // drawer_layout would fail on the next line.
                assert drawer != null;
                drawer.closeDrawer(Gravity.START);
                return true;
            }
        });
    }

    /**
     * Inflates R.menu.music into the toolbar, and returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.music, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // action_settings runs switchCouncil and consumes the click. Other items, such as the
        // drawer toggle's home button, go to the default handling.
        if (id == R.id.action_settings)
        {
            switchCouncil();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
