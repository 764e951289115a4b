/*
 * Asks the user to rate the app; the positive button opens the app's store page through a market:
 * URI, and the negative button closes the dialog without action.
 */
package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralnora.systemglow.R;

public class RateReminderDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        super.onCreate(bundle);

        AlertDialog.Builder rateReminderDialogBuilder = new AlertDialog.Builder(getActivity());

        rateReminderDialogBuilder
                .setTitle(getString(R.string.menu_rate))
                .setMessage(getString(R.string.dialog_rate_reminder_message))
                .setPositiveButton(getString(R.string.menu_rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The package id in the URI is hard-coded, so it must change if the
                            // package name changes. Only an installed store app can resolve the
                            // market scheme, hence the catch below.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralnora.systemglow")));
                        } catch (ActivityNotFoundException e) {
                            // No store app handles the URI; the dialog just closes.
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_no_thanks), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });

        return rateReminderDialogBuilder.create();
    }

}
