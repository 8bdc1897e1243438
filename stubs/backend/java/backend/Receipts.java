package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend replacement's histories and receipts, read from the records that the other actions
 * make at the council asked: parking (test=20, from Account.parking; each session's serial is
 * "PK" and its place in that list), top-ups (test=25 lists and test=31 tells one, from
 * Account.reloads) and paid compounds (test=21 with app_web "AndroidSSP" lists and test=22 tells
 * one, from the seed's compounds whose status is "paid" and paidBy the account's id). test=29
 * e-mails one parking receipt: it goes to the outbox and the reply says so.
 */
class Receipts {
    private Receipts() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        String serial = form.getOrDefault("serial", "");
        switch (form.get("test")) {
            case "20": return parkingHistory(council, account);
            case "29": return emailReceipt(backend, account, serial);
            case "25": return reloadHistory(council, account);
            case "31": return reloadDetail(account, serial);
            case "21": return compoundHistory(backend, council, account);
            default: return compoundDetail(backend, account, serial);
        }
    }

    private static String time(long ms) {
        return new SimpleDateFormat("d MMM yyyy h:mm a", Locale.US).format(new Date(ms));
    }

    private static String rm(double amount) {
        return "RM " + Parking.money(amount);
    }

    /** "1 hour 30 minutes", "2 days" and the like. */
    private static String duration(long ms) {
        long minutes = ms / 60000, days = minutes / 1440, hours = minutes % 1440 / 60;
        List<String> parts = new ArrayList<>();
        if (days > 0) parts.add(days + (days == 1 ? " day" : " days"));
        if (hours > 0) parts.add(hours + (hours == 1 ? " hour" : " hours"));
        if (minutes % 60 > 0 || parts.isEmpty()) parts.add(minutes % 60 + " minutes");
        return String.join(" ", parts);
    }

    /** A status/title/msg reply, as the detail and e-mail requests are answered. */
    private static JSONObject message(String status, String title, String msg) throws Exception {
        return new JSONObject().put("status", status).put("title", title).put("msg", msg);
    }

    /** test=20: the account's parking at this council, newest first, as "::" lists. */
    private static JSONObject parkingHistory(JSONObject council, Account account) throws Exception {
        List<String[]> rows = new ArrayList<>();
        double total = 0;
        for (int i = account.parking.size() - 1; i >= 0; i--) {
            JSONObject session = account.parking.get(i);
            if (!session.getString("council").equals(council.getString("domain"))) continue;
            rows.add(new String[]{session.getString("car"), duration(session.getLong("end") - session.getLong("start")),
                    time(session.getLong("start")), time(session.getLong("end")), parkingSerial(i),
                    rm(session.getDouble("amount")), session.getString("zone")});
            total += session.getDouble("amount");
        }
        return history(new String[]{"car_number_a", "duration_a", "parktimestart_a", "parktime_a", "sn_a", "paid_a", "parklocation_a"},
                rows, "::", total, "parking payment(s)", "Total paid", council);
    }

    /**
     * A history as the app parses it: each column of the rows joined under its key, and the count
     * (stat1) and total (stat2) of the payments.
     */
    private static JSONObject history(String[] keys, List<String[]> rows, String separator, double total, String counted,
                                      String totalLabel, JSONObject council) throws Exception {
        JSONObject reply = new JSONObject();
        for (int k = 0; k < keys.length; k++) {
            List<String> column = new ArrayList<>();
            for (String[] row : rows) column.add(row[k]);
            reply.put(keys[k], String.join(separator, column));
        }
        reply.put("stat1", rows.isEmpty() ? "" : rows.size() + " " + counted + " at " + council.getString("loc"));
        return reply.put("stat2", rows.isEmpty() ? "" : totalLabel + ": " + rm(total));
    }

    private static String parkingSerial(int index) {
        return String.format(Locale.US, "PK%06d", index + 1);
    }

    /** test=29: e-mails the parking receipt with this serial to the account's address. */
    private static JSONObject emailReceipt(Backend backend, Account account, String serial) throws Exception {
        for (int i = 0; i < account.parking.size(); i++) {
            if (!parkingSerial(i).equals(serial)) continue;
            JSONObject session = account.parking.get(i);
            JSONObject place = backend.council(session.getString("council"));
            Map<String, String> mail = new HashMap<>();
            mail.put("to", account.email);
            mail.put("subject", "Parking receipt " + serial);
            mail.put("body", "Serial No.: " + serial + "\nVehicle No.: " + session.getString("car")
                    + "\nLocation: " + session.getString("zone") + ", " + (place == null ? session.getString("council") : place.getString("loc"))
                    + "\nStart time: " + time(session.getLong("start")) + "\nExpiry time: " + time(session.getLong("end"))
                    + "\nDuration: " + duration(session.getLong("end") - session.getLong("start"))
                    + "\nPayment: " + rm(session.getDouble("amount")));
            backend.outbox.add(mail);
            return message("pass", "Receipt Sent", "The receipt " + serial + " has been sent to " + account.email + ".");
        }
        return message("fail", "Receipt", "No parking receipt " + serial + " was found.");
    }

    /** test=25: the account's top-ups at this council, newest first, as comma lists. */
    private static JSONObject reloadHistory(JSONObject council, Account account) throws Exception {
        List<String[]> rows = new ArrayList<>();
        double total = 0;
        for (int i = account.reloads.size() - 1; i >= 0; i--) {
            JSONObject reload = account.reloads.get(i);
            if (!reload.getString("council").equals(council.getString("domain"))) continue;
            double amount = reload.getDouble("amount");
            rows.add(new String[]{time(reload.getLong("time")), reload.getString("ref"), rm(amount + reload.getDouble("fee")),
                    "Before: " + rm(reload.getDouble("balance") - amount), "After: " + rm(reload.getDouble("balance")),
                    reload.optString("description", rm(amount) + " credit by " + reload.getString("gateway"))});
            total += amount;
        }
        return history(new String[]{"loadtime", "sn", "paid", "before", "after", "description"},
                rows, ",", total, "reload(s)", "Total credit", council);
    }

    /** test=31: one top-up of the account, by its reference. */
    private static JSONObject reloadDetail(Account account, String serial) throws Exception {
        for (JSONObject reload : account.reloads) {
            if (!reload.getString("ref").equals(serial)) continue;
            return message("pass", "Reload " + serial, rm(reload.getDouble("amount")) + " credit was added on "
                    + time(reload.getLong("time")) + " by " + reload.getString("gateway") + " (fee "
                    + rm(reload.getDouble("fee")) + "). Balance after: " + rm(reload.getDouble("balance")) + ".");
        }
        return message("fail", "Reload", "No reload " + serial + " was found.");
    }

    /** The seed's compounds that this account has paid. */
    private static List<JSONObject> paidCompounds(Backend backend, Account account) throws Exception {
        List<JSONObject> paid = new ArrayList<>();
        JSONArray compounds = backend.seed.getJSONArray("compounds");
        for (int i = 0; i < compounds.length(); i++) {
            JSONObject compound = compounds.getJSONObject(i);
            if (compound.getString("status").equals("paid") && account.id().equals(compound.optString("paidBy"))) paid.add(compound);
        }
        paid.sort((a, b) -> Long.compare(b.optLong("paidAt"), a.optLong("paidAt")));
        return paid;
    }

    /** test=21 (app_web "AndroidSSP"): the compounds paid at this council, newest first, as comma lists. */
    private static JSONObject compoundHistory(Backend backend, JSONObject council, Account account) throws Exception {
        List<String[]> rows = new ArrayList<>();
        double total = 0;
        for (JSONObject compound : paidCompounds(backend, account)) {
            if (!compound.getString("council").equals(council.getString("domain"))) continue;
            // The number and the offence in the duration column; a comma would split the column.
            rows.add(new String[]{compound.getString("car"),
                    compound.getString("number") + ": " + compound.getString("details").replace(",", ";"),
                    time(compound.getLong("paidAt")), time(compound.getLong("paidAt")), compound.getString("number"),
                    rm(compound.getDouble("amount")), council.getString("loc")});
            total += compound.getDouble("amount");
        }
        return history(new String[]{"car_number", "duration", "parktimestart", "parktime", "sn", "paid", "parklocation"},
                rows, ",", total, "compound payment(s)", "Total paid", council);
    }

    /** test=22: one compound that the account paid, by its number. */
    private static JSONObject compoundDetail(Backend backend, Account account, String serial) throws Exception {
        for (JSONObject compound : paidCompounds(backend, account)) {
            if (!compound.getString("number").equals(serial)) continue;
            return message("pass", "Compound " + serial, compound.getString("car") + ": " + compound.getString("details")
                    + ". " + rm(compound.getDouble("amount")) + " paid on " + time(compound.getLong("paidAt")) + ".");
        }
        return message("fail", "Compound", "No paid compound " + serial + " was found.");
    }
}
