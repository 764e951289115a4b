package com.ralnora.systemglow.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralnora.systemglow.services.OverlayService;

public class StartReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SystemGlowUtils.logDebug("SystemGlow.StartReceiver", "BOOT_COMPLETED or ACTION_MY_PACKAGE_REPLACED");
		startServiceIfEnabled(context);
	}

	/**
	 * Starts the overlay service if enabled and shows the service disabled notification if the
	 * service is disabled.
	 *
	 * @param context the application context
	 */
	private void startServiceIfEnabled(Context context)
	{
		// MODE_MULTI_PROCESS makes the file be reread if another process has changed it.
		SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
		// A missing key counts as enabled, so after a fresh install the service is started.
		boolean serviceEnabled = preferences.getBoolean("serviceEnabled", true);
		if (serviceEnabled)
		{
			Intent serviceIntent = new Intent(context, OverlayService.class);
			// From API 26 a start from the background needs startForegroundService, and the
			// service must then call startForeground soon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(serviceIntent);
			else context.startService(serviceIntent);
		}
		else
		{
			boolean serviceDisabledFromActivity = preferences.getBoolean("serviceDisabledFromActivity", false);
			// The disabled notification is shown only when the service was not turned off from the
			// activity. Below API 16 the stored priority is ignored and the default
			// priority is passed.
			if (!serviceDisabledFromActivity)
			{
				// Show the service disabled notification if the toggle service is disabled
				int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? preferences.getInt("notificationPriority", NotificationCompat.PRIORITY_DEFAULT) : NotificationCompat.PRIORITY_DEFAULT;
				SystemGlowUtils.showServiceNotification(context, false, priority);
			}
		}
	}
}
