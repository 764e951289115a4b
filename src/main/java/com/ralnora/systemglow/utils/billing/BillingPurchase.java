/*
 * Immutable pair of SKU and payload. BillingHelper builds it after a purchase or from the store's
 * list of owned items, and consume reads only the SKU.
 */
package com.ralnora.systemglow.utils.billing;

/**
 * An owned item: its SKU and the payload given when it was bought.
 */
public class BillingPurchase {
    private final String sku;
    private final String payload;

    public BillingPurchase(String sku, String payload) {
        this.sku = sku;
        this.payload = payload;
    }

    public String getSku() {
        return sku;
    }

    public String getPayload() {
        return payload;
    }
}
