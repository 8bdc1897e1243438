/*
 * Tests the council list and the zone screen against the test backend. setUp logs in once and
 * keeps the council-list intent, and choose starts that list, clicks a row and returns the intent
 * it started. The tests check which activity each row opens, the extras and preferences it writes,
 * the zone search filter and the zone the server finds for a simulated GPS fix.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Council and zone: the council list and its routes, the zone list with its search, the GPS lookup. */
@RunWith(RobolectricTestRunner.class)
public class CouncilTest extends AppTest {
    private Intent councils;

    @Before
    public void setUp() throws Exception {
        // auto_login "no" keeps the list from opening a council by itself; the single-council test
        // sets "yes" to check exactly that.
        councils = logIn("0123456789", "parking1").putExtra("auto_login", "no");
    }

    private Intent choose(int council) {
        ListView list = start(ChoosePBTActivity.class, councils).findViewById(R.id.listView1);
        // The click passes a null view; the position and the id are both the council's index.
        list.performItemClick(null, council, council);
        return shadowOf(app).getNextStartedActivity();
    }

    private ListView zones(Activity screen) {
        return screen.findViewById(R.id.listView1);
    }

    @Test
    public void eachCouncilOpensTheScreenItsModeAndLocationCallFor() {
        // Index 0 opens the zone screen, 1 the main screen with that council's testurl, and 2 the
        // gated main screen.
        assertEquals(ChooseLocationActivity.class.getName(), choose(0).getComponent().getClassName());
        prefs.edit().putString("lastLocation", "Seksyen 7").commit();
        Intent main = choose(1);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://mpspg.citylot.example/flexi/main.php", main.getStringExtra("testurl"));
        // Choosing a council clears the zone stored under lastLocation.
        assertEquals("", prefs.getString("lastLocation", null));
        assertEquals(MainGatedActivity.class.getName(), choose(2).getComponent().getClassName());
        assertEquals("UPTOWN", prefs.getString("PbtChosen", ""));
    }

    @Test
    public void aStoredSingleCouncilOpensItsScreenOnce() {
        prefs.edit().putString("PbtChosen", "MPSPG").commit();
        Intent single = new Intent(councils).putExtra("auto_login", "yes");
        String[] keys = {"pbt", "pbtDesc", "pbtDomain", "pbtLoc", "pbtPic", "pbtMsg", "pbtTitle", "pbtGreetPic"};
        // Each extra holds one "::"-joined value per council; keeping index 1 leaves a single
        // council, e.g. "MBSA::MPSPG::UPTOWN" becomes "MPSPG".
        for (String key : keys) single.putExtra(key, councils.getStringExtra(key).split("::")[1]);
        start(ChoosePBTActivity.class, single);
        nextStarted(MainActivity.class);
        // With one council and auto_login "yes", the list opens that council's main screen once
        // and starts nothing else.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void zonesAreListedSearchedAndChosen() {
        Activity screen = start(ChooseLocationActivity.class, choose(0));
        assertEquals(3, zones(screen).getAdapter().getCount());

        EditText search = screen.findViewById(R.id.searchText);
        // "13" narrows the three zones to one.
        search.setText("13");
        assertEquals(1, zones(screen).getAdapter().getCount());
        // A search that matches nothing shows the search_empty toast and leaves the previous
        // filtered list in place.
        search.setText("Klang");
        assertEquals(app.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(1, zones(screen).getAdapter().getCount());

        zones(screen).performItemClick(null, 0, 0);
        // Picking a zone stores its name and its rate before the main screen opens.
        assertEquals("Seksyen 13", prefs.getString("lastLocation", ""));
        assertEquals("1.00 first hour, 0.80 next hour, Max 3 hours", prefs.getString("lastRate", ""));
        nextStarted(MainActivity.class);
    }

    @Test
    public void aLocationFixFillsTheSearchWithTheZoneTheServerFinds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity screen = start(ChooseLocationActivity.class, choose(0));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.0791);
        fix.setLongitude(101.5302);
        // The fix is stamped with the current time; the shadow manager passes it to the listener
        // LocationFinder registered, and the zone the server returns fills the search box,
        // filtering the list to that zone.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        waitFor(() -> text(screen, R.id.searchText).equals("Seksyen 14"));
        assertEquals(1, zones(screen).getAdapter().getCount());
    }
}
