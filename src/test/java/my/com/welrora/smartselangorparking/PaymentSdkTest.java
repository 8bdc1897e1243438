/*
 * Exercises the two payment SDK flows reached from the RM 10 top-up. One is the com.dorbetor web
 * page, which reports its result through JavaScript bridge calls. The other is the com.obsaria
 * card form, which validates input and posts to the test gateway. topUp writes the gateway into
 * the backend seed, reloads the tab and keeps the resulting PaymentPortal2 in summary; pay taps
 * that summary's button, so topUp must run first in every test. Each SDK result is carried back
 * with returnResult, activity by activity, to the summary, which shows the outcome as a dialog or
 * toast. One test stands apart and posts a PaymentData report to a local HTTP server.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorbetor.IPayIHActivity;
import com.dorbetor.net.PaymentData;
import com.dorbetor.net.PaymentPostTask;
import com.obsaria.library.res.R.id;
import com.obsaria.sdk.payment.CardEntryActivity;
import com.obsaria.sdk.payment.PaymentActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import static my.com.welrora.smartselangorparking.ReloadTest.*;
import static my.com.welrora.smartselangorparking.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Payment SDK screens: the iPay88 page and its JavaScript-bridge result, the eGHL card form and its result. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSdkTest extends AppTest {
    /**
     * Null until topUp runs. pay and returnResult use it, and it is replaced on each topUp.
     */
    private PaymentPortal2 summary;

    /** Taps the RM 10 top-up with the gateway given (iPay88 through its first bank) and opens its summary. */
    private void topUp(String gateway) throws Exception {
        // The gateway is written into the seed config before reloadTab, so the reloaded tab picks
        // it up when the top-up is tapped.
        backend.seed.getJSONObject("config").put("payment", gateway);
        reloadTab(chooseCouncil(1)).findViewById(R.id.buttonTop10).performClick();
        // Only the IPAY88 value goes through the bank list, where item 0 picks the first bank;
        // EGHL goes straight to the summary.
        if (gateway.equals("IPAY88")) {
            ((ListView) follow(BankActivity.class).findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        }
        summary = summary(nextStarted(PaymentPortal2.class));
    }

    /** Pays from the summary and returns the screen it opens, with the intent that opened it. */
    private <T extends Activity> T pay(Class<T> type, Intent[] started) {
        // started is an out parameter holding one element: the caller gets both the screen and the
        // intent that opened it, and needs that intent later so returnResult can route the result
        // back to the summary.
        summary.payButton.performClick();
        started[0] = nextStarted(type);
        return start(type, started[0]);
    }

    /** Answers the page's request for the phone permissions as the user would. */
    private void answer(IPayIHActivity page, boolean grant) {
        // The request code and permissions are taken from the page's own last request, so this
        // must come after the page has asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // On a grant the permissions are also granted to the shadow application, so later
        // permission checks agree with the answer given.
        if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission gets the same answer; mixed answers are not exercised.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void thePageReportsEachKindOfResultThroughTheBridge() throws Exception {
        topUp("IPAY88");
        Intent[] checkout = new Intent[1];
        IPayIHActivity page = pay(IPayIHActivity.class, checkout);
        // Denying the phone permissions must still leave the page usable for the bridge calls
        // below.
        answer(page, false);
        // The sendToAndroid bridge call is expected to surface its argument as a toast.
        bridge(page, "sendToAndroid", "Redirecting to your bank");
        assertEquals("Redirecting to your bank", ShadowToast.getTextOfLatestToast());
        // Status:0 with a cancel description is recorded as CANCELED in the static pendingStatus
        // before the page returns to the summary.
        bridge(page, "ActivateNextScreen", "RefNo:R1;Amount:10.00;Status:0;ErrDesc:Customer Cancel Transaction");
        assertEquals("CANCELED", PaymentPortal2.pendingStatus);
        // Routing the page's result back makes the summary report the cancelled top-up as failed.
        returnResult(page, summary, checkout[0]);
        assertEquals("RM10.00 top up failed.", dialogText(dialog()));
        // A second attempt is made from the same summary, this time granting the permissions.
        page = pay(IPayIHActivity.class, checkout);
        answer(page, true);
        // The page's back button leaves without a payment result.
        page.findViewById(R.id.iv_back).performClick();
        // The count of shown dialogs is taken before the result is returned, so any new dialog
        // opened by that result would change it.
        int shown = ShadowDialog.getShownDialogs().size();
        returnResult(page, summary, checkout[0]);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPaymentReportAnsweredWithNoContentGivesNoBody() throws Exception {
        // Port 0 lets the system pick a free port. Response length -1 with status 204 sends the
        // headers with no body at all.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            PaymentData report = new PaymentData();
            // The address is built from the port actually bound, not a fixed one.
            report.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            report.setPaymentDate(new Date());
            // get() blocks until the task finishes, and a reply with no body is expected to give a
            // null result, not an empty string.
            assertNull(new PaymentPostTask().execute(report).get());
        } finally {
            // Stopped with no delay inside finally, so the server is closed even when the
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aCardIsCheckedThenSentToTheGatewayAndItsResultShown() throws Exception {
        topUp("EGHL");
        Intent[] started = new Intent[1];
        PaymentActivity sdk = pay(PaymentActivity.class, started);
        Intent payment = started[0];
        // PaymentActivity opens the card form on its own; the form's intent is kept so its result
        // can be routed back to the SDK screen.
        Intent entry = nextStarted(CardEntryActivity.class);
        CardEntryActivity card = start(CardEntryActivity.class, entry);
        // The current month is read in UTC to pick a month the form will accept together with the
        // year index below.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Spinner month = card.findViewById(id.monthSpinner), year = card.findViewById(id.yearSpinner);
        type(card, id.cardHolderNameEditText, "ALI BIN ABU");
        type(card, id.cardCVVEditText, "123");
        // While typed, the number is shown in dash-separated groups of four.
        type(card, id.cardNumberEditText, "4111111111111112");
        assertEquals("4111-1111-1111-1112", text(card, id.cardNumberEditText));
        // The month index is the current month plus one. The number differs from the accepted one
        // only in its last digit, so the refusal comes from the number check.
        month.setSelection(now.get(Calendar.MONTH) + 1);
        year.setSelection(2);
        card.findViewById(id.proceedButton).performClick();
        // The form stays open after a refused proceed and sends nothing.
        assertFalse(card.isFinishing());
        type(card, id.cardNumberEditText, "4111111111111111");
        // Year index 1 is refused. Idling lets the spinner's selected view be laid out and turned
        // red before its colour is read.
        year.setSelection(1);
        shadowOf(card.getMainLooper()).idle();
        assertEquals(Color.RED, ((TextView) year.getSelectedView()).getCurrentTextColor());
        card.findViewById(id.proceedButton).performClick();
        assertFalse(card.isFinishing());
        // Back to year index 2 with the accepted number, so proceed now finishes the form.
        year.setSelection(2);
        card.findViewById(id.proceedButton).performClick();
        // The form's result is handed to PaymentActivity, which then sends the card to the gateway
        // and finishes.
        returnResult(card, sdk, entry);
        waitFor(sdk::isFinishing);
        // The first recorded request to the gateway host is taken; get() throws if none was sent.
        Map<String, String> sent = backend.requests.stream().filter(r -> r.get("host").equals("pay.gateway.example")).findFirst().get();
        // The gateway receives the plain digits without the dashes, and the amount as 10 rather
        // than 10.00.
        assertEquals("4111111111111111 10", sent.get("CardNo") + " " + sent.get("Amount"));
        returnResult(sdk, summary, payment);
        // The test gateway's answer is reported as a failed top-up, and the seeded 20.00 balance
        // stays unchanged.
        assertEquals("RM10.00 top up failed.", dialogText(dialog()));
        assertEquals(20.00, backend.account("0123456789").balance, 0.001);
    }

    @Test
    public void aSavedCardThatCannotBeFetchedIsTypedAsANewOne() throws Exception {
        topUp("EGHL");
        pay(PaymentActivity.class, new Intent[1]);
        // The Token and TokenType extras make the form treat this as a saved card to fetch.
        Intent entry = nextStarted(CardEntryActivity.class).putExtra("Token", "T1").putExtra("TokenType", "OCP");
        // First the address answers JSON without the token query's fields, then none is given and the SDK's test
        // gateway is not reached.
        for (String gateway : new String[] {"https://www.citypay.example/payment/register.php", null}) {
            // A fresh copy of entry is made each round, so one round's PaymentGateway extra never
            // carries into the next.
            CardEntryActivity card = start(CardEntryActivity.class, new Intent(entry).putExtra("PaymentGateway", gateway));
            // The latest dialog right after start is the form's loading dialog; the test waits
            // until the failed fetch hides it.
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());
            type(card, id.cardHolderNameEditText, "ALI BIN ABU");
            type(card, id.cardCVVEditText, "123");
            type(card, id.cardNumberEditText, "4111111111111111");
            ((Spinner) card.findViewById(id.monthSpinner)).setSelection(1);
            ((Spinner) card.findViewById(id.yearSpinner)).setSelection(2);
            card.findViewById(id.proceedButton).performClick();
            // Joining the extras with string concatenation would print null for a missing extra,
            // so this expects an empty Token and TokenType: the saved card is dropped and the
            // typed number is sent as a new one.
            Intent result = shadowOf(card).getResultIntent();
            assertEquals("4111111111111111 Token= TokenType=", result.getStringExtra("CardNo") + " Token="
                    + result.getStringExtra("Token") + " TokenType=" + result.getStringExtra("TokenType"));
        }
    }

    @Test
    public void leavingTheCardFormAsksFirstThenCancelsThePayment() throws Exception {
        topUp("EGHL");
        Intent[] payment = new Intent[1];
        PaymentActivity sdk = pay(PaymentActivity.class, payment);
        Intent entry = nextStarted(CardEntryActivity.class);
        CardEntryActivity card = start(CardEntryActivity.class, entry);
        // The first back press only asks, and the negative answer must keep the form open.
        card.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave and cancel this payment?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(card.getMainLooper()).idle();
        assertFalse(card.isFinishing());
        // A second back press with the positive answer leaves the form.
        card.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(card.getMainLooper()).idle();
        // Both results are routed back in order, form to SDK and SDK to summary, and the summary
        // then shows the cancel toast.
        returnResult(card, sdk, entry);
        returnResult(sdk, summary, payment[0]);
        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());
    }
}
