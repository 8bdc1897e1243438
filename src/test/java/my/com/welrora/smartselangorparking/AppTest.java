/*
 * Base for the Robolectric tests: before each test it starts a fresh backend and stores language 0
 * under "lang" in the "FlexiKey" preferences the app reads.
 */
package my.com.welrora.smartselangorparking;

import android.app.Application;
import android.content.SharedPreferences;

import backend.Backend;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The tests' common start: the backend reset to its seed, and English as the stored language. */
abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("FlexiKey", 0);
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        // commit writes synchronously, so the language is stored before any activity in the test
        // starts.
        prefs.edit().putInt("lang", 0).commit();
    }
}
