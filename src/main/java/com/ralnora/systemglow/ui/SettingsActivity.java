/*
 * Keeps three things in step: the views on the screen, the "settings" and "settings_os" preference
 * files, and the OverlayService, which it reaches through a Messenger. Each kind of setting is
 * described by parallel arrays of view id, key, default and message code, so a handler looks up
 * the row's index with indexOf and reads everything else at that index. Every change goes through
 * sendSetting, which writes the preferences, messages the service if it is bound, and then redraws
 * all rows. The unlock state comes from IabService, which is bound with an action and answers
 * through replyMessenger.
 */
package com.ralnora.systemglow.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralnora.systemglow.R;
import com.ralnora.systemglow.services.ActivityHandler;
import com.ralnora.systemglow.services.IabService;
import com.ralnora.systemglow.services.OverlayService;
import com.ralnora.systemglow.utils.SystemGlowUtils;

/**
 * The settings screen. Each change is stored in "settings_os", where the service reads it at its
 * next start, and sent to the running service as its OverlaySettingsHandler message.
 */
public class SettingsActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = "SystemGlow.SettingsActivity";

    // Switches with their keys, the service's defaults and their message codes
    private static final int[] SWITCH_IDS = {R.id.switch_cpu_monitor, R.id.switch_cpu_freq_monitor, R.id.switch_network_monitor,
            R.id.switch_animate, R.id.switch_animate_while_charging, R.id.switch_hide_with_status_bar,
            R.id.switch_bottom_above_nav_bar, R.id.switch_display_text};
    /**
     * SWITCH_IDS, SWITCH_KEYS, SWITCH_DEFAULTS and SWITCH_CODES are parallel, so they must keep
     * the same length and order. For example, index 3 is switch_animate: it stores "animate",
     * defaults to false and is sent as message 7.
     */
    private static final String[] SWITCH_KEYS = {"cpuMonitorEnabled", "cpuFreqMonitorEnabled", "networkMonitorEnabled",
            "animate", "animateWhileCharging", "hideWithStatusBar", "bottomPositionAboveNavBar", "displayText"};
    private static final boolean[] SWITCH_DEFAULTS = {true, true, true, false, true, false, false, true};
    private static final int[] SWITCH_CODES = {8, 9, 10, 7, 23, 18, 22, 24};

    // Colour rows by ColorPickerDialog id 1-4 (message codes 3-6), keys in opacity, red, green, blue order
    private static final int[] COLOR_ROWS = {R.id.button_color_cpu, R.id.button_color_cpu_freq, R.id.button_color_wifi, R.id.button_color_data};
    /**
     * Row i belongs to COLOR_ROWS[i] and to picker id i+1. The column order (opacity, red, green,
     * blue) also fixes the order of the hex string in refreshRows.
     */
    private static final String[][] COLOR_KEYS = {
            {"colorCpuLoadBarMaxOpacity", "colorCpuBarRed", "colorCpuBarGreen", "colorCpuBarBlue"},
            {"colorCpuFreqBarMaxOpacity", "colorCpuFreqBarRed", "colorCpuFreqBarGreen", "colorCpuFreqBarBlue"},
            {"colorNetworkWifiBarMaxOpacity", "colorNetworkWifiBarRed", "colorNetworkWifiBarGreen", "colorNetworkWifiBarBlue"},
            {"colorNetworkDataBarMaxOpacity", "colorNetworkDataBarRed", "colorNetworkDataBarGreen", "colorNetworkDataBarBlue"}};
    /**
     * The CPU row, for example, defaults to opacity 230, red 235, green 20 and blue 20, which
     * refreshRows shows as #E6EB1414.
     */
    private static final int[][] COLOR_DEFAULTS = {{230, 235, 20, 20}, {230, 255, 230, 20}, {230, 0, 100, 255}, {230, 0, 210, 50}};

    // Value rows by EditValueDialog id 1-7 (message codes 11-17)
    private static final int[] VALUE_ROWS = {R.id.button_refresh_cpu, R.id.button_refresh_cpu_freq, R.id.button_refresh_network,
            R.id.button_height_cpu, R.id.button_height_cpu_freq, R.id.button_height_network, R.id.button_traffic_max};
    /**
     * Indexes 0-2 are refresh rates in milliseconds, 3-5 are heights in dp and 6 is a byte rate.
     * onClick's unlock check and refreshRows both depend on this order.
     */
    private static final String[] VALUE_KEYS = {"cpuRefreshRate", "cpuFreqRefreshRate", "networkRefreshRate",
            "cpuBarHeightDp", "cpuFreqBarHeightDp", "networkBarHeightDp", "networkTrafficMaxBps"};
    /**
     * With these defaults, 1000 is shown as "1.0 s" and 25600 is shown through text_kBps as 25.
     */
    private static final int[] VALUE_DEFAULTS = {1000, 1000, 1000, 8, 8, 8, 25600};

    // Position rows by FiveButtonChoiceDialog id 1-3 (message codes 19-21)
    private static final int[] POSITION_ROWS = {R.id.button_position_cpu, R.id.button_position_cpu_freq, R.id.button_position_network};
    /**
     * No default array is needed: a missing position reads as 0, which refreshRows shows as top.
     */
    private static final String[] POSITION_KEYS = {"cpuBarPosition", "cpuFreqBarPosition", "networkBarPosition"};

    /**
     * This class only reads the flag. While it is true, onResume does not show the overlay warning
     * again.
     */
    public boolean overlayWarningShown;

    private SharedPreferences settings;
    private SharedPreferences settingsOs;
    /**
     * Stays false until refreshUnlockState sets it. It gates the colour and refresh-rate rows and
     * the visibility of the unlock menu item.
     */
    private boolean unlocked;
    /**
     * True while refreshRows calls setChecked, so onCheckedChanged ignores those changes. Without
     * it, each redraw would send every switch back through sendSetting, and sendSetting calls
     * refreshRows again.
     */
    private boolean refreshing;

    private Messenger overlayMessenger;
    private Messenger iabMessenger;
    /**
     * Kept until the IAB connection comes up, because the connection callback uses it as the
     * action of the start intent.
     */
    private String iabAction;
    /**
     * Set as replyTo on every message to IabService, so its answers reach ActivityHandler.
     */
    private final Messenger replyMessenger = new Messenger(new ActivityHandler(this));

    private final ServiceConnection overlayConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            overlayMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that sendToService drops messages while the service is gone.
            overlayMessenger = null;
        }
    };

    private final ServiceConnection iabConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iabMessenger = new Messenger(service);
            // Message 45 carries replyMessenger to the service. The start intent that follows
            // carries the action chosen in bindIabService, for example "checkIfUnlocked" from
            // onCreate.
            sendToIabService(45);
            startService(new Intent(getApplicationContext(), IabService.class).setAction(iabAction));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iabMessenger = null;
        }
    };

    // The service was toggled from the widget or the notification
    private final BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refreshRows rereads both preference files, so the service switch follows a toggle
            // made outside this screen.
            refreshRows();
        }
    };

    // Live readings that the bound service broadcasts
    private final BroadcastReceiver readingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SystemGlow.cpuLoadChanged":
                    // Math.round of a float gives an int, so a load of 37.6 is shown as 38.
                    setText(R.id.textView_cpu_load, getString(R.string.text_percent, Math.round(intent.getFloatExtra("cpuLoad", 0))));
                    break;
                case "SystemGlow.cpuFreqChanged":
                    StringBuilder freqs = new StringBuilder();
                    for (float freq : intent.getFloatArrayExtra("cpuFreq"))
                        freqs.append(freqs.length() == 0 ? "" : " | ").append(Math.round(freq / 1000000 * 100) / 100f);
                    setText(R.id.textView_cpu_freq, getString(R.string.text_GHz, freqs.toString()));
                    break;
                case "SystemGlow.dataTrafficChanged":
                    int bps = intent.getIntExtra("dataTrafficBps", 0);
                    // Rates up to 1024 kB/s (1048576 bytes/s) are shown as rounded kB/s. Anything
                    // above is shown as a fraction of MB/s; for example, 2097152 is shown as 2.0.
                    setText(R.id.textView_traffic, bps / 1024f <= 1024 ? getString(R.string.text_kBps, Math.round(bps / 1024f))
                            : getString(R.string.text_mBps, bps / 1024f / 1024f));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        settings = getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        settingsOs = getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS);

        ((CompoundButton) findViewById(R.id.switch_service)).setOnCheckedChangeListener(this);
        for (int id : SWITCH_IDS)
            ((CompoundButton) findViewById(id)).setOnCheckedChangeListener(this);
        // One click handler serves all of these rows. onClick tells them apart by which array
        // holds the clicked id.
        for (int[] rows : new int[][]{COLOR_ROWS, VALUE_ROWS, POSITION_ROWS})
            for (int id : rows)
                findViewById(id).setOnClickListener(this);
        findViewById(R.id.button_notification).setOnClickListener(this);

        // The service is started only if it was left enabled (the default is true) and is not
        // already running.
        if (settings.getBoolean("serviceEnabled", true) && !SystemGlowUtils.isServiceRunning(this, OverlayService.class))
            startOverlayService();

        // Asks for the unlock state on every create. The answer ends in refreshUnlockState, which
        // also unbinds.
        bindIabService("checkIfUnlocked");
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshRows();
        // Flags 0: binds while the service runs, without starting it
        bindService(new Intent(this, OverlayService.class), overlayConnection, 0);
        IntentFilter readings = new IntentFilter("SystemGlow.cpuLoadChanged");
        readings.addAction("SystemGlow.cpuFreqChanged");
        readings.addAction("SystemGlow.dataTrafficChanged");
        // Both receivers are unregistered in onStop, so live readings and toggles update the
        // screen only between onStart and onStop.
        registerReceiver(readingsReceiver, readings);
        LocalBroadcastManager.getInstance(this).registerReceiver(toggleReceiver, new IntentFilter("com.ralnora.systemglow.SERVICE_TOGGLED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // canDrawOverlays exists only from API 23, so older devices never see this warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this) && !overlayWarningShown) {
            Bundle args = new Bundle();
            args.putInt("id", 1);
            showDialog(new WarningDialogFragment(), args);
        }
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
        unregisterReceiver(readingsReceiver);
        unbindService(overlayConnection);
        // Cleared by hand because unbinding does not call onServiceDisconnected.
        overlayMessenger = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The IAB binding normally ends earlier, in refreshUnlockState. unbindIabService acts only
        // while iabMessenger is set, so this call does nothing in that case.
        unbindIabService();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // refreshUnlockState calls invalidateOptionsMenu, so this runs again whenever the unlock
        // state changes.
        menu.findItem(R.id.menu_unlock).setVisible(!unlocked);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_unlock:
                showUnlockDialog(false);
                return true;
            case R.id.menu_donate:
                showDialog(new DonateDialog(), null);
                return true;
            case R.id.menu_rate:
                showDialog(new RateReminderDialog(), null);
                return true;
            case R.id.menu_about:
                showDialog(new AboutDialog(), null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (refreshing)
            return;
        if (button.getId() == R.id.switch_service) {
            setServiceEnabled(checked);
            return;
        }
        // The listener is set only on switch_service and on the views in SWITCH_IDS, so i is a
        // valid index here. For example, turning switch_display_text off stores "displayText" as
        // false and sends message 24.
        int i = indexOf(SWITCH_IDS, button.getId());
        Bundle data = new Bundle();
        data.putBoolean(SWITCH_KEYS[i], checked);
        sendSetting(SWITCH_CODES[i], data);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Bundle args = new Bundle();
        int i;
        // Stored colours and refresh rates are in force only when unlocked
        if ((indexOf(COLOR_ROWS, id) >= 0 || indexOf(VALUE_ROWS, id) >= 0 && indexOf(VALUE_ROWS, id) < 3) && !unlocked) {
            showUnlockDialog(true);
        } else if ((i = indexOf(COLOR_ROWS, id)) >= 0) {
            // Dialog ids are 1-based. The wifi row at index 2 opens picker 3, and setBarColor(3,
            // ...) later sends message 5.
            args.putInt("idColorPicker", i + 1);
            String[] channels = {"Opacity", "Red", "Green", "Blue"};
            for (int c = 0; c < 4; c++) {
                // The dialog gets both the stored value, which falls back to the default, and the
                // default itself.
                args.putInt("originalValue" + channels[c], settingsOs.getInt(COLOR_KEYS[i][c], COLOR_DEFAULTS[i][c]));
                args.putInt("defaultValue" + channels[c], COLOR_DEFAULTS[i][c]);
            }
            showDialog(new ColorPickerDialog(), args);
        } else if ((i = indexOf(VALUE_ROWS, id)) >= 0) {
            args.putInt("id", i + 1);
            args.putInt("originalValue", settingsOs.getInt(VALUE_KEYS[i], VALUE_DEFAULTS[i]));
            showDialog(new EditValueDialog(), args);
        } else if ((i = indexOf(POSITION_ROWS, id)) >= 0) {
            args.putInt("id", i + 1);
            showDialog(new FiveButtonChoiceDialog(), args);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showDialog(new NotificationSettingsDialog(), null);
        } else {
            args.putInt("id", 4);
            showDialog(new FiveButtonChoiceDialog(), args);
        }
    }

    /**
     * id is the picker id, 1-4. It picks the keys COLOR_KEYS[id - 1] and message id + 2, which is
     * 3-6.
     */
    public void setBarColor(int id, int opacity, int red, int green, int blue) {
        Bundle data = new Bundle();
        int[] values = {opacity, red, green, blue};
        for (int c = 0; c < 4; c++)
            data.putInt(COLOR_KEYS[id - 1][c], values[c]);
        sendSetting(id + 2, data);
    }

    /**
     * The seven value setters pass EditValueDialog ids 1-7 to setValue. For example,
     * setNetworkMaxTraffic(51200) stores networkTrafficMaxBps and sends message 17.
     */
    public void setCpuRefreshRate(int refreshRate) {
        setValue(1, refreshRate);
    }

    public void setCpuFreqRefreshRate(int refreshRate) {
        setValue(2, refreshRate);
    }

    public void setNetworkRefreshRate(int refreshRate) {
        setValue(3, refreshRate);
    }

    public void setCpuBarHeight(int heightDp) {
        setValue(4, heightDp);
    }

    public void setCpuFreqBarHeight(int heightDp) {
        setValue(5, heightDp);
    }

    public void setNetworkBarHeight(int heightDp) {
        setValue(6, heightDp);
    }

    public void setNetworkMaxTraffic(int maxBps) {
        setValue(7, maxBps);
    }

    /**
     * id 1-3 maps to message 19-21. For example, id 2 stores cpuFreqBarPosition and sends message
     * 20.
     */
    public void setBarPosition(int id, int position) {
        Bundle data = new Bundle();
        data.putInt(POSITION_KEYS[id - 1], position);
        sendSetting(id + 18, data);
    }

    public void setNotificationPriority(int priority) {
        // StartReceiver reads it from "settings"
        settings.edit().putInt("notificationPriority", priority).commit();
        Bundle data = new Bundle();
        data.putInt("notificationPriority", priority);
        // sendSetting also writes the priority to settings_os, which is where refreshRows reads it
        // from.
        sendSetting(2, data);
    }

    public void bindIabService(String action) {
        // Stored before binding, because onServiceConnected reads it.
        iabAction = action;
        // Unlike the overlay binding, which uses flags 0, this one creates IabService if it is not
        // running.
        bindService(new Intent(this, IabService.class), iabConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindIabService() {
        if (iabMessenger != null) {
            // Message 46 is sent while the messenger still reaches the service, before the binding
            // is dropped.
            sendToIabService(46);
            unbindService(iabConnection);
            iabMessenger = null;
        }
    }

    /**
     * Remembers the unlock state, shows it and hands it to the service. showUnlockDialog asks the
     * user to unlock when locked.
     */
    public void refreshUnlockState(boolean unlocked, boolean showUnlockDialog) {
        this.unlocked = unlocked;
        invalidateOptionsMenu();
        Bundle data = new Bundle();
        data.putBoolean("A_DESCUIAT", unlocked);
        sendToService(25, data);
        // The binding ends after each answer, so a later check or purchase has to call
        // bindIabService again.
        unbindIabService();
        if (showUnlockDialog && !unlocked)
            showUnlockDialog(true);
    }

    /**
     * Buys the item that IabService.connectionCount names, with its SKU as the payload.
     */
    public void launchPurchaseFlow() {
        String sku;
        // connectionCount both picks the item and is used as the request code. Values 1001-1004
        // choose a donation, and any other value chooses the unlock.
        switch (IabService.connectionCount) {
            case 1001: sku = "donate_one_dollar"; break;
            case 1002: sku = "donate_two_dollars"; break;
            case 1003: sku = "donate_five_dollars"; break;
            case 1004: sku = "donate_ten_dollars"; break;
            default: sku = "buy_unlock";
        }
        IabService.helper.launchPurchaseFlow(this, sku, IabService.connectionCount, IabService.purchaseListener, sku);
    }

    private void setServiceEnabled(boolean enabled) {
        // serviceDisabledFromActivity is always the opposite of enabled. It is written here to
        // "settings" and, through sendSetting, to settings_os.
        settings.edit().putBoolean("serviceEnabled", enabled).putBoolean("serviceDisabledFromActivity", !enabled).commit();
        // Turned off here, the service then posts no "disabled" notification when it stops
        Bundle data = new Bundle();
        data.putBoolean("serviceDisabledFromActivity", !enabled);
        // The message is sent before the stop, while the service may still be bound. When
        // enabling, an unbound service gets nothing, and the stored value stands.
        sendSetting(1, data);
        if (enabled)
            startOverlayService();
        else
            stopService(new Intent(this, OverlayService.class));
    }

    private void startOverlayService() {
        Intent intent = new Intent(this, OverlayService.class);
        // From API 26, startForegroundService is used, which requires the service to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    private void setValue(int id, int value) {
        Bundle data = new Bundle();
        data.putInt(VALUE_KEYS[id - 1], value);
        sendSetting(id + 10, data);
    }

    /**
     * Stores the values under their keys, so that they are in force at the next start, and sends
     * them to the running service.
     */
    private void sendSetting(int what, Bundle data) {
        SharedPreferences.Editor editor = settingsOs.edit();
        for (String key : data.keySet()) {
            // Callers pass only Booleans and ints, so every value that is not a Boolean is written
            // with putInt.
            if (data.get(key) instanceof Boolean)
                editor.putBoolean(key, data.getBoolean(key));
            else
                editor.putInt(key, data.getInt(key));
        }
        // commit writes synchronously, so refreshRows and a service that starts next both read the
        // new values.
        editor.commit();
        sendToService(what, data);
        refreshRows();
    }

    private void sendToService(int what, Bundle data) {
        if (overlayMessenger != null) {
            // The code goes in what, and there is no target Handler on this side.
            Message msg = Message.obtain(null, what);
            msg.setData(data);
            try {
                overlayMessenger.send(msg);
            } catch (Exception e) {
                SystemGlowUtils.logError(TAG, "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Callers reach this only while iabMessenger is set: from onServiceConnected, or after the
     * null check in unbindIabService.
     */
    private void sendToIabService(int what) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyMessenger;
        try {
            iabMessenger.send(msg);
        } catch (Exception e) {
            SystemGlowUtils.logError(TAG, "Error: " + e.getMessage());
        }
    }

    private void showUnlockDialog(boolean automatic) {
        Bundle args = new Bundle();
        // automatic is true when a locked row or the unlock check opens the dialog, and false when
        // the menu opens it.
        args.putBoolean("automatic", automatic);
        showDialog(new UnlockDialogFragment(), args);
    }

    private void showDialog(DialogFragment dialog, Bundle args) {
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    /**
     * Shows every setting as the service reads it.
     */
    private void refreshRows() {
        // The guard covers only the setChecked calls. The rows below change button text, which
        // fires no change listener.
        refreshing = true;
        ((CompoundButton) findViewById(R.id.switch_service)).setChecked(settings.getBoolean("serviceEnabled", true));
        for (int i = 0; i < SWITCH_IDS.length; i++)
            ((CompoundButton) findViewById(SWITCH_IDS[i])).setChecked(settingsOs.getBoolean(SWITCH_KEYS[i], SWITCH_DEFAULTS[i]));
        refreshing = false;

        String[] colorLabels = getResources().getStringArray(R.array.rows_color);
        for (int i = 0; i < COLOR_ROWS.length; i++) {
            int[] c = new int[4];
            for (int j = 0; j < 4; j++)
                c[j] = settingsOs.getInt(COLOR_KEYS[i][j], COLOR_DEFAULTS[i][j]);
            // The channels are printed in stored order as two hex digits each, e.g. {230, 0, 100,
            // 255} gives #E60064FF.
            setRow(COLOR_ROWS[i], colorLabels[i], String.format("#%02X%02X%02X%02X", c[0], c[1], c[2], c[3]));
        }
        String[] valueLabels = getResources().getStringArray(R.array.rows_value);
        for (int i = 0; i < VALUE_ROWS.length; i++) {
            int value = settingsOs.getInt(VALUE_KEYS[i], VALUE_DEFAULTS[i]);
            // Each labels array must hold one entry per row, in the same order as the row arrays.
            setRow(VALUE_ROWS[i], valueLabels[i], i < 3 ? value / 1000f + " s"
                    : i < 6 ? value + " dp" : getString(R.string.text_kBps, value / 1024));
        }
        String[] positionLabels = getResources().getStringArray(R.array.rows_position);
        for (int i = 0; i < POSITION_ROWS.length; i++)
            setRow(POSITION_ROWS[i], positionLabels[i], getString(settingsOs.getInt(POSITION_KEYS[i], 0) == 1
                    ? R.string.text_bar_position_bottom : R.string.text_bar_position_top));
        // NotificationCompat priorities run from -2 (MIN) to 2 (MAX). Index MAX minus priority
        // therefore maps MAX to entry 0 and the default MIN to entry 4, so the spinner array needs
        // five entries.
        setRow(R.id.button_notification, getString(R.string.row_notification),
                getResources().getStringArray(R.array.spinner_notification_priority)[NotificationCompat.PRIORITY_MAX
                        - settingsOs.getInt("notificationPriority", NotificationCompat.PRIORITY_MIN)]);
    }

    private void setRow(int id, String label, String value) {
        ((Button) findViewById(id)).setText(getString(R.string.text_row, label, value));
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * A linear search that returns -1 when the id is absent. onClick relies on that -1 to try the
     * next row group.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == id)
                return i;
        return -1;
    }
}
