package iapdata;

/*
 * Stand-in for the Samsung In-App Purchase SDK's payment result (the SDK is not served).
 * It wraps the purchase JSON, the same fields as OwnedProduct's.
 */
public final class PurchaseResult {
    private final String json;

    public PurchaseResult(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
