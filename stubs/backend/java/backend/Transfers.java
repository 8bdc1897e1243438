/*
 * Routes a form by its "test" value, sharing the transfer records in records("transfers") and the
 * accounts' balances across the three transfer steps. Test 17 checks the balance and draws random
 * "SSPT" plus eight-digit codes until one is unused, then stores it. Test 18 refuses a code that
 * is unknown, already redeemed, more than 60 seconds old, the caller's own, or no longer covered
 * by the giver's balance; otherwise it moves the amount between the two balances and fills in
 * "to". Test 19 gives the giver status "3" while waiting and "2" once the code is completed,
 * expired or invalid. Other test values look up a seed residence by council domain, account number
 * and IC, and note an unexpired residence pass.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The backend replacement's credit transfers (test=17 makes a code, 18 redeems it, 19 polls it)
 * and residence accounts (test=33 checks one). Transfer codes are kept in records("transfers"):
 * code, from and to (account ids; to is "" until redeemed), amount, created (ms). Residence
 * accounts come from the seed's "residences": account, ic, name, address, council (its domain).
 */
class Transfers {
    /** How long a transfer code can be redeemed, in seconds (the app counts down from it). */
    static final int VALID_SECONDS = 60;
    private static final Random RANDOM = new Random();

    private Transfers() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        switch (form.get("test")) {
            case "17": return makeCode(backend, account, form);
            case "18": return redeem(backend, account, form);
            case "19": return poll(backend, account, form);
            default: return residence(backend, council, account, form);
        }
    }

    /** test=17: a new code for the amount ("value"), if the balance covers it. */
    private static JSONObject makeCode(Backend backend, Account account, Map<String, String> form) throws Exception {
        double amount = Double.parseDouble(form.get("value"));
        JSONObject reply = new JSONObject().put("code", "").put("valid_time", "0");
        if (account.balance < amount) {
            return reply.put("status", "0").put("title", "Transfer Failed").put("msg", "Your balance of RM "
                    + Parking.money(account.balance) + " is not enough to transfer RM " + Parking.money(amount) + ".");
        }
        String code;
        do {
            code = "SSPT" + String.format("%08d", RANDOM.nextInt(100000000));
        } while (find(backend, code) != null);
        backend.records("transfers").add(new JSONObject().put("code", code).put("from", account.id()).put("to", "")
                .put("amount", amount).put("created", Parking.now()));
        return reply.put("status", "1").put("code", code).put("valid_time", String.valueOf(VALID_SECONDS))
                .put("title", "Transfer Code").put("msg", "Show this code to the receiver to transfer RM " + Parking.money(amount) + ".");
    }

    /** test=18: the receiver redeems a scanned code; the amount moves from the giver's balance to the receiver's. */
    private static JSONObject redeem(Backend backend, Account account, Map<String, String> form) throws Exception {
        JSONObject transfer = find(backend, form.get("code"));
        JSONObject refused = new JSONObject().put("status", "0").put("title", "Transfer Failed");
        if (transfer == null) return refused.put("msg", "This transfer code is not valid.");
        if (!transfer.getString("to").isEmpty()) return refused.put("msg", "This transfer code has already been used.");
        if (expired(transfer)) return refused.put("msg", "This transfer code has expired.");
        if (transfer.getString("from").equals(account.id())) return refused.put("msg", "You cannot transfer credit to yourself.");
        Account giver = backend.accounts.get(transfer.getString("from"));
        double amount = transfer.getDouble("amount");
        if (giver.balance < amount) return refused.put("msg", "The giver's balance is no longer enough for this transfer.");
        giver.balance -= amount;
        account.balance += amount;
        transfer.put("to", account.id());
        return new JSONObject().put("status", "2").put("title", "Credit Received").put("msg", "RM " + Parking.money(amount)
                + " was received from " + giver.name + ". Your balance is RM " + Parking.money(account.balance) + ".");
    }

    /** test=19: the giver's poll; "3" (nothing to show) until the code is redeemed or expires. */
    private static JSONObject poll(Backend backend, Account account, Map<String, String> form) throws Exception {
        JSONObject transfer = find(backend, form.get("code"));
        JSONObject reply = new JSONObject();
        if (transfer == null || !transfer.getString("from").equals(account.id())) {
            return reply.put("status", "2").put("title", "Transfer Failed").put("msg", "This transfer code is not valid.");
        }
        if (!transfer.getString("to").isEmpty()) {
            return reply.put("status", "2").put("title", "Transfer Completed").put("msg", "RM " + Parking.money(transfer.getDouble("amount"))
                    + " was transferred to " + backend.accounts.get(transfer.getString("to")).name
                    + ". Your balance is RM " + Parking.money(account.balance) + ".");
        }
        if (expired(transfer)) {
            return reply.put("status", "2").put("title", "Expired").put("msg", "The code has expired. No credit was transferred.");
        }
        return reply.put("status", "3").put("title", "").put("msg", "Waiting for the receiver.");
    }

    /**
     * test=33: the residence account at this council, checked against the customer ID (IC);
     * the fee shown is the amount the app sends for the months chosen.
     */
    private static JSONObject residence(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        String lang = form.getOrDefault("lang", "0");
        String car = form.getOrDefault("vehicle_num", "").toUpperCase().replace(" ", "");
        JSONObject reply = new JSONObject().put("account_number", "").put("vehicle_number", car)
                .put("residence_info", "").put("msg", "").put("topup", "");
        JSONObject residence = null;
        JSONArray residences = backend.seed.getJSONArray("residences");
        for (int i = 0; i < residences.length(); i++) {
            JSONObject candidate = residences.getJSONObject(i);
            if (candidate.getString("council").equals(council.getString("domain"))
                    && candidate.getString("account").equalsIgnoreCase(form.getOrDefault("account_num", "").trim())) {
                residence = candidate;
            }
        }
        if (residence == null) {
            return reply.put("status", lang.equals("0") ? "Invalid Account Number" : lang.equals("2") ? "帐号不正确" : "Nombor Akaun Tidak Sah");
        }
        reply.put("account_number", residence.getString("account"));
        if (!residence.getString("ic").equals(form.getOrDefault("ic_number", "").trim())) {
            return reply.put("status", lang.equals("0") ? "Customer ID does not match this account"
                    : lang.equals("2") ? "客户编号与帐号不符" : "ID pelanggan tidak sepadan dengan akaun ini");
        }
        reply.put("status", lang.equals("0") ? "Valid Account" : lang.equals("2") ? "帐号有效" : "Akaun Sah");
        reply.put("residence_info", residence.getString("name") + "\n" + residence.getString("address")
                + "\nResidence pass for " + car + ": RM " + Parking.money(Double.parseDouble(form.get("amount"))));
        JSONObject pass = Parking.latestPass(account, council, car);
        if (pass != null && pass.getString("type").equals("Residence") && pass.getLong("end") > Parking.now()) {
            reply.put("msg", car + " already has a residence pass until "
                    + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(pass.getLong("end"))) + ".");
        }
        return reply;
    }

    private static JSONObject find(Backend backend, String code) throws Exception {
        for (JSONObject transfer : backend.records("transfers")) {
            if (transfer.getString("code").equals(code)) return transfer;
        }
        return null;
    }

    private static boolean expired(JSONObject transfer) throws Exception {
        return Parking.now() > transfer.getLong("created") + VALID_SECONDS * 1000L;
    }
}
