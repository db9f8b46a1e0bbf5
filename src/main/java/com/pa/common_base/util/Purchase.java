/*
 * Reads a purchase's JSON for its SKU, from productId, and its purchaseState; a missing productId
 * throws JSONException, while a missing purchaseState becomes 0.
 */
package com.pa.common_base.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        sku = purchase.getString("productId");
        purchaseState = purchase.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
