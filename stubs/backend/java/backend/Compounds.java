package backend;

import org.json.JSONObject;

import java.util.Map;

/** The backend replacement's compound fines: look up and pay (test=4). */
class Compounds {
    private Compounds() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        return null;
    }
}
