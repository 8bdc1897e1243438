/*
 * Drives the compound page of the main screen, the scanner activity and the photo screen against
 * the test backend. compoundTab logs in, opens the Sepang main screen and turns to the compound
 * page. lookUp types a number and waits for a new "4" request and its status label. The tests then
 * pay, refuse bad input, offer a top-up, feed back a scan result or page through the photos,
 * checking labels, toasts, dialogs, preferences and the backend's balance and request log.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import me.dm7.barcodescanner.core.CameraWrapper;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Compound fines: look up, pay, the top-up offer, scan, photos. */
@RunWith(RobolectricTestRunner.class)
public class CompoundTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Granted up front so the permission checks pass in every test, including those that open
        // the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** Logs in, picks Sepang and shows the main screen's compound tab once the account is loaded. */
    private Activity compoundTab(String balance) {
        Activity main = start(MainActivity.class, chooseCouncil(1));
        // The balance text appears only after the account reply, so it marks the screen as loaded;
        // page 2 of the view pager, the compound page, is then shown.
        waitFor(() -> text(main, R.id.BalanceText).equals(balance));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Types the number, taps Enter and waits for the answer to show the status. */
    private void lookUp(Activity main, String number, String status) {
        // Counting first makes the wait need a new "4" request, not one left from an earlier
        // lookup in the same test.
        int asked = backend.requests("4").size();
        type(main, R.id.compoundEdit, number);
        main.findViewById(R.id.enterButton).performClick();
        // Lets main-thread work posted after the tap run before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> backend.requests("4").size() > asked && main.findViewById(R.id.compoundLabel).getVisibility() == View.VISIBLE
                && text(main, R.id.compoundLabel).equals(status));
    }

    /** The pager's page whose title reads so. */
    private View page(ViewPager pages, String title) {
        for (int i = 0; ; i++) {
            // Finds the page by its title text, not by child index.
            if (((TextView) pages.getChildAt(i).findViewById(R.id.titleTxt)).getText().toString().equals(title)) return pages.getChildAt(i);
        }
    }

    @Test
    public void anUnpaidCompoundIsLookedUpAndPaid() {
        // 50 in the account leaves 20 after paying the RM 30.00 compound, as the last assertion
        // checks.
        backend.account("0123456789").balance = 50;
        Activity main = compoundTab("50.00");
        lookUp(main, " mbsa0012345", "Unpaid");
        // The leading space is dropped and the letters are upper-cased in the field.
        assertEquals("MBSA0012345", text(main, R.id.compoundEdit));
        assertEquals(View.VISIBLE, main.findViewById(R.id.payButton).getVisibility());
        type(main, R.id.icEdit, "900101105555");
        type(main, R.id.addressEdit, "12 Jalan Plumbum, Shah Alam");
        main.findViewById(R.id.payButton).performClick();
        // A paid compound turns the label to Paid and hides the pay button.
        assertTrue(dialogText(dialog()).startsWith("Compound MBSA0012345 is paid. RM 30.00"));
        assertEquals("Paid", text(main, R.id.compoundLabel));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.payButton).getVisibility());
        assertEquals(20.00, backend.account("0123456789").balance, 0.001);
    }

    @Test
    public void badNumbersAndDetailsAreRefused() {
        Activity main = compoundTab("20.00");
        // An unknown number hides the vehicle and pay fields.
        lookUp(main, "MBSA9999999", "Invalid Compound Number");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.vehicleNumLabel).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.payButton).getVisibility());
        // A single letter is refused on the device with a toast.
        type(main, R.id.compoundEdit, "M");
        main.findViewById(R.id.enterButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Invalid compound number", ShadowToast.getTextOfLatestToast());
        lookUp(main, "MBSA0012345", "Unpaid");
        // A five-digit IC is refused, and then a short address is refused even with a valid IC.
        type(main, R.id.icEdit, "90010");
        type(main, R.id.addressEdit, "12 Jalan Plumbum, Shah Alam");
        main.findViewById(R.id.payButton).performClick();
        assertEquals("Invalid IC number", ShadowToast.getTextOfLatestToast());
        type(main, R.id.icEdit, "900101105555");
        type(main, R.id.addressEdit, "Shah Alam");
        main.findViewById(R.id.payButton).performClick();
        assertEquals("Invalid address", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts sent a "4" request with payment "Yes".
        assertTrue(backend.requests("4").stream().noneMatch(form -> "Yes".equals(form.get("payment"))));
    }

    @Test
    public void aShortBalanceOffersATopUpThatOpensTheMainScreen() {
        Activity main = compoundTab("20.00");
        lookUp(main, "MBSA0012345", "Unpaid");
        type(main, R.id.icEdit, "900101105555");
        type(main, R.id.addressEdit, "12 Jalan Plumbum, Shah Alam");
        main.findViewById(R.id.payButton).performClick();
        Dialog offer = dialog();
        // 20 is less than 30, so the pay tap offers a top-up instead of paying.
        assertEquals("Your balance of RM 20.00 is not enough to pay RM 30.00. Please top up your balance.", dialogText(offer));
        offer.findViewById(R.id.confirmOK).performClick();
        // Accepting stores the compound number under "from_summon" and opens the main screen
        // again; the balance stays at 20.
        assertEquals("MBSA0012345", prefs.getString("from_summon", ""));
        Activity again = follow(MainActivity.class);
        waitFor(() -> text(again, R.id.BalanceText).equals("20.00"));
        assertEquals(20.00, backend.account("0123456789").balance, 0.001);
    }

    @Test
    public void aScannedNumberIsLookedUp() {
        // The scanner needs the package manager to report a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity main = compoundTab("20.00");
        main.findViewById(R.id.buttonScanQR).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CompoundPayActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Every source the shadow media player gets is given default media info, so the scan beep
        // can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());
        CompoundPayActivity scanner = start(CompoundPayActivity.class, scan.intent);
        // The decoded result is handed straight to handleResult instead of coming from a camera
        // frame; the scanner then finishes with its result.
        scanner.handleResult(new Result("MBSA0012345", null, null, BarcodeFormat.CODE_128));
        assertTrue(scanner.isFinishing());
        // Passing the scanner's result code and intent back as the main screen's activity result
        // makes it look up the scanned number.
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor(() -> text(main, R.id.compoundLabel).equals("Unpaid"));
        assertEquals("MBSA0012345", backend.requests("4").get(0).get("code"));
    }

    /** The camera that the scanner's view holds, or null while it holds none. */
    private static Camera camera(Activity scanner) {
        // Reads the scanner view's private mCameraWrapper by reflection; that view is the first
        // child of the content view.
        CameraWrapper held = ReflectionHelpers.getField(((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0), "mCameraWrapper");
        return held == null ? null : held.mCamera;
    }

    @Test
    public void leavingTheScannerReleasesTheCameraAndComingBackTakesItAgain() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<CompoundPayActivity> scanner = Robolectric.buildActivity(CompoundPayActivity.class).setup();
        waitFor(() -> camera(scanner.get()) != null);
        Camera held = camera(scanner.get());
        // Pausing and stopping must release the camera the view held; restarting and resuming must
        // open one again.
        scanner.pause().stop();
        assertTrue(shadowOf(held).isReleased());
        scanner.restart().resume();
        waitFor(() -> camera(scanner.get()) != null);
    }

    @Test
    public void withNoRearCameraTheScannerSaysSoInTheUsersLanguage() {
        // Language 2 is stored before login, and no camera feature is set in this test, so the
        // scanner finds no rear camera and reports it in that language.
        prefs.edit().putInt("lang", 2).commit();
        Activity main = compoundTab("20.00");
        main.findViewById(R.id.buttonScanQR).performClick();
        start(CompoundPayActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("后方相机不可用", dialogText(dialog()));
    }

    @Test
    public void theFourPhotosOpenAndBackClosesThem() {
        Activity main = compoundTab("20.00");
        lookUp(main, "MBSA0012345", "Unpaid");
        main.findViewById(R.id.pictureButton).performClick();
        Activity photos = follow(PhotoActivity.class);
        ViewPager pages = photos.findViewById(R.id.view_pager);
        assertEquals(4, pages.getAdapter().getCount());
        for (int page = 1; page <= 4; page++) {
            pages.setCurrentItem(page - 1);
            // Page 1 asks for MBSA0012345_01.jpg and page 4 for MBSA0012345_04.jpg; each page must
            // request its own image from the backend.
            String path = "/compounds/mbsa/MBSA0012345_0" + page + ".jpg";
            waitFor(() -> backend.requests.stream().anyMatch(request -> path.equals(request.get("path"))));
        }
        View fourth = page(pages, "Fourth Image");
        // Picasso hands its decoded images to the screen in batches, 200 ms apart on the app's clock.
        waitFor(() -> {
            // Each round moves the clock 200 ms and checks again, until the fourth page's image
            // view has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) fourth.findViewById(R.id.image)).getDrawable() != null;
        });
        // The page's back button finishes the photo activity.
        fourth.findViewById(R.id.bckButton).performClick();
        assertTrue(photos.isFinishing());
    }
}
