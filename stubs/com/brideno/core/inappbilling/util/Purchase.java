/*
 * Stand-in for the billing helper's Purchase (see IabHelper): the SKU a purchase flow was for, and the payload
 * the App gave it.
 */
package com.brideno.core.inappbilling.util;

public class Purchase {

    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
