package backend;

import org.json.JSONObject;

import java.util.Map;

/** The backend replacement's gated car parks: locations and rates (test=21 from app_web "Android") and the gate scan (test=51). */
class Gated {
    private Gated() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        return null;
    }
}
