/*
 * Parses a store purchase JSON once in the constructor. It keeps the raw text and the signature
 * exactly as given, beside the fields read out of them, so the pair can still be checked or
 * forwarded later.
 */
package com.renlalia.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it (its JSON data) with the store's signature of that data.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    /**
     * Package-visible and without a getter, so only code in this package reads the purchase token.
     */
    final String mToken;

    /**
     * Throws JSONException only when the text is not a JSON object; optString turns missing keys
     * into empty strings instead of failing.
     */
    Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
