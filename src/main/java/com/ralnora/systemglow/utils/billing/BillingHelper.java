/*
 * Turns StoreBillingService's static calls into the listener style that its callers expect. Each
 * method calls the store synchronously and invokes its listener before returning, passing a
 * BillingResult built from the codes below. startSetup reports whether billing is supported, and
 * queryInventory wraps each owned SKU and payload in a BillingPurchase. A purchase reports OK with
 * a purchase or user-cancelled with null, and consume reports OK or error. Only the package name
 * is kept, so no method depends on startSetup having been called first.
 */
package com.ralnora.systemglow.utils.billing;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.StoreBillingService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the store's billing service and turns its answers into BillingResult,
 * BillingInventory and BillingPurchase for the listeners.
 */
public class BillingHelper {
    /**
     * BillingResult treats only RESPONSE_OK as success. These four codes are the only ones this
     * class produces.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    public static final int RESPONSE_ERROR = 6;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    /**
     * Passed on every store call, so purchases are looked up and recorded for this app only.
     */
    private final String packageName;

    /**
     * The key is the app's public key for purchase signatures; the store stand-in signs nothing,
     * so it is not read here.
     */
    public BillingHelper(Context context, String base64Key) {
        packageName = context.getPackageName();
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(StoreBillingService.isBillingSupported(packageName)
                ? new BillingResult(RESPONSE_OK, "Setup successful.")
                : new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing is not supported."));
    }

    public void queryInventory(InventoryListener listener) {
        // A LinkedHashMap keeps the store's iteration order in the inventory.
        Map<String, BillingPurchase> purchases = new LinkedHashMap<>();
        for (Map.Entry<String, String> owned : StoreBillingService.getPurchases(packageName).entrySet())
            purchases.put(owned.getKey(), new BillingPurchase(owned.getKey(), owned.getValue()));
        listener.onQueryInventoryFinished(new BillingResult(RESPONSE_OK, "Inventory refresh successful."),
                new BillingInventory(purchases));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        // The store's answer alone decides the outcome. A false answer always reports
        // user-cancelled with no purchase, even if the store failed for another reason.
        if (StoreBillingService.buy(packageName, sku, payload))
            listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Purchase successful."), new BillingPurchase(sku, payload));
        else
            listener.onPurchaseFinished(new BillingResult(RESPONSE_USER_CANCELED, "User cancelled."), null);
    }

    public void consume(BillingPurchase purchase, ConsumeListener listener) {
        // For example, consuming "donate_five_dollars" reports RESPONSE_OK when the store returns
        // true and RESPONSE_ERROR otherwise. Either way, the listener gets the same purchase back.
        listener.onConsumeFinished(purchase, StoreBillingService.consume(packageName, purchase.getSku())
                ? new BillingResult(RESPONSE_OK, "Successfully consumed sku: " + purchase.getSku())
                : new BillingResult(RESPONSE_ERROR, "Error consuming sku " + purchase.getSku()));
    }

    /** The store is reached by plain calls, so nothing is held that needs releasing. */
    public void dispose() {
    }
}
