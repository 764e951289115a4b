/*
 * Checks a started OverlayService through Host: its six stacked overlay windows and foreground
 * notification, the bar colours and texts computed from CPU load, CPU frequency and traffic
 * readings, its reactions to screen, power and rotation events, settings messages, and stopping.
 * Time moves only through host.run, so an assertion after run(n) sees the state after n ms of
 * main-looper time. Internal state is read through reflection by field name, so renaming those
 * fields breaks these tests. TwoCores replaces LinuxStats's per-core time-in-state reading with
 * fixed counts, which makes the frequency bar's value exact.
 */
package com.ralnora.systemglow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnora.systemglow.services.OverlayService;
import com.ralnora.systemglow.ui.ToggleButtonListener;
import com.ralnora.systemglow.utils.LinuxStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    private Host host;
    private OverlayService service;

    /**
     * Every test begins with a fresh Host and a running service; the start has already used 20 ms
     * of looper time.
     */
    @Before
    public void start() {
        host = new Host();
        service = host.startOverlay();
    }

    /**
     * Expects a plain ColorDrawable background; any other drawable fails with a
     * ClassCastException.
     */
    private static int color(View bar) {
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    private static WindowManager.LayoutParams params(View bar) {
        return (WindowManager.LayoutParams) bar.getLayoutParams();
    }

    /**
     * Binds anew through the service's own onBind, bypassing Host's forwarding, so the message
     * reaches the running service directly; run(0) lets the service handle it before the asserts.
     */
    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        new Messenger(service.onBind(new Intent())).send(msg);
        host.run(0);
    }

    @Test
    public void startAddsStackedBarsBlinksAndPostsForegroundNotification() {
        // load bar, its text, frequency bar, its text, network bar, its text
        List<View> windows = host.windows();
        assertEquals(6, windows.size());
        // Bars stack from the top at multiples of the load bar's height: a height h gives y values
        // 0, h and 2h, which assumes all three bars share that height.
        int height = params(windows.get(0)).height;
        assertEquals(0, params(windows.get(0)).y);
        assertEquals(height, params(windows.get(2)).y);
        assertEquals(2 * height, params(windows.get(4)).y);

        // Tapping the foreground notification sends a broadcast to ToggleButtonListener.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("channel_id_toggle_service", n.getChannelId());
        assertEquals(service.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.notification_message_enabled), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(service.getString(R.string.button_settings), n.actions[0].title);
        assertTrue(shadowOf(n.contentIntent).isBroadcast());
        assertEquals(ToggleButtonListener.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The start blink is still on after 4100 ms of looper time and has ended by 4300 ms.
        assertTrue((Boolean) ReflectionHelpers.getField(service, "animating"));
        host.run(4100);
        assertTrue((Boolean) ReflectionHelpers.getField(service, "animating"));
        host.run(200);
        assertFalse((Boolean) ReflectionHelpers.getField(service, "animating"));
    }

    @Test
    public void cpuLoadBarShowsLoadFromTwoReads() throws Exception {
        // 4200 ms carries past the blink so the first load sample is taken; the 800 ms after the
        // real-time sleep gives the second.
        host.run(4200);
        Thread.sleep(100); // let /proc/stat advance between the two reads
        host.run(800);
        float load = ReflectionHelpers.getField(service, "cpuLoad");
        // Load is a percentage, so it lies between 0 and 100 inclusive.
        assertTrue(load >= 0 && load <= 100);
        View bar = host.windows().get(0);
        assertEquals(service.getString(R.string.text_percent, Math.round(load)), ((TextView) host.windows().get(1)).getText().toString());
        // Alpha scales with load up to 230: a load of 50 gives alpha 115 over red 235, green 20,
        // blue 20.
        assertEquals(Color.argb((int) (230 * (load / 100)), 235, 20, 20), color(bar));
    }

    @Test
    public void cpuFreqBarShowsTimeWeightedFraction() {
        host.run(5000);
        // The fraction runs from 0 to 1 and scales alpha the same way, up to 230.
        float fraction = ReflectionHelpers.getField(service, "previousCpuFreq");
        // where no core has cpufreq stats the fraction is 0 and the bar transparent
        assertEquals(Color.argb((int) (230 * fraction), 255, 230, 20), color(host.windows().get(2)));
        // The text ends in GHz whatever the fraction.
        assertTrue(((TextView) host.windows().get(3)).getText().toString().endsWith("GHz"));
    }

    /** Each read advances core 0 by 3 ticks at 1.8 GHz and 1 at 0.3 GHz; core 1 counts no time. */
    @Implements(value = LinuxStats.class, isInAndroidSdk = false)
    public static class TwoCores {
        /**
         * Counts are cumulative: read n gives core 0 3n ticks at 1800000 and n ticks at 300000,
         * and core 1 none, so each read adds 3 and 1.
         */
        private static int reads;

        @Implementation
        protected List<Map<String, String>> readAllTimeInState() {
            reads++;
            List<Map<String, String>> cores = new ArrayList<>();
            for (int busy : new int[]{reads, 0}) {
                // LinkedHashMap keeps the frequencies in insertion order, highest first.
                Map<String, String> core = new LinkedHashMap<>();
                core.put("1800000", String.valueOf(3 * busy));
                core.put("300000", String.valueOf(busy));
                cores.add(core);
            }
            return cores;
        }
    }

    @Test
    @Config(instrumentedPackages = "com.ralnora.systemglow.utils.LinuxStats", shadows = TwoCores.class)
    public void cpuFreqBarTakesACoreWithNoTimeAtItsLowestFrequency() {
        host.run(5000);
        // core 0 at 1.425 GHz is 0.75 of its range, core 1 at 0.3 GHz is 0; both share one group
        assertEquals(Color.argb((int) (230 * 0.375f), 255, 230, 20), color(host.windows().get(2)));
        // The text averages the two cores' frequencies: (1.425 + 0.3) / 2 = 0.8625, shown as 0.86.
        assertEquals(service.getString(R.string.text_GHz, "0.86"), ((TextView) host.windows().get(3)).getText().toString());
    }

    @Test
    public void networkBarShowsWifiAndMobileTraffic() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is made the active network before the first sample, so the Wi-Fi counters are the
        // ones tracked.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.run(4200);
        // The baseline comes from the first sample; 512000 more bytes received over the next
        // second read as 512000 / 1024 = 500 kB/s.
        long base = ReflectionHelpers.getField(service, "wifiBytesBaseline");
        ShadowTrafficStats.setTotalRxBytes((int) base + 512000);
        host.run(800);
        TextView text = (TextView) host.windows().get(5);
        assertEquals("500 kB/s", text.getText().toString());
        // At this rate the bar shows full alpha 230 in the Wi-Fi blue.
        assertEquals(Color.argb(230, 0, 100, 255), color(host.windows().get(4)));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // With mobile active and 3 × 1024 × 1024 mobile bytes, plus the same rise in the total,
        // the second reads 3 MB/s and the bar turns green.
        ShadowTrafficStats.setMobileRxBytes(3 * 1024 * 1024);
        ShadowTrafficStats.setTotalRxBytes((int) base + 512000 + 3 * 1024 * 1024);
        host.run(1000);
        assertEquals(service.getString(R.string.text_mBps, 3f), text.getText().toString());
        assertEquals(Color.argb(230, 0, 210, 50), color(host.windows().get(4)));
    }

    @Test
    public void screenPowerAndRotationEvents() {
        // Screen off pauses both monitors and screen on resumes them; charging then follows the
        // power broadcasts.
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run(0);
        assertFalse((Boolean) ReflectionHelpers.getField(service, "cpuLoadMonitorRunning"));
        assertFalse((Boolean) ReflectionHelpers.getField(service, "networkMonitorRunning"));
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run(0);
        assertTrue((Boolean) ReflectionHelpers.getField(service, "cpuLoadMonitorRunning"));
        assertTrue((Boolean) ReflectionHelpers.getField(service, "networkMonitorRunning"));

        service.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.run(0);
        assertTrue((Boolean) ReflectionHelpers.getField(service, "charging"));
        service.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.run(0);
        assertFalse((Boolean) ReflectionHelpers.getField(service, "charging"));

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // After a 90-degree turn with a real width of 1234, each bar takes the new width on the
        // configuration change.
        display.setRotation(Surface.ROTATION_90);
        display.setRealWidth(1234);
        service.onConfigurationChanged(new Configuration());
        for (View bar : new View[]{host.windows().get(0), host.windows().get(2), host.windows().get(4)})
            assertEquals(1234, params(bar).width);
    }

    @Test
    public void settingsMessagesAreStoredAndApplied() throws Exception {
        Bundle data = new Bundle();
        data.putInt("cpuBarPosition", 1);
        // Position 1 puts the load bar on the bottom edge: y = screenHeight minus the bar height.
        send(19, data);
        View loadBar = host.windows().get(0);
        Context context = service;
        int screenHeight = ReflectionHelpers.getField(service, "screenHeight");
        assertEquals(screenHeight - params(loadBar).height, params(loadBar).y);

        // The Bundle is reused, so this message and each later one also carry the keys put before
        // it.
        data.putInt("cpuBarHeightDp", 20);
        send(14, data);
        // Height in dp becomes pixels rounded up: 20 dp at density 1.5 is 30 px.
        assertEquals((int) Math.ceil(20 * context.getResources().getDisplayMetrics().density), params(host.windows().get(0)).height);

        data.putInt("colorCpuLoadBarMaxOpacity", 100);
        data.putInt("colorCpuBarRed", 1);
        data.putInt("colorCpuBarGreen", 2);
        data.putInt("colorCpuBarBlue", 3);
        send(3, data);
        // Only red is checked on the service; blue is checked among the stored settings below.
        assertEquals(1, (int) ReflectionHelpers.getField(service, "cpuBarRed"));

        data.putBoolean("cpuMonitorEnabled", false);
        // Turning the CPU monitor off removes the load bar and its text, which leaves 4 windows.
        send(8, data);
        assertEquals(4, host.windows().size());

        // Each setting sent is also stored in settings_os.
        assertEquals(1, context.getSharedPreferences("settings_os", 0).getInt("cpuBarPosition", 0));
        assertEquals(20, context.getSharedPreferences("settings_os", 0).getInt("cpuBarHeightDp", 0));
        assertEquals(3, context.getSharedPreferences("settings_os", 0).getInt("colorCpuBarBlue", 0));
        assertFalse(context.getSharedPreferences("settings_os", 0).getBoolean("cpuMonitorEnabled", true));
    }

    @Test
    public void stopRemovesBarsAndPostsDisabledNotification() {
        // The stop goes through Host: run(0) delivers it, and the destroyed service leaves no
        // windows behind.
        service.stopService(new Intent(service, OverlayService.class));
        host.run(0);
        assertEquals(0, host.windows().size());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the stop, the disabled message is posted under id 10848.
        Notification n = shadowOf(nm).getNotification(10848);
        assertEquals(host.app.getString(R.string.notification_message_disabled), n.extras.getString(Notification.EXTRA_TEXT));
    }
}
