package com.valnomex.whitelabel.managers.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the signed purchase data (JSON with orderId, productId,
 * purchaseToken, ...) and its signature. The original JSON is kept unchanged for the server's
 * receipt check.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject data = new JSONObject(originalJson);
        // Kept as the exact string given rather than rebuilt from data, since reformatting would
        // change the text the signature was made over.
        this.originalJson = originalJson;
        this.signature = signature;
        this.orderId = data.optString("orderId", "");
        // productId is required and throws JSONException when absent; orderId and purchaseToken
        // default to empty.
        this.sku = data.getString("productId");
        this.token = data.optString("purchaseToken", "");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
