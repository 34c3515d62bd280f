/*
 * Parses one product's store JSON into its SKU, price in micros and currency code; Inventory files
 * each parsed entry under the SKU read here.
 */
package com.valnomex.whitelabel.managers.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store details as Google Play reports them (JSON with productId,
 * price_amount_micros, price_currency_code, ...).
 */
public class SkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        // productId is required: getString throws JSONException when it is missing, so no details
        // object exists without a SKU.
        this.sku = data.getString("productId");
        // A missing price reads as 0; 1990000 micros is 1.99 in the currency.
        this.priceAmountMicros = data.optLong("price_amount_micros", 0);
        this.priceCurrencyCode = data.optString("price_currency_code", "");
    }

    String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
