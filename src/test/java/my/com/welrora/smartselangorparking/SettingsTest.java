/*
 * Tests the settings screens, all reached from the main screen's drawer on the Sepang account.
 * Each change goes through a screen that submits to the server and returns to the menu with an
 * updated intent, so the tests pass that intent on from one change to the next. The asserts check
 * both the backend account and the phone's prefs, which store some values in a different format.
 * Phone verification sends an SMS, polls the server until the backend has received it, and must
 * stop polling once its screen is left.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import backend.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: each setting changed on the server, a refused change, the languages, the phone check by SMS, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        // Location and the SMS permissions are granted up front, so no screen stops to ask for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS);
    }

    /** The settings menu's intent, from the main screen's drawer (its first tap refreshes the account). */
    private Intent menu() {
        Activity main = start(MainActivity.class, chooseCouncil(1));
        return fromDrawer(main, R.id.nav_settings, SettingsMenuActivity.class);
    }

    /** Starts the menu and opens the screen that its button opens. */
    private <T extends Activity> T open(Intent menu, int button, Class<T> screen) {
        start(SettingsMenuActivity.class, menu).findViewById(button).performClick();
        return follow(screen);
    }

    /** Opens a settings screen, types each value into its field, submits and returns the menu's intent it goes back with. */
    private Intent change(Intent menu, int button, Class<? extends Activity> type, int submit, int[] fields, String... values) {
        Activity screen = open(menu, button, type);
        // Fields and values are paired by index, so there must be at least as many values as
        // fields.
        for (int i = 0; i < fields.length; i++) type(screen, fields[i], values[i]);
        screen.findViewById(submit).performClick();
        return nextStarted(SettingsMenuActivity.class);
    }

    @Test
    public void aNewPasswordIsTheSessionsAndLogsIn() {
        Intent menu = change(menu(), R.id.ChangePass, SettingsPasswordActivity.class, R.id.SubmitButton_reg,
                new int[]{R.id.password_set, R.id.password_set2}, "newpass9", "newpass9");
        assertEquals("Your password is changed.", ShadowToast.getTextOfLatestToast());
        // The returned menu intent carries the new secret, so the screens opened after it use the
        // new password.
        assertEquals("6newpass9", menu.getStringExtra("secret"));
        logIn("0123456789", "newpass9");
    }

    @Test
    public void eachProfileSettingIsStoredOnTheServerAndOnThePhone() {
        Intent menu = menu();
        Activity ic = open(menu, R.id.ChangeIC, SettingsICActivity.class);
        assertTrue(text(ic, R.id.infoText2).endsWith("Current system value is 900101105555"));
        // The typed dash and space are dropped, and 900101107777 is stored.
        type(ic, R.id.ic_set, "900101-10 7777");
        ic.findViewById(R.id.SubmitButton).performClick();
        menu = nextStarted(SettingsMenuActivity.class);
        menu = change(menu, R.id.ChangeMail, SettingsEmailActivity.class, R.id.SubmitButton_mail, new int[]{R.id.email_set}, "ali@new.example");
        menu = change(menu, R.id.ChangeName, SettingsNameActivity.class, R.id.SubmitButton, new int[]{R.id.nameEdit}, "Ali Abu");
        // Typed as day 5, month 3, year 1991, the date is stored on the server as "1991-3-5" and
        // on the phone as "5-3-1991".
        menu = change(menu, R.id.changeDob, SettingsDOBActivity.class, R.id.SubmitButton,
                new int[]{R.id.dateText, R.id.monthText, R.id.yearText}, "5", "3", "1991");
        change(menu, R.id.TransferNum, SettingsPhoneActivity.class, R.id.SubmitButton_reg, new int[]{R.id.newphone_set}, "0129998888");
        Account account = backend.account("0123456789");
        assertEquals("900101107777 ali@new.example Ali Abu 1991-3-5 60129998888",
                String.join(" ", account.ic, account.email, account.name, account.dob, account.phone));
        // The server keeps the phone number with a leading 60, while prefs keep it as typed.
        assertEquals("900101107777 6ali@new.example Ali Abu 5-3-1991 0129998888", String.join(" ", prefs.getString("icnum", ""),
                prefs.getString("email", ""), prefs.getString("name", ""), prefs.getString("dob", ""), prefs.getString("phone_number", "")));
    }

    @Test
    public void aChangeWithAWrongOldPasswordIsRefused() {
        Intent menu = menu();
        // The password is changed on the server after the phone has stored its own, so the next
        // change is sent with a stale password.
        backend.account("0123456789").password = "changed1";
        Activity screen = open(menu, R.id.ChangeName, SettingsNameActivity.class);
        type(screen, R.id.nameEdit, "Someone Else");
        screen.findViewById(R.id.SubmitButton).performClick();
        waitFor(() -> text(screen, R.id.infoText).equals("Your password is wrong. Please log in again."));
        assertEquals("Ali bin Abu", backend.account("0123456789").name);
        // Neither the server nor the phone takes the refused name.
        assertEquals("Ali bin Abu", prefs.getString("name", ""));
    }

    @Test
    public void theLanguageButtonsStoreTheLanguageAndRestartInIt() {
        Intent menu = menu();
        start(SettingsMenuActivity.class, menu).findViewById(R.id.ChangeLang).performClick();
        // Each language button stores its number under "lang" and restarts at the splash screen,
        // which then shows that language's text.
        assertEquals(1, prefs.getInt("lang", -1));
        assertEquals(app.getString(R.string.splash_bm), text(follow(SplashActivity.class), R.id.infoText2));
        start(SettingsMenuActivity.class, menu).findViewById(R.id.ChangeLang2).performClick();
        assertEquals(2, prefs.getInt("lang", -1));
        assertEquals(app.getString(R.string.splash_cn), text(follow(SplashActivity.class), R.id.infoText2));
    }

    @Test
    public void theNewPhoneIsVerifiedBySmsWhileTheScreenPolls() throws Exception {
        Activity screen = open(menu(), R.id.TransferNum, SettingsPhoneActivity.class);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        type(screen, R.id.newphone_set, "01");
        screen.findViewById(R.id.VerifyButton_reg).performClick();
        // A two-digit number is refused locally, so no SMS is sent.
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
        assertNull(sms.getLastSentTextMessageParams());

        type(screen, R.id.newphone_set, "0129998888");
        screen.findViewById(R.id.VerifyButton_reg).performClick();
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("+60100000000", sent.getDestinationAddress());
        // After ten seconds of looper time the screen has made its first poll, logged under "7".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> backend.requests("7").size() == 1);
        // The backend gets the SMS from the new number with the text the app sent, which completes
        // the check.
        backend.receiveSms("+60129998888", sent.getText());
        waitFor(() -> {
            // Each try moves the looper three seconds, so the screen's next poll can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return text(screen, R.id.TranferText).endsWith("+60129998888\n+60129998888 is verified by SMS.");
        });
        assertEquals("60129998888", backend.account("0123456789").phone);

        // The main screen's account refresh stores the check's text again, not the unverified one.
        screen.onBackPressed();
        Activity menu = follow(SettingsMenuActivity.class);
        // The balance is changed so that the shown 12.00 proves the main screen refreshed the
        // account.
        backend.account("0123456789").balance = 12;
        menu.onBackPressed();
        Activity main = follow(MainActivity.class);
        waitFor(() -> text(main, R.id.BalanceText).equals("12.00"));
        assertEquals("+60129998888 is verified by SMS.", prefs.getString("sms_verified", ""));
    }

    @Test
    public void aPendingSmsCheckOutlivesACancelledSpinnerAndStopsWhenTheScreenIsLeft() throws Exception {
        Activity screen = open(menu(), R.id.TransferNum, SettingsPhoneActivity.class);
        type(screen, R.id.newphone_set, "0129998888");
        screen.findViewById(R.id.VerifyButton_reg).performClick();
        // The user cancels the spinner and clears the field while the check waits for the SMS.
        ShadowDialog.getLatestDialog().cancel();
        type(screen, R.id.newphone_set, "");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return backend.requests("7").size() == 2;
        });
        screen.onBackPressed();
        nextStarted(SettingsMenuActivity.class);
        // Five rounds of three seconds, with real sleeps for background work, give any remaining
        // poll time to be logged. The count stays at 2.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(200);
        }
        assertEquals(2, backend.requests("7").size());
    }

    @Test
    public void aboutShowsTheContactsAndRoutesBackAndTheUpdateButtonOpensTheStore() {
        Activity menu = start(SettingsMenuActivity.class, menu());
        menu.findViewById(R.id.updateButton).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The update button opens the store page through a VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " https://store.app-vendor.example/smartselangorparking", store.getAction() + " " + store.getDataString());
        menu.findViewById(R.id.WordGuide).performClick();
        Intent aboutIntent = nextStarted(AboutActivity.class);
        Activity about = start(AboutActivity.class, aboutIntent);
        assertEquals("03-5555 0000 help@citypay.example www.citypay.example www.meterapp.example", text(about, R.id.phone_number) + " "
                + text(about, R.id.emailText) + " " + text(about, R.id.web_address) + " " + text(about, R.id.web_link));
        about.onBackPressed();
        nextStarted(SettingsMenuActivity.class);
        about = start(AboutActivity.class, aboutIntent);
        ((View) about.findViewById(R.id.infoText).getParent()).performClick();
        nextStarted(MainActivity.class);
    }
}
