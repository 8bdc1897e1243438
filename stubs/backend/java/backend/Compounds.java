package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The backend replacement's compound fines (test=4): looks up a compound of the seed's "compounds"
 * by its number, whichever council issued it (as Parking counts them), with payment "No"; or pays
 * it from the account's balance, with payment "Yes". A paid compound records on its entry who paid
 * ("paidBy", the account id) and when ("paidAt", ms), which the compound history (Receipts) lists
 * with its number, car, details and amount. Its photos are in the folder that "picServer" names
 * here (the backend answers any .png or .jpg path with a placeholder image).
 */
class Compounds {
    private static final String[] INVALID = {"Invalid Compound Number", "Nombor Kompaun Tidak Sah", "不正确的惩罚号码"};
    private static final String[] UNPAID = {"Unpaid", "Belum bayar", "没有付款"};
    private static final String[] PAID = {"Paid", "Telah dibayar", "已付款"};

    private Compounds() {
    }

    static JSONObject handle(Backend backend, JSONObject council, Account account, Map<String, String> form) throws Exception {
        int lang = "2".equals(form.get("lang")) ? 2 : "0".equals(form.get("lang")) ? 0 : 1;
        JSONObject compound = find(backend, form.getOrDefault("code", ""));
        JSONObject reply = new JSONObject().put("topup", "No").put("msg", "");
        if (compound == null) {
            return reply.put("status", INVALID[lang]).put("compound_number", form.getOrDefault("code", ""))
                    .put("vehicle_number", "").put("compound_info", "").put("picServer", "");
        }
        double amount = compound.getDouble("amount");
        if ("Yes".equals(form.get("payment")) && compound.getString("status").equals("unpaid")) {
            if (!"1".equals(form.get("enableCompound"))) {
                reply.put("msg", "Compound payment is not available at " + council.getString("title") + ".");
            } else if (account.balance < amount) {
                reply.put("topup", "Yes").put("msg", "Your balance of RM " + Parking.money(account.balance)
                        + " is not enough to pay RM " + Parking.money(amount) + ". Please top up your balance.");
            } else {
                account.balance -= amount;
                compound.put("status", "paid").put("paidBy", account.id()).put("paidAt", Parking.now());
                reply.put("msg", "Compound " + compound.getString("number") + " is paid. RM " + Parking.money(amount)
                        + " was deducted from your balance.");
            }
        }
        boolean paid = compound.getString("status").equals("paid");
        return reply.put("status", (paid ? PAID : UNPAID)[lang])
                .put("compound_number", compound.getString("number"))
                .put("vehicle_number", compound.getString("car"))
                .put("compound_info", compound.getString("car") + "\n" + compound.getString("details")
                        + "\nRM " + Parking.money(amount))
                .put("picServer", "https://www.citypay.example/compounds/" + compound.getString("council"));
    }

    /** The seed's compound with this number (any case, surrounding spaces dropped), or null. */
    private static JSONObject find(Backend backend, String number) throws Exception {
        JSONArray compounds = backend.seed.getJSONArray("compounds");
        for (int i = 0; i < compounds.length(); i++) {
            if (compounds.getJSONObject(i).getString("number").equalsIgnoreCase(number.trim())) return compounds.getJSONObject(i);
        }
        return null;
    }
}
