/*
 * Verifies a signed Google Play purchase with the app's server. postVerification sends the signed
 * data, signature and nonce through ApiCalls.verifyPurchase and reduces the reply to an integer
 * code. verifySignedPurchase accepts only code 100 and then builds a VerifiedPurchase from the
 * locally held signed JSON. Every failure path hands null to the caller's callback.
 */
package unnamed;

import android.util.Log;

import com.valnomex.whitelabel.managers.inappbilling.util.Constants;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptVerifier {

    private static final String LOG_TAG = "abn";

    static void verifySignedPurchase(final ResultCallback<VerifiedPurchase> callback, final String signedData, final String signature, final long nonce) {
        // Missing inputs fail at once without any network call.
        if (signedData == null || signature == null) {
            Logger.error("SignedData or signature is null!");
            callback.onResult(null);
            return;
        }

        Logger.logDebug(LOG_TAG, String.format(Locale.UK, "Verifying purchase with nonce %d", nonce));
        postVerification(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer responseCode) {
                // Only code 100 counts as verified. A null code, any other code, and the -1 and -5
                // values produced by postVerification all lead to a null result.
                if (responseCode != null && responseCode == 100) {
                    try {
                        JSONObject json = new JSONObject(signedData);
                        // The fields come from the signed data, not from the server reply.
                        // purchaseState, productId and purchaseTime are required, so a missing one
                        // throws into the null result; orderId defaults to empty, and
                        // notificationId and developerPayload default to null.
                        final Constants.PurchaseState purchaseState = Constants.PurchaseState.valueOf(json.getInt("purchaseState"));
                        final String productId = json.getString("productId");
                        final long purchaseTime = json.getLong("purchaseTime");
                        final String orderId = json.optString("orderId", "");
                        final String notificationId = json.optString("notificationId", null);
                        final String developerPayload = json.optString("developerPayload", null);
                        Logger.logDebug(LOG_TAG, "Purchase was fully successfully verified");
                        callback.onResult(new VerifiedPurchase(purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload));
                        return;
                    } catch (JSONException e) {
                        Logger.debugCaught(e);
                    }
                }
                // Could not verify
                Logger.logDebug(LOG_TAG, String.format(Locale.UK, "Failed to verify purchase result code: %s", String.valueOf(responseCode)));
                callback.onResult(null);
            }
        }, signedData, signature, nonce);
    }

    static void postVerification(final ResultCallback<Integer> callback, String signedData, String signature, long nonce) {
        ApiCalls.verifyPurchase(new ResultCallback<String>() {
            @Override
            public void onResult(String jsonString) {
                Logger.logDebug(LOG_TAG, String.valueOf(jsonString));
                if (jsonString != null) {
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // A reply without a code key yields -1.
                        callback.onResult(json.optInt("code", -1));
                        return;
                    } catch (JSONException e) {
                        Logger.error(Log.getStackTraceString(e));
                    }
                }
                // A null or unparsable reply yields -5, which verifySignedPurchase treats like any
                // code other than 100.
                callback.onResult(-5);
            }
        }, signedData, signature, nonce);
    }

    /**
     * Holder for the fields read from a verified purchase's signed JSON.
     */
    public static class VerifiedPurchase {
        public Constants.PurchaseState state;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public VerifiedPurchase(Constants.PurchaseState state, String notificationId, String productId,
                                String orderId, long purchaseTime, String developerPayload) {
            this.state = state;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }
}
