/*
 * Static helpers that the Robolectric tests chain to walk the app's flows. waitFor is the core: it
 * repeatedly idles the paused main looper and polls a condition, with short real sleeps so answers
 * from the backend on other threads can be posted. nextStarted, follow, logIn, chooseCouncil and
 * fromDrawer build on it to move from screen to screen, while dialog and qrText read what a screen
 * shows. The helpers keep no state of their own; they go through the application's
 * started-activity queue and the latest dialog, so a test has to consume started intents in the
 * order the app makes them.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: run the main looper while background tasks and the backend answer. */
final class Ui {
    private Ui() {
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock, not looper time: idle runs only what is due now, so the loop
        // relies on real threads finishing within 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling comes before the first check, so work already queued runs before the
            // condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The short sleep yields to background threads instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // waitFor declares no checked exceptions, so the interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        // fail throws AssertionError, so a condition that never holds ends the test here.
        fail("timed out");
    }

    /** Waits for the next activity that the app starts, checks its class and returns its intent. */
    static Intent nextStarted(Class<? extends Activity> expected) {
        // A one-element array lets the lambda store the polled intent, since a captured local must
        // be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each poll consumes one start;
        // if another class starts first, its intent is taken here and the assertion below fails.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Starts the activity that the intent names, as Android would. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next activity that the app starts and starts it. */
    static <T extends Activity> T follow(Class<T> type) {
        // The start is consumed here, so a second follow for the same start would time out.
        return start(type, nextStarted(type));
    }

    /**
     * Sets the text directly, which fires text watchers but involves no focus or key events.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** How often the view's text is set while the main looper runs for one second: once for a countdown. */
    static int textSetsInASecond(Activity activity, int id) {
        // A one-element array counter, because the anonymous watcher can only capture effectively
        // final locals.
        int[] sets = {0};
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each setText fires onTextChanged once, so a countdown ticking once a second
                // counts 1, and a view updated more often counts higher.
                sets[0]++;
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        };
        ((TextView) activity.findViewById(id)).addTextChangedListener(watcher);
        // Exactly one second of looper time; the watcher is removed afterwards, so later updates
        // are not counted and it does not stay attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TextView) activity.findViewById(id)).removeTextChangedListener(watcher);
        return sets[0];
    }

    static String text(Activity activity, int id) {
        // The cast is unchecked: the id must name a TextView, or a subclass of it, on that
        // activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in through the login screen and returns the intent for the council list. */
    static Intent logIn(String username, String password) {
        tapLogIn(username, password);
        return nextStarted(ChoosePBTActivity.class);
    }

    /** The login screen as the user opens it, with no auto-login. */
    static LoginPageActivity loginScreen() {
        // The intent is built directly rather than coming from the splash, so no preference or
        // splash delay is involved.
        return start(LoginPageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginPageActivity.class).putExtra("auto_login", "no"));
    }

    /** Types the username and password into a new login screen and taps Log in. */
    static void tapLogIn(String username, String password) {
        LoginPageActivity login = loginScreen();
        type(login, R.id.usernameEdit, username);
        type(login, R.id.passwordEdit, password);
        // performClick runs the listener synchronously, but the login request answers later; logIn
        // waits for that through nextStarted.
        login.findViewById(R.id.LoginButton).performClick();
    }

    /**
     * Logs in as the seed's first account (0123456789 / parking1) and picks the council at the
     * index of the list (0 Shah Alam, zones; 1 Sepang, main screen; 2 Uptown, gated screen);
     * returns the intent for the screen it opens.
     */
    static Intent chooseCouncil(int index) {
        // putExtra changes and returns the same intent that login started, adding the flag before
        // the council list is built from it.
        Intent councils = logIn("0123456789", "parking1").putExtra("auto_login", "no");
        ListView list = start(ChoosePBTActivity.class, councils).findViewById(R.id.listView1);
        // With a null view, index serves as both the position and the id passed to the list's item
        // click listener.
        list.performItemClick(null, index, index);
        // Read once, without waiting: the item click has to start its screen synchronously, or
        // this returns null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Taps an item of the main screen's drawer and returns the intent of the screen it opens. Until
     * the screen's account refresh has answered, an item only refreshes, so it is tapped again then.
     */
    static Intent fromDrawer(Activity main, int item, Class<? extends Activity> expected) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        if (((MainActivity) main).networkError) {
            // performIdentifierAction with flags 0 runs the item as a menu selection would; while
            // networkError is set, this tap only triggers the refresh.
            drawer.getMenu().performIdentifierAction(item, 0);
            waitFor(() -> !((MainActivity) main).networkError);
        }
        // This is the tap whose start nextStarted waits for.
        drawer.getMenu().performIdentifierAction(item, 0);
        return nextStarted(expected);
    }

    /** Waits for one of the app's message dialogs (not a progress spinner) to show and returns it. */
    static Dialog dialog() {
        // isShowing skips a dialog that is latest but already dismissed, and the confirmTextView
        // lookup is what separates the message layout from other dialogs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirmTextView) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.confirmTextView)).getText().toString();
    }

    /** Reads the QR code that the image view shows, as a camera pointed at it would. */
    static String qrText(ImageView view) throws Exception {
        // Throws ClassCastException if the view's drawable is not a BitmapDrawable.
        Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One ARGB int per pixel, row-major with a stride equal to the width, which is the layout
        // RGBLuminanceSource takes.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // HybridBinarizer thresholds the luminance locally into the black and white modules that
        // the reader decodes.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        // The image is the code alone, with no perspective: read it as such (without the hint a few codes in a
        // thousand are not found).
        return new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
