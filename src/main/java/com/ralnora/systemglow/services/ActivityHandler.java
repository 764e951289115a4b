/*
 * Dispatches the codes IabService broadcasts to whichever component holds this handler: 20 starts
 * the purchase flow, 16 and 10 report unlocked and locked, and 0 unbinds from the billing service.
 */
package com.ralnora.systemglow.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralnora.systemglow.ui.SettingsActivity;

/**
 * Handles billing status messages for the settings activity or the overlay service.
 */
public class ActivityHandler extends Handler {
    /**
     * Expected to be a SettingsActivity or an OverlayService, since every non-settings branch
     * casts to OverlayService.
     */
    private Context context;

    public ActivityHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // With a null context every message is dropped.
        if (context != null) {
            switch (msg.what) {
                case 20:
                    // getClass().equals matches SettingsActivity exactly, so a subclass instance
                    // takes the OverlayService branches; code 20 is ignored for the overlay
                    // service.
                    if (context.getClass().equals(SettingsActivity.class)) {
                        ((SettingsActivity) context).launchPurchaseFlow();
                    }
                    break;
                case 16:
                    if (context.getClass().equals(SettingsActivity.class)) {
                        ((SettingsActivity) context).refreshUnlockState(true, false);
                    } else {
                        ((OverlayService) context).applyLicenseState(true);
                    }
                    break;
                case 10:
                    if (context.getClass().equals(SettingsActivity.class)) {
                        ((SettingsActivity) context).refreshUnlockState(false, false);
                    } else {
                        ((OverlayService) context).applyLicenseState(false);
                    }
                    break;
                case 0:
                    if (context.getClass().equals(SettingsActivity.class)) {
                        ((SettingsActivity) context).unbindIabService();
                    } else {
                        ((OverlayService) context).unbindIabService();
                    }
                    break;
            }
        }
    }

}
