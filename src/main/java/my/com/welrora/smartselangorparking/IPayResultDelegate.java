/*
 * Turns each of the four payment callbacks into one call of setPending, which writes a status
 * word, an id and a text into PaymentPortal2's static pending fields. Nothing is handed back to
 * the SDK, so PaymentPortal2 learns the outcome only by reading those fields after the payment
 * screen returns.
 */
package my.com.welrora.smartselangorparking;

import com.dorbetor.IPayIHResultDelegate;

/**
 * Hears the iPay88 outcome for PaymentPortal2 and leaves it in PaymentPortal2's pending fields,
 * which PaymentPortal2 reads when the payment screen returns (request code 1): pendingStatus is
 * "SUCCESS", "FAILED", "CANCELED" or "ERROR", pendingId the iPay88 transaction id (or the
 * reference number when there is none) and pendingSignature the auth code or error text.
 */
public class IPayResultDelegate implements IPayIHResultDelegate {

    private static final long serialVersionUID = 1L;

    @Override
    public void onPaymentSucceeded(String transId, String refNo, String amount, String remark, String authCode,
                                   String ccName, String ccNo, String bankName, String country) {
        setPending("SUCCESS", transId, refNo, authCode);
    }

    @Override
    public void onPaymentFailed(String transId, String refNo, String amount, String remark, String errDesc,
                                String ccName, String ccNo, String bankName, String country) {
        setPending("FAILED", transId, refNo, errDesc);
    }

    @Override
    public void onPaymentCanceled(String transId, String refNo, String amount, String remark, String errDesc,
                                  String ccName, String ccNo, String bankName, String country) {
        setPending("CANCELED", transId, refNo, errDesc);
    }

    @Override
    public void onConnectionError(String merchantCode, String merchantKey, String refNo, String amount,
                                  String remark, String lang, String country) {
        // A connection error carries no transaction id, so the null makes setPending fall back to
        // refNo for the id.
        setPending("ERROR", null, refNo, "Connection error");
    }

    // PaymentPortal2 acts only when all three fields are non-null.
    private static void setPending(String status, String transId, String refNo, String signature) {
        PaymentPortal2.pendingStatus = status;
        // Prefers a non-empty transId, then refNo, then the empty string: transId "" with refNo
        // "R1" gives "R1", and both null give "". So pendingId is never null after this call.
        PaymentPortal2.pendingId = (transId != null && transId.length() > 0) ? transId
                : (refNo != null ? refNo : "");
        // Also never null, so after any callback all three pending fields are non-null together.
        PaymentPortal2.pendingSignature = signature != null ? signature : "";
    }
}
