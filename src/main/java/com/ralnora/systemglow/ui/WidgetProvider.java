/*
 * Builds each home-screen widget's views: the app icon opens SettingsActivity and the toggle
 * button sends a broadcast to ToggleButtonListener. The toggle shows a stop icon while
 * "serviceEnabled" is true, the default when unset, and a play icon otherwise.
 */
package com.ralnora.systemglow.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.ralnora.systemglow.R;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        for (int i=0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            Intent intentSettings = new Intent(context.getApplicationContext(), SettingsActivity.class);
            Intent intentToggle = new Intent(context.getApplicationContext(), ToggleButtonListener.class);
            // Every widget uses request code 0 and no flags with identical intents, so all widgets
            // share the same two PendingIntents.
            PendingIntent pendingSettings = PendingIntent.getActivity(context.getApplicationContext(), 0, intentSettings, 0);
            PendingIntent pendingToggle = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentToggle, 0);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
            rv.setOnClickPendingIntent(R.id.imageView_widget_app_icon, pendingSettings);
            rv.setOnClickPendingIntent(R.id.button_widget_toggle_service, pendingToggle);

            final SharedPreferences settingsPrefs = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
            int serviceButtonIcon = R.drawable.ic_play;
            if (settingsPrefs.getBoolean("serviceEnabled",true)) serviceButtonIcon = R.drawable.ic_stop;
            rv.setImageViewResource(R.id.button_widget_toggle_service, serviceButtonIcon);

            // Each widget id gets its own RemoteViews update; an empty id array updates nothing.
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

}
