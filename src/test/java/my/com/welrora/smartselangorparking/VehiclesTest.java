/*
 * Tests the vehicles screen end to end against the backend server. vehicles() gets there through
 * login, the council at index 1 and the drawer, then waits for the first seeded plate; add taps a
 * slot and submits a plate in its dialog. One test checks that an added plate is upper-cased with
 * its spaces removed, and that removing slot 1 clears it on both the screen and the server. It
 * also checks that the main screen then shows the new plate. The other test checks that a plate
 * already listed is refused without a request.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Vehicles: adding and removing car plates on the server, and a refused plate. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends AppTest {
    /** Opens the vehicles screen from the main screen's drawer (its first tap refreshes the account). */
    private Activity vehicles() {
        Activity main = start(MainActivity.class, chooseCouncil(1));
        Activity screen = start(ManageCarActivity.class, fromDrawer(main, R.id.nav_vehicles, ManageCarActivity.class));
        // The slots are filled from an account reply, so the test waits for the seeded first plate
        // before tapping anything.
        waitFor(() -> text(screen, R.id.CarNumber1).equals("WXY1234"));
        return screen;
    }

    private void add(Activity screen, int slot, String plate) {
        screen.findViewById(slot).performClick();
        // This assumes the tap opened the plate dialog synchronously, so the latest dialog is that
        // one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newCarNumberEntry)).setText(plate);
        dialog.findViewById(R.id.AddCarButton).performClick();
    }

    @Test
    public void platesAreAddedAndRemovedOnTheServerAndShownOnTheMainScreen() {
        Activity screen = vehicles();
        add(screen, R.id.CarNumber3, "ab 12 cd");
        waitFor(() -> text(screen, R.id.CarNumber3).equals("AB12CD"));
        screen.findViewById(R.id.removeCar1).performClick();
        dialog().findViewById(R.id.confirmOK).performClick();
        // The screen shows "Empty" for the cleared slot, while the server keeps an empty string
        // there.
        waitFor(() -> text(screen, R.id.CarNumber1).equals("Empty"));
        // Six entries, one per slot: the removal blanks slot 1 in place rather than shifting the
        // plates that follow.
        assertArrayEquals(new String[]{"", "BCD5678", "AB12CD", "", "", ""}, backend.account("0123456789").cars);

        screen.onBackPressed();
        // Back starts a new main screen rather than returning to the old one, so follow builds it
        // before the plate is awaited.
        Activity main = follow(MainActivity.class);
        waitFor(() -> text(main, R.id.CarNumber1).equals("AB12CD"));
    }

    @Test
    public void aPlateAlreadyListedIsRefusedWithoutARequest() {
        Activity screen = vehicles();
        add(screen, R.id.CarNumber3, "wxy 1234");
        // WXY1234 is already in slot 1, so the lower-case entry with a space counts as a duplicate
        // after the same normalisation.
        assertEquals("Vehicle number exists", ShadowToast.getTextOfLatestToast());
        // None of the test=1 requests carries flag 3, which shows the refusal was decided without
        // contacting the server.
        assertTrue(backend.requests("1").stream().noneMatch(request -> "3".equals(request.get("flag"))));
    }
}
