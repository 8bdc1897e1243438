package backend;

import org.json.JSONObject;

import java.util.Map;

/** The backend replacement's histories and receipts (test=20, 21, 22, 25, 29, 31). */
class Receipts {
    private Receipts() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        return null;
    }
}
