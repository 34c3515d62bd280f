package com.valnomex.whitelabel.managers.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details from one inventory query, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    /**
     * Package-private, so only code in this package creates and fills an inventory.
     */
    Inventory() {
    }

    /**
     * Null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Null when the query had no details for the SKU.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // One entry per SKU: a second purchase with the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
