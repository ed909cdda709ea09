package iapdata;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the Samsung In-App Purchase SDK's product entry (the SDK is not served).
 * It wraps the product's JSON: mItemId, mItemPrice, mItemPriceString, mType, mConsumableYN.
 */
public final class ProductInfo {
    private final String json;

    public ProductInfo(String json) {
        this.json = json;
    }

    public String getItemId() {
        return field(json, "mItemId");
    }

    public String getJson() {
        return json;
    }

    static String field(String json, String name) {
        try {
            JSONObject object = new JSONObject(json);
            return object.has(name) ? object.getString(name) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
