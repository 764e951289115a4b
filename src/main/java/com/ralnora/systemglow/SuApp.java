/*
 * Application startup that runs the superclass setup, passes configuration values to d and a_2,
 * and creates a low-importance notification channel.
 */
package com.ralnora.systemglow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.b.a.a_2;
import com.b.a.d;

public class SuApp extends d.b {

    @Override
    public void onCreate() {
        // The superclass onCreate runs first, so its setup comes before the configuration calls
        // below.
        super.onCreate();

        // configure the shell library
        d.a(8);

        d.a(false);

        a_2.a(this);

        // the service notification posts to this channel from API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "channel_id_toggle_service", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW));
    }
}
