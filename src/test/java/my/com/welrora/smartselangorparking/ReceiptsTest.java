/*
 * Checks the receipts screen's three history tabs against records seeded into the test backend,
 * together with one parking receipt, its e-mail and the screen's drawer. Each test logs in through
 * mainScreen and opens ReceiptActivity from the drawer. tab then selects a ViewPager page and
 * polls until that page's fragment has a list with an adapter, and cell renders one row through
 * the adapter to read a field. Seed records must be added before mainScreen, because the screens
 * fetch them as they load. Location is granted but GPS is off for every test, so paying goes ahead
 * without a fix.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment;
import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment2;
import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment3;

import backend.Account;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receipts: the parking, reload and compound histories, one parking receipt and its e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is off here, so the parking payment in the first test confirms without waiting for a
        // location.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** Logs in, picks Sepang and waits for the main screen's account. */
    private Activity mainScreen() {
        Activity main = start(MainActivity.class, chooseCouncil(1));
        // Any two-decimal balance is accepted, not a fixed value, so the helper works whatever the
        // account holds.
        waitFor(() -> text(main, R.id.BalanceText).matches("\\d+\\.\\d\\d"));
        return main;
    }

    /** Opens the receipts from the main screen's drawer (after the refresh it asks for first, if so). */
    private ReceiptActivity receipts(Activity main) {
        // fromDrawer returns the intent the drawer item started, and start then launches the
        // receipts from it.
        return start(ReceiptActivity.class, fromDrawer(main, R.id.nav_receipts, ReceiptActivity.class));
    }

    /** Shows the tab at the index and waits for its list; returns the list. */
    private ListView tab(ReceiptActivity receipts, int index, Class<? extends Fragment> type) {
        ((ViewPager) receipts.findViewById(R.id.view_pager)).setCurrentItem(index);
        // The tab pages sit inside the fragment in main_container_wrapper, so they are looked up
        // in that fragment's child manager.
        Fragment tabs = receipts.getSupportFragmentManager().findFragmentById(R.id.main_container_wrapper);
        ListView[] list = new ListView[1];
        waitFor(() -> {
            // The pager can keep neighbouring pages alive, so every child is checked and only a
            // page of the wanted type with a view is taken.
            for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
                if (type.isInstance(page) && page.getView() != null) list[0] = page.getView().findViewById(R.id.listView1);
            }
            // The list exists before its data arrives, so an adapter is needed before the list
            // counts as ready.
            return list[0] != null && list[0].getAdapter() != null;
        });
        return list[0];
    }

    private static String cell(ListView list, int row, int id) {
        // A null convertView makes the adapter build a fresh row, so one row can be read without
        // the list laying it out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aParkingPaymentIsListedAndItsReceiptIsEmailed() {
        Activity main = mainScreen();
        main.findViewById(R.id.CarNumber1).performClick();
        start(DurationActivity.class, nextStarted(DurationActivity.class)).findViewById(R.id.button_60).performClick();
        // The payment is confirmed so the backend holds exactly one parking record before the
        // receipts open.
        dialog().findViewById(R.id.confirmOK).performClick();
        ListView list = tab(receipts(follow(MainActivity.class)), 0, PaymentHistoryFragment2.class);
        assertEquals(1, list.getAdapter().getCount());
        // The four fields are joined into one string, so a failure shows every field at once.
        assertEquals("WXY1234 RM 0.50 1 hour Bandar Baru Salak Tinggi", cell(list, 0, R.id.carText) + " "
                + cell(list, 0, R.id.feeText) + " " + cell(list, 0, R.id.durationText) + " " + cell(list, 0, R.id.locationText));

        list.performItemClick(null, 0, 0);
        // The intent is kept so the same receipt can be reopened later for the mainBtn check.
        Intent opened = nextStarted(PayParkingReceipt.class);
        Activity receipt = start(PayParkingReceipt.class, opened);
        assertEquals("PK000001 WXY1234 RM 0.50", text(receipt, R.id.serialText) + " " + text(receipt, R.id.carText)
                + " " + text(receipt, R.id.payText));
        // captureBtn asks the backend to e-mail the receipt, and the message shows up in
        // backend.outbox.
        receipt.findViewById(R.id.captureBtn).performClick();
        Dialog sent = dialog();
        assertEquals("The receipt PK000001 has been sent to ali@mail.example.", dialogText(sent));
        Map<String, String> mail = backend.outbox.get(0);
        assertEquals("ali@mail.example", mail.get("to"));
        assertTrue(mail.get("body").contains("Vehicle No.: WXY1234"));
        // Closing the sent notice returns to the receipts list.
        sent.findViewById(R.id.confirmOK).performClick();
        nextStarted(ReceiptActivity.class);

        // A second receipt screen is opened from the same intent, since the first one has already
        // moved on.
        start(PayParkingReceipt.class, opened).findViewById(R.id.mainBtn).performClick();
        // The phone_number passed back to MainActivity is the longer form of the number, the one
        // also used as paidBy in the compound seeds.
        assertEquals("60123456789", nextStarted(MainActivity.class).getStringExtra("phone_number"));
    }

    @Test
    public void aTopUpIsListedAndTellsItsDetails() throws Exception {
        // A reload of 10 with a 0.5 fee that left the balance at 30.
        backend.account("0123456789").reloads.add(new JSONObject().put("ref", "R1001").put("council", "mpspg")
                .put("amount", 10).put("fee", 0.5).put("gateway", "IPAY88").put("time", System.currentTimeMillis()).put("balance", 30));
        ListView list = tab(receipts(mainScreen()), 1, PaymentHistoryFragment3.class);
        // Fee column: 10 + 0.50 = RM 10.50. Before: 30 - 10 = RM 20.00. After: the stored RM
        // 30.00.
        assertEquals("R1001 RM 10.50 Before: RM 20.00 After: RM 30.00", cell(list, 0, R.id.codeText) + " "
                + cell(list, 0, R.id.feeText) + " " + cell(list, 0, R.id.lastBalance) + " " + cell(list, 0, R.id.currentBalance));
        list.performItemClick(null, 0, 0);
        // The detail dialog states the credit without the fee, RM 10.00.
        assertTrue(dialogText(dialog()).startsWith("RM 10.00 credit was added on "));
    }

    @Test
    public void aPaidCompoundIsListedAndTellsItsDetails() throws Exception {
        // Only a compound with status paid and paidBy set for this account is expected in the
        // paid-compound tab.
        backend.seed.getJSONArray("compounds").put(new JSONObject().put("number", "MPSPG0000077").put("car", "WXY1234")
                .put("council", "mpspg").put("amount", 20).put("details", "Double parking, Jalan Ipoh").put("status", "paid")
                .put("paidBy", "60123456789").put("paidAt", System.currentTimeMillis()));
        ListView list = tab(receipts(mainScreen()), 2, PaymentHistoryFragment.class);
        // In the list a comma in the details is shown as a semicolon, while the detail dialog
        // below keeps the comma.
        assertEquals("WXY1234 RM 20.00 MPSPG0000077: Double parking; Jalan Ipoh", cell(list, 0, R.id.carText) + " "
                + cell(list, 0, R.id.feeText) + " " + cell(list, 0, R.id.durationText));
        list.performItemClick(null, 0, 0);
        assertTrue(dialogText(dialog()).startsWith("WXY1234: Double parking, Jalan Ipoh. RM 20.00 paid on "));
    }

    @Test
    public void aLastRecordWithAnEmptyFieldIsListedToo() throws Exception {
        long now = System.currentTimeMillis();
        Account account = backend.account("0123456789");
        // The record with the empty zone is added first, ahead of one with the same times.
        for (String zone : new String[]{"", "Bandar Baru Salak Tinggi"}) {
            account.parking.add(new JSONObject().put("council", "mpspg").put("car", "WXY1234").put("zone", zone)
                    .put("start", now - 7200000).put("end", now - 3600000).put("amount", 0.5));
        }
        // The reload with an empty description is a minute older than the other, so it lists
        // second.
        account.reloads.add(new JSONObject().put("ref", "R1000").put("council", "mpspg").put("amount", 10).put("fee", 0.5)
                .put("gateway", "IPAY88").put("time", now - 60000).put("balance", 20).put("description", ""));
        account.reloads.add(new JSONObject().put("ref", "R1001").put("council", "mpspg").put("amount", 10).put("fee", 0.5)
                .put("gateway", "IPAY88").put("time", now).put("balance", 30));
        // The compound with an empty car is paid a minute earlier, which also puts it at row 1.
        for (String car : new String[]{"", "WXY1234"}) {
            backend.seed.getJSONArray("compounds").put(new JSONObject().put("number", "MPSPG00000" + (car.isEmpty() ? 76 : 77))
                    .put("car", car).put("council", "mpspg").put("amount", 20).put("details", "Double parking").put("status", "paid")
                    .put("paidBy", "60123456789").put("paidAt", now - (car.isEmpty() ? 60000 : 0)));
        }
        ReceiptActivity receipts = receipts(mainScreen());
        // Row 1 is the last of two rows in each tab; an empty field must still give a row, shown
        // as empty text, not a skipped or cut-short list.
        assertEquals("", cell(tab(receipts, 0, PaymentHistoryFragment2.class), 1, R.id.locationText));
        assertEquals("", cell(tab(receipts, 1, PaymentHistoryFragment3.class), 1, R.id.descText));
        assertEquals("", cell(tab(receipts, 2, PaymentHistoryFragment.class), 1, R.id.carText));
    }

    @Test
    public void aDetailThatAnswersAfterTheReceiptsAreClosedIsDropped() throws Exception {
        backend.account("0123456789").reloads.add(new JSONObject().put("ref", "R1001").put("council", "mpspg")
                .put("amount", 10).put("fee", 0.5).put("gateway", "IPAY88").put("time", System.currentTimeMillis()).put("balance", 30));
        backend.seed.getJSONArray("compounds").put(new JSONObject().put("number", "MPSPG0000077").put("car", "WXY1234")
                .put("council", "mpspg").put("amount", 20).put("details", "Double parking").put("status", "paid")
                .put("paidBy", "60123456789").put("paidAt", System.currentTimeMillis()));
        // One drawer intent is reused for all three launches, so each screen opens with the same
        // extras.
        Intent intent = fromDrawer(mainScreen(), R.id.nav_receipts, ReceiptActivity.class);
        int index = 1;
        // For tabs 1 and 2 in turn, a fresh screen is opened, its first row is tapped to request
        // the detail, and the screen is destroyed at once, so the answer arrives after it is
        // closed.
        for (Class<? extends Fragment> type : Arrays.asList(PaymentHistoryFragment3.class, PaymentHistoryFragment.class)) {
            ActivityController<ReceiptActivity> receipts = Robolectric.buildActivity(ReceiptActivity.class, intent).setup();
            tab(receipts.get(), index++, type).performItemClick(null, 0, 0);
            receipts.pause().stop().destroy();
        }
        // The app's requests run one after another, so the details have been answered once this list is.
        tab(start(ReceiptActivity.class, intent), 1, PaymentHistoryFragment3.class);
        // Each detail is counted once, so the tap was sent and nothing sent it again after the
        // screen closed.
        assertEquals(1, backend.requests("31").size());
        assertEquals(1, backend.requests("22").size());
    }

    @Test
    public void anEmptyHistorySaysSo() throws Exception {
        ReceiptActivity receipts = receipts(mainScreen());
        // The parking and reload pages both load when the screen opens, so both empty toasts are
        // waited for without changing tabs.
        waitFor(() -> ShadowToast.showedToast("You do not have parking payment record at Sepang")
                && ShadowToast.showedToast("You do not have reload record at Sepang"));
        ((ViewPager) receipts.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The compound page loads only once it is selected, so its empty toast is waited for only
        // after switching to it.
        waitFor(() -> ShadowToast.showedToast("You do not have compound payment record at Sepang"));
    }

    @Test
    public void theDrawerAndMenuLeaveTheTabsInPlace() {
        ReceiptActivity receipts = receipts(mainScreen());
        NavigationView drawer = receipts.findViewById(R.id.nav_view);
        // Choosing the council twice from the drawer only starts ChoosePBTActivity; the receipts
        // must keep a single top-level fragment, not add the tabs again.
        for (int i = 0; i < 2; i++) {
            drawer.getMenu().performIdentifierAction(R.id.nav_council, 0);
            nextStarted(ChoosePBTActivity.class);
        }
        assertEquals(1, receipts.getSupportFragmentManager().getFragments().size());
        // The settings menu item opens the same council choice.
        shadowOf(receipts).clickMenuItem(R.id.action_settings);
        nextStarted(ChoosePBTActivity.class);
        drawer.getMenu().performIdentifierAction(R.id.nav_parking, 0);
        // The parking item returns to MainActivity with the current council's name in the location
        // extra.
        assertEquals("Sepang", nextStarted(MainActivity.class).getStringExtra("location"));
    }
}
