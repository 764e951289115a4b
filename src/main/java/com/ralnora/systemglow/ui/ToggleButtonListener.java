/*
 * Handles the widget's toggle broadcast by flipping the overlay service. It reads "serviceEnabled"
 * (true when unset), stores the opposite value and stops or starts OverlayService to match. It
 * then sends a local SERVICE_TOGGLED broadcast so listeners inside the app can refresh.
 */
package com.ralnora.systemglow.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnora.systemglow.services.OverlayService;
import com.ralnora.systemglow.utils.SystemGlowUtils;

public class ToggleButtonListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SystemGlowUtils.logDebug("SystemGlow.ToggleButtonListener", "Receiving event from button");

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        SharedPreferences.Editor prefsOSEdit = context.getApplicationContext().getSharedPreferences("settings_os", Context.MODE_MULTI_PROCESS).edit();

        Intent toggleServiceIntent = new Intent(context, OverlayService.class);
        if (prefs.getBoolean("serviceEnabled", true)) {
            // commit writes synchronously, so the new flag is saved before the service is stopped
            // or started.
            prefsEdit.putBoolean("serviceEnabled", false).commit();
            context.stopService(toggleServiceIntent);
        }
        else {
            prefsEdit.putBoolean("serviceEnabled", true).commit();
            prefsOSEdit.commit();
            // From Android O, a service started from the background must be started with
            // startForegroundService, and it then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(toggleServiceIntent);
            else
                context.startService(toggleServiceIntent);
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(new Intent("com.ralnora.systemglow.SERVICE_TOGGLED"));
    }

}
