package com.amazon.device.iap.model;

/*
 * Stand-in for the Amazon Appstore IAP SDK's product model (not served). BabyPhoneHandler reads
 * a(), the price text shown on the buy button. Nothing in the app creates one: no Amazon client is
 * served here, so no product map ever arrives.
 */
public final class Product {
    private final String price;

    public Product(String price) {
        this.price = price;
    }

    /** The formatted price, e.g. "$1.99". */
    public String a() {
        return price;
    }
}
