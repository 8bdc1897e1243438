package backend;

import org.json.JSONObject;

import java.util.Map;

/** The backend replacement's top-ups: the QR top-up (test=40, 42), the transaction registration and the payment gateway's stand-in. */
class Reload {
    private Reload() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        return null;
    }

    /** The payment host's pages (e.g. the transaction registration at urlRet). */
    static Object payment(Backend backend, String path, Map<String, String> form) throws Exception {
        return null;
    }

    /** The payment gateway's stand-in (urlPost). */
    static Object gateway(Backend backend, String path, Map<String, String> form) throws Exception {
        return null;
    }

    static void markPaid(Backend backend, String reference) throws Exception {
    }
}
