/*
 * Gathers, by product id, the owned purchases and the listed product details. Package code fills
 * it through the add methods and callers read it through the getters, which return null for an id
 * never added.
 */
package com.renlalia.iap.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The products owned (only purchases whose signature checked out) and the details of the products
 * asked about, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    /**
     * Keyed by getSku(), so a second purchase with the same id replaces the first.
     */
    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }
}
