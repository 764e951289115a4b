/*
 * Tests the unlock and donation paths end to end with the real SettingsActivity, OverlayService
 * and IabService, driving StoreBillingService with completeNextPurchase. The licence is checked in
 * the "data_os" store, where key "u" holds the device id and key "l" a time. After each step that
 * posts work, host.settle runs before any assertion. Private fields are read through
 * ReflectionHelpers to check unlock state, bindings and messengers.
 */
package com.ralnora.systemglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.Menu;

import com.android.vending.billing.StoreBillingService;
import com.ralnora.systemglow.services.IabService;
import com.ralnora.systemglow.services.OverlayService;
import com.ralnora.systemglow.ui.SettingsActivity;
import com.ralnora.systemglow.utils.EncryptedSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Host host = new Host();
    private final EncryptedSharedPreferences dataStore = new EncryptedSharedPreferences(host.app,
            host.app.getSharedPreferences("data_os", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));

    private SettingsActivity open() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settling after setup lets the unlock check started in onCreate finish before the test
        // reads any state.
        host.settle();
        return activity;
    }

    private void menuPurchase(SettingsActivity activity, int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        // Lets the dialog opened by the menu item appear before it is fetched as the latest
        // AlertDialog.
        host.run(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The unlock dialog is confirmed with its positive button, while the donate dialog gets a
        // click on list item 2.
        if (menuItem == R.id.menu_unlock)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else
            shadowOf(dialog).clickOnItem(2);
        host.settle();
    }

    private static boolean unlockItemVisible(SettingsActivity activity) {
        // RoboMenu lets the test read the unlock item's visibility after onPrepareOptionsMenu,
        // without a real options menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_unlock).isVisible();
    }

    @Test
    public void unlockCheckFromTheServiceClearsTheStoredLicence() throws Exception {
        // Seeds a fresh licence for this device and a refresh rate of 300. The service's check
        // must remove both licence keys and keep the rate at its default of 1000.
        dataStore.edit().putLong("l", System.currentTimeMillis()).putString("u", IabService.getDeviceId(host.app)).commit();
        host.app.getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS).edit().putInt("cpuRefreshRate", 300).commit();
        OverlayService service = host.startOverlay();
        host.settle();
        assertFalse(dataStore.contains("u"));
        assertFalse(dataStore.contains("l"));
        // The service's IAB binding is gone once its check has finished.
        assertFalse((Boolean) ReflectionHelpers.getField(service, "iabBound"));
        assertEquals(1000, (int) ReflectionHelpers.getField(service, "cpuRefreshRate"));
    }

    @Test
    public void unlockCheckFromTheScreenShowsLockedAndUnbinds() throws Exception {
        SettingsActivity activity = open();
        // The check from onCreate reported locked, and refreshUnlockState then dropped the IAB
        // messenger.
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "unlocked"));
        assertTrue(unlockItemVisible(activity));
        assertNull(ReflectionHelpers.getField(activity, "iabMessenger"));
    }

    @Test
    public void unlockPurchaseEndsUnboughtUnlessPaidAndTheCertificateCheckStays() throws Exception {
        OverlayService service = host.startOverlay();
        SettingsActivity activity = open();
        // Nothing is armed yet, so this first purchase ends unbought and the screen stays locked.
        menuPurchase(activity, R.id.menu_unlock);
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "unlocked"));
        assertNull(ReflectionHelpers.getField(activity, "iabMessenger"));

        // Arms the store so that the next purchase of buy_unlock succeeds.
        StoreBillingService.completeNextPurchase("buy_unlock");
        menuPurchase(activity, R.id.menu_unlock);
        // Removes the owned unlock from the store again after the purchase.
        StoreBillingService.consume(host.app.getPackageName(), "buy_unlock");
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "unlocked"));
        assertFalse(unlockItemVisible(activity));
        // message 25 reached the service, which stays unlicensed: this build's signature differs
        assertFalse((Boolean) ReflectionHelpers.getField(service, "licensed"));
        // No licence was written to the data store either.
        assertFalse(dataStore.contains("u"));
    }

    @Test
    public void donationIsConsumed() throws Exception {
        SettingsActivity activity = open();
        StoreBillingService.completeNextPurchase("donate_five_dollars");
        menuPurchase(activity, R.id.menu_donate);
        // The donation is consumed right after purchase, so nothing stays owned.
        assertTrue(StoreBillingService.getPurchases(host.app.getPackageName()).isEmpty());
        assertNull(ReflectionHelpers.getField(activity, "iabMessenger"));
    }

    @Test
    public void licenceStoreReadsBackOnlyUnderTheSameAndroidIdAndExpiresAfter12Hours() {
        SharedPreferences.Editor editor = dataStore.edit();
        // Values read back while the Android id is unchanged.
        editor.putString("u", "device").putInt("n", 7).commit();
        assertEquals("device", dataStore.getString("u", "default"));
        assertEquals(7, dataStore.getInt("n", 0));

        // After the Android id changes, getString returns null instead of the given default, and
        // getInt returns 0.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        assertNull(dataStore.getString("u", "default"));
        assertEquals(0, dataStore.getInt("n", 0));

        long now = System.currentTimeMillis();
        // The limit is 12 hours: a time 13 hours old counts as expired, and one 11 hours old does
        // not.
        assertTrue(IabService.isExpired(now - 13 * 3600000L));
        assertFalse(IabService.isExpired(now - 11 * 3600000L));
    }
}
