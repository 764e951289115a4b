package com.ralnora.systemglow.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.ralnora.systemglow.R;
import com.ralnora.systemglow.ui.SettingsActivity;
import com.ralnora.systemglow.ui.ToggleButtonListener;

import java.security.MessageDigest;
import java.util.List;

/**
 * Static helpers shared across the app: a running average, log wrappers with debug output switched
 * off, and checks for the battery charge source and for a running service. It also builds the
 * ongoing toggle notification and several status checks that return 1 or 2. When the overlay is
 * enabled, the notification makes the calling service foreground under id 10848. Otherwise it is
 * posted plainly, under id 19223 below KitKat and 10848 from KitKat on. In every status check, 2
 * is the value returned when nothing was flagged.
 */
public class SystemGlowUtils
{

    /**
     * Returns the weighted average of two {@code float}s.
     *
     * @param total         the total accumulated {@code float}.
     * @param increment     the {@code float} to add to {@code total}.
     * @param samplesTaken  the number of samples.
     *
     * @return the running average.
     */

    public static float weightedAverage(float total, float increment, int samplesTaken)
    {
        // samplesTaken must be at least 1; with 1 the result is the increment itself. Example:
        // total 10, increment 20, samples 2 give 10*1/2 + 20/2 = 15.
        return (total * (samplesTaken - 1)) / samplesTaken + increment / samplesTaken;
    }

    public static void logDebug(String tag, String msg)
    {
        // Debug logging is disabled
    }

    public static void logWarning(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static boolean isCharging(Context context)
    {
        // Registering a null receiver just returns the sticky battery intent without keeping any
        // registration.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC and USB count; any other plug value, including -1 for no extra, returns false.
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        return acCharge || usbCharge;
    }

    public static boolean isServiceRunning(Context context, Class myService)
    {
        List<ActivityManager.RunningServiceInfo> services = getRunningServices(context);
        boolean serviceRunning = false;

        for (ActivityManager.RunningServiceInfo service : services)
        {
            // Matches on the fully qualified class name of the service component.
            if (service.service.getClassName().equals(myService.getName()))
            {
                serviceRunning = true;
                break;
            }
        }

        return serviceRunning;
    }

    public static List<ActivityManager.RunningServiceInfo> getRunningServices(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list size.
        return manager.getRunningServices(Integer.MAX_VALUE);
    }

    public static void showServiceNotification(Context context, boolean overlayEnabled, int priority)
    {
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context,
                0, new Intent(context, SettingsActivity.class), 0);
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context,
                0, new Intent(context, ToggleButtonListener.class), 0);

        Notification notification = null;
        // On API 26+ a channel is required, and the priority argument is not applied on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notification = new Notification.Builder(context,
                    "channel_id_toggle_service")
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(overlayEnabled ? context.getString(R.string.notification_message_enabled)
                            : context.getString(R.string.notification_message_disabled))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(context.getResources().getColor(R.color.ColorPrimaryDark))
                    .setShowWhen(false)
                    .setContentIntent(togglePendingIntent)
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(context, R.drawable.ic_settings),
                            (context.getString(R.string.button_settings)),
                            settingsPendingIntent).build())
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setOngoing(true)
                    .build();
        }
        else
        {
            // On older versions the priority argument takes effect through setPriority.
            notification = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(overlayEnabled ? context.getString(R.string.notification_message_enabled)
                            : context.getString(R.string.notification_message_disabled))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(context.getResources().getColor(R.color.ColorPrimaryDark))
                    .setShowWhen(false)
                    .setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Notification.VISIBILITY_SECRET : 0)
                    .setContentIntent(togglePendingIntent)
                    .addAction(R.drawable.ic_settings, (context.getString(R.string.button_settings)),
                            settingsPendingIntent)
                    .setPriority(priority)
                    .setOngoing(true)
                    .build();
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With the overlay enabled, context must be the Service itself, because it is cast.
        // Stopping and restarting foreground replaces the current foreground notification with
        // this one.
        if (overlayEnabled)
        {
            // Below KitKat the separately posted disabled notification (id 19223) is cancelled
            // first, since the foreground one uses a different id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                notificationManager.cancel(19223);
            Service service = (Service) context;
            service.stopForeground(true);
            service.startForeground(10848, notification);
        }
        else notificationManager.notify(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 19223
                : 10848, notification);
    }

	/**
	 * Always returns 2.
	 *
	 * @return 2
	 */
	public static int getFixedStatus(Context context)
	{
		// Ignores the context and returns 2.
		return 2;
	}

	/**
     * Returns the patcher and cracker status.
     *
     * @return patchers integer (1 for true patchers found, 2 for no patchers found)
     */
    public static int getPatcherStatus(Context context)
    {
		// The fixed package names checked one by one in the loop below.
		String[] names = new String[]{"com.dimonvideo.luckypatcher", "com.chelpus.lackypatch",
				"com.forpda.lp", "com.android.vending.billing.InAppBillingService.LUCK",
				"cc.madkite.freedom", "org.creeplays.hack"};
		try
		{
			PackageManager pm = context.getPackageManager();
			for (String name : names)
			{
				Intent launchIntent = pm.getLaunchIntentForPackage(name);
				List<ResolveInfo> activities = pm.queryIntentActivities(launchIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				// The first listed package that resolves to a launchable activity returns 1; any
				// exception in the loop ends the check with 2.
				if (activities.size() > 0)
				{
					SystemGlowUtils.logError("SystemGlow.Utils", "nuibun4");
					return 1;
				}
			}
		}
		catch (Exception ignored) { }
		return 2;
    }

    /**
     * Checks whether the app package is installed.
     *
     * @param context An instance of the {@link Context} passed to this method.
     * @return 2 if the package is found, 1 otherwise
     */
    public static int getInstallStatus(Context context)
    {
		// Looks up this fixed package name rather than context.getPackageName(); only
		// NameNotFoundException leads to 1.
		final String packageName = "com.ralnora.systemglow";
		final int flags = PackageManager.GET_ACTIVITIES;
		PackageManager packageManager = context.getPackageManager();
		try
		{
			packageManager.getPackageInfo(packageName, flags);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			SystemGlowUtils.logError("SystemGlow.Utils", "nuibun3");
			return 1;
		}
		return 2;
    }

	/**
	 * Checks if the certificate signature matches the expected signature for this application.
	 *
	 * @param context An instance of the {@link Context} passed to this method.
	 * @return The license status of the signature. 1: unauthorised; 2: authorised.
	 */
	public static int getLicenseStatus(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : pi.signatures)
			{
				// "SHA" selects SHA-1; its digest of each signing certificate is Base64-encoded
				// and compared with the stored constant.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				final String signatureBase64 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				// trim() removes the newline that Base64.DEFAULT appends, which would otherwise
				// break the equality.
				if ("bqfM64BPvWKskc8dX27JWm3lZFo=".equals(signatureBase64.trim())) {
					return 2;
				}
				SystemGlowUtils.logError("SystemGlow.Utils", "nuibun1");
			}
		}
		catch (Exception e)
		{
			SystemGlowUtils.logError("SystemGlow.Utils", "Error 1 " + e.getMessage());
		}
		// Reached when no signature matched or any exception occurred, so 2 comes only from a
		// match.
		return 1;
	}

}
