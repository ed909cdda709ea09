package billing.model;

/**
 * Only two outcomes exist; callers can compare them with ==.
 */
public enum FulfillmentStatus {
	FULFILLED, UNAVAILABLE;

    // zero arg constructor
    private FulfillmentStatus() {}
}
