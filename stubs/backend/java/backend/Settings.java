package backend;

import org.json.JSONObject;

import java.util.Map;

/** The backend replacement's account settings (test=6) and the phone check by SMS (test=7). */
class Settings {
    private Settings() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        return null;
    }

    static void receiveSms(Backend backend, String from, String text) throws Exception {
    }
}
