package data;

/*
 * Stand-in for the billing SDK's purchase item (the SDK is not served), as billing.task.PurchaseTask
 * fills it from one RESULT_LIST entry, plus the SDK's null-check helper that billing.model.Receipt
 * calls through this class.
 */
public class PurchaseItem {
    private String purchaseId = "";
    private String statusString = "";
    private int statusCode = 0;

    public PurchaseItem() {
    }

    /** Throws for a missing required value, naming it. */
    public static void requireValue(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
