/*
 * Drives the main parking screen under Robolectric against the test backend. Each test starts
 * MainActivity for the council from chooseCouncil(1) and waits on the main looper until the
 * account appears. It then acts on the screen and checks views, stored preferences, backend state,
 * alarms and notifications. mainScreen and payOneHour are shared steps, and payOneHour leaves the
 * duration screen's confirmation open, so the caller must read or answer dialog() itself. setUp
 * grants fine location before every test, so the pay flow reaches its location step without a
 * permission prompt, and each test decides whether the GPS provider is on.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen: the account, paying for parking, the reminder, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Granted before any activity starts; whether GPS is enabled is left to each test, since
        // some need the fix path and others need to skip it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Logs in, picks Sepang and waits for the main screen to show the account's balance. */
    private Activity mainScreen(String balance) {
        // The balance text is filled asynchronously from the backend, so it is polled instead of
        // being read straight after start; if the wrong balance is passed, the wait runs until
        // waitFor gives up.
        Activity main = start(MainActivity.class, chooseCouncil(1));
        waitFor(() -> text(main, R.id.BalanceText).equals(balance));
        return main;
    }

    /** Pays one hour for the car shown and returns the main screen that opens after. */
    private Activity payOneHour(Activity main) {
        main.findViewById(R.id.CarNumber1).performClick();
        // Tapping the first car slot is expected to launch DurationActivity, and the asserted
        // extra ties that intent to the car shown in CarNumber1.
        Intent duration = nextStarted(DurationActivity.class);
        assertEquals("WXY1234", duration.getStringExtra("car"));
        // button_60 picks one hour, but nothing is confirmed here, so the caller handles the
        // dialog that follows.
        start(DurationActivity.class, duration).findViewById(R.id.button_60).performClick();
        // The screen passed in is returned unchanged; a test that needs the screen opened after
        // payment uses follow(MainActivity.class) instead.
        return main;
    }

    @Test
    public void theAccountShowsItsBalanceAndCars() {
        Activity main = mainScreen("20.00");
        assertEquals("WXY1234", text(main, R.id.CarNumber1));
        // nextBtn moves to the next car, and idling 300 ms of looper time lets the switch's
        // delayed work run before CarNumber1 is read.
        main.findViewById(R.id.nextBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("BCD5678", text(main, R.id.CarNumber1));
        // The second car is expected to carry a tip about an unpaid compound, which the first
        // car's view does not assert.
        assertTrue(text(main, R.id.tipsText).contains("unpaid compound"));
    }

    @Test
    public void switchingCarOfflineBeforeARefreshKeepsTheStoredAccount() {
        Intent council = chooseCouncil(1);
        // The first run is online and fills the stored account; it is fully destroyed before the
        // network is cut, so the second start has only what was stored.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, council).setup();
        waitFor(() -> text(first.get(), R.id.BalanceText).equals("20.00"));
        first.pause().stop().destroy();
        // A null active network makes the app see no connection at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity main = start(MainActivity.class, council);
        main.findViewById(R.id.nextBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // carSelect must move to 2 while bal and mc keep the values saved by the first, online
        // load; a car switch with no network must not wipe them.
        assertEquals(2, prefs.getInt("carSelect", 0));
        assertEquals("20.00", prefs.getString("bal", ""));
        assertEquals("M00001", prefs.getString("mc", ""));
    }

    @Test
    public void payingForParkingChargesTheBalanceAndStartsTheCountdown() throws Exception {
        // With GPS off, confirming goes ahead without waiting for a location fix.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        payOneHour(mainScreen("20.00"));
        Dialog confirm = dialog();
        assertTrue(dialogText(confirm).contains("WXY1234"));
        confirm.findViewById(R.id.confirmOK).performClick();
        Activity main = follow(MainActivity.class);
        // One hour costs RM 0.50 here, so 20.00 - 0.50 = 19.50. This is checked on the backend
        // before the screen, so a charge shown only in the view would fail.
        assertEquals(19.50, backend.account("0123456789").balance, 0.001);
        waitFor(() -> text(main, R.id.BalanceText).equals("19.50"));
        // Both 1:00:00 and any second of 0:59 are allowed, because the countdown may already have
        // ticked by the time it is read.
        waitFor(() -> text(main, R.id.timerValue1).matches("0:59:\\d\\d|1:00:00"));
        // The timer text must be set exactly once in a second; repeated sets within the second
        // would fail this.
        assertEquals(1, textSetsInASecond(main, R.id.timerValue1));
        assertTrue(dialogText(dialog()).startsWith("Parking for WXY1234 at Bandar Baru Salak Tinggi is paid until"));
    }

    @Test
    public void aShortBalanceIsRefusedWithTheTopUpOffer() {
        // RM 0.30 is below the RM 0.50 that one hour costs, so the payment has to be refused.
        backend.account("0123456789").balance = 0.30;
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        payOneHour(mainScreen("0.30"));
        // A GPS fix stamped with the current time, so it counts as fresh when the pay flow
        // receives it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(2.8101);
        fix.setLongitude(101.7301);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The confirmation is answered only after the fix has been delivered.
        dialog().findViewById(R.id.confirmOK).performClick();
        Intent back = nextStarted(MainActivity.class);
        // The refusal travels through preferences: topup_required is stored before MainActivity is
        // relaunched, and the relaunched screen is then expected to show the top-up offer.
        assertEquals("Yes", prefs.getString("topup_required", ""));
        start(MainActivity.class, back);
        assertTrue(dialogText(dialog()).startsWith("Your balance of RM 0.30 is not enough to pay RM 0.50."));
        // A refused payment must leave the backend balance untouched.
        assertEquals(0.30, backend.account("0123456789").balance, 0.001);
    }

    @Test
    public void theDrawersUpdateOpensAnAddressBeforeTheStoreLinkIsStored() {
        // No store link is stored at this point, so the update item falls back to a fixed web
        // address opened with ACTION_VIEW.
        Activity main = start(MainActivity.class, chooseCouncil(1));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_update, 0);
        Intent update = shadowOf(app).getNextStartedActivity();
        // Action and data are joined into one string, so a mismatch in either shows both in the
        // failure.
        assertEquals(Intent.ACTION_VIEW + " https://www.app-vendor.example", update.getAction() + " " + update.getDataString());
    }

    @Test
    public void aFixAfterTheLocationTimeoutOpensNoSecondConfirmation() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        payOneHour(mainScreen("20.00"));
        // Fifteen seconds of looper time runs past the location wait, so the confirmation opens
        // without any fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Dialog confirm = dialog();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        // A fix that arrives after the timeout must not open a second confirmation; the latest
        // dialog has to stay the one shown by the timeout.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theReminderIsPostedWhenItsAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        // A parking record running from now for one hour (3600000 ms) is seeded before the screen
        // loads, so the screen schedules its reminder from the backend data.
        backend.account("0123456789").parking.add(new JSONObject().put("car", "WXY1234").put("council", "mpspg")
                .put("zone", "Bandar Baru Salak Tinggi").put("start", now).put("end", now + 3600000).put("amount", 0.5));
        mainScreen("20.00");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm is set asynchronously after the account loads, so the test waits until one is
        // scheduled.
        waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        // The alarm is fired directly instead of advancing the clock to five minutes before the
        // end.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The posted text is the reminder for the seeded car, five minutes before its parking
        // ends.
        assertEquals("Parking for WXY1234 ends in 5 minutes.", posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
