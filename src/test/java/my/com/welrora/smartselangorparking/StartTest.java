/*
 * Checks the launch path from the splash screen. With empty preferences it goes to the language
 * chooser. With a stored language it goes straight to a login screen labelled in that language.
 * Picking a language on the chooser writes the preference and opens login. afterSplash is the
 * shared entry: it builds the splash, advances the looper clock and takes the intent that was
 * started.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Start: the splash screen, the language chooser on a first launch, and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The same application whose "FlexiKey" preferences the splash and chooser read, so tests seed
     * and inspect them directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the splash screen and returns the activity it opens after its two seconds. */
    private Intent afterSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing the paused main looper by exactly two seconds runs the splash's delayed start
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Returns null if nothing was started by then; the callers dereference it at once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOpensTheLanguageChooser() {
        Intent next = afterSplash();
        assertEquals(ChooseLanguage.class.getName(), next.getComponent().getClassName());
        assertEquals("no", next.getStringExtra("auto_login"));
    }

    @Test
    public void storedLanguageOpensTheLoginScreenInIt() {
        // commit writes synchronously, so the value is in place before the splash reads it; the
        // test pairs lang 2 with the login_cn string.
        app.getSharedPreferences("FlexiKey", 0).edit().putInt("lang", 2).commit();
        Intent next = afterSplash();
        assertEquals(LoginPageActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginPageActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.login_cn), ((Button) login.findViewById(R.id.LoginButton)).getText().toString());
    }

    @Test
    public void choosingALanguageStoresItAndOpensTheLoginScreen() {
        // The intent from the splash is the one carrying auto_login "no", so the chooser starts as
        // it would on a first launch.
        Activity chooser = Robolectric.buildActivity(ChooseLanguage.class, afterSplash()).setup().get();
        chooser.findViewById(R.id.languageMalay).performClick();
        // The default 3 differs from the expected 1, so the assertion fails if the click never
        // wrote the key.
        assertEquals(1, app.getSharedPreferences("FlexiKey", 0).getInt("lang", 3));
        Intent next = shadowOf(chooser).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginPageActivity.class, next).setup().get();
        // The label is compared with the app's own string resource, so the test follows resource
        // changes rather than fixed text.
        assertEquals(app.getString(R.string.username_bm), ((TextView) login.findViewById(R.id.usernameLabel)).getText().toString());
    }
}
