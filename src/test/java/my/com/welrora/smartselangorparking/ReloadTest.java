/*
 * Drives the app's reload tab through Robolectric against the test backend, covering top-up
 * amounts, bank choice, two payment gateways, the monthly pass and QR top-ups. Most tests start at
 * reloadTab, which logs in for Sepang and waits for the amounts to load. They follow each screen
 * the app starts with nextStarted or follow, and mark the transaction paid on the backend before
 * checking the balance. Balance numbers in the asserts build on the account's starting 20.00. The
 * helpers bridge, find and returnResult stand in for what a real WebView page and the Android
 * activity stack would do.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbetor.IPayIHActivity;
import com.dorbetor.IPayIHPayment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reload: top-up amounts, bank choice, the payment gateways, the monthly pass, the QR top-up. */
@RunWith(RobolectricTestRunner.class)
public class ReloadTest extends AppTest {
    /** Logs in, picks Sepang and waits for the reload tab to show the council's amounts. */
    static Activity reloadTab(Intent main) {
        Activity screen = start(MainActivity.class, main);
        // The tab is ready only once the button shows the amount text from the server, so callers
        // can click it right away.
        waitFor(() -> text(screen, R.id.buttonTop10).equals("RM 10"));
        return screen;
    }

    /** Starts the payment summary and waits for the server to register its transaction. */
    static PaymentPortal2 summary(Intent intent) {
        PaymentPortal2 summary = start(PaymentPortal2.class, intent);
        // The button reads "Pay" only after the server answers, so a caller that clicks it gets a
        // registered transaction id.
        waitFor(() -> summary.payButton.getText().toString().equals("Pay"));
        return summary;
    }

    /** Calls the payment page's JavaScript bridge as the page would. */
    static void bridge(IPayIHActivity page, String method, String data) throws Exception {
        // Finds the first WebView under the content root, because the page holds no reference that
        // the test can reach.
        WebView web = find(page.findViewById(android.R.id.content), WebView.class);
        Object cpjs = shadowOf(web).getJavascriptInterface("cpjs");
        Method call = cpjs.getClass().getMethod(method, String.class);
        // getMethod only returns public methods, but the interface's class itself may not be
        // public, so access is opened before invoking.
        call.setAccessible(true);
        call.invoke(cpjs, data);
    }

    /**
     * Searches depth first and returns the first view of the given type, starting with the view
     * itself; it returns null if none matches, and a view that is not a ViewGroup ends the loop at
     * once.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Hands the result that a finished screen set to the screen that started it, as Android does. */
    static void returnResult(Activity finished, Activity caller, Intent started) {
        // A screen that is still open has no final result yet, so passing it on would deliver a
        // result that is not settled.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void aWebGatewayTopUpIsCreditedOnceItIsPaid() throws Exception {
        backend.seed.getJSONObject("config").put("payment", "WEB");
        Activity main = reloadTab(chooseCouncil(1));
        assertEquals("Top up your balance to pay for parking.", text(main, R.id.infoText));
        main.findViewById(R.id.buttonTop10).performClick();
        PaymentPortal2 summary = summary(nextStarted(PaymentPortal2.class));
        assertEquals("RM 10 Credit Top Up", text(summary, R.id.descText));
        summary.payButton.performClick();
        Intent page = nextStarted(PaymentGateway.class);
        assertEquals(text(summary, R.id.creditText), page.getStringExtra("transactionId"));
        assertEquals("10.00", page.getStringExtra("amount"));
        start(PaymentGateway.class, page).onBackPressed();
        // Leaving the gateway page returns to the main screen, but that intent is started only
        // after the server has been marked paid, so the new balance is read fresh.
        Intent back = nextStarted(MainActivity.class);
        // Before the payment, the balance is still the seeded 20.00.
        assertEquals(20.00, backend.account("0123456789").balance, 0.001);
        backend.markPaid(page.getStringExtra("transactionId"));
        Activity after = start(MainActivity.class, back);
        // Starting at 20.00, the RM 10 top-up gives 20 + 10 = 30.00.
        waitFor(() -> text(after, R.id.BalanceText).equals("30.00"));
    }

    @Test
    public void anIPay88TopUpGoesThroughTheBankSearchedAndPicked() throws Exception {
        Activity main = reloadTab(chooseCouncil(1));
        main.findViewById(R.id.buttonTop10).performClick();
        BankActivity bank = follow(BankActivity.class);
        ListView banks = bank.findViewById(R.id.listView1);
        type(bank, R.id.searchText, "cimb");
        // Typing "cimb" filters the list down to a single bank.
        assertEquals(1, banks.getAdapter().getCount());
        bank.findViewById(R.id.searchImage).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The search image clears the filter after a short delay, so the full list of 5 comes
        // back.
        assertEquals(5, banks.getAdapter().getCount());
        type(bank, R.id.searchText, "hong");
        banks.performItemClick(null, 0, 0);
        PaymentPortal2 summary = summary(nextStarted(PaymentPortal2.class));
        summary.payButton.performClick();
        Intent checkout = nextStarted(IPayIHActivity.class);
        IPayIHPayment payment = (IPayIHPayment) checkout.getSerializableExtra("com.dorbetor.android.IPAY_PAYMENT");
        assertEquals("15", payment.getPaymentId());
        assertEquals("10.00", payment.getAmount());
        // The checkout page is given the phone-state permission before it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        IPayIHActivity page = start(IPayIHActivity.class, checkout);
        // The server is marked paid before the page reports success, so when the app checks after
        // the result, the payment is already paid.
        backend.markPaid(payment.getRefNo());
        // The text is the semicolon-separated record that the page's script would pass to the
        // bridge method.
        bridge(page, "ActivateNextScreen", "RefNo:" + payment.getRefNo() + ";Amount:10.00;TransId:T10;AuthCode:A1;Status:1;ErrDesc:");
        returnResult(page, summary, checkout);
        Dialog paid = dialog();
        assertEquals("RM10.00 topup purchased successfully.", dialogText(paid));
        paid.findViewById(R.id.confirmOK).performClick();
        Activity after = follow(MainActivity.class);
        waitFor(() -> text(after, R.id.BalanceText).equals("30.00"));
    }

    @Test
    public void aTopUpTappedOfflineReloadsTheAmountsOnceTheServerAnswers() throws Exception {
        Activity main = reloadTab(chooseCouncil(1));
        // The amount label is changed on the server only after the tab has loaded, so a new label
        // can only come from a reload.
        backend.seed.getJSONObject("config").put("credit10display", "RM 10.00");
        // With no active network the tap cannot go ahead, and the tab fetches its amounts again
        // instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.findViewById(R.id.buttonTop10).performClick();
        waitFor(() -> text(main, R.id.buttonTop10).equals("RM 10.00"));
    }

    @Test
    public void aMonthlyPassIsBoughtForTheCarAndMonthsChosen() throws Exception {
        Activity main = reloadTab(chooseCouncil(1));
        Button monthly = main.findViewById(R.id.monthlyButton);
        assertEquals("Monthly pass RM60.00", monthly.getText().toString());
        // Each opening taps "+" once and still sees "2 months", which shows that cancelling the
        // first dialog resets the count to 1. The second pass picks the car.
        for (int open = 0; open < 2; open++) {
            monthly.performClick();
            Dialog cars = ShadowDialog.getLatestDialog();
            cars.findViewById(R.id.add_icon).performClick();
            assertEquals("2 months", ((TextView) cars.findViewById(R.id.monthText)).getText().toString());
            cars.findViewById(open == 0 ? R.id.confirmCancel : R.id.car1).performClick();
        }
        Intent bank = nextStarted(BankActivity.class);
        assertEquals("Monthly", bank.getStringExtra("passType"));
        assertEquals("WXY1234", bank.getStringExtra("carSelected"));
        // Two months at RM 60 each gives 2 × 60 = 120.0.
        assertEquals("120.0", bank.getStringExtra("amount"));
        main.findViewById(R.id.buttonTop10).performClick();
        // Tapping a plain top-up afterwards sends "Topup", so the pass choice does not carry over.
        assertEquals("Topup", nextStarted(BankActivity.class).getStringExtra("passType"));
        ((ListView) start(BankActivity.class, bank).findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        PaymentPortal2 summary = summary(nextStarted(PaymentPortal2.class));
        assertTrue(text(summary, R.id.descText).startsWith("Monthly pass for WXY1234, 2 month(s), valid until "));
        backend.markPaid(text(summary, R.id.creditText));
        // Marking the summary's transaction paid makes the backend record the pass on the account.
        JSONObject pass = backend.account("0123456789").passes.get(0);
        assertEquals("WXY1234 Monthly 120.0", pass.getString("car") + " " + pass.getString("type") + " " + pass.getDouble("amount"));
    }

    @Test
    public void aQrTopUpShowsItsCodeAndSeesItUsedAtTheCounter() throws Exception {
        Activity main = reloadTab(chooseCouncil(1));
        // Lets the layout run, so that getTop and getBottom hold real positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The QR button is laid out below the residence button.
        assertTrue(main.findViewById(R.id.buttonQR).getTop() >= main.findViewById(R.id.buttonResidence).getBottom());
        main.findViewById(R.id.buttonQR).performClick();
        assertEquals("Show this code at a top-up counter within 60 seconds.", dialogText(dialog()));
        ImageView qr = main.findViewById(R.id.QRImage);
        backend.markPaid(qrText(qr));
        // Three seconds of looper time let the screen's check see that the code was used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> dialogText(ShadowDialog.getLatestDialog()).startsWith("RM 10.00 was added to your balance."));
        assertEquals(View.INVISIBLE, qr.getVisibility());
        // The backend balance also goes from 20.00 to 30.00.
        assertEquals(30.00, backend.account("0123456789").balance, 0.001);
    }

    @Test
    public void aQrCodeExpiresAndItsCountdownEndsWithThePage() throws Exception {
        // A one-second lifetime makes the code expire after one second of looper time.
        backend.seed.getJSONObject("reload").put("qrValidSeconds", "1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, chooseCouncil(1)).setup();
        View qrButton = controller.get().findViewById(R.id.buttonQR);
        TextView counter = controller.get().findViewById(R.id.counterText);
        waitFor(() -> qrButton.getVisibility() == View.VISIBLE);
        qrButton.performClick();
        dialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("QR code has expired", dialogText(ShadowDialog.getLatestDialog()));
        qrButton.performClick();
        waitFor(() -> counter.getVisibility() == View.VISIBLE);
        // The page is destroyed while its countdown is still showing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds pass and the counter stays as it was, so the ended countdown no longer
        // changes the view.
        assertEquals(View.VISIBLE, counter.getVisibility());
    }

    @Test
    public void aQrCodeThatComesAfterThePageIsLeftIsDropped() {
        Intent intent = chooseCouncil(1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        View qrButton = controller.get().findViewById(R.id.buttonQR);
        waitFor(() -> qrButton.getVisibility() == View.VISIBLE);
        qrButton.performClick();
        controller.pause().stop().destroy();
        // The app's requests run one after another, so the code has been answered once this tab is shown.
        reloadTab(intent);
        // Only one request is logged under "40": the one from the destroyed page. Its late answer
        // caused no second request, and the new tab sent none.
        assertEquals(1, backend.requests("40").size());
    }
}
