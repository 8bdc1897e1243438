package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The backend replacement's council actions for the main screen: the account (test=1 with flag 1,
 * or 3 to store the car list), paying for parking (test=28), and the adverts (flag 5 loads one,
 * flag 4 records a click).
 */
class Parking {
    private Parking() {
    }

    static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * test=1: flag 3 first stores the six plates that the app sends; both answer the whole account.
     * An "agree" of "yes" (any case) keeps the terms accepted on the account.
     */
    static JSONObject account(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        if ("yes".equalsIgnoreCase(form.get("agree"))) account.agree = "yes";
        String message = "";
        if ("3".equals(form.get("flag"))) {
            for (int i = 0; i < 6; i++) {
                String plate = form.getOrDefault("car" + (i + 1), "");
                account.cars[i] = plate.equals("Empty") || plate.equals("null") ? "" : plate.toUpperCase().replace(" ", "");
            }
            message = "Your vehicle list is updated.";
        }
        JSONObject config = backend.seed.getJSONObject("config");
        JSONObject reply = new JSONObject();
        // A council's own "config" in the seed, where it has one, stands over the common block.
        for (JSONObject block : new JSONObject[]{config, council.optJSONObject("config")}) {
            for (Iterator<String> keys = block == null ? Collections.emptyIterator() : block.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, block.getString(key));
            }
        }
        reply.put("verify_text", Settings.verifyText(backend, account, config.getString("verify_text")));
        reply.put("balance_amount", money(account.balance));
        reply.put("msg", message);
        reply.put("msg_update", config.getString("server_version").equals(form.get("version")) ? ""
                : "Version " + config.getString("server_version") + " is available. Please update the app.");
        reply.put("title", council.getString("title"));
        for (int i = 1; i <= 6; i++) {
            String plate = account.cars[i - 1];
            reply.put("car" + i, plate.isEmpty() ? "Empty" : plate);
            long left = plate.isEmpty() ? 0 : (parkedUntil(account, council, plate) - now()) / 1000;
            reply.put("car" + i + "_time", left > 0 ? String.valueOf(left) : "Expired");
            JSONObject pass = plate.isEmpty() ? null : latestPass(account, council, plate);
            long passLeft = pass == null ? 0 : (pass.getLong("end") - now()) / 1000;
            reply.put("car" + i + "_time_res", passLeft > 0 ? String.valueOf(passLeft) : "Expired");
            reply.put("car" + i + "_area_res", passLeft > 0 ? pass.getString("area") : "");
            // At a gated car park the gated screen counts up from the car's last gate entry (epoch
            // seconds) and shows that gate's location.
            JSONObject entry = plate.isEmpty() ? null : Gated.entry(backend, council, plate);
            if (entry != null) reply.put("car" + i + "_time", String.valueOf(entry.getLong("time") / 1000))
                    .put("car" + i + "_area_res", passLeft > 0 ? pass.getString("area") : entry.getString("location"));
            int unpaid = plate.isEmpty() ? 0 : unpaidCompounds(backend, plate);
            reply.put("msg_compound" + i, plate.isEmpty() ? "" : unpaid > 0
                    ? plate + " has " + unpaid + " unpaid compound(s). Please pay them before paying for parking."
                    : plate + ": tap the car number to pay for parking.");
            reply.put("car" + i + "_payable", !plate.isEmpty() && unpaid == 0 ? "Yes" : "No");
            reply.put("reminder" + i, "Parking for " + plate + " ends in "
                    + Integer.parseInt(config.getString("notification_time")) / 60 + " minutes.");
        }
        reply.put("reminder_extra", "");
        reply.put("reminder_time", "0");
        JSONObject firstZone = council.getJSONArray("zones").getJSONObject(0);
        reply.put("flexi_daily", council.getString("daily"));
        reply.put("flexi_daily_display", council.getString("daily"));
        reply.put("flexi_monthly", council.getString("monthly"));
        reply.put("park_value", money(Double.parseDouble(firstZone.getString("rate")) / 2));
        backend.councilLists(reply);
        return reply;
    }

    /** When the car's latest parking at this council ends (0 if it never parked there). */
    static long parkedUntil(Account account, JSONObject council, String plate) throws Exception {
        long end = 0;
        for (JSONObject session : account.parking) {
            if (session.getString("car").equals(plate) && session.getString("council").equals(council.getString("domain"))) {
                end = Math.max(end, session.getLong("end"));
            }
        }
        return end;
    }

    /** The car's pass at this council that ends last, or null. */
    static JSONObject latestPass(Account account, JSONObject council, String plate) throws Exception {
        JSONObject latest = null;
        for (JSONObject pass : account.passes) {
            if (pass.getString("car").equals(plate) && pass.getString("council").equals(council.getString("domain"))
                    && (latest == null || pass.getLong("end") > latest.getLong("end"))) latest = pass;
        }
        return latest;
    }

    static int unpaidCompounds(Backend backend, String plate) throws Exception {
        int unpaid = 0;
        JSONArray compounds = backend.seed.getJSONArray("compounds");
        for (int i = 0; i < compounds.length(); i++) {
            JSONObject compound = compounds.getJSONObject(i);
            if (compound.getString("car").equals(plate) && compound.getString("status").equals("unpaid")) unpaid++;
        }
        return unpaid;
    }

    /**
     * test=28: charges the balance for the zone's rate and the duration: up to 4 hours by the
     * hour (the first hour at the rate, the others at the next-hour rate, and no more hours than
     * the zone's maximum), then a day pass, and over a day a month pass.
     */
    static JSONObject pay(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        JSONArray zones = council.getJSONArray("zones");
        JSONObject zone = zones.getJSONObject(0);
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).getString("name").equalsIgnoreCase(form.get("zone"))) zone = zones.getJSONObject(i);
        }
        String plate = form.get("car");
        long seconds = Long.parseLong(form.get("duration"));
        long hours = (seconds + 3599) / 3600;
        int max = Integer.parseInt(zone.getString("max"));
        double rate = Double.parseDouble(zone.getString("rate"));
        JSONObject reply = new JSONObject().put("topup", "No");
        double price;
        if (seconds > 24 * 3600) {
            price = Double.parseDouble(council.getString("monthly"));
        } else if (hours > 4) {
            price = Double.parseDouble(council.getString("daily"));
        } else if (max > 0 && hours > max) {
            return reply.put("title", "Not Paid").put("msg", zone.getString("name") + " allows at most " + max + " hour(s) of parking.");
        } else {
            price = rate + (hours - 1) * Double.parseDouble(zone.getString("next"));
        }
        if (account.balance < price) {
            return reply.put("topup", "Yes").put("title", "Insufficient Balance").put("msg", "Your balance of RM "
                    + money(account.balance) + " is not enough to pay RM " + money(price) + ". Please top up your balance.");
        }
        account.balance -= price;
        long start = Math.max(now(), parkedUntil(account, council, plate));
        JSONObject session = new JSONObject().put("car", plate).put("council", council.getString("domain"))
                .put("zone", zone.getString("name")).put("start", start).put("end", start + seconds * 1000)
                .put("amount", price);
        account.parking.add(session);
        String until = new SimpleDateFormat("d MMM yyyy h:mm a", Locale.US).format(new Date(session.getLong("end")));
        return reply.put("title", "Parking Paid").put("msg", "Parking for " + plate + " at " + zone.getString("name")
                + " is paid until " + until + ". RM " + money(price) + " was deducted from your balance.");
    }

    /** The advert host: flag 5 answers the advert after the one last shown; flag 4 counts a click. */
    static JSONObject advert(Backend backend, Map<String, String> form) throws Exception {
        JSONArray adverts = backend.seed.getJSONArray("adverts");
        if ("4".equals(form.get("flag"))) {
            backend.advertClicks.add(form.get("adId"));
            return new JSONObject();
        }
        int next = 0;
        for (int i = 0; i < adverts.length(); i++) {
            if (adverts.getJSONObject(i).getString("id").equals(form.get("adId"))) next = (i + 1) % adverts.length();
        }
        JSONObject advert = adverts.getJSONObject(next);
        return new JSONObject().put("adSource", advert.getString("image")).put("adLink", advert.getString("link"))
                .put("adID", advert.getString("id"));
    }
}
