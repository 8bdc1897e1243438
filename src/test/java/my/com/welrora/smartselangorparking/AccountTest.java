/*
 * Drives the account screens under Robolectric against the test backend. Each test types into the
 * login, registration or reset screen, taps its button, then checks the activity started next, the
 * stored preferences and the requests or accounts the backend recorded. The Ui helpers do the
 * typing, waiting and intent checks, and AppTest resets the backend and language before each test.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Account: log in, remember me, auto-login, register, reset password, terms after login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    @Test
    public void logInOpensTheCouncilsOrTheTermsAsTheAccountAgreed() {
        // The first account has agreed to the terms, so login goes straight to the council list;
        // the second one, tried below, has not and gets the terms screen.
        tapLogIn("0123456789", "parking1");
        Intent councils = nextStarted(ChoosePBTActivity.class);
        // The username's leading 0 becomes the 60 prefix: 0123456789 is passed on as 60123456789.
        assertEquals("60123456789", councils.getStringExtra("phone_number"));
        // The councils come as one "::"-joined string, which CouncilTest splits per council.
        assertEquals("MBSA::MPSPG::UPTOWN", councils.getStringExtra("pbt"));
        // The account's name from the login reply is stored in the shared preferences.
        assertEquals("Ali bin Abu", prefs.getString("name", ""));

        tapLogIn("0198765432", "parking2");
        nextStarted(AgreementLoginActivity.class);
    }

    @Test
    public void aWrongPasswordOrShortUsernameStaysOnTheLoginScreen() {
        LoginPageActivity login = loginScreen();
        type(login, R.id.usernameEdit, "0123456789");
        type(login, R.id.passwordEdit, "wrong");
        login.findViewById(R.id.LoginButton).performClick();
        waitFor(() -> text(login, R.id.infoText).equals("Wrong username or password."));
        // A refused password starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        type(login, R.id.usernameEdit, "01");
        login.findViewById(R.id.LoginButton).performClick();
        assertEquals("Please enter a valid username.", text(login, R.id.infoText));
        // The two-digit username is refused on the screen itself: the "3" request count stays at
        // the one the wrong password made.
        assertEquals(1, backend.requests("3").size());
    }

    @Test
    public void rememberMeKeepsThePasswordAndSplashLogsInWithIt() {
        tapLogIn("0123456789", "parking1");
        nextStarted(ChoosePBTActivity.class);
        // After that login, a new login screen is filled with the saved password.
        assertEquals("parking1", text(loginScreen(), R.id.passwordEdit));

        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash waits before moving on; advancing the looper two seconds lets it start the
        // login screen with auto_login "yes".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent login = nextStarted(LoginPageActivity.class);
        assertEquals("yes", login.getStringExtra("auto_login"));
        // Started with that intent, the login screen logs in by itself and opens the councils
        // without any tap.
        start(LoginPageActivity.class, login);
        nextStarted(ChoosePBTActivity.class);

        // Unticking remember me before logging in clears the saved password, so the next login
        // screen shows an empty field.
        LoginPageActivity unticked = loginScreen();
        ((CheckBox) unticked.findViewById(R.id.rememberCheck)).setChecked(false);
        type(unticked, R.id.passwordEdit, "parking1");
        unticked.findViewById(R.id.LoginButton).performClick();
        nextStarted(ChoosePBTActivity.class);
        assertEquals("", text(loginScreen(), R.id.passwordEdit));
    }

    @Test
    public void registerChecksTheFormAsksForTheTermsAndTheNewAccountLogsInAndResetsItsPassword() {
        // Language 0 matches the English that AppTest stores.
        Activity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class)
                .putExtra("language", 0).putExtra("testurl", "https://app3.citylot.example/portal/main.php"));
        type(register, R.id.nameEdit, "Siti Aminah");
        type(register, R.id.phoneEdit, "+60111222333");
        type(register, R.id.usernameEdit, "0111222333");
        type(register, R.id.icEdit, "950505-10-5050");
        type(register, R.id.passwordEdit1, "newpass1");
        type(register, R.id.passwordEdit2, "newpass2");
        type(register, R.id.emailEdit, "siti@mail.example");
        type(register, R.id.dateText, "5");
        type(register, R.id.monthText, "5");
        type(register, R.id.yearText, "1995");
        // With the two password fields different, registration stops at a message and opens
        // nothing.
        register.findViewById(R.id.RegisterButton_reg).performClick();
        assertEquals("Passwords are mismatched", text(register, R.id.infoText_reg));
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.passwordEdit2, "newpass1");
        register.findViewById(R.id.RegisterButton_reg).performClick();
        // Matching passwords open the terms first; the account is created only after the terms
        // screen returns RESULT_OK, fed back here by hand.
        Intent terms = nextStarted(AgreementActivity.class);
        shadowOf(register).receiveResult(terms, Activity.RESULT_OK, null);
        Dialog done = dialog();
        assertEquals("Registration successful. Please log in.", dialogText(done));
        assertEquals("Siti Aminah", backend.account("0111222333").name);

        done.findViewById(R.id.confirmOK).performClick();
        // The dialog's OK opens the login screen, and that intent logs in by itself once started.
        start(LoginPageActivity.class, nextStarted(LoginPageActivity.class));
        nextStarted(ChoosePBTActivity.class);

        Activity remember = start(RememberActivity.class, new Intent(app, RememberActivity.class)
                .putExtra("language", 0).putExtra("testurl", "https://app3.citylot.example/portal/main.php"));
        type(remember, R.id.usernameEdit, "0111222333");
        type(remember, R.id.emailEdit, "siti@mail.example");
        type(remember, R.id.icEdit, "950505-10-5050");
        remember.findViewById(R.id.RegisterButton_reg).performClick();
        Dialog sent = dialog();
        assertEquals("A temporary password has been sent to siti@mail.example.", dialogText(sent));
        // The backend's outbox keeps the mails sent; the first one's body is the temporary
        // password.
        String temporary = backend.outbox.get(0).get("body");

        LoginPageActivity login = loginScreen();
        type(login, R.id.usernameEdit, "0111222333");
        type(login, R.id.passwordEdit, "newpass1");
        login.findViewById(R.id.LoginButton).performClick();
        // After the reset the registered password is refused, and only the mailed one works.
        waitFor(() -> text(login, R.id.infoText).equals("Wrong username or password."));
        type(login, R.id.passwordEdit, temporary);
        login.findViewById(R.id.LoginButton).performClick();
        nextStarted(ChoosePBTActivity.class);
    }

    @Test
    public void termsAfterLoginAcceptedAreKeptDeclinedOpenTheLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapLogIn("0198765432", "parking2");
        Intent afterLogin = nextStarted(AgreementLoginActivity.class);
        // OK on the terms stores "agree" as "Yes" and carries on to the councils; picking council
        // 1 then opens the main screen, which sends a "1" request.
        start(AgreementLoginActivity.class, afterLogin).findViewById(R.id.okButton).performClick();
        assertEquals("Yes", prefs.getString("agree", ""));
        ListView councils = follow(ChoosePBTActivity.class).findViewById(R.id.listView1);
        councils.performItemClick(null, 1, 1);
        follow(MainActivity.class);
        waitFor(() -> !backend.requests("1").isEmpty());
        logIn("0198765432", "parking2");

        // The same after-login intent is started again and declined this time; cancel returns to
        // login with auto_login "no", so it does not log in again by itself.
        start(AgreementLoginActivity.class, afterLogin).findViewById(R.id.cancelButton).performClick();
        Intent login = nextStarted(LoginPageActivity.class);
        assertEquals("no", login.getStringExtra("auto_login"));
    }
}
