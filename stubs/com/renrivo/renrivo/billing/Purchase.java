// Stand-in for the Play in-app billing helper class of the same name: one purchase, read from its
// original JSON.
package com.renrivo.renrivo.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku;
    private final String developerPayload;
    final String token;
    private final String originalJson;
    private final String signature;

    Purchase(String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        this.sku = o.getString("productId");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.getString("purchaseToken");
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // The type here is always inapp, while the billing sample's Purchase prints its own item
        // type, which can also be subs.
        return "PurchaseInfo(type:inapp):" + originalJson;
    }
}
