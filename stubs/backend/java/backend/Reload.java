package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The backend replacement's top-ups: the QR top-up (test=40 issues a code, test=42 polls it), the
 * transaction registration at urlRet (https://www.citypay.example/payment/register.php) and the
 * payment gateway's stand-in at urlPost (https://pay.gateway.example/*). The stand-in is a plain
 * billing service: every payment is unpaid until a test's own markPaid(reference) pays it; paying
 * credits a top-up to the balance (Account.reloads) or adds a monthly or residence pass
 * (Account.passes). A QR code is paid the same way, as a counter would (seed "reload": its
 * validity and the counter's amount).
 */
class Reload {
    private Reload() {
    }

    /** test=40: a new QR code for the account (replacing any earlier one); test=42: has it been used? */
    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        JSONObject settings = backend.seed.getJSONObject("reload");
        JSONObject reply = new JSONObject().put("title", "QR Top Up");
        if ("40".equals(form.get("test"))) {
            long valid = Long.parseLong(settings.getString("qrValidSeconds"));
            String code = "QR" + account.username + Long.toString(Parking.now(), 36).toUpperCase();
            backend.records("qr").removeIf(qr -> qr.optString("account").equals(account.id()));
            backend.records("qr").add(new JSONObject().put("account", account.id()).put("council", council.getString("domain"))
                    .put("code", code).put("end", Parking.now() + valid * 1000).put("used", false));
            return reply.put("status", "1").put("code", code).put("valid_time", String.valueOf(valid))
                    .put("msg", "Show this code at a top-up counter within " + valid + " seconds.");
        }
        for (JSONObject qr : backend.records("qr")) {
            if (qr.getString("account").equals(account.id()) && qr.getBoolean("used")) {
                backend.records("qr").remove(qr);
                return reply.put("status", "2").put("msg", "RM " + Parking.money(qr.getDouble("amount"))
                        + " was added to your balance. Your balance is RM " + Parking.money(account.balance) + ".");
            }
        }
        // Not used (yet): a status the app leaves alone.
        return reply.put("status", "3").put("msg", "");
    }

    /** The payment host's pages: the transaction registration at urlRet (register.php). */
    static Object payment(Backend backend, String path, Map<String, String> form) throws Exception {
        if (!path.equals("/payment/register.php")) return null;
        JSONObject config = backend.seed.getJSONObject("config");
        JSONObject reply = new JSONObject().put("id", "").put("carTime", "").put("title", "Payment")
                .put("mc", config.getString("mc")).put("mk", config.getString("mk"));
        Account account = backend.accounts.get(form.get("id"));
        if (account == null || !("6" + account.password).equals(form.get("secret"))) {
            return reply.put("status", "Fail").put("msg", "Please log in again.");
        }
        JSONObject council = councilAt(backend, form.getOrDefault("location", ""));
        String remark = form.getOrDefault("extraInfo1", "");
        String ref = form.getOrDefault("transactionId", "");
        double amount = Double.parseDouble(form.getOrDefault("totalAmount", "0"));
        String type = remark.contains(" Monthly pass ") ? "Monthly" : remark.contains(" Residence pass ") ? "Residence" : "Topup";
        String car = type.equals("Topup") ? "" : remark.substring(remark.indexOf(" pass ") + 6);
        String refusal = council == null ? "Payments are not taken for " + form.get("location") + "."
                : !config.getString("mc").equals(form.get("MerchantCode")) ? "Unknown merchant."
                : amount <= 0 ? "The amount must be more than RM 0.00."
                : !car.isEmpty() && !Arrays.asList(account.cars).contains(car) ? car + " is not one of your vehicles."
                : find(backend, ref) != null ? "Transaction " + ref + " is already registered." : null;
        if (refusal != null) return reply.put("status", "Fail").put("msg", refusal);
        double monthly = Double.parseDouble(type.equals("Residence") ? config.getString("residentialPassValue") : council.getString("monthly"));
        int months = type.equals("Topup") ? 0 : (int) Math.max(1, Math.round(amount / monthly));
        JSONObject payment = new JSONObject().put("ref", ref).put("account", account.id()).put("council", council.getString("domain"))
                .put("area", council.getString("loc")).put("type", type).put("car", car).put("months", months).put("amount", amount)
                .put("gateway", config.getString(type.equals("Residence") ? "residentialGateway" : "payment"))
                .put("bank", form.getOrDefault("PaymentId", "")).put("paid", false);
        backend.records("payments").add(payment);
        JSONObject pass = car.isEmpty() ? null : Parking.latestPass(account, council, car);
        reply.put("carTime", pass == null || pass.getLong("end") < Parking.now() ? "Expired" : String.valueOf(pass.getLong("end")));
        String msg = type.equals("Topup") ? "RM " + Parking.money(amount) + " will be added to your balance once paid."
                : type + " pass for " + car + ", " + months + " month(s), valid until "
                + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(passEnd(months))) + " 11:59pm.";
        return reply.put("status", "Success").put("id", ref).put("msg", msg);
    }

    /**
     * The payment gateway's stand-in (urlPost). The card form's post (it names a PaymentID) gets the
     * gateway's form reply, TxnStatus 0 when the payment is paid and 1 when it is not; the web order
     * form (a transactionId) gets the order's page.
     */
    static Object gateway(Backend backend, String path, Map<String, String> form) throws Exception {
        if (form.containsKey("PaymentID")) {
            JSONObject payment = find(backend, form.get("PaymentID"));
            boolean paid = payment != null && payment.getBoolean("paid");
            return "TxnStatus=" + (paid ? 0 : 1) + "&TxnMessage=" + URLEncoder.encode(payment == null ? "Unknown payment"
                    : paid ? "Transaction successful" : "Transaction not paid", "UTF-8")
                    + "&PaymentID=" + URLEncoder.encode(form.get("PaymentID"), "UTF-8");
        }
        if (form.containsKey("transactionId")) {
            JSONObject payment = find(backend, form.get("transactionId"));
            String state = payment == null ? "Unknown order." : payment.getBoolean("paid") ? "Paid." : "Awaiting payment.";
            return ("<html><body><h1>Order " + form.get("transactionId") + "</h1><p>RM " + form.get("totalAmount")
                    + ": " + state + "</p></body></html>").getBytes("UTF-8");
        }
        return null;
    }

    /** Pays the registered payment or the QR code with this reference, as the gateway or a counter would. */
    static void markPaid(Backend backend, String reference) throws Exception {
        for (JSONObject qr : backend.records("qr")) {
            if (!qr.getString("code").equals(reference) || qr.getBoolean("used") || qr.getLong("end") < Parking.now()) continue;
            double amount = backend.seed.getJSONObject("reload").getDouble("qrCounterAmount");
            credit(backend.accounts.get(qr.getString("account")), reference, qr.getString("council"), amount, "QR");
            qr.put("used", true).put("amount", amount);
            return;
        }
        JSONObject payment = find(backend, reference);
        if (payment == null || payment.getBoolean("paid")) throw new IllegalArgumentException("No unpaid payment " + reference);
        payment.put("paid", true);
        Account account = backend.accounts.get(payment.getString("account"));
        if (payment.getString("type").equals("Topup")) {
            credit(account, reference, payment.getString("council"), payment.getDouble("amount"), payment.getString("gateway"));
        } else {
            account.passes.add(new JSONObject().put("car", payment.getString("car")).put("council", payment.getString("council"))
                    .put("area", payment.getString("area")).put("type", payment.getString("type")).put("start", Parking.now())
                    .put("end", passEnd(payment.getInt("months"))).put("amount", payment.getDouble("amount")));
        }
    }

    private static void credit(Account account, String ref, String council, double amount, String gateway) throws Exception {
        account.balance += amount;
        account.reloads.add(new JSONObject().put("ref", ref).put("council", council).put("amount", amount).put("fee", 0.0)
                .put("gateway", gateway).put("time", Parking.now()).put("balance", account.balance));
    }

    /** The registered payment with this reference, or null. */
    private static JSONObject find(Backend backend, String ref) throws Exception {
        for (JSONObject payment : backend.records("payments")) {
            if (payment.getString("ref").equals(ref)) return payment;
        }
        return null;
    }

    /** The seed's council whose location, or one of whose zones, is this location name. */
    private static JSONObject councilAt(Backend backend, String location) throws Exception {
        JSONArray councils = backend.seed.getJSONArray("councils");
        for (int i = 0; i < councils.length(); i++) {
            JSONObject council = councils.getJSONObject(i);
            if (council.getString("loc").equalsIgnoreCase(location)) return council;
            JSONArray zones = council.getJSONArray("zones");
            for (int z = 0; z < zones.length(); z++) {
                if (zones.getJSONObject(z).getString("name").equalsIgnoreCase(location)) return council;
            }
        }
        return null;
    }

    /** A pass's end as the app tells it: 11:59pm on today + months, a day earlier when bought before 5pm. */
    private static long passEnd(int months) {
        Calendar end = Calendar.getInstance();
        boolean beforeFive = end.get(Calendar.HOUR_OF_DAY) < 17;
        end.add(Calendar.MONTH, months);
        if (beforeFive) end.add(Calendar.DATE, -1);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 0);
        return end.getTimeInMillis();
    }
}
