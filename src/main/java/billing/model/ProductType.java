package billing.model;

/**
 * Receipt requires a purchase date only for SUBSCRIPTION items.
 */
public enum ProductType {
	CONSUMABLE, ENTITLED, SUBSCRIPTION;

    // zero arg constructor
    private ProductType() {}
}
