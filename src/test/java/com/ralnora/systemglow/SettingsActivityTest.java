/*
 * Drives SettingsActivity against a Host. open builds and shows the screen, then waits for its
 * billing work; tap clicks a view and returns the latest dialog; click presses a dialog button;
 * field reads a field of the running OverlayService. The tests check that the screen shows stored
 * values, that edits reach the service and settings_os, that locked features show unlock dialogs,
 * and they cover the service switch, the overlay permission warning, live readings and the menu
 * dialogs. Host drops messages until OverlayService runs, so most tests start it first; a test
 * that leaves the start to the screen checks values only after the service is up.
 */
package com.ralnora.systemglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.ralnora.systemglow.services.IabService;
import com.ralnora.systemglow.services.OverlayService;
import com.ralnora.systemglow.ui.SettingsActivity;
import com.ralnora.systemglow.ui.ToggleButtonListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Host host = new Host();
    /**
     * The settings_os file, where the service's settings are stored.
     */
    private final SharedPreferences settingsOs = host.app.getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS);
    private SettingsActivity activity;

    private SettingsActivity open() throws Exception {
        // setup runs the activity through create, start, resume and visible; settle then waits for
        // the billing work the screen began.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.settle();
        return activity;
    }

    private AlertDialog tap(int id) {
        activity.findViewById(id).performClick();
        host.run(0);
        // If the click opened no dialog, this returns whichever dialog was shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private <T> T field(String name) {
        // Fails with a NullPointerException when no OverlayService runs.
        return ReflectionHelpers.getField(host.overlay.get(), name);
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        host.run(0);
    }

    @Test
    public void opensWithStoredValuesAndStartsTheService() throws Exception {
        // Committed before opening so the screen shows these values.
        settingsOs.edit().putInt("cpuBarHeightDp", 12).putBoolean("networkMonitorEnabled", false).commit();
        open();
        assertEquals("CPU load bar height: 12 dp", text(R.id.button_height_cpu));
        // No refresh rate was set, so this is the default.
        assertEquals("CPU load refresh rate: 1.0 s", text(R.id.button_refresh_cpu));
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_network_monitor)).isChecked());
        // The service switch starts checked, and opening the screen started the service.
        assertTrue(((CompoundButton) activity.findViewById(R.id.switch_service)).isChecked());
        assertEquals(OverlayService.class, host.overlay.get().getClass());
    }

    @Test
    public void typedHeightReachesTheServiceAndBadInputChangesNothing() throws Exception {
        open(); // a fresh install: the screen binds before the service it starts runs
        AlertDialog dialog = tap(R.id.button_height_cpu);
        EditText value = dialog.findViewById(R.id.editText_value);
        // The dialog opens on the current height, 8 dp by default.
        assertEquals("8", value.getText().toString());
        value.setText("150");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // 150 is capped at 100, both on the service and on the button text.
        assertEquals(100, (int) field("cpuBarHeightDp"));
        assertEquals("CPU load bar height: 100 dp", text(R.id.button_height_cpu));

        // An empty or non-numeric entry leaves the height at 100.
        for (String bad : new String[]{"", "abc"}) {
            dialog = tap(R.id.button_height_cpu);
            ((EditText) dialog.findViewById(R.id.editText_value)).setText(bad);
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(100, (int) field("cpuBarHeightDp"));
        }

        // refresh rates are locked: the automatic unlock dialog shows instead
        dialog = tap(R.id.button_refresh_cpu);
        assertEquals(activity.getString(R.string.dialog_unlock_auto_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void colourSetAndResetOnceUnlocked() throws Exception {
        // Started first so the screen's messages reach a running service instead of being dropped
        // by Host.
        host.startOverlay();
        open();
        // The next purchase of buy_unlock completes; the unlock dialog shown for the locked colour
        // button starts that purchase, and settle waits for the billing service.
        StoreBillingService.completeNextPurchase("buy_unlock");
        click(tap(R.id.button_color_cpu), AlertDialog.BUTTON_POSITIVE); // the unlock dialog's Unlock
        host.settle();
        StoreBillingService.consume(host.app.getPackageName(), "buy_unlock");

        AlertDialog dialog = tap(R.id.button_color_cpu);
        ((SeekBar) dialog.findViewById(R.id.seekBar_red)).setProgress(10);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, (int) field("cpuBarRed"));
        // Both the service and settings_os receive the new red.
        assertEquals(10, settingsOs.getInt("colorCpuBarRed", 0));

        dialog = tap(R.id.button_color_cpu);
        assertEquals(10, ((SeekBar) dialog.findViewById(R.id.seekBar_red)).getProgress());
        // Neutral resets the seek bars and leaves the dialog open; positive then sends 235, the
        // load bar's default red.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(235, (int) field("cpuBarRed"));
    }

    @Test
    public void barMovedToTheBottomAndMonitorSwitchedOff() throws Exception {
        host.startOverlay();
        open();
        AlertDialog dialog = tap(R.id.button_position_cpu_freq);
        ((Button) dialog.findViewById(R.id.button_second_choice)).performClick();
        host.run(0);
        assertEquals(1, (int) field("cpuFreqBarPosition"));
        assertEquals("CPU frequency bar position: Bottom", text(R.id.button_position_cpu_freq));

        int windows = host.windows().size();
        // Turning the network switch off removes two windows.
        activity.findViewById(R.id.switch_network_monitor).performClick();
        host.run(0);
        assertFalse((Boolean) field("networkMonitorEnabled"));
        assertEquals(windows - 2, host.windows().size()); // the network bar and its text
    }

    @Test
    public void serviceSwitchOffAndOn() throws Exception {
        host.startOverlay();
        open();
        // Switching off from the screen stores both flags and stops the service, and posts no
        // disabled notification.
        activity.findViewById(R.id.switch_service).performClick();
        host.run(0);
        SharedPreferences settings = host.app.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        assertFalse(settings.getBoolean("serviceEnabled", true));
        assertTrue(settings.getBoolean("serviceDisabledFromActivity", false));
        assertNull(host.overlay);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(10848));


        open(); // while off, the screen's bind runs no service
        assertNull(host.overlay);
        // Switching back on stores serviceEnabled and starts the service.
        activity.findViewById(R.id.switch_service).performClick();
        host.run(0);
        assertTrue(settings.getBoolean("serviceEnabled", false));
        assertEquals(OverlayService.class, host.overlay.get().getClass());

        // a later stop from the notification posts the disabled notification
        Notification n = shadowOf(host.overlay.get()).getLastForegroundNotification();
        // Unlike a stop from the screen, a stop from the notification posts the disabled
        // notification.
        new ToggleButtonListener().onReceive(host.app, shadowOf(n.contentIntent).getSavedIntent());
        host.run(0);
        assertEquals(activity.getString(R.string.notification_message_disabled),
                shadowOf(nm).getNotification(10848).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void permissionWarningOpensTheSystemScreen() throws Exception {
        // The permission is revoked before opening, so the screen warns as it opens.
        ShadowSettings.setCanDrawOverlays(false);
        open();
        assertTrue(activity.overlayWarningShown);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The warning's positive button opens the system overlay-permission screen for this
        // package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", intent.getAction());
        assertEquals("package:com.ralnora.systemglow", intent.getDataString());
    }

    @Test
    public void liveReadingsFromTheBoundService() throws Exception {
        host.startOverlay();
        open();
        // A second of looper time lets the bound service's readings reach the screen; the traffic
        // counters were never raised, so traffic reads 0 kB/s.
        host.run(1000);
        assertTrue(text(R.id.textView_cpu_load).endsWith("%"));
        assertTrue(text(R.id.textView_cpu_freq).endsWith("GHz"));
        assertEquals("0 kB/s", text(R.id.textView_traffic));
    }

    @Test
    public void menuDialogs() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        host.run(0);
        assertEquals("Version 1.0", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_version)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        host.run(0);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Rating opens the app's store page.
        assertEquals("market://details?id=com.ralnora.systemglow", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_donate);
        host.run(0);
        // The third donate choice starts a purchase on the billing service.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        host.run(0);
        assertEquals(1003, IabService.connectionCount);
        assertEquals("startPurchase", ReflectionHelpers.getField(host.iab.get(), "action"));

        shadowOf(activity).clickMenuItem(R.id.menu_unlock);
        host.run(0);
        // The unlock menu's positive button also starts a purchase.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1005, IabService.connectionCount);
        assertEquals("startPurchase", ReflectionHelpers.getField(host.iab.get(), "action"));
    }
}
