/*
 * Holds one purchase awaiting server verification: signed data, signature, order id, nonce and the
 * app's own product id. It can be built from a billing Purchase or from its stored JSON form.
 * toJson and the JSON constructor use the same keys, so records round-trip through
 * PendingVerificationStore; missing keys become empty strings, and the nonce travels as a decimal
 * string.
 */
package unnamed;

import android.text.TextUtils;

import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

class PendingVerification {
    /**
     * Purchase details from Google Play
     */
    private String signedData;
    private String signature;
    private String orderId;

    /**
     * Nonce used for verification
     */
    private long nonce;

    /**
     * Our product ID, not the one provided by Google Play
     */
    private String productId;

    PendingVerification(Purchase purchase, final String productId, final long nonce) {
        this.signedData = purchase.getOriginalJson();
        this.signature = purchase.getSignature();
        this.orderId = purchase.getOrderId();
        this.nonce = nonce;
        this.productId = productId;
    }

    PendingVerification(JSONObject purchaseJson) {
        this.signedData = purchaseJson.optString("signed_data", "");
        this.signature = purchaseJson.optString("signature", "");
        this.orderId = purchaseJson.optString("order_id", "");
        this.productId = purchaseJson.optString("valnomex_product_id", "");
        try {
            // A non-numeric nonce string falls back to 0 instead of rejecting the record.
            this.nonce = Long.parseLong(purchaseJson.optString("nonce", "0"));
        } catch (NumberFormatException e) {
            Logger.verboseCaught(e);
            this.nonce = 0;
        }
    }

    String getSignedData() {
        return signedData;
    }

    String getSignature() {
        return signature;
    }

    String getProductId() {
        return productId;
    }

    long getNonce() {
        return nonce;
    }

    boolean isProductIdEmpty() {
        return TextUtils.isEmpty(productId);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only signed data, signature and nonce, so records differing in order
        // id or product id still match; PendingVerificationStore relies on this when removing
        // entries.
        if (o instanceof PendingVerification) {
            final PendingVerification pv = (PendingVerification) o;
            return this.signedData.equals(pv.signedData) &&
                    this.signature.equals(pv.signature) &&
                    this.nonce == pv.nonce;
        }
        return false;
    }

    JSONObject toJson() throws JSONException{
        // Null fields are written as empty strings, matching the defaults used when reading the
        // record back.
        return new JSONObject()
                .put("valnomex_product_id", productId == null ? "" : productId)
                .put("signature", signature == null ? "" : signature)
                .put("signed_data", signedData == null ? "" : signedData)
                .put("order_id", orderId == null ? "" : orderId)
                .put("nonce", Long.toString(nonce));
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // The fallback text only appears where toString is used, such as log messages.
            return "invalid";
        }
    }
}
