// Stand-in for the Play Billing client's Purchase (store answers unpaid): the store itself never
// makes one; a test builds one from the purchase JSON and signature, as the store's purchase
// callback would hand it over.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class Purchase {

    /** States a purchase can be in. */
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    // In the purchase JSON a pending purchase has purchaseState 4; 0 (or no field) is purchased.
    private static final int JSON_STATE_PENDING = 4;

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    /** The product ids: the "productIds" array, or else the single "productId". */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray productIds = json.optJSONArray("productIds");
        if (productIds != null) {
            for (int i = 0; i < productIds.length(); i++) {
                skus.add(productIds.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", 0) == JSON_STATE_PENDING
                ? PurchaseState.PENDING
                : PurchaseState.PURCHASED;
    }
}
