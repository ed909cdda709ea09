package purchase;

import billing.model.ProductType;

import java.util.Date;

/*
 * Stand-in for the Amazon Appstore IAP SDK's receipt data (its receipt builder; the SDK is not
 * served), from which billing.model.Receipt takes its five fields.
 */
public class ReceiptInfo {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final Date endDate;

    public ReceiptInfo(String receiptId, String sku, ProductType productType, Date purchaseDate, Date endDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.endDate = endDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
