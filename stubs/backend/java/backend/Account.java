/*
 * Keeps one account in memory: the constructor reads a seed object, strips dashes and spaces from
 * the IC, and fills six car slots, with empty strings where the seed has fewer.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One user account of the backend replacement, as the seed data gives it or registration makes it. */
public class Account {
    public String username, password, name, ic, email, phone, dob, agree;
    public double balance;
    public String[] cars = new String[6];
    /** Set when the password is a temporary one from a reset. */
    public boolean mustChangePassword;
    /** Parking paid: car, council (its domain), zone, start and end (ms), amount. */
    public final List<JSONObject> parking = new ArrayList<>();
    /** Top-ups paid: ref, council, amount (credit added), fee, gateway, time (ms), balance (after). */
    public final List<JSONObject> reloads = new ArrayList<>();
    /** Monthly and residence passes: car, council, area, type ("Monthly" or "Residence"), start and end (ms), amount. */
    public final List<JSONObject> passes = new ArrayList<>();

    Account(JSONObject seed) throws Exception {
        username = seed.getString("username");
        password = seed.getString("password");
        name = seed.getString("name");
        ic = plainIc(seed.getString("ic"));
        email = seed.getString("email");
        phone = seed.getString("phone");
        dob = seed.getString("dob");
        agree = seed.getString("agree");
        balance = seed.getDouble("balance");
        JSONArray seedCars = seed.getJSONArray("cars");
        for (int i = 0; i < cars.length; i++) cars[i] = seedCars.optString(i, "");
    }

    /** An IC number as the backend keeps and compares it: without "-" and spaces. */
    static String plainIc(String ic) {
        return ic.replaceAll("[- ]", "");
    }

    /** The "id" that the app sends: "6" before the username. */
    public String id() {
        return "6" + username;
    }
}
