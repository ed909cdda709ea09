package iapdata;

/*
 * Stand-in for the Samsung In-App Purchase SDK's owned-item entry (the SDK is not served).
 * It wraps the purchase JSON: mItemId, mType, mConsumableYN, mPaymentId, mPurchaseId,
 * mPassThroughParam.
 */
public final class OwnedProduct {
    private final String json;

    public OwnedProduct(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    public String getPassThroughParam() {
        return ProductInfo.field(json, "mPassThroughParam");
    }
}
