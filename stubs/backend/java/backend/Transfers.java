package backend;

import org.json.JSONObject;

import java.util.Map;

/** The backend replacement's credit transfers (test=17, 18, 19) and residence accounts (test=33). */
class Transfers {
    private Transfers() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        return null;
    }
}
