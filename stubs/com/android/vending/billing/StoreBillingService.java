/*
 * Stand-in for the app store's in-app billing service, which is not rebuilt here. It answers as
 * the store does for a user who has paid nothing: billing is supported, the user owns nothing,
 * a purchase ends unbought (cancelled by the user), and consuming works. Only a test's own call
 * to completeNextPurchase makes a purchase of that SKU go through.
 */
package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StoreBillingService {

    /** Owned SKUs with the payload given at purchase. */
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static String skuToComplete;

    public static boolean isBillingSupported(String packageName) {
        return true;
    }

    /** The SKUs the user owns, each with its purchase payload. */
    public static synchronized Map<String, String> getPurchases(String packageName) {
        return new LinkedHashMap<>(owned);
    }

    /** True and owned when the purchase went through; false when the user cancelled it. */
    public static synchronized boolean buy(String packageName, String sku, String payload) {
        if (!sku.equals(skuToComplete))
            return false;
        skuToComplete = null;
        owned.put(sku, payload);
        return true;
    }

    public static synchronized boolean consume(String packageName, String sku) {
        return owned.remove(sku) != null;
    }

    /** For tests only: the next purchase of this SKU is paid. */
    public static synchronized void completeNextPurchase(String sku) {
        skuToComplete = sku;
    }
}
