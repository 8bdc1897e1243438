/*
 * Tests the residence pass flow and the QR credit transfer on the Sepang account. For the
 * residence pass, an account number is typed or scanned and a car picked, which starts the server
 * check. Only a valid answer shows the Pay button, and Pay hands the pass amount and fee to bank
 * selection. For the transfer, one account shows a QR code and a second copy of the transfer
 * screen, set up with another account's phone and secret, reads it. Scans are fed straight to
 * handleResult instead of a camera, after grantCamera has set up the feature and the permission.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Residence pass (account check typed or scanned, then pay) and credit transfer by QR code. */
@RunWith(RobolectricTestRunner.class)
public class ResidenceTransferTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Gives every data source an empty MediaInfo, so a MediaPlayer that a screen creates can
        // be prepared under Robolectric instead of failing.
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The residence button of the main screen's reload tab (Sepang) opens the residence pass screen. */
    private ResidencePayActivity residenceScreen() {
        Activity main = start(MainActivity.class, chooseCouncil(1));
        View button = main.findViewById(R.id.buttonResidence);
        // The residence button appears only after the tab has loaded the council's settings.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        return follow(ResidencePayActivity.class);
    }

    /** Picks the first car after the given taps on "+" (each adds a month); picking starts the check. */
    private void pickCar(ResidencePayActivity screen, int extraMonths) {
        screen.findViewById(R.id.vehicleButton).performClick();
        Dialog cars = ShadowDialog.getLatestDialog();
        for (int i = 0; i < extraMonths; i++) cars.findViewById(R.id.add_icon).performClick();
        cars.findViewById(R.id.car1).performClick();
        // Lets the check that starts on picking a car be sent before the caller waits for its
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** The user grants the camera when the screen asks, and the phone has a rear camera. */
    private void grantCamera(Activity screen) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not deliver a permission result by itself, so the callback is called
        // directly with the grant.
        screen.onRequestPermissionsResult(1909, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void aTypedResidenceAccountIsValidatedAndPaidForTheMonthsChosen() {
        ResidencePayActivity screen = residenceScreen();
        type(screen, R.id.icEdit, "900101105555");
        type(screen, R.id.accountEdit, "spg-r-20417");
        pickCar(screen, 1);
        waitFor(() -> screen.payButton.getVisibility() == View.VISIBLE);
        assertEquals("Valid Account", text(screen, R.id.infoLabel));
        // The account typed in lower case is shown in upper case after validation.
        assertEquals("SPG-R-20417", text(screen, R.id.accountEdit));
        // One tap on "+" makes two months, and the line ends with that pass's price for the car.
        assertTrue(text(screen, R.id.dataLabel).endsWith("Residence pass for WXY1234: RM 100.00"));

        screen.payButton.performClick();
        Intent pay = nextStarted(BankActivity.class);
        assertEquals("Residence", pay.getStringExtra("passType"));
        assertEquals("WXY1234", pay.getStringExtra("carSelected"));
        assertEquals(100.0, Double.parseDouble(pay.getStringExtra("amount")), 0.001);
        // The fee is passed as its own extra, separate from the amount.
        assertEquals("1.00", pay.getStringExtra("transactionFee"));
    }

    @Test
    public void anInvalidAccountAfterAValidOneHidesPay() {
        ResidencePayActivity screen = residenceScreen();
        type(screen, R.id.icEdit, "900101105555");
        type(screen, R.id.accountEdit, "SPG-R-20417");
        pickCar(screen, 0);
        waitFor(() -> screen.payButton.getVisibility() == View.VISIBLE);
        type(screen, R.id.accountEdit, "SPG-R-99999");
        // Picking the car again starts a new check for the changed account.
        pickCar(screen, 0);
        waitFor(() -> text(screen, R.id.infoLabel).equals("Invalid Account Number"));
        // The Pay button, shown by the earlier valid check, is hidden again by the refusal.
        assertEquals(View.INVISIBLE, screen.payButton.getVisibility());
    }

    @Test
    public void aScannedAccountIsCheckedAndARefusalShowsTheServersStatusWithoutPay() {
        ResidencePayActivity screen = residenceScreen();
        grantCamera(screen);
        screen.findViewById(R.id.buttonScanQR).performClick();
        // A CODE_128 result fills the account field just as typing would.
        screen.handleResult(new Result("SPG-R-20417", null, null, BarcodeFormat.CODE_128));
        assertEquals("SPG-R-20417", text(screen, R.id.accountEdit));
        type(screen, R.id.icEdit, "880202106666");
        pickCar(screen, 0);
        waitFor(() -> text(screen, R.id.infoLabel).equals("Customer ID does not match this account"));
        assertEquals(View.INVISIBLE, screen.payButton.getVisibility());
        // The server receives the scanned value exactly as read, under "account_num".
        assertEquals("SPG-R-20417", backend.requests("33").get(0).get("account_num"));
    }

    @Test
    public void aCanceledScanAndBackKeepTheirMessages() {
        ResidencePayActivity screen = residenceScreen();
        grantCamera(screen);
        screen.findViewById(R.id.buttonScanQR).performClick();
        // Back pressed while scanning cancels the scan and shows its own message.
        screen.onBackPressed();
        assertEquals("Scanning has been canceled", dialogText(dialog()));
        screen.findViewById(R.id.buttonBack).performClick();
        // The back button returns to the main screen and carries the council's URL extra with it.
        assertEquals("https://mpspg.citylot.example/flexi/main.php", nextStarted(MainActivity.class).getStringExtra("testurl"));
    }

    /** The transfer screen, from the main screen's drawer (its first tap refreshes the account). */
    private Intent transferIntent() {
        Activity main = start(MainActivity.class, chooseCouncil(1));
        return fromDrawer(main, R.id.nav_transfer, TransferActivity.class);
    }

    /** The giver taps the first amount (RM 5) and confirms; returns the code that its QR image shows. */
    private String giveFive(TransferActivity giver) throws Exception {
        // The first amount button is RM 5, as the confirmation text shows.
        giver.findViewById(R.id.buttonTransfer1).performClick();
        Dialog confirm = dialog();
        assertEquals("Please confirm to transfer RM5.00 to another user.", dialogText(confirm));
        confirm.findViewById(R.id.confirmOK).performClick();
        waitFor(() -> giver.qrImage.getVisibility() == View.VISIBLE);
        return qrText(giver.qrImage);
    }

    /** The same screen on the second account's phone, whose camera reads the code; returns the answer shown. */
    private String receive(Intent transfer, String code) {
        // A copy of the intent with the second account's phone and secret makes this screen act
        // for the receiver.
        TransferActivity receiver = start(TransferActivity.class, new Intent(transfer)
                .putExtra("phone_number", "60198765432").putExtra("secret", "6parking2"));
        grantCamera(receiver);
        receiver.findViewById(R.id.buttonScanQR).performClick();
        receiver.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        Dialog answer = dialog();
        answer.findViewById(R.id.confirmOK).performClick();
        // The text is read after confirming, so it is the server's answer that the dialog showed.
        return dialogText(answer);
    }

    @Test
    public void aTransferMovesTheAmountAndBothSidesSeeIt() throws Exception {
        Intent transfer = transferIntent();
        TransferActivity giver = start(TransferActivity.class, transfer);
        String code = giveFive(giver);
        assertEquals("RM 5.00 was received from Ali bin Abu. Your balance is RM 5.50.", receive(transfer, code));
        // The giver goes from 20.00 to 20 − 5 = 15.00, and the receiver goes from 0.50 to 0.50 + 5
        // = 5.50.
        assertEquals(15.00, backend.account("0123456789").balance, 0.001);
        assertEquals(5.50, backend.account("0198765432").balance, 0.001);

        // The giver's screen needs looper time to see that its code was used, before it hides the
        // QR image and shows the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> giver.qrImage.getVisibility() == View.INVISIBLE);
        assertEquals("RM 5.00 was transferred to Tan Mei Ling. Your balance is RM 15.00.", dialogText(dialog()));
    }

    @Test
    public void aRefusedCodeComesBackWithTheServersMessage() throws Exception {
        assertEquals("This transfer code is not valid.", receive(transferIntent(), "SSPT00000000"));
        // A refused code leaves the receiver's balance at 0.50.
        assertEquals(0.50, backend.account("0198765432").balance, 0.001);
    }
}
