package backend;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend replacement's account settings (test=6) and the phone check by SMS (test=7).
 * Each settings request carries the session password as "oldpass" ("6" + password); a wrong one
 * is refused. A change is stored on the account and answered with the account's phone number; a
 * refusal with an empty one (the screens take a phone number shorter than 8 characters as a
 * refusal). The phone check: the app texts "Verify SMS: <username> <+60number> <lang>" to the
 * SMS number (config "sms_phone"); the SMS network hands it to {@link #receiveSms}, which keeps it
 * when it came from that number; each poll (test=7) answers the number once such an SMS is in,
 * and an empty one until then.
 */
class Settings {
    private static final Pattern SMS = Pattern.compile("Verify SMS: (\\S+) (\\+60\\d{8,10}) \\d+");
    private static final String PHONE = "\\+60\\d{8,10}";

    private Settings() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        if (!("6" + account.password).equals(form.get("oldpass"))) {
            return refuse("Your password is wrong. Please log in again.");
        }
        if ("7".equals(form.get("test"))) return poll(backend, account, form.get("phone"));
        String message;
        switch (form.getOrDefault("setting", "")) {
            case "1":
                String password = form.getOrDefault("pass", "6").substring(1);
                if (password.length() < 6) return refuse("The password must have at least 6 characters.");
                account.password = password;
                account.mustChangePassword = false;
                message = "Your password is changed.";
                break;
            case "2":
                String ic = form.getOrDefault("secret", "6").substring(1);
                if (ic.isEmpty()) return refuse("Please enter your IC number.");
                account.ic = Account.plainIc(ic);
                message = "Your IC number is updated.";
                break;
            case "3":
                account.email = form.getOrDefault("email", "6").substring(1);
                message = "Your e-mail address is updated.";
                break;
            case "4":
                account.name = form.get("name");
                message = "Your name is updated.";
                break;
            case "5":
                String phone = form.getOrDefault("phone", "");
                if (!phone.matches(PHONE)) return refuse("Please enter a valid Malaysian phone number.");
                account.phone = phone.substring(1);
                message = "Your phone number is changed to " + phone + ".";
                break;
            case "6":
                if (!validDate(form.getOrDefault("dob", ""))) return refuse("Please enter a valid date of birth.");
                account.dob = form.get("dob");
                message = "Your date of birth is updated.";
                break;
            default:
                return refuse("Unknown setting.");
        }
        return new JSONObject().put("phone_number", account.phone).put("msg", message);
    }

    /** test=7: the number, once an SMS from it for this account is in; "" (not yet) until then. */
    private static JSONObject poll(Backend backend, Account account, String phone) throws Exception {
        for (JSONObject sms : backend.records("sms")) {
            if (sms.getString("username").equals(account.username) && sms.getString("phone").equals(phone)) {
                account.phone = phone.substring(1);
                backend.records("verified").add(new JSONObject().put("username", account.username).put("phone", account.phone));
                return new JSONObject().put("phone_number", phone).put("msg", verifiedText(phone));
            }
        }
        return refuse("Waiting for the SMS from " + phone + ".");
    }

    /** Keeps a verification SMS that came from the number it names. */
    static void receiveSms(Backend backend, String from, String text) throws Exception {
        Matcher sms = SMS.matcher(text);
        if (!sms.matches() || !sms.group(2).equals(from) || backend.account(sms.group(1)) == null) return;
        backend.records("sms").add(new JSONObject().put("username", sms.group(1)).put("phone", sms.group(2)));
    }

    /** The account reply's "verify_text": the check's message while the account's phone is one checked, else the config's. */
    static String verifyText(Backend backend, Account account, String otherwise) throws Exception {
        for (JSONObject verified : backend.records("verified")) {
            if (verified.getString("username").equals(account.username) && verified.getString("phone").equals(account.phone)) {
                return verifiedText("+" + account.phone);
            }
        }
        return otherwise;
    }

    private static String verifiedText(String phone) {
        return phone + " is verified by SMS.";
    }

    /** The app sends the date as typed, year-month-day without padding: it must be a real date. */
    private static boolean validDate(String dob) {
        SimpleDateFormat format = new SimpleDateFormat("y-M-d");
        format.setLenient(false);
        try {
            return dob.matches("\\d{4}-\\d{1,2}-\\d{1,2}") && format.parse(dob) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    private static JSONObject refuse(String message) throws Exception {
        return new JSONObject().put("phone_number", "").put("msg", message);
    }
}
