/*
 * Walks the app screen by screen under Robolectric with native graphics. start resets the backend
 * server to its seed state and resolves the launcher intent. It then loops: it builds the activity
 * the intent names, runs the main looper so pending work lands, and dumps the visible text and a
 * PNG of the decor view. It then asks waitForNextActivity for the intent that screen started. The
 * loop ends when that helper returns null after its idle budget. printText and savePng are static
 * helpers that only read the view tree of the activity just built.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the app as Android would (the launcher intent of the
 * manifest) under Robolectric, follows each activity that a screen starts, prints each screen's
 * visible text and saves a PNG of it under target/screens/, and stops at the first screen that
 * starts nothing more, i.e. waits for the user. Run by name only; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Backend.start reseeds the in-memory state on every call, so each run begins from the
        // seed data; it runs before the first activity is built.
        Backend.start();
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; the result is ignored, and a rerun
        // overwrites the earlier PNGs of the same names.
        dir.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // screen counts from 1 and prefixes both the printed header and the file name, so the
        // second screen of a class X is saved as 2-X.png.
        for (int screen = 1; intent != null; screen++) {
            // The class is loaded by name; asSubclass throws ClassCastException if the intent
            // names something other than an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, post-create, resume and visible, so the decor view is
            // attached and laid out before it is drawn below.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Lets the screen's images arrive (Picasso hands them over in 200 ms batches).
            for (int step = 0; step < 5; step++) {
                // Each real sleep gives background threads wall-clock time to post their results,
                // and each idleFor advances the paused looper's clock so delayed work runs; five
                // rounds make one second of app time.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            System.out.println("== " + screen + ". " + type.getSimpleName());
            printText(activity.getWindow().getDecorView());
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            savePng(activity.getWindow().getDecorView(), png);
            System.out.println("   (picture: " + png + ")");
            // Only an activity started by this screen continues the loop; null ends it.
            intent = waitForNextActivity();
        }
        System.out.println("== waiting for the user");
    }

    /** Lets the screen's timers and background work run for up to 20 s of app time. */
    private Intent waitForNextActivity() throws InterruptedException {
        // 40 rounds of 500 ms of looper time give the 20 s. The check comes first in each round,
        // so a screen that starts the next one at once is not idled further.
        for (int step = 0; step < 40; step++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // null means nothing was started within the budget, which start reports as waiting for the
        // user.
        return null;
    }

    private static void printText(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank and whitespace-only texts are dropped; inner newlines get the same three-space
            // indent, so multi-line text stays under its header.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("   " + text.toString().trim().replace("\n", "\n   "));
            }
        }
        // A TextView is no ViewGroup, so each view prints at most once; groups are walked
        // depth-first in child index order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }

    private static void savePng(View view, File file) throws Exception {
        // A view that has not been laid out has a width or height of 0, which createBitmap
        // rejects; clamping to 1 gives a 1x1 picture instead of an exception.
        int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
