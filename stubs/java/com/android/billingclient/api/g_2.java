package com.android.billingclient.api;

/*
 * Stand-in for a Google Play Billing library product entry under its shrunk name g_2 (the library
 * is not on Maven Central, and g_2 names no public member). BabyPhoneHandler reads b(), the
 * product id the offer names, and a(), the price text shown on the buy button. Nothing in the app
 * creates one: no Google Play client is served here, so no product list ever arrives.
 */
public final class g_2 {
    private final String productId;
    private final String price;

    public g_2(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    /** The formatted price, e.g. "$1.99". */
    public String a() {
        return price;
    }

    /** The product id. */
    public String b() {
        return productId;
    }
}
