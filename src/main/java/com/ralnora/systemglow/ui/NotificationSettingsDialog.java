/*
 * Explains the notification settings and, on Set, opens this app's details screen in the system
 * settings; Cancel just closes.
 */
package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralnora.systemglow.R;

public class NotificationSettingsDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        super.onCreate(bundle);

        AlertDialog.Builder notificationDialogBuilder = new AlertDialog.Builder(getActivity());
        notificationDialogBuilder.setTitle(R.string.dialog_notification_title)
                .setMessage(R.string.dialog_notification_message)
                .setPositiveButton(R.string.dialog_button_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: URI naming the app,
                        // built from getPackageName. getActivity must still return the host when
                        // Set is tapped.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });
        return notificationDialogBuilder.create();
    }

}
