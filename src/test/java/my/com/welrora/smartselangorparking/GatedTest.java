/*
 * Tests the gated main screen against the test backend. gatedScreen builds MainGatedActivity for
 * Uptown through a kept controller, entered adds a gate record, scan feeds a code back as the
 * scanner's activity result, and nextCar switches the shown car. The tests check the timer,
 * labels, dialogs, preferences and the backend's records and request log, and pause, stop, destroy
 * or rebuild the screen through the controller.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gated car parks: the gated main screen, the gate scan, the locations and rates, switching car. */
@RunWith(RobolectricTestRunner.class)
public class GatedTest extends AppTest {
    /**
     * Kept so the tests can drive the screen's lifecycle after gatedScreen returns.
     */
    private ActivityController<MainGatedActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The camera grant, the camera feature and the media info let the scanner open and beep in
        // any test that scans.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Logs in, picks Uptown and waits for the gated screen to show the account's balance. */
    private MainGatedActivity gatedScreen() {
        controller = Robolectric.buildActivity(MainGatedActivity.class, chooseCouncil(2)).setup();
        MainGatedActivity gated = controller.get();
        // The balance 20.00 shows only once the account reply has arrived.
        waitFor(() -> text(gated, R.id.BalanceText).equals("20.00"));
        return gated;
    }

    /** A car that went in at a gate of Uptown the given minutes ago. */
    private long entered(String car, String location, int minutesAgo) throws Exception {
        // Long arithmetic: 90 minutes is 90 * 60000 = 5,400,000 ms, subtracted from now.
        long time = System.currentTimeMillis() - minutesAgo * 60000L;
        backend.records("gate").add(new JSONObject().put("car", car).put("council", "uptown").put("location", location).put("time", time));
        // Returned in whole seconds, the form the app stores under car2Time.
        return time / 1000;
    }

    /** Taps the QR button and hands the code back to the screen as the camera would. */
    private void scan(Activity screen, String code) {
        screen.findViewById(R.id.qrButton).performClick();
        Intent scanner = nextStarted(CompoundPayActivity.class);
        CompoundPayActivity camera = start(CompoundPayActivity.class, scanner);
        // The QR result goes straight to handleResult; no camera frame is decoded.
        camera.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        shadowOf(screen).receiveResult(scanner, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    private void nextCar(MainGatedActivity gated) {
        gated.findViewById(R.id.nextBtn).performClick();
        // Lets the work posted by the car switch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void theGatedScreenShowsTheAccountAndTheTimeOfACarInside() throws Exception {
        entered("WXY1234", "Uptown Mall", 90);
        MainGatedActivity gated = gatedScreen();
        assertEquals("WXY1234", text(gated, R.id.CarNumber1));
        assertEquals(View.VISIBLE, gated.findViewById(R.id.qrButton).getVisibility());
        // A car that entered 90 minutes ago shows 1:30 and some seconds.
        waitFor(() -> text(gated, R.id.timerValue1).matches("1:30:\\d\\d"));
        // Exactly one text set per second means a single ticker updates the timer.
        assertEquals(1, textSetsInASecond(gated, R.id.timerValue1));
        assertEquals("Uptown Mall", text(gated, R.id.vehicleText));
        waitFor(() -> text(gated, R.id.infoText).equals("Top up your balance to pay for parking."));
        // The monthly and residence buttons stay hidden on the gated screen.
        assertEquals(View.INVISIBLE, gated.findViewById(R.id.monthlyButton).getVisibility());
        assertEquals(View.INVISIBLE, gated.findViewById(R.id.buttonResidence).getVisibility());
        // Waits until a "1" request carrying flag "5" has reached the backend.
        waitFor(() -> backend.requests("1").stream().anyMatch(request -> "5".equals(request.get("flag"))));
        gated.findViewById(R.id.aboutBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // About opens the council list with the domains in lower case.
        assertEquals("mbsa::mpspg::uptown", nextStarted(ChoosePBTActivity.class).getStringExtra("pbtDomain"));
    }

    @Test
    public void theAccountReplyBringsTheUpdateNoticeAndTheSessionTimeout() throws Exception {
        // The config reply carries a newer server_version, a timeout of "1" and adverts off.
        backend.seed.getJSONObject("config").put("server_version", "4.7").put("timeout", "1").put("advert_on", "0");
        gatedScreen();
        Dialog update = dialog();
        assertEquals("Version 4.7 is available. Please update the app.", dialogText(update));
        update.findViewById(R.id.confirmCancel).performClick();
        // One real second passes before the looper's clock is moved 10 s, so both clocks are past
        // the timeout when the screen returns to login with auto_login "yes".
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("yes", nextStarted(LoginPageActivity.class).getStringExtra("auto_login"));
    }

    @Test
    public void aTopUpTappedOfflineReloadsTheAmountsOnceTheServerAnswers() throws Exception {
        MainGatedActivity gated = gatedScreen();
        // The new amount is put in the config after the screen has loaded, so the button can show
        // it only if the offline tap fetches the config again.
        backend.seed.getJSONObject("config").put("credit10display", "RM 10.00");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        gated.findViewById(R.id.buttonTop10).performClick();
        waitFor(() -> text(gated, R.id.buttonTop10).equals("RM 10.00"));
    }

    @Test
    public void theReloadTabsQrCountdownAndCodeRequestEndWithThePage() throws Exception {
        // A qrValidSeconds of "1" makes the code run out quickly; the first tap starts the
        // countdown, the second asks for another code, and the screen is then destroyed while that
        // request may still be pending.
        backend.seed.getJSONObject("reload").put("qrValidSeconds", "1");
        MainGatedActivity gated = gatedScreen();
        View qrButton = gated.findViewById(R.id.buttonQR);
        TextView counter = gated.findViewById(R.id.counterText);
        waitFor(() -> qrButton.getVisibility() == View.VISIBLE);
        qrButton.performClick();
        waitFor(() -> counter.getVisibility() == View.VISIBLE);
        qrButton.performClick();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The app's requests run one after another, so the second code has been answered once this screen is shown.
        gatedScreen();
        // Two "40" requests mean both taps reached the backend; the destroyed screen's counter is
        // left visible.
        assertEquals(2, backend.requests("40").size());
        assertEquals(View.VISIBLE, counter.getVisibility());
    }

    @Test
    public void aGateScanIsRecordedAndAnswered() {
        MainGatedActivity gated = gatedScreen();
        // A known gate code records an entry for the shown car, stores the location under
        // lastLocationGated and restarts the timer near 0:00:00.
        scan(gated, "GATE-UPTOWN-TOWER");
        assertTrue(dialogText(dialog()).startsWith("WXY1234 entered Uptown Tower at"));
        assertEquals(1, backend.records("gate").size());
        assertEquals("WXY1234", backend.records("gate").get(0).optString("car"));
        assertEquals("Uptown Tower", prefs.getString("lastLocationGated", ""));
        waitFor(() -> text(gated, R.id.timerValue1).matches("0:00:\\d\\d"));
        assertEquals("Uptown Tower", text(gated, R.id.vehicleText));
    }

    @Test
    public void aScanOfAnUnknownCodeIsNotRecorded() {
        MainGatedActivity gated = gatedScreen();
        scan(gated, "GATE-ELSEWHERE");
        // An unknown gate is refused with a dialog and adds no record.
        assertEquals("This code is not a gate of Uptown Car Park.", dialogText(dialog()));
        assertEquals(0, backend.records("gate").size());
    }

    @Test
    public void locationsAndRatesAreListed() throws Exception {
        // Blanks the second gated location's rate, so its row shows an empty description.
        backend.seed.getJSONArray("gated").getJSONObject(1).put("rate", "");
        MainGatedActivity gated = gatedScreen();
        ((TabLayout) gated.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab 2 holds the location list, built only after the tab is chosen; the wait covers both
        // the view and its adapter.
        waitFor(() -> gated.findViewById(R.id.listView1) != null && ((ListView) gated.findViewById(R.id.listView1)).getAdapter() != null);
        ListView list = gated.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Uptown Tower", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.descriptionText)).getText().toString());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("RM 2.00 the first hour, RM 1.00 each hour after", ((TextView) row.findViewById(R.id.descriptionText)).getText().toString());
    }

    @Test
    public void switchingCarShowsItsTimeStopsOnPauseAndKeepsTheStoredTimes() throws Exception {
        long entry = entered("BCD5678", "Uptown Mall", 45);
        MainGatedActivity gated = gatedScreen();
        // The second car entered 45 minutes ago and has an unpaid compound; switching to it stores
        // carSelect 2.
        nextCar(gated);
        assertEquals("BCD5678", text(gated, R.id.CarNumber1));
        assertTrue(text(gated, R.id.tipsText).startsWith("BCD5678 has 1 unpaid compound"));
        assertTrue(text(gated, R.id.timerValue1).matches("0:45:\\d\\d"));
        assertEquals(1, textSetsInASecond(gated, R.id.timerValue1));
        assertEquals(2, prefs.getInt("carSelect", 0));
        // After pause the timer is no longer set: the typed text is still there 3 s later.
        controller.pause();
        type(gated, R.id.timerValue1, "paused");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("paused", text(gated, R.id.timerValue1));
        // Offline after resume, switching car still writes car2Time, equal to the entry second
        // returned by entered.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.resume();
        nextCar(gated);
        assertEquals(String.valueOf(entry), prefs.getString("car2Time", ""));
    }

    @Test
    public void switchingCarOfflineBeforeARefreshKeepsTheStoredAccount() {
        // The screen is destroyed and rebuilt offline with the same intent, so switching car has
        // only stored values to use; bal and mc keep what the first screen stored.
        gatedScreen();
        controller.pause().stop().destroy();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainGatedActivity.class, controller.getIntent()).setup();
        nextCar(controller.get());
        assertEquals(2, prefs.getInt("carSelect", 0));
        assertEquals("20.00", prefs.getString("bal", ""));
        assertEquals("M00001", prefs.getString("mc", ""));
    }

    @Test
    public void aGateScanFromTheMainScreenIsSentForTheCarShownThere() {
        // A gate code scanned on the Sepang main screen leads through the council list to the
        // gated screen, and the entry is recorded for the car shown there.
        MainActivity main = start(MainActivity.class, chooseCouncil(1));
        waitFor(() -> text(main, R.id.BalanceText).equals("20.00"));
        scan(main, "GATE-UPTOWN-MALL");
        follow(ChoosePBTActivity.class);
        follow(MainGatedActivity.class);
        assertTrue(dialogText(dialog()).startsWith("WXY1234 entered Uptown Mall at"));
        assertEquals("WXY1234", backend.records("gate").get(0).optString("car"));
    }
}
