/*
 * Draws thin, translucent, full-width bars over other apps; each bar's opacity follows CPU load,
 * CPU frequency or network throughput, and each can carry a text readout. onCreate reads settings,
 * builds window parameters and views, and defines one self-reposting Runnable per monitor. The
 * start and stop methods post or cancel those Runnables and keep a running flag per monitor; each
 * tick diffs a fresh sample against the previous one, adds the windows if they are missing and
 * recolours its bar. Two 1x1 probe windows are polled each second, one to hide bars along with the
 * status bar and one to lift bottom bars above the navigation bar. A bound activity pushes setting
 * changes into onPreferenceChanged and receives sample broadcasts while bound; screen and power
 * broadcasts pause and resume the monitors and pick the animation mode.
 */
package com.ralnora.systemglow.services;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralnora.systemglow.R;
import com.ralnora.systemglow.ui.SettingsActivity;
import com.ralnora.systemglow.ui.ToggleButtonListener;
import com.ralnora.systemglow.ui.WidgetProvider;
import com.ralnora.systemglow.utils.EncryptedSharedPreferences;
import com.ralnora.systemglow.utils.LinuxStats;
import com.ralnora.systemglow.utils.SystemGlowUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OverlayService extends Service {

    private static final String TAG = "SystemGlow.OverlayService";

    /**
     * Encrypted store holding the "u" device-id entry and the "l" timestamp that decide the
     * licensed state in onCreate; applyLicenseState rewrites or removes them.
     */
    private EncryptedSharedPreferences dataStore;
    private SharedPreferences settingsPrefs;
    private SharedPreferences.Editor settingsEditor;
    private EncryptedSharedPreferences.EncryptedEditor dataStoreEditor;

    private PowerManager powerManager;
    private KeyguardManager keyguardManager;

    private LinuxStats cpuStatsReader;
    private Handler cpuLoadHandler;
    private Handler cpuFreqHandler;
    private Handler networkHandler;
    private Handler statusBarHandler;
    private Handler navBarHandler;
    private Handler animationHandler;

    private Runnable cpuLoadRunnable;
    private Runnable cpuFreqRunnable;
    private Runnable networkRunnable;
    private Runnable statusBarRunnable;
    private Runnable navBarRunnable;

    private BroadcastReceiver screenReceiver;

    /**
     * Sum of four SystemGlowUtils status checks plus 16; licensed can only become true when it
     * equals 24, both in onCreate and in applyLicenseState.
     */
    private int licenseVariant;
    private boolean licensed;
    /**
     * Set by onBind and onRebind, cleared by onUnbind; the three broadcast methods send nothing
     * while it is false.
     */
    private boolean activityBound;
    private boolean cpuLoadMonitorRunning;
    private boolean cpuFreqMonitorRunning;
    private boolean networkMonitorRunning;
    private boolean statusBarMonitorRunning;
    private boolean navBarMonitorRunning;
    /**
     * True once at least one bar window has been added; each monitor tick calls addOverlays while
     * it is false, and removeOverlays clears it.
     */
    private boolean overlaysAdded;
    private boolean statusBarProbeAdded;
    private boolean navBarProbeAdded;
    /**
     * Orientation seen last; onConfigurationChanged re-lays out the bars only when this flips.
     */
    private boolean landscape;
    private boolean cpuMonitorEnabled;
    private boolean cpuFreqMonitorEnabled;
    private boolean networkMonitorEnabled;
    private boolean animate;
    private boolean animateWhileCharging;
    /**
     * True while the fade sequence from animateBars runs; monitor ticks then still update text and
     * history but leave bar and text colours to the fades.
     */
    private boolean animating;
    /**
     * Chooses between animate and animateWhileCharging on every tick; kept current by power
     * broadcasts.
     */
    private boolean charging;
    private boolean hideWithStatusBar;
    private boolean bottomAboveNavBar;
    private boolean displayText;

    /**
     * Alpha values are 0..255 and channels 0..255; text colours are built from 255 minus each
     * channel.
     */
    private int cpuLoadMaxOpacity;
    private int cpuBarRed, cpuBarGreen, cpuBarBlue;
    private int cpuFreqMaxOpacity;
    private int cpuFreqBarRed, cpuFreqBarGreen, cpuFreqBarBlue;
    private int wifiBarMaxOpacity;
    private int wifiBarRed, wifiBarGreen, wifiBarBlue;
    private int dataBarMaxOpacity;
    private int dataBarRed, dataBarGreen, dataBarBlue;
    private int notificationPriority;

    /**
     * Byte counters from the previous network tick; each tick's rate is the difference against
     * these, so startNetworkMonitor resets them before the first tick.
     */
    private long wifiBytesBaseline;
    private long mobileBytesBaseline;

    /**
     * Rate of the active network type only; previousTrafficBps gives the start alpha of the next
     * animated transition.
     */
    private int dataTrafficBps;
    private int previousTrafficBps;
    /**
     * Pixels between the bottom of the screen and the lowest point the navigation-bar probe can
     * reach; subtracted from screenHeight when bottomAboveNavBar is set.
     */
    private int navBarOffset;

    /**
     * Last applied load in percent (0..100) and frequency as a fraction (0..1), used as the
     * starting alpha of the next animated transition.
     */
    private float previousCpuLoad;
    private float previousCpuFreq;
    private float density;

    /**
     * Milliseconds between ticks of each monitor; the matching AnimDuration fields are set to half
     * of these wherever a rate is assigned.
     */
    private int cpuRefreshRate;
    private int cpuFreqRefreshRate;
    private int networkRefreshRate;
    /**
     * Bytes per second that maps to full bar opacity; rates at or above it are capped at fraction
     * 1.
     */
    private int networkTrafficMaxBps;

    /**
     * 0 puts a bar in the top stack and 1 puts it in the bottom stack in addOverlays.
     */
    private int cpuBarPosition;
    private int cpuFreqBarPosition;
    private int networkBarPosition;

    private int cpuBarHeightDp;
    private int cpuFreqBarHeightDp;
    private int networkBarHeightDp;

    private int cpuAnimDuration;
    private int cpuFreqAnimDuration;
    private int networkAnimDuration;

    /**
     * Real display size in pixels, including system bar areas on JELLY_BEAN_MR1 and later.
     */
    private int screenWidth;
    private int screenHeight;

    private float cpuLoad;

    /**
     * Raw samples from LinuxStats; the previous one is taken when the monitor starts, so the first
     * tick already has a pair to diff.
     */
    private String previousCpuStat;
    private String currentCpuStat;

    /**
     * One map per core from frequency key to accumulated time, both as strings, in the order
     * LinuxStats returns them; cpuFreqValues holds each core's weighted frequency from the last
     * tick for broadcasting.
     */
    private List<Map<String, String>> previousCpuFreqs;
    private List<Map<String, String>> currentCpuFreqs;
    private List<Float> cpuFreqValues;

    private boolean wifiConnected;

    private View cpuLoadBar;
    private View cpuFreqBar;
    private View networkBar;
    /**
     * 1x1 windows that are never coloured; only their laid-out screen position is read, to infer
     * whether the status bar is visible and how tall the navigation bar is.
     */
    private View statusBarProbe;
    private View navBarProbe;

    /**
     * Each text view is added with its bar's LayoutParams, so it becomes a window lying exactly
     * over that bar.
     */
    private TextView cpuLoadText;
    private TextView cpuFreqText;
    private TextView networkText;

    /**
     * Messenger to the bound IabService, non-null only between onServiceConnected and
     * onServiceDisconnected.
     */
    private Messenger iabMessenger = null;
    private boolean iabBound;

    private WindowManager windowManager;
    private WindowManager.LayoutParams cpuLoadParams;
    private WindowManager.LayoutParams cpuFreqParams;
    private WindowManager.LayoutParams networkParams;
    private WindowManager.LayoutParams statusBarProbeParams;
    private WindowManager.LayoutParams navBarProbeParams;

    /**
     * Created in registerIabClient and reused by unregisterIabClient, so the unregister message
     * names the same reply target that registered.
     */
    private Messenger replyMessenger;

    /**
     * Binding callbacks for IabService; once connected, this service registers a reply Messenger
     * and then starts IabService with the "checkIfUnlocked" action.
     */
    private ServiceConnection iabConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iabMessenger = new Messenger(service);
            iabBound = true;
            registerIabClient();
            startService(new Intent(getApplicationContext(), IabService.class).setAction("checkIfUnlocked"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iabMessenger = null;
            iabBound = false;
        }

    };

    @Override
    public void onCreate() {

        super.onCreate();

        settingsPrefs = getApplicationContext().getSharedPreferences("settings_os", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        settingsEditor = settingsPrefs.edit();

        dataStore = new EncryptedSharedPreferences(getApplicationContext(), getApplicationContext().getSharedPreferences("data_os", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS));
        dataStoreEditor = dataStore.newEditor();

        // Adds four status checks onto 16; only a total of exactly 24 lets licensed become true,
        // below and in applyLicenseState.
        licenseVariant = 16 + SystemGlowUtils.getLicenseStatus(this)
                + SystemGlowUtils.getFixedStatus(this) + SystemGlowUtils.getPatcherStatus(this)
                + SystemGlowUtils.getInstallStatus(this);

        // Licensed needs all three: a stored "u" entry, IabService.matchesDeviceId accepting it
        // for this device, and the status sum of 24.
        licensed = dataStore.contains("u") && IabService.matchesDeviceId(this, dataStore.getString("u", "")) && licenseVariant == 24;

        // && binds tighter than ||, so IabService is bound when the device is unlicensed, or when
        // it is licensed but IabService.isExpired judges the stored "l" time expired.
        if (!licensed || dataStore.contains("l") && IabService.isExpired(dataStore.getLong("l", 0)))
            bindIabService();

        cpuStatsReader = new LinuxStats();

        // Handler() with no Looper attaches to the thread running onCreate, so every tick, fade
        // step and WindowManager call posted through these handlers runs on that thread's looper.
        networkHandler = new Handler();
        cpuLoadHandler = new Handler();
        cpuFreqHandler = new Handler();
        statusBarHandler = new Handler();
        navBarHandler = new Handler();
        animationHandler = new Handler();

        currentCpuFreqs = new ArrayList<>();
        previousCpuFreqs = new ArrayList<>();
        cpuFreqValues = new ArrayList<>();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // Every read has a default, so an empty settings file starts with all three monitors on, 8
        // dp bars at the top, text shown, no animation except while charging, and a 25600 B/s full
        // scale.
        cpuMonitorEnabled = settingsPrefs.getBoolean("cpuMonitorEnabled", true);
        cpuFreqMonitorEnabled = settingsPrefs.getBoolean("cpuFreqMonitorEnabled", true);
        networkMonitorEnabled = settingsPrefs.getBoolean("networkMonitorEnabled", true);

        // Heights are stored in dp and converted to pixels with density wherever windows are
        // sized.
        cpuBarHeightDp = settingsPrefs.getInt("cpuBarHeightDp", 8);
        cpuFreqBarHeightDp = settingsPrefs.getInt("cpuFreqBarHeightDp", 8);
        networkBarHeightDp = settingsPrefs.getInt("networkBarHeightDp", 8);

        animate = settingsPrefs.getBoolean("animate", false);
        animateWhileCharging = settingsPrefs.getBoolean("animateWhileCharging", true);
        networkTrafficMaxBps = settingsPrefs.getInt("networkTrafficMaxBps", 25600);

        hideWithStatusBar = settingsPrefs.getBoolean("hideWithStatusBar", false);

        cpuBarPosition = settingsPrefs.getInt("cpuBarPosition", 0);
        cpuFreqBarPosition = settingsPrefs.getInt("cpuFreqBarPosition", 0);
        networkBarPosition = settingsPrefs.getInt("networkBarPosition", 0);

        bottomAboveNavBar = settingsPrefs.getBoolean("bottomPositionAboveNavBar", false);

        displayText = settingsPrefs.getBoolean("displayText", true);

        // Runs after licensed is decided, because it chooses between stored and fixed refresh
        // rates and colours.
        loadSettings();

        Resources resources = getResources();
        // Must run before the LayoutParams below, which take screenWidth as the bar width and
        // screenHeight as the navigation-bar probe's y.
        updateScreenSize();

        density = resources.getDisplayMetrics().density;

        // Height is rounded up, so 8 dp at density 1.5 gives 12 px and 7 dp gives 10.5, which
        // becomes 11 px. The not-focusable and not-touchable flags let touches pass to the apps
        // below; LAYOUT_IN_SCREEN with LAYOUT_NO_LIMITS lets y cover the whole real screen, status
        // and navigation bar areas included. From O on, apps must use TYPE_APPLICATION_OVERLAY in
        // place of TYPE_SYSTEM_OVERLAY.
        cpuLoadParams = new WindowManager.LayoutParams(screenWidth, (int) Math.ceil(cpuBarHeightDp * density),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        cpuFreqParams = new WindowManager.LayoutParams(screenWidth, (int) Math.ceil(cpuFreqBarHeightDp * density),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        networkParams = new WindowManager.LayoutParams(screenWidth, (int) Math.ceil(networkBarHeightDp * density),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        // Probes leave out LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS, so the window manager can shift
        // them clear of system bars; isStatusBarVisible and computeNavBarOffset read that shift.
        statusBarProbeParams = new WindowManager.LayoutParams(1,1,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        navBarProbeParams = new WindowManager.LayoutParams(1,1,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        cpuLoadParams.x = 0;
        cpuLoadParams.gravity = Gravity.LEFT | Gravity.TOP;

        cpuFreqParams.x = 0;
        cpuFreqParams.gravity = Gravity.LEFT | Gravity.TOP;

        networkParams.x = 0;
        networkParams.gravity = Gravity.LEFT | Gravity.TOP;

        statusBarProbeParams.x = 0;
        statusBarProbeParams.y = 0;
        statusBarProbeParams.gravity = Gravity.LEFT | Gravity.TOP;

        navBarProbeParams.x = 0;
        // Asking for y = screenHeight puts the probe as low as it is allowed to go; where it
        // actually lands reveals the bottom inset.
        navBarProbeParams.y = screenHeight;
        navBarProbeParams.gravity = Gravity.LEFT | Gravity.TOP;

        cpuLoadBar = new View(this);
        cpuFreqBar = new View(this);
        networkBar = new View(this);
        statusBarProbe = new View(this);
        navBarProbe = new View(this);

        cpuLoadText = new TextView(this);
        cpuFreqText = new TextView(this);
        networkText = new TextView(this);

        // setLetterSpacing exists from LOLLIPOP on; older versions keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpuLoadText.setLetterSpacing(0.15f);
            cpuFreqText.setLetterSpacing(0.15f);
            networkText.setLetterSpacing(0.15f);
        }

        // No font padding and no added line spacing keep the glyphs close to the bar, whose dp
        // height addOverlays also uses as the text size.
        cpuLoadText.setIncludeFontPadding(false);
        cpuLoadText.setLineSpacing(0, 0);
        cpuLoadText.setTypeface(null, Typeface.BOLD);
        cpuLoadText.setGravity(Gravity.CENTER_HORIZONTAL);

        cpuFreqText.setIncludeFontPadding(false);
        cpuFreqText.setLineSpacing(0, 0);
        cpuFreqText.setTypeface(null, Typeface.BOLD);
        cpuFreqText.setGravity(Gravity.CENTER_HORIZONTAL);

        networkText.setIncludeFontPadding(false);
        networkText.setLineSpacing(0, 0);
        networkText.setTypeface(null, Typeface.BOLD);
        networkText.setGravity(Gravity.CENTER_HORIZONTAL);

        landscape = isLandscape();

        // PRIORITY_MIN by default; the same value is used when the priority setting changes and
        // when onDestroy shows the stopped notification.
        notificationPriority = settingsPrefs.getInt("notificationPriority", NotificationCompat.PRIORITY_MIN);
        SystemGlowUtils.showServiceNotification(this, true, notificationPriority);

        // USER_PRESENT is only listened for from O on, matching the SCREEN_ON branch that waits
        // for unlock on those versions.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {

                    // Stops everything, including the status bar poll, but leaves the bar windows
                    // in place for when the monitors restart.
                    case Intent.ACTION_SCREEN_OFF:
                        SystemGlowUtils.logDebug(TAG, "Screen off");
                        stopAllMonitors(true);
                        break;

                    case Intent.ACTION_SCREEN_ON:
                        SystemGlowUtils.logDebug(TAG, "Screen on");
                        // From O on, a locked keyguard defers the restart to ACTION_USER_PRESENT;
                        // earlier versions restart as soon as the screen turns on. Passing false
                        // skips the attention fade.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguardManager.isKeyguardLocked())
                            break;
                        startEnabledMonitors(false);
                        break;

                    case Intent.ACTION_USER_PRESENT:
                        SystemGlowUtils.logDebug(TAG, "Screen unlocked");
                        startEnabledMonitors(false);
                        break;

                    // Only flips the flag; each monitor's next tick reads it to pick between
                    // animate and animateWhileCharging.
                    case Intent.ACTION_POWER_CONNECTED:
                        SystemGlowUtils.logDebug(TAG, "Power connected");
                        charging = true;
                        break;

                    case Intent.ACTION_POWER_DISCONNECTED:
                        SystemGlowUtils.logDebug(TAG, "Power disconnected");
                        charging = false;
                        break;

                }

            }

        };

        // CPU load tick: samples, diffs against the previous sample, colours the bar by load and
        // reposts itself after cpuRefreshRate ms until stopCpuLoadMonitor removes it.
        cpuLoadRunnable = new Runnable() {

            @Override
            public void run() {

                // Windows are added on the first tick rather than at start, because addOverlays
                // only adds windows for monitors already marked running.
                if (!overlaysAdded)
                    addOverlays();

                currentCpuStat = cpuStatsReader.readProcStat();

                if (previousCpuStat != null && currentCpuStat != null) {

                    // Needs two samples; a negative result from computeCpuUsage leaves the bar,
                    // text and history unchanged for this tick.
                    cpuLoad = cpuStatsReader.computeCpuUsage(previousCpuStat, currentCpuStat);

                    if (cpuLoad >= 0) {

                        broadcastCpuLoad();

                        if (!animating) {

                            // Alpha scales linearly with load: at the default maximum of 230, 50 %
                            // load gives (int)(230 * 0.5) = 115 and 100 % gives 230.
                            int opacity = (int) (cpuLoadMaxOpacity * (cpuLoad / 100));

                            if ((!charging && animate) || (charging && animateWhileCharging)) {
                                // Animates from last tick's alpha to the new one over half the
                                // refresh interval, e.g. from 46 (20 %) to 115 (50 %) in 500 ms at
                                // the default 1000 ms rate, so each transition ends before the
                                // next tick.
                                animateColor(cpuLoadBar, null, cpuAnimDuration, (int) (cpuLoadMaxOpacity * (previousCpuLoad / 100)), opacity, cpuBarRed, cpuBarGreen, cpuBarBlue);
                            } else {
                                cpuLoadBar.setBackgroundColor(Color.argb(opacity, cpuBarRed, cpuBarGreen, cpuBarBlue));
                            }

                            // Text takes the bar's inverse RGB, e.g. a bar of (235, 20, 20) gives
                            // text of (20, 235, 235), and its alpha never drops below 70, so the
                            // reading stays visible at low load.
                            cpuLoadText.setTextColor(Color.argb((opacity < 70) ? 70 : opacity, 255 - cpuBarRed, 255 - cpuBarGreen, 255 - cpuBarBlue));

                        }

                        // Text and previousCpuLoad are updated even while animateBars runs, so the
                        // first colour change after the fades starts from the latest load.
                        cpuLoadText.setText(String.format(getString(R.string.text_percent), Math.round(cpuLoad)));

                        previousCpuLoad = cpuLoad;

                    }

                }

                // Assigned even when the read returned null; the next tick then has no previous
                // sample and skips its update.
                previousCpuStat = currentCpuStat;

                cpuLoadHandler.postDelayed(this, cpuRefreshRate);

            }

        };

        // CPU frequency tick: for each core, weights each frequency by the time spent there since
        // the last sample, groups cores by their highest frequency, and drives one bar from the
        // cores' average position within their own ranges.
        cpuFreqRunnable = new Runnable() {

            @Override
            public void run() {

                if (!overlaysAdded)
                    addOverlays();

                currentCpuFreqs = cpuStatsReader.readAllTimeInState();

                int i = 0;

                // Keyed by each core's highest frequency, so cores sharing a top speed form one
                // group; LinkedHashMap keeps the groups in first-seen core order for the text.
                Map<Integer, Integer> coreCounts = new LinkedHashMap<>();
                Map<Integer, Float> coreBarValues = new LinkedHashMap<>();
                float avgFraction = 0;

                cpuFreqValues.clear();

                for (Map<String, String> timeInState : currentCpuFreqs) {

                    // Stops at the length of the previous sample, so cores that have no previous
                    // sample are left out of this tick.
                    if (i >= previousCpuFreqs.size())
                        break;

                    Map<String, String> previousTimeInState = previousCpuFreqs.get(i);
                    Map<String, Long> currentMap = new LinkedHashMap<>();
                    long totalDiff = 0;
                    float coreFreq = 0;

                    for (String k : timeInState.keySet()) {
                        // Time spent at each frequency since the last sample, e.g. 50 units at
                        // 300000 and 50 at 1800000 give totalDiff 100.
                        long v = Long.parseLong(timeInState.get(k)) - Long.parseLong(previousTimeInState.get(k));
                        currentMap.put(k, v);
                        totalDiff += v;
                    }

                    // Average frequency weighted by the time spent at each frequency. A core that
                    // counted no time, such as an offline one, is taken as at its lowest frequency.
                    if (totalDiff == 0)
                        coreFreq = Math.min(Float.parseFloat((String) timeInState.keySet().toArray()[0]), Float.parseFloat((String) timeInState.keySet().toArray()[timeInState.size() - 1]));
                    else
                        for (String k : currentMap.keySet())
                            coreFreq += Float.parseFloat(k) * ((float) currentMap.get(k) / totalDiff);

                    // With those deltas the weighted frequency is 300000 * 0.5 + 1800000 * 0.5 =
                    // 1050000.
                    cpuFreqValues.add(coreFreq);

                    // The first and last keys are the two ends of the frequency list; whatever the
                    // order, the swap below leaves the larger one in maxScalingFreq and the
                    // smaller in minScalingFreq.
                    int maxScalingFreq = Integer.parseInt((String) timeInState.keySet().toArray()[0]);
                    int minScalingFreq = Integer.parseInt((String) timeInState.keySet().toArray()[timeInState.size() - 1]);

                    if (maxScalingFreq <= minScalingFreq) {
                        minScalingFreq = maxScalingFreq;
                        maxScalingFreq = Integer.parseInt((String) timeInState.keySet().toArray()[timeInState.size() - 1]);
                    }

                    // Position of the core's weighted frequency within its own range: (1050000 -
                    // 300000) / (1800000 - 300000) = 0.5.
                    float fraction = (coreFreq - minScalingFreq) / (maxScalingFreq - minScalingFreq);
                    int numCores;

                    // numCores counts this core into its group; the group's stored frequency is
                    // combined with this core's through SystemGlowUtils.weightedAverage before
                    // being written back, so coreBarValues holds one figure per group.
                    if (coreCounts.containsKey(maxScalingFreq))
                        numCores = coreCounts.get(maxScalingFreq) + 1;
                    else
                        numCores = 1;

                    if (coreBarValues.containsKey(maxScalingFreq))
                        coreFreq = SystemGlowUtils.weightedAverage(coreBarValues.get(maxScalingFreq), coreFreq, numCores);

                    coreCounts.put(maxScalingFreq, numCores);
                    coreBarValues.put(maxScalingFreq, coreFreq);

                    i++;

                    // Folds this core's fraction into avgFraction, with i, the number of cores
                    // seen so far, as the count.
                    avgFraction = SystemGlowUtils.weightedAverage(avgFraction, fraction, i);

                }

                // Copied into a new list so that the next tick diffs against this sample.
                previousCpuFreqs = new ArrayList<>(currentCpuFreqs);

                // A NaN average fails this comparison, which skips the broadcast, colours and text
                // for that tick.
                if (avgFraction >= 0) {

                    broadcastCpuFreqs();

                    if (!animating) {

                        // Same mapping as the load bar: an average fraction of 0.5 at a maximum of
                        // 230 gives alpha 115.
                        int opacity = (int) (cpuFreqMaxOpacity * avgFraction);

                        if ((!charging && animate) || (charging && animateWhileCharging)) {
                            animateColor(cpuFreqBar, null, cpuFreqAnimDuration, (int) (cpuFreqMaxOpacity * previousCpuFreq), opacity, cpuFreqBarRed, cpuFreqBarGreen, cpuFreqBarBlue);
                        } else {
                            cpuFreqBar.setBackgroundColor(Color.argb(opacity, cpuFreqBarRed, cpuFreqBarGreen, cpuFreqBarBlue));
                        }

                        cpuFreqText.setTextColor(Color.argb((opacity < 70) ? 70 : opacity, 255 - cpuFreqBarRed, 255 - cpuFreqBarGreen, 255 - cpuFreqBarBlue));

                    }

                    Iterator<Integer> iterator = coreBarValues.keySet().iterator();
                    int j = 0;
                    String freqText = "";

                    while (iterator.hasNext()) {
                        // Each group's frequency is divided by 1,000,000 for the GHz label and
                        // rounded to two decimals, e.g. 1804800 gives 1.8048, then 180.48 rounds
                        // to 180, then 1.8.
                        String freq = String.valueOf(Math.round((coreBarValues.get(iterator.next()) / 1000000) * 100) / (float)(100));
                        // Groups are joined with " | ", e.g. "1.8 | 2.4" for two groups, before
                        // going into the text_GHz format.
                        freqText = (j == 0) ? freq : freqText + " | " + freq;
                        j++;
                    }

                    cpuFreqText.setText(String.format(getString(R.string.text_GHz), freqText));

                    // Stored as a 0..1 fraction, unlike previousCpuLoad, which is a percent; the
                    // start alpha of the next animation multiplies it by the maximum opacity
                    // directly.
                    previousCpuFreq = avgFraction;

                }

                cpuFreqHandler.postDelayed(this, cpuFreqRefreshRate);

            }

        };

        // Network tick: turns byte-counter deltas into a rate for whichever network type is
        // active, scales the bar against networkTrafficMaxBps and reposts itself after
        // networkRefreshRate ms.
        networkRunnable = new Runnable() {

            @Override
            public void run() {

                if (!overlaysAdded)
                    addOverlays();

                // Wi-Fi traffic is not read directly; it is taken as all traffic minus mobile
                // traffic.
                long totalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                long mobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();

                // A mobile counter of 20 KiB or less is treated as unusable and replaced by the
                // baseline, which makes the mobile delta zero; this includes
                // TrafficStats.UNSUPPORTED (-1), whose sum of -2 divides to 0.
                if (mobileBytes / 1024 <= 20)
                    mobileBytes = mobileBytesBaseline;

                long wifiBytes = totalBytes - mobileBytes;

                // Each delta is divided by the interval in seconds: 51200 bytes over the default
                // 1000 ms gives 51200 B/s, and the same delta over 500 ms gives 102400 B/s.
                int wifiTrafficBps = (int) ((wifiBytes - wifiBytesBaseline) / (networkRefreshRate / (double) 1000));
                int mobileTrafficBps = (int) ((mobileBytes - mobileBytesBaseline) / (networkRefreshRate / (double) 1000));

                // Both fractions start at 1, so a rate at or above networkTrafficMaxBps fills the
                // bar: 51200 B/s against the default 25600 stays at 1, while 12800 B/s gives 0.5
                // and, at a maximum of 230, alpha 115.
                float previousFraction = 1;
                float fraction = 1;
                float opacity = 0;

                wifiConnected = isWifiConnected();
                // Only the active type's rate is shown and broadcast, so mobile traffic while on
                // Wi-Fi, or the reverse, does not appear.
                dataTrafficBps = wifiConnected ? wifiTrafficBps : mobileTrafficBps;

                if (previousTrafficBps < networkTrafficMaxBps)
                    previousFraction = (float) previousTrafficBps / (float) networkTrafficMaxBps;

                if (dataTrafficBps < networkTrafficMaxBps)
                    fraction = (float) dataTrafficBps / (float) networkTrafficMaxBps;

                int red = 0, green = 0, blue = 0;

                broadcastDataTraffic();

                // Colour and maximum opacity switch with the network type on every tick, so the
                // bar changes hue when the active network changes.
                if (wifiConnected) {
                    opacity = wifiBarMaxOpacity * fraction;
                    red = wifiBarRed;
                    green = wifiBarGreen;
                    blue = wifiBarBlue;
                } else {
                    opacity = dataBarMaxOpacity * fraction;
                    red = dataBarRed;
                    green = dataBarGreen;
                    blue = dataBarBlue;
                }

                if (!animating) {

                    if ((!charging && animate) || (charging && animateWhileCharging)) {
                        // The start alpha uses the current type's maximum with last tick's
                        // fraction, even if last tick was on the other type.
                        animateColor(networkBar, null, networkAnimDuration, (int) ((wifiConnected ? wifiBarMaxOpacity : dataBarMaxOpacity) * previousFraction), (int) opacity, red, green, blue);
                    } else {
                        networkBar.setBackgroundColor(Color.argb((int)opacity, red, green, blue));
                    }

                    networkText.setTextColor(Color.argb((((int) opacity) < 70) ? 70 : (int) opacity, 255 - red, 255 - green, 255 - blue));

                }

                // Up to 1024 KiB/s the rate is shown as whole KiB (51200 B/s gives 50); above that
                // it is shown as MiB, e.g. 3145728 B/s gives 3.0.
                if (dataTrafficBps / (float) 1024 <= 1024)
                    networkText.setText(String.format(getString(R.string.text_kBps), Math.round(dataTrafficBps / (float) 1024)));
                else
                    networkText.setText(String.format(getString(R.string.text_mBps), dataTrafficBps / (float) 1024 / (float) 1024));

                // New baselines for the next delta; when the mobile reading was replaced above,
                // the old mobile baseline simply stays.
                previousTrafficBps = dataTrafficBps;
                wifiBytesBaseline = wifiBytes;
                mobileBytesBaseline = mobileBytes;

                networkHandler.postDelayed(this, networkRefreshRate);

            }

        };

        // Polled every second while hideWithStatusBar is set; stops the monitors and removes the
        // windows when the probe reports the status bar gone, and restarts the monitors when it
        // returns.
        statusBarRunnable = new Runnable() {

            @Override
            public void run() {

                if (isStatusBarVisible()) {

                    SystemGlowUtils.logDebug(TAG, "Status bar is visible, starting monitors if necessary.");

                    startEnabledMonitors(false);

                } else {

                    SystemGlowUtils.logDebug(TAG, "Status bar is invisible, stopping monitors if necessary.");

                    // Passing false keeps this poll running so it can bring the monitors back; the
                    // windows are re-added by the first tick of a restarted monitor.
                    stopAllMonitors(false);
                    removeOverlays();

                }

                statusBarHandler.postDelayed(this, 1000);

            }

        };

        // Polled every second while bottomAboveNavBar is set and an enabled bar sits at the
        // bottom; a changed offset makes addOverlays move the windows already shown.
        navBarRunnable = new Runnable() {

            @Override
            public void run() {

                int oldOffset = navBarOffset;
                navBarOffset = computeNavBarOffset();

                if (oldOffset != navBarOffset) {

                    SystemGlowUtils.logDebug(TAG, "Navigation bar position has changed!");

                    addOverlays();

                }

                navBarHandler.postDelayed(this, 1000);

            }

        };

        // The widget shows the stop icon while the service runs; onDestroy switches it back.
        updateWidget(true);

        registerReceiver(screenReceiver, filter);

        // Read once here; afterwards power broadcasts keep it current.
        charging = SystemGlowUtils.isCharging(this);
        wifiConnected = isWifiConnected();

        // Probe windows are added only for the features that need them, and before the monitors
        // start, so the first poll has a window to read.
        if (hideWithStatusBar)
            addStatusBarProbe();

        // The navigation-bar probe is needed only when bottom bars should clear the navigation bar
        // and at least one enabled bar is at the bottom; startEnabledMonitors guards
        // startNavBarMonitor with the same test.
        if (bottomAboveNavBar && ((cpuMonitorEnabled && cpuBarPosition == 1) || (cpuFreqMonitorEnabled && cpuFreqBarPosition == 1) ||
                (networkMonitorEnabled && networkBarPosition == 1)))
            addNavBarProbe();

        // Starts at once only when the screen is on and, from O on, unlocked; otherwise the screen
        // receiver starts the monitors later. Passing true also adds the windows and runs the
        // attention fade.
        if (powerManager.isScreenOn() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !keyguardManager.isKeyguardLocked()))
            startEnabledMonitors(true);

    }

    /**
     * Rotations of 90 and 270 degrees count as landscape, 0 and 180 as portrait.
     */
    private boolean isLandscape() {

        int rotation = windowManager.getDefaultDisplay().getRotation();

        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;

    }

    /**
     * The status bar probe asks for y 0 without LAYOUT_IN_SCREEN; a non-zero screen y means it was
     * pushed down, which is taken as a visible status bar. A screen that is off always counts as
     * not visible.
     */
    private boolean isStatusBarVisible() {

        if (!powerManager.isScreenOn())
            return false;

        // Re-applying the same parameters makes the window manager lay the probe out again, so its
        // position reflects the current system bars.
        if (statusBarProbeAdded && canDrawOverlays())
            windowManager.updateViewLayout(statusBarProbe, statusBarProbeParams);

        int[] coords = new int[2];

        statusBarProbe.getLocationOnScreen(coords);

        return coords[1] != 0;

    }

    /**
     * Returns the distance from the probe's bottom edge to the bottom of the screen: with
     * screenHeight 1920 and the probe placed at y 1793, navHeight is 1794 and the offset is 126.
     */
    private int computeNavBarOffset() {

        if (navBarProbeAdded && canDrawOverlays())
            windowManager.updateViewLayout(navBarProbe, navBarProbeParams);

        int[] coords = new int[2];

        navBarProbe.getLocationOnScreen(coords);

        int navHeight = coords[1] + navBarProbeParams.height;

        return screenHeight - navHeight;

    }

    /**
     * Licensed users get their stored rates and colours; everyone else gets fixed values equal to
     * the stored defaults. applyLicenseState calls this again after changing the state.
     */
    private void loadSettings() {

        if (licensed) {
            cpuRefreshRate = settingsPrefs.getInt("cpuRefreshRate", 1000);
            cpuFreqRefreshRate = settingsPrefs.getInt("cpuFreqRefreshRate", 1000);
            networkRefreshRate = settingsPrefs.getInt("networkRefreshRate", 1000);
            cpuLoadMaxOpacity = settingsPrefs.getInt("colorCpuLoadBarMaxOpacity", 230);
            cpuBarRed = settingsPrefs.getInt("colorCpuBarRed", 235);
            cpuBarGreen = settingsPrefs.getInt("colorCpuBarGreen", 20);
            cpuBarBlue = settingsPrefs.getInt("colorCpuBarBlue", 20);
            cpuFreqMaxOpacity = settingsPrefs.getInt("colorCpuFreqBarMaxOpacity", 230);
            cpuFreqBarRed = settingsPrefs.getInt("colorCpuFreqBarRed", 255);
            cpuFreqBarGreen = settingsPrefs.getInt("colorCpuFreqBarGreen", 230);
            cpuFreqBarBlue = settingsPrefs.getInt("colorCpuFreqBarBlue", 20);
            wifiBarMaxOpacity = settingsPrefs.getInt("colorNetworkWifiBarMaxOpacity", 230);
            wifiBarRed = settingsPrefs.getInt("colorNetworkWifiBarRed", 0);
            wifiBarGreen = settingsPrefs.getInt("colorNetworkWifiBarGreen", 100);
            wifiBarBlue = settingsPrefs.getInt("colorNetworkWifiBarBlue", 255);
            dataBarMaxOpacity = settingsPrefs.getInt("colorNetworkDataBarMaxOpacity", 230);
            dataBarRed = settingsPrefs.getInt("colorNetworkDataBarRed", 0);
            dataBarGreen = settingsPrefs.getInt("colorNetworkDataBarGreen", 210);
            dataBarBlue = settingsPrefs.getInt("colorNetworkDataBarBlue", 50);
        } else {
            cpuRefreshRate = 1000;
            cpuFreqRefreshRate = 1000;
            networkRefreshRate = 1000;
            cpuLoadMaxOpacity = 230;
            cpuBarRed = 235;
            cpuBarGreen = 20;
            cpuBarBlue = 20;
            cpuFreqMaxOpacity = 230;
            cpuFreqBarRed = 255;
            cpuFreqBarGreen = 230;
            cpuFreqBarBlue = 20;
            wifiBarMaxOpacity = 230;
            wifiBarRed = 0;
            wifiBarGreen = 100;
            wifiBarBlue = 255;
            dataBarMaxOpacity = 230;
            dataBarRed = 0;
            dataBarGreen = 210;
            dataBarBlue = 50;
        }

        // Half of each interval, so an animated transition (500 ms at a 1000 ms rate) ends before
        // the next tick starts another.
        cpuAnimDuration = cpuRefreshRate / 2;
        cpuFreqAnimDuration = cpuFreqRefreshRate / 2;
        networkAnimDuration = networkRefreshRate / 2;

    }

    /**
     * BIND_AUTO_CREATE creates IabService if it is not running; the outcome arrives in
     * iabConnection.
     */
    private void bindIabService() {

        SystemGlowUtils.logDebug(TAG, "Binding IAB Service");

        bindService(new Intent(this, IabService.class), iabConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Sends message code 45 carrying a reply Messenger backed by an ActivityHandler for this
     * service; send failures are logged and otherwise ignored.
     */
    private void registerIabClient() {

        if (iabBound) {

            Message msg = Message.obtain(null, 45, 0, 0);
            replyMessenger = new Messenger(new ActivityHandler(this));
            msg.replyTo = replyMessenger;

            try {
                iabMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
                SystemGlowUtils.logError(TAG, "Error: " + e.getMessage());
            }

        }

    }

    /**
     * Sends code 46 with the same reply Messenger; it has to go out before unbindService, while
     * iabMessenger still reaches the service.
     */
    private void unregisterIabClient() {

        if (iabBound) {

            Message msg = Message.obtain(null, 46, 0, 0);
            msg.replyTo = replyMessenger;

            try {
                iabMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
                SystemGlowUtils.logError(TAG, "Error: " + e.getMessage());
            }

        }

    }

    /**
     * True only if there is an active network, its type is TYPE_WIFI and it reports connected;
     * with no active network the mobile colours and mobile rate are used.
     */
    private boolean isWifiConnected() {

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();

    }

    /**
     * getRealSize includes the system bar areas, matching bars laid out with LAYOUT_IN_SCREEN;
     * before JELLY_BEAN_MR1 only DisplayMetrics is available, which can leave those areas out.
     */
    private void updateScreenSize() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            windowManager.getDefaultDisplay().getRealSize(realSize);
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        } else{
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            screenHeight = getResources().getDisplayMetrics().heightPixels;
        }

    }

    /**
     * Animates either a bar background or, when text is non-null, the text color, between two
     * alpha values in 0..255 with fixed RGB over the given duration.
     */
    private void animateColor(final View bar, final TextView text, int duration, int from, int to, final int red, final int green, final int blue) {

        // ArgbEvaluator interpolates every channel, but RGB is the same at both ends, so only
        // alpha moves, e.g. from 0 to 230 over 700 ms. Each call starts its own animator, separate
        // from any started earlier on the same view.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.argb(from, red, green, blue), Color.argb(to, red, green, blue));

        valueAnimator.setDuration(duration);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                if (text != null)
                    text.setTextColor((int) animator.getAnimatedValue());
                else
                    bar.setBackgroundColor((int) animator.getAnimatedValue());

            }

        });

        valueAnimator.start();

    }

    /**
     * Takes a baseline sample, then posts the first tick one interval later so that tick can diff;
     * the running flag keeps a second call from posting a second chain.
     */
    private void startCpuLoadMonitor() {

        if (!cpuLoadMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Starting CPU load monitor");

            previousCpuStat = cpuStatsReader.readProcStat();

            cpuLoadHandler.postDelayed(cpuLoadRunnable, cpuRefreshRate);
            cpuLoadMonitorRunning = true;

        } else {

            SystemGlowUtils.logWarning(TAG, "CPU load monitor already started, this shouldn't happen!");

        }

    }

    /**
     * removeCallbacks drops only the pending tick; the window stays until removeOverlays runs.
     */
    private void stopCpuLoadMonitor() {

        if (cpuLoadMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Stopping CPU load monitor");

            cpuLoadHandler.removeCallbacks(cpuLoadRunnable);

            cpuLoadMonitorRunning = false;

        } else {

            SystemGlowUtils.logWarning(TAG, "CPU load monitor already stopped, this shouldn't happen!");

        }

    }

    /**
     * Starts each enabled monitor that is not yet running; the status bar and navigation bar polls
     * follow the same conditions as their probes. With addOverlays true it also calls animateBars,
     * which adds the windows if needed and flashes them.
     */
    private void startEnabledMonitors(boolean addOverlays) {

        if (!statusBarMonitorRunning && hideWithStatusBar)
            startStatusBarMonitor();

        if (!navBarMonitorRunning && bottomAboveNavBar && ((cpuMonitorEnabled && cpuBarPosition == 1) || (cpuFreqMonitorEnabled && cpuFreqBarPosition == 1) ||
                (networkMonitorEnabled && networkBarPosition == 1)))
            startNavBarMonitor();

        if (!cpuLoadMonitorRunning && cpuMonitorEnabled)
            startCpuLoadMonitor();

        if (!cpuFreqMonitorRunning && cpuFreqMonitorEnabled)
            startCpuFreqMonitor();

        if (!networkMonitorRunning && networkMonitorEnabled)
            startNetworkMonitor();

        if (addOverlays)
            animateBars();

    }

    /**
     * Same pattern as startCpuLoadMonitor, with a per-core time-in-state sample as the baseline.
     */
    private void startCpuFreqMonitor() {

        if (!cpuFreqMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Starting CPU freq monitor");

            previousCpuFreqs = cpuStatsReader.readAllTimeInState();

            cpuFreqHandler.postDelayed(cpuFreqRunnable, cpuFreqRefreshRate);
            cpuFreqMonitorRunning = true;

        } else {

            SystemGlowUtils.logWarning(TAG, "CPU freq monitor already started, this shouldn't happen!");

        }

    }

    /**
     * Passing false leaves the status bar poll running, which is how statusBarRunnable survives
     * its own hide step.
     */
    private void stopAllMonitors(boolean withStatusBar) {

        if (statusBarMonitorRunning && withStatusBar)
            stopStatusBarMonitor();

        if (navBarMonitorRunning)
            stopNavBarMonitor();

        if (cpuLoadMonitorRunning)
            stopCpuLoadMonitor();

        if (cpuFreqMonitorRunning)
            stopCpuFreqMonitor();

        if (networkMonitorRunning)
            stopNetworkMonitor();

    }

    /**
     * Builds the home screen widget: the app icon opens SettingsActivity, the toggle button sends
     * a broadcast to ToggleButtonListener, and the button shows stop while running and play
     * otherwise. Failures are only logged.
     */
    private void updateWidget(boolean serviceRunning) {

        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget);
        ComponentName componentName;
        AppWidgetManager widgetManager;
        PendingIntent pendingIntent;
        PendingIntent pendingIntentBroadcast;

        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        Intent intentBroadcast = new Intent(getApplicationContext(), ToggleButtonListener.class);
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        pendingIntentBroadcast = PendingIntent.getBroadcast(getApplicationContext(), 0, intentBroadcast, 0);

        rv.setOnClickPendingIntent(R.id.imageView_widget_app_icon, pendingIntent);
        rv.setOnClickPendingIntent(R.id.button_widget_toggle_service, pendingIntentBroadcast);

        rv.setImageViewResource(R.id.button_widget_toggle_service, serviceRunning ? R.drawable.ic_stop : R.drawable.ic_play);

        try {
            componentName = new ComponentName(this, WidgetProvider.class);
            widgetManager = AppWidgetManager.getInstance(this);

            if (widgetManager != null) {
                widgetManager.updateAppWidget(componentName, rv);
            }
        } catch (Exception e) {
            SystemGlowUtils.logError(TAG, "Could not update widget!");
        }

    }

    /**
     * The previous per-core sample is left as it is; startCpuFreqMonitor replaces it before the
     * next tick.
     */
    private void stopCpuFreqMonitor() {

        if (cpuFreqMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Stopping CPU freq monitor");

            cpuFreqHandler.removeCallbacks(cpuFreqRunnable);

            cpuFreqMonitorRunning = false;

        } else {

            SystemGlowUtils.logWarning(TAG, "CPU freq monitor already stopped, this shouldn't happen!");

        }

    }

    /**
     * The mobile baseline is kept from earlier runs unless it is zero or the counter is above 20
     * KiB, matching the substitution in networkRunnable; the Wi-Fi baseline is derived from it, so
     * the first tick's two deltas are consistent.
     */
    private void startNetworkMonitor() {

        if (!networkMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Starting network monitor");

            long mobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();

            if (mobileBytesBaseline == 0 || mobileBytes / 1024 > 20)
                mobileBytesBaseline = mobileBytes;

            wifiBytesBaseline = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - mobileBytesBaseline;

            networkHandler.postDelayed(networkRunnable, networkRefreshRate);
            networkMonitorRunning = true;

        } else {

            SystemGlowUtils.logWarning(TAG, "Network monitor already started, this shouldn't happen!");

        }

    }

    /**
     * Baselines stay; the next startNetworkMonitor decides whether to keep the mobile one.
     */
    private void stopNetworkMonitor() {

        if (networkMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Stopping network monitor");

            networkHandler.removeCallbacks(networkRunnable);

            networkMonitorRunning = false;

        } else {

            SystemGlowUtils.logWarning(TAG, "Network monitor already stopped, this shouldn't happen!");

        }

    }

    /**
     * The first status bar check runs one second after start.
     */
    private void startStatusBarMonitor() {

        if (!statusBarMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Starting status bar monitor");

            statusBarHandler.postDelayed(statusBarRunnable, 1000);

            statusBarMonitorRunning = true;

        } else {

            SystemGlowUtils.logWarning(TAG, "Status bar monitor already started, this shouldn't happen!");

        }

    }

    /**
     * Leaves the probe window in place; the hideWithStatusBar setting and onDestroy remove it
     * separately.
     */
    private void stopStatusBarMonitor() {

        if (statusBarMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Stopping status bar monitor");

            statusBarHandler.removeCallbacks(statusBarRunnable);

            statusBarMonitorRunning = false;

        } else {

            SystemGlowUtils.logWarning(TAG, "Status bar monitor already stopped, this shouldn't happen!");

        }

    }

    /**
     * The first navigation-bar check runs one second after start.
     */
    private void startNavBarMonitor() {

        if (!navBarMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Starting navigation bar monitor");

            navBarHandler.postDelayed(navBarRunnable, 1000);

            navBarMonitorRunning = true;

        } else {

            SystemGlowUtils.logWarning(TAG, "Navigation bar monitor already started, this shouldn't happen!");

        }

    }

    private void stopNavBarMonitor() {

        if (navBarMonitorRunning) {

            SystemGlowUtils.logDebug(TAG, "Stopping navigation bar monitor");

            navBarHandler.removeCallbacks(navBarRunnable);

            navBarMonitorRunning = false;

        } else {

            SystemGlowUtils.logWarning(TAG, "Navigation bar monitor already stopped, this shouldn't happen!");

        }

    }

    /**
     * Flashes all enabled bars three times: in at 0 ms, out at 700, in at 1400, out at 2100, in at
     * 2800, out at 3500, and animating is cleared at 4200. Called from onBind, onRebind,
     * startEnabledMonitors(true) and most preference changes.
     */
    private void animateBars() {

        // A call during a running sequence drops its pending steps so the new sequence starts
        // again from fade in; animators already started still finish.
        if (animating)
            animationHandler.removeCallbacksAndMessages(null);

        animating = true;

        // The windows have to exist before they can fade, so they are added here if needed.
        if (!overlaysAdded)
            addOverlays();

        fadeBarsIn();

        animationHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                fadeBarsOut();

                animationHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        fadeBarsIn();

                        animationHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                fadeBarsOut();

                                animationHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        fadeBarsIn();

                                        animationHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                fadeBarsOut();

                                                animationHandler.postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        animating = false;

                                                    }

                                                }, 700);

                                            }

                                        }, 700);

                                    }

                                }, 700);

                            }

                        }, 700);

                    }

                }, 700);

            }

        }, 700);

    }

    /**
     * Bars fade up from alpha 0 and text from 70, each to its bar's maximum opacity; text uses the
     * inverse RGB, as in the monitor ticks.
     */
    private void fadeBarsIn() {

        if (cpuMonitorEnabled) {
            animateColor(cpuLoadBar, null, 700, 0, cpuLoadMaxOpacity, cpuBarRed, cpuBarGreen, cpuBarBlue);
            if (displayText)
                animateColor(null, cpuLoadText, 700,70, cpuLoadMaxOpacity, 255 - cpuBarRed, 255 - cpuBarGreen, 255 - cpuBarBlue);
        }

        if (cpuFreqMonitorEnabled) {
            animateColor(cpuFreqBar, null, 700, 0, cpuFreqMaxOpacity, cpuFreqBarRed, cpuFreqBarGreen, cpuFreqBarBlue);
            if (displayText)
                animateColor(null, cpuFreqText, 700, 70, cpuFreqMaxOpacity, 255 - cpuFreqBarRed, 255 - cpuFreqBarGreen, 255 - cpuFreqBarBlue);
        }

        // The network bar fades over networkAnimDuration (500 ms at the default rate) instead of
        // 700 ms, in the colour of the current network type.
        if (networkMonitorEnabled) {
            animateColor(networkBar, null, networkAnimDuration, 0, wifiConnected ? wifiBarMaxOpacity : dataBarMaxOpacity, wifiConnected ? wifiBarRed : dataBarRed,
                    wifiConnected ? wifiBarGreen : dataBarGreen, wifiConnected ? wifiBarBlue : dataBarBlue);
            if (displayText)
                animateColor(null, networkText, networkAnimDuration,70, wifiConnected ? wifiBarMaxOpacity : dataBarMaxOpacity, 255 - (wifiConnected ? wifiBarRed : dataBarRed),
                        255 - (wifiConnected ? wifiBarGreen : dataBarGreen), 255 - (wifiConnected ? wifiBarBlue : dataBarBlue));
        }

    }

    /**
     * Reverse of fadeBarsIn: bars fall to alpha 0 and text falls to 70.
     */
    private void fadeBarsOut() {

        if (cpuMonitorEnabled) {
            animateColor(cpuLoadBar, null, 700,cpuLoadMaxOpacity, 0, cpuBarRed, cpuBarGreen, cpuBarBlue);
            if (displayText)
                animateColor(null, cpuLoadText, 700, cpuLoadMaxOpacity, 70, 255 - cpuBarRed, 255 - cpuBarGreen, 255 - cpuBarBlue);
        }

        if (cpuFreqMonitorEnabled) {
            animateColor(cpuFreqBar, null, 700, cpuFreqMaxOpacity, 0, cpuFreqBarRed, cpuFreqBarGreen, cpuFreqBarBlue);
            if (displayText)
                animateColor(null, cpuFreqText, 700, cpuFreqMaxOpacity, 70, 255 - cpuFreqBarRed, 255 - cpuFreqBarGreen, 255 - cpuFreqBarBlue);
        }

        if (networkMonitorEnabled) {
            animateColor(networkBar, null, networkAnimDuration, wifiConnected ? wifiBarMaxOpacity : dataBarMaxOpacity, 0, wifiConnected ? wifiBarRed : dataBarRed,
                    wifiConnected ? wifiBarGreen : dataBarGreen, wifiConnected ? wifiBarBlue : dataBarBlue);
            if (displayText)
                animateColor(null, networkText, networkAnimDuration, wifiConnected ? wifiBarMaxOpacity : dataBarMaxOpacity, 70, 255 - (wifiConnected ? wifiBarRed : dataBarRed),
                        255 - (wifiConnected ? wifiBarGreen : dataBarGreen), 255 - (wifiConnected ? wifiBarBlue : dataBarBlue));
        }

    }

    /**
     * From M on the user must have granted overlay permission; below M this is always true. Every
     * WindowManager add, update or remove here goes through this check.
     */
    private boolean canDrawOverlays() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    }

    /**
     * Computes y for every bar, then either re-lays out the windows already shown or adds windows
     * for the monitors that are running. Text size in dp equals the bar's dp height.
     */
    private void addOverlays() {

        if (canDrawOverlays()) {

            // Top bars stack downward from the top edge, bottom bars stack upward from the bottom edge
            int topBarY = 0, bottomBarY = 0;

            // The bottom stack starts navBarOffset above the real screen bottom when requested,
            // otherwise at the bottom itself.
            if (bottomAboveNavBar)
                bottomBarY = screenHeight - navBarOffset;
            else
                bottomBarY = screenHeight;

            int cpuLoadBarHeightPx = (int) Math.ceil(cpuBarHeightDp * density);
            int cpuFreqBarHeightPx = (int) Math.ceil(cpuFreqBarHeightDp * density);
            int networkBarHeightPx = (int) Math.ceil(networkBarHeightDp * density);

            cpuLoadText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cpuBarHeightDp);
            cpuFreqText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cpuFreqBarHeightDp);
            networkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, networkBarHeightDp);

            // At 16 px per bar (8 dp at density 2), top bars get y 0, 16 and 32; with screenHeight
            // 1920 and no offset, bottom bars get 1904, 1888 and 1872. A top bar whose monitor is
            // not running takes no space in the top stack.
            if (cpuLoadMonitorRunning && cpuBarPosition == 0) {
                cpuLoadParams.y = 0;
                topBarY += cpuLoadBarHeightPx;
            }

            if (cpuFreqMonitorRunning && cpuFreqBarPosition == 0) {
                cpuFreqParams.y = topBarY;
                topBarY += cpuFreqBarHeightPx;
            }

            if (networkMonitorRunning & networkBarPosition == 0)
                networkParams.y = topBarY;

            if (cpuMonitorEnabled && cpuBarPosition == 1) {
                bottomBarY -= cpuLoadBarHeightPx;
                cpuLoadParams.y = bottomBarY;
            }

            if (cpuFreqMonitorEnabled && cpuFreqBarPosition == 1) {
                bottomBarY -= cpuFreqBarHeightPx;
                cpuFreqParams.y = bottomBarY;
            }

            // The network bar sits directly above whichever bottom bars were placed before it.
            if (networkMonitorEnabled & networkBarPosition == 1)
                networkParams.y = bottomBarY - networkBarHeightPx;

            // Only windows of running monitors are touched, both when updating and when adding.
            if (overlaysAdded) {

                SystemGlowUtils.logDebug(TAG, "Updating overlays");

                if (cpuLoadMonitorRunning) {
                    windowManager.updateViewLayout(cpuLoadBar, cpuLoadParams);
                    if (displayText)
                        windowManager.updateViewLayout(cpuLoadText, cpuLoadParams);
                }

                if (cpuFreqMonitorRunning) {
                    windowManager.updateViewLayout(cpuFreqBar, cpuFreqParams);
                    if (displayText)
                        windowManager.updateViewLayout(cpuFreqText, cpuFreqParams);
                }

                if (networkMonitorRunning) {
                    windowManager.updateViewLayout(networkBar, networkParams);
                    if (displayText)
                        windowManager.updateViewLayout(networkText, networkParams);
                }

            } else {

                SystemGlowUtils.logDebug(TAG, "Adding overlays");

                if (cpuLoadMonitorRunning) {
                    windowManager.addView(cpuLoadBar, cpuLoadParams);
                    if (displayText)
                        windowManager.addView(cpuLoadText, cpuLoadParams);
                    // overlaysAdded becomes true only if some monitor is running; with none
                    // running it stays false and the next tick tries again.
                    overlaysAdded = true;
                }

                if (cpuFreqMonitorRunning) {
                    windowManager.addView(cpuFreqBar, cpuFreqParams);
                    if (displayText)
                        windowManager.addView(cpuFreqText, cpuFreqParams);
                    overlaysAdded = true;
                }

                if (networkMonitorRunning) {
                    windowManager.addView(networkBar, networkParams);
                    if (displayText)
                        windowManager.addView(networkText, networkParams);
                    overlaysAdded = true;
                }

            }

        }

    }

    /**
     * Chooses windows to remove from the enabled flags and the current displayText, so callers
     * that change those values call this before changing them.
     */
    private void removeOverlays() {

        if (overlaysAdded && canDrawOverlays()) {

            SystemGlowUtils.logDebug(TAG, "Removing overlays");

            if (cpuMonitorEnabled) {
                windowManager.removeView(cpuLoadBar);
                if (displayText)
                    windowManager.removeView(cpuLoadText);
            }

            if (cpuFreqMonitorEnabled) {
                windowManager.removeView(cpuFreqBar);
                if (displayText)
                    windowManager.removeView(cpuFreqText);
            }

            if (networkMonitorEnabled) {
                windowManager.removeView(networkBar);
                if (displayText)
                    windowManager.removeView(networkText);
            }

            overlaysAdded = false;

        }

    }

    /**
     * Records the probe as added, so isStatusBarVisible re-lays it out and removeStatusBarProbe
     * can remove it.
     */
    private void addStatusBarProbe() {

        if (canDrawOverlays()) {
            windowManager.addView(statusBarProbe, statusBarProbeParams);
            statusBarProbeAdded = true;
        }

    }

    /**
     * Removes the probe only if this service added it and overlay permission still holds.
     */
    private void removeStatusBarProbe() {

        if (statusBarProbeAdded && canDrawOverlays()) {
            windowManager.removeView(statusBarProbe);
            statusBarProbeAdded = false;
        }

    }

    private void addNavBarProbe() {

        if (canDrawOverlays()) {
            windowManager.addView(navBarProbe, navBarProbeParams);
            navBarProbeAdded = true;
        }

    }

    private void removeNavBarProbe() {

        if (navBarProbeAdded && canDrawOverlays()) {
            windowManager.removeView(navBarProbe);
            navBarProbeAdded = false;
        }

    }

    /**
     * Sent only while an activity is bound; the value is the float percent from the last tick.
     */
    private void broadcastCpuLoad() {

        if (activityBound)
            sendBroadcast(new Intent("SystemGlow.cpuLoadChanged").putExtra("cpuLoad", cpuLoad));

    }

    /**
     * Copies the per-core weighted frequencies into a float array, with NaN for a null entry,
     * under the extra "cpuFreq".
     */
    private void broadcastCpuFreqs() {

        if (activityBound) {

            float[] cpuFreqArray = new float[cpuFreqValues.size()];
            int i = 0;

            for (Float f : cpuFreqValues)
                cpuFreqArray[i++] = (f != null ? f : Float.NaN);

            sendBroadcast(new Intent("SystemGlow.cpuFreqChanged").putExtra("cpuFreq", cpuFreqArray));

        }

    }

    /**
     * dataTrafficBps is the rate of the active network type only.
     */
    private void broadcastDataTraffic() {

        if (activityBound)
            sendBroadcast(new Intent("SystemGlow.dataTrafficChanged").putExtra("dataTrafficBps", dataTrafficBps));

    }

    /**
     * Applies one setting pushed from the bound settings screen: the bundle carries the new value
     * under the same key (colour changes carry four keys and arrive under the red key), the value
     * is committed to settingsPrefs, and anything it affects is restarted or re-laid out.
     */
    public void onPreferenceChanged(String preference, Bundle bundle) {

        switch (preference) {
            case "cpuMonitorEnabled":
                // Windows are removed before the flag changes, because removeOverlays picks which
                // windows to remove from the enabled flags.
                removeOverlays();
                cpuMonitorEnabled = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, cpuMonitorEnabled).commit();
                if (cpuMonitorEnabled)
                    startCpuLoadMonitor();
                else
                    stopCpuLoadMonitor();
                // Re-adds windows for the monitors now running and flashes them.
                addOverlays();
                animateBars();
                break;
            case "cpuFreqMonitorEnabled":
                removeOverlays();
                cpuFreqMonitorEnabled = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, cpuFreqMonitorEnabled).commit();
                if (cpuFreqMonitorEnabled)
                    startCpuFreqMonitor();
                else
                    stopCpuFreqMonitor();
                addOverlays();
                animateBars();
                break;
            case "networkMonitorEnabled":
                removeOverlays();
                networkMonitorEnabled = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, networkMonitorEnabled).commit();
                if (networkMonitorEnabled)
                    startNetworkMonitor();
                else
                    stopNetworkMonitor();
                addOverlays();
                animateBars();
                break;
            // The running tick reads the new rate when it next reposts itself, so nothing has to
            // be restarted.
            case "cpuRefreshRate":
                cpuRefreshRate = bundle.getInt(preference);
                cpuAnimDuration = cpuRefreshRate / 2;
                settingsEditor.putInt(preference, cpuRefreshRate).commit();
                break;
            case "cpuFreqRefreshRate":
                cpuFreqRefreshRate = bundle.getInt(preference);
                cpuFreqAnimDuration = cpuFreqRefreshRate / 2;
                settingsEditor.putInt(preference, cpuFreqRefreshRate).commit();
                break;
            case "networkRefreshRate":
                networkRefreshRate = bundle.getInt(preference);
                networkAnimDuration = networkRefreshRate / 2;
                settingsEditor.putInt(preference, networkRefreshRate).commit();
                break;
            case "cpuBarHeightDp":
                cpuBarHeightDp = bundle.getInt(preference);
                settingsEditor.putInt(preference, cpuBarHeightDp).commit();
                removeOverlays();
                // Only the window height changes here; addOverlays recomputes positions and text
                // size from the new dp value.
                cpuLoadParams.height = (int) Math.ceil(cpuBarHeightDp * density);
                addOverlays();
                animateBars();
                break;
            case "cpuFreqBarHeightDp":
                cpuFreqBarHeightDp = bundle.getInt(preference);
                settingsEditor.putInt(preference, cpuFreqBarHeightDp).commit();
                removeOverlays();
                cpuFreqParams.height = (int) Math.ceil(cpuFreqBarHeightDp * density);
                addOverlays();
                animateBars();
                break;
            case "networkBarHeightDp":
                networkBarHeightDp = bundle.getInt(preference);
                settingsEditor.putInt(preference, networkBarHeightDp).commit();
                removeOverlays();
                networkParams.height = (int) Math.ceil(networkBarHeightDp * density);
                addOverlays();
                animateBars();
                break;
            case "networkTrafficMaxBps":
                networkTrafficMaxBps = bundle.getInt(preference);
                settingsEditor.putInt(preference, networkTrafficMaxBps).commit();
                break;
            case "cpuBarPosition":
                cpuBarPosition = bundle.getInt(preference);
                settingsEditor.putInt(preference, cpuBarPosition).commit();
                // Starts the navigation-bar probe and poll when this bar moves to the bottom, and
                // stops them once no enabled bar is left at the bottom.
                if (!navBarMonitorRunning && bottomAboveNavBar && cpuBarPosition == 1) {
                    addNavBarProbe();
                    startNavBarMonitor();
                } else if (navBarMonitorRunning && bottomAboveNavBar && (!cpuMonitorEnabled || cpuBarPosition == 0) &&
                        (!cpuFreqMonitorEnabled || cpuFreqBarPosition == 0) && (!networkMonitorEnabled || networkBarPosition == 0)) {
                    stopNavBarMonitor();
                    removeNavBarProbe();
                }
                removeOverlays();
                addOverlays();
                animateBars();
                break;
            case "cpuFreqBarPosition":
                cpuFreqBarPosition = bundle.getInt(preference);
                settingsEditor.putInt(preference, cpuFreqBarPosition).commit();
                if (!navBarMonitorRunning && bottomAboveNavBar && cpuFreqBarPosition == 1) {
                    addNavBarProbe();
                    startNavBarMonitor();
                } else if (navBarMonitorRunning && bottomAboveNavBar && (!cpuMonitorEnabled || cpuBarPosition == 0) &&
                        (!cpuFreqMonitorEnabled || cpuFreqBarPosition == 0) && (!networkMonitorEnabled || networkBarPosition == 0)) {
                    stopNavBarMonitor();
                    removeNavBarProbe();
                }
                removeOverlays();
                addOverlays();
                animateBars();
                break;
            case "networkBarPosition":
                networkBarPosition = bundle.getInt(preference);
                settingsEditor.putInt(preference, networkBarPosition).commit();
                if (!navBarMonitorRunning && bottomAboveNavBar && networkBarPosition == 1) {
                    addNavBarProbe();
                    startNavBarMonitor();
                } else if (navBarMonitorRunning && bottomAboveNavBar && (!cpuMonitorEnabled || cpuBarPosition == 0) &&
                        (!cpuFreqMonitorEnabled || cpuFreqBarPosition == 0) && (!networkMonitorEnabled || networkBarPosition == 0)) {
                    stopNavBarMonitor();
                    removeNavBarProbe();
                }
                removeOverlays();
                addOverlays();
                animateBars();
                break;
            // Only stored; onDestroy reads it to decide whether to show the stopped notification.
            case "serviceDisabledFromActivity":
                settingsEditor.putBoolean(preference, bundle.getBoolean(preference)).commit();
                break;
            case "notificationPriority":
                // Priority is applied only from JELLY_BEAN on; on earlier versions the request is
                // dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notificationPriority = bundle.getInt(preference);
                    settingsEditor.putInt(preference, notificationPriority).commit();
                    SystemGlowUtils.showServiceNotification(this, true, notificationPriority);
                }
                break;
            // The bundle holds the maximum opacity and all three channels; they are written
            // together, committed once, and the bars flash in the new colour.
            case "colorCpuBarRed":
                cpuLoadMaxOpacity = bundle.getInt("colorCpuLoadBarMaxOpacity");
                cpuBarRed = bundle.getInt("colorCpuBarRed");
                cpuBarGreen = bundle.getInt("colorCpuBarGreen");
                cpuBarBlue = bundle.getInt("colorCpuBarBlue");
                settingsEditor.putInt("colorCpuLoadBarMaxOpacity", cpuLoadMaxOpacity);
                settingsEditor.putInt("colorCpuBarRed", cpuBarRed);
                settingsEditor.putInt("colorCpuBarGreen", cpuBarGreen);
                settingsEditor.putInt("colorCpuBarBlue", cpuBarBlue);
                settingsEditor.commit();
                animateBars();
                break;

            case "colorCpuFreqBarRed":
                cpuFreqMaxOpacity = bundle.getInt("colorCpuFreqBarMaxOpacity");
                cpuFreqBarRed = bundle.getInt("colorCpuFreqBarRed");
                cpuFreqBarGreen = bundle.getInt("colorCpuFreqBarGreen");
                cpuFreqBarBlue = bundle.getInt("colorCpuFreqBarBlue");
                settingsEditor.putInt("colorCpuFreqBarMaxOpacity", cpuFreqMaxOpacity);
                settingsEditor.putInt("colorCpuFreqBarRed", cpuFreqBarRed);
                settingsEditor.putInt("colorCpuFreqBarGreen", cpuFreqBarGreen);
                settingsEditor.putInt("colorCpuFreqBarBlue", cpuFreqBarBlue);
                settingsEditor.commit();
                animateBars();
                break;

            case "colorNetworkWifiBarRed":
                wifiBarMaxOpacity = bundle.getInt("colorNetworkWifiBarMaxOpacity");
                wifiBarRed = bundle.getInt("colorNetworkWifiBarRed");
                wifiBarGreen = bundle.getInt("colorNetworkWifiBarGreen");
                wifiBarBlue = bundle.getInt("colorNetworkWifiBarBlue");
                settingsEditor.putInt("colorNetworkWifiBarMaxOpacity", wifiBarMaxOpacity);
                settingsEditor.putInt("colorNetworkWifiBarRed", wifiBarRed);
                settingsEditor.putInt("colorNetworkWifiBarGreen", wifiBarGreen);
                settingsEditor.putInt("colorNetworkWifiBarBlue", wifiBarBlue);
                settingsEditor.commit();
                animateBars();
                break;

            case "colorNetworkDataBarRed":
                dataBarMaxOpacity = bundle.getInt("colorNetworkDataBarMaxOpacity");
                dataBarRed = bundle.getInt("colorNetworkDataBarRed");
                dataBarGreen = bundle.getInt("colorNetworkDataBarGreen");
                dataBarBlue = bundle.getInt("colorNetworkDataBarBlue");
                settingsEditor.putInt("colorNetworkDataBarMaxOpacity", dataBarMaxOpacity);
                settingsEditor.putInt("colorNetworkDataBarRed", dataBarRed);
                settingsEditor.putInt("colorNetworkDataBarGreen", dataBarGreen);
                settingsEditor.putInt("colorNetworkDataBarBlue", dataBarBlue);
                settingsEditor.commit();
                animateBars();
                break;
            // removeOverlays runs with the old flag so that text windows shown before are removed;
            // addOverlays then adds them only if the new flag is on.
            case "displayText":
                removeOverlays();
                displayText = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, displayText).commit();
                addOverlays();
                break;
            // Probe first, then poll, so the first check has a window to read; turning the feature
            // off stops the poll before the probe goes.
            case "hideWithStatusBar":
                hideWithStatusBar = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, hideWithStatusBar).commit();
                if (hideWithStatusBar) {
                    addStatusBarProbe();
                    startStatusBarMonitor();
                } else {
                    stopStatusBarMonitor();
                    removeStatusBarProbe();
                }
                break;
            case "animate":
                animate = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, animate).commit();
                break;
            case "animateWhileCharging":
                animateWhileCharging = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, animateWhileCharging).commit();
                break;
            // Turning it on adds the probe and poll only if an enabled bar is at the bottom;
            // turning it off stops them if they run. In both cases addOverlays moves the bottom
            // stack.
            case "bottomPositionAboveNavBar":
                bottomAboveNavBar = bundle.getBoolean(preference);
                settingsEditor.putBoolean(preference, bottomAboveNavBar).commit();
                if (bottomAboveNavBar && ((cpuMonitorEnabled && cpuBarPosition == 1) || (cpuFreqMonitorEnabled && cpuFreqBarPosition == 1) ||
                        (networkMonitorEnabled && networkBarPosition == 1))) {
                    addNavBarProbe();
                    startNavBarMonitor();
                    addOverlays();
                } else if (!bottomAboveNavBar && navBarMonitorRunning) {
                    stopNavBarMonitor();
                    removeNavBarProbe();
                    addOverlays();
                }
                animateBars();
                break;
        }

        SystemGlowUtils.logDebug(TAG, "Preference key " + preference + " changed");

    }

    /**
     * Records a purchase result: licensed only when paid and the status sum is 24. A licensed
     * state stores the current time as "l" and the device id as "u"; otherwise an existing pair is
     * removed, so the next onCreate binds IabService again. Settings are then reloaded and
     * IabService is unbound.
     */
    public void applyLicenseState(boolean paid) {

        licensed = paid && licenseVariant == 24;

        if (licensed) {
            dataStoreEditor.putEncryptedLong("l", System.currentTimeMillis());
            dataStoreEditor.putEncryptedString("u", IabService.getDeviceId(this));
        } else if (dataStore.contains("u")) {
            dataStoreEditor.removeEntry("l");
            dataStoreEditor.removeEntry("u");
        }

        dataStoreEditor.commit();

        loadSettings();
        unbindIabService();

    }

    /**
     * Does nothing when not bound; the unregister message goes out before unbindService while
     * iabMessenger can still reach the service.
     */
    public void unbindIabService() {

        if (iabBound) {
            SystemGlowUtils.logDebug(TAG, "Unbinding IAB Service");
            unregisterIabClient();
            unbindService(iabConnection);
            iabBound = false;
        }

    }

    /**
     * Unregisters the receiver, stops every poll and monitor, removes bar and probe windows,
     * updates the notification and widget, and unbinds IabService.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        unregisterReceiver(screenReceiver);

        stopAllMonitors(true);
        removeOverlays();
        removeStatusBarProbe();
        removeNavBarProbe();

        // The stopped-service notification is skipped when the settings screen turned the service
        // off.
        if (!settingsPrefs.getBoolean("serviceDisabledFromActivity", false))
            SystemGlowUtils.showServiceNotification(this, false, notificationPriority);

        updateWidget(false);

        unbindIabService();

        SystemGlowUtils.logDebug(TAG, "onDestroy");

   }

    /**
     * Marks an activity as bound, sends the current reading of each running monitor at once so it
     * need not wait a full tick, flashes the bars and returns a Messenger over an
     * OverlaySettingsHandler for this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        SystemGlowUtils.logDebug(TAG, "Binding activity");

        activityBound = true;

        if (cpuLoadMonitorRunning)
            broadcastCpuLoad();

        if (cpuFreqMonitorRunning)
            broadcastCpuFreqs();

        if (networkMonitorRunning)
            broadcastDataTraffic();

        animateBars();

        return new Messenger(new OverlaySettingsHandler(this)).getBinder();

    }

    /**
     * Unlike onBind, no readings are sent right away; they follow with the next ticks.
     */
    @Override
    public void onRebind(Intent intent) {

        super.onRebind(intent);

        SystemGlowUtils.logDebug(TAG, "Re-binding activity");

        activityBound = true;

        animateBars();

    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        activityBound = false;

        return true;

    }

    /**
     * Acts only when the landscape flag flips, so a 180 degree turn does nothing. It re-reads the
     * screen size, widens the bars, moves the navigation-bar probe to the new bottom, re-lays out
     * the windows and stores the new orientation under "screenRotated".
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        boolean oldLandscape = landscape;

        landscape = isLandscape();

        if (oldLandscape != landscape) {

            SystemGlowUtils.logDebug(TAG, "Screen rotated");

            updateScreenSize();

            cpuLoadParams.width = screenWidth;
            cpuFreqParams.width = screenWidth;
            networkParams.width = screenWidth;

            navBarProbeParams.y = screenHeight;

            addOverlays();

            settingsEditor.putBoolean("screenRotated", landscape).commit();

        }

    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent itself
     * is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SystemGlowUtils.logDebug(TAG, "OverlayService started");

        return START_STICKY;

    }

}
