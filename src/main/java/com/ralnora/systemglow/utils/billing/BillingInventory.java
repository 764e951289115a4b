/*
 * Holds the purchases that queryInventory found, keyed by SKU. The map is stored as given rather
 * than copied, so changes made to it show through getPurchaseMap.
 */
package com.ralnora.systemglow.utils.billing;

import java.util.Map;

/**
 * The user's purchases, by SKU.
 */
public class BillingInventory {
    private final Map<String, BillingPurchase> purchaseMap;

    public BillingInventory(Map<String, BillingPurchase> purchaseMap) {
        this.purchaseMap = purchaseMap;
    }

    public Map<String, BillingPurchase> getPurchaseMap() {
        return purchaseMap;
    }
}
