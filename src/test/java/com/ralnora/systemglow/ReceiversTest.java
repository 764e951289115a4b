/*
 * Checks the app's receivers and widget against a Host: the toggle receiver flips serviceEnabled,
 * stops or starts OverlayService and announces each change on a local broadcast; the widget shows
 * stop or play and routes its clicks; and the boot and package-replaced receiver starts the
 * service or posts the disabled notification. The settings preferences file is what these
 * components read and write.
 */
package com.ralnora.systemglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.ralnora.systemglow.services.OverlayService;
import com.ralnora.systemglow.ui.SettingsActivity;
import com.ralnora.systemglow.ui.ToggleButtonListener;
import com.ralnora.systemglow.ui.WidgetProvider;
import com.ralnora.systemglow.utils.StartReceiver;
import com.ralnora.systemglow.utils.SystemGlowUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * A field initializer, so the fresh instance JUnit builds for each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * The settings file, separate from settings_os, holds serviceEnabled and
     * serviceDisabledFromActivity.
     */
    private final SharedPreferences settings = host.app.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);

    @Test
    public void toggleStopsAndStartsTheServiceAndTellsTheScreen() {
        final List<Intent> toggled = new ArrayList<>();
        // Registered before the start so that both toggles below are counted.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toggled.add(intent);
            }
        }, new IntentFilter("com.ralnora.systemglow.SERVICE_TOGGLED"));
        host.startOverlay();

        // the notification's content intent reaches the toggle
        Notification n = shadowOf(host.overlay.get()).getLastForegroundNotification();
        // Delivers the notification's saved intent straight to the receiver, as a tap on the
        // notification would.
        new ToggleButtonListener().onReceive(host.app, shadowOf(n.contentIntent).getSavedIntent());
        host.run(0);
        assertFalse(settings.getBoolean("serviceEnabled", true));
        // overlay is null only after Host has run the stop that the toggle requested.
        assertNull(host.overlay);
        assertEquals(1, toggled.size());

        // A plain intent to the receiver toggles the service back on.
        new ToggleButtonListener().onReceive(host.app, new Intent(host.app, ToggleButtonListener.class));
        host.run(0);
        assertTrue(settings.getBoolean("serviceEnabled", false));
        // This reads the running list that Host updates when it starts the service.
        assertTrue(SystemGlowUtils.isServiceRunning(host.app, OverlayService.class));
        assertEquals(2, toggled.size());
    }

    @Test
    public void widgetShowsStopWhileEnabledAndPlayOtherwise() {
        AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        // With no serviceEnabled stored, the button shows the stop icon.
        assertEquals(R.drawable.ic_stop, icon(shadowOf(manager).getViewFor(id)));

        // commit writes synchronously, so onUpdate sees false.
        settings.edit().putBoolean("serviceEnabled", false).commit();
        new WidgetProvider().onUpdate(host.app, manager, new int[]{id});
        assertEquals(R.drawable.ic_play, icon(shadowOf(manager).getViewFor(id)));

        // the icon opens the screen, the button toggles the service
        View widget = shadowOf(manager).getViewFor(id);
        widget.findViewById(R.id.button_widget_toggle_service).performClick();
        // The last broadcast sent is the one to the toggle receiver.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals(ToggleButtonListener.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        widget.findViewById(R.id.imageView_widget_app_icon).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    private static int icon(View widget) {
        ImageView button = widget.findViewById(R.id.button_widget_toggle_service);
        // The icon is told apart by the drawable resource it was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bootStartsTheEnabledServiceOrPostsTheDisabledNotification() {
        // Nothing runs the looper here, so the start is only recorded and is checked by its
        // intent.
        new StartReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(OverlayService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

        settings.edit().putBoolean("serviceEnabled", false).commit();
        new StartReceiver().onReceive(host.app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // getNextStartedService already took the earlier start, so null means this receiver
        // started nothing.
        assertNull(shadowOf(host.app).getNextStartedService());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.notification_message_disabled),
                shadowOf(nm).getNotification(10848).extras.getString(Notification.EXTRA_TEXT));

        // Cleared first so the earlier disabled notification cannot satisfy the next check.
        nm.cancelAll();
        settings.edit().putBoolean("serviceDisabledFromActivity", true).commit();
        new StartReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(nm).getNotification(10848));
    }

    @Test
    public void weightedAverageKeepsItsExample() {
        // Pins one result of weightedAverage to within 0.0001.
        assertEquals(5f, SystemGlowUtils.weightedAverage(4, 8, 4), 0.0001f);
    }
}
