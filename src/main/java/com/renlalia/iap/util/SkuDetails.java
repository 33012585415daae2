/*
 * Reads one store product listing from JSON into four immutable strings at construction; Inventory
 * files it under getSku().
 */
package com.renlalia.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it: id, title and price with its currency.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final String mCurrency;

    /**
     * Malformed JSON throws JSONException, and absent keys read as empty strings through
     * optString; price stays text as the store sent it and is never parsed into a number.
     */
    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        mCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
