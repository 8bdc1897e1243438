package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend replacement's gated car parks: locations and rates (test=21 from app_web "Android") and the gate scan (test=51).
 * The seed's "gated" lists each gated location: its council (domain), name, gate code and rate. Each entry through a gate
 * is kept in records("gate"): car, council, location and time (ms).
 */
class Gated {
    private Gated() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        List<JSONObject> locations = new ArrayList<>();
        JSONArray gated = backend.seed.getJSONArray("gated");
        for (int i = 0; i < gated.length(); i++) {
            if (gated.getJSONObject(i).getString("council").equals(council.getString("domain"))) locations.add(gated.getJSONObject(i));
        }
        if ("21".equals(form.get("test"))) {
            List<String> names = new ArrayList<>(), rates = new ArrayList<>();
            for (JSONObject location : locations) {
                names.add(location.getString("location"));
                rates.add(location.getString("rate"));
            }
            return new JSONObject().put("location", String.join("::", names)).put("rate", String.join("::", rates));
        }
        return scan(backend, council, account, locations, form);
    }

    /** test=51: the code names a gate of this council; the car (the one shown in the app) enters there. */
    private static JSONObject scan(Backend backend, JSONObject council, Account account, List<JSONObject> locations,
                                   Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject().put("title", "Not Recorded").put("gated_location", "");
        JSONObject gate = null;
        for (JSONObject location : locations) {
            if (location.getString("code").equals(form.get("code"))) gate = location;
        }
        String plate = form.getOrDefault("car", "").toUpperCase().replace(" ", "");
        if (gate == null) return reply.put("msg", "This code is not a gate of " + council.getString("title") + ".");
        if (plate.isEmpty() || !Arrays.asList(account.cars).contains(plate)) {
            return reply.put("msg", "Please add the vehicle number before scanning the gate.");
        }
        JSONObject entry = new JSONObject().put("car", plate).put("council", council.getString("domain"))
                .put("location", gate.getString("location")).put("time", Parking.now());
        backend.records("gate").add(entry);
        String at = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(entry.getLong("time")));
        return reply.put("title", "Entry Recorded").put("gated_location", gate.getString("location"))
                .put("msg", plate + " entered " + gate.getString("location") + " at " + at + ". Rate: " + gate.getString("rate") + ".");
    }

    /** The car's latest entry through a gate of this council, or null. */
    static JSONObject entry(Backend backend, JSONObject council, String plate) throws Exception {
        JSONObject latest = null;
        for (JSONObject entry : backend.records("gate")) {
            if (entry.getString("car").equals(plate) && entry.getString("council").equals(council.getString("domain"))
                    && (latest == null || entry.getLong("time") >= latest.getLong("time"))) latest = entry;
        }
        return latest;
    }
}
