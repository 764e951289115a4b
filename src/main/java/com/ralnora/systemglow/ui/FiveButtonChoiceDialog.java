/*
 * Offers a choice through up to five buttons and reports it to SettingsActivity, depending on the
 * "id" argument. For ids 1 to 3 only the first two buttons show, as top and bottom, and a click
 * calls setBarPosition with that id. For any other id the five buttons show notification priority
 * labels. The first two always set a priority, and the last three do so only when id is 4. Every
 * click closes the dialog.
 */
package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;

import com.ralnora.systemglow.R;

public class FiveButtonChoiceDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        super.onCreate(bundle);
        // Final so the click listeners below can read it.
        final int id = getArguments().getInt("id");

        View dialogView = View.inflate(getActivity(), R.layout.dialog_five_button_choice, null);

        Button button_first_choice = dialogView.findViewById(R.id.button_first_choice);
        Button button_second_choice = dialogView.findViewById(R.id.button_second_choice);
        Button button_third_choice = dialogView.findViewById(R.id.button_third_choice);
        Button button_fourth_choice = dialogView.findViewById(R.id.button_fourth_choice);
        Button button_fifth_choice = dialogView.findViewById(R.id.button_fifth_choice);

        if (id == 1 || id == 2 || id == 3) {

            button_first_choice.setText(getActivity().getString(R.string.text_bar_position_top));
            button_second_choice.setText(getActivity().getString(R.string.text_bar_position_bottom));
            // The unused buttons are GONE rather than invisible, so they take no space in the
            // layout.
            button_third_choice.setVisibility(View.GONE);
            button_fourth_choice.setVisibility(View.GONE);
            button_fifth_choice.setVisibility(View.GONE);
        }
        else {
            Resources res = getResources();
            // The array must hold at least five entries, or the indexing below throws.
            String[] entries = res.getStringArray(R.array.spinner_notification_priority);

            button_first_choice.setText(entries[0]);
            button_second_choice.setText(entries[1]);
            button_third_choice.setText(entries[2]);
            button_fourth_choice.setText(entries[3]);
            button_fifth_choice.setText(entries[4]);
        }

        // For priorities, the buttons map in order to the notification priorities MAX to MIN.
        button_first_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 stands for top and 1 for bottom, matching the labels set above.
                if (id == 1 || id == 2 || id == 3) ((SettingsActivity)getActivity()).setBarPosition(id, 0);
                else ((SettingsActivity)getActivity()).setNotificationPriority(NotificationCompat.PRIORITY_MAX);
                dismiss();
            }
        });

        button_second_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == 1 || id == 2 || id == 3) ((SettingsActivity)getActivity()).setBarPosition(id, 1);
                else ((SettingsActivity)getActivity()).setNotificationPriority(NotificationCompat.PRIORITY_HIGH);
                dismiss();
            }
        });

        button_third_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only id 4 sets a priority here; for ids 1 to 3 this button is GONE, and for
                // other ids the click only closes the dialog.
                if (id == 4) ((SettingsActivity)getActivity()).setNotificationPriority(NotificationCompat.PRIORITY_DEFAULT);
                dismiss();
            }
        });

        button_fourth_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == 4) ((SettingsActivity)getActivity()).setNotificationPriority(NotificationCompat.PRIORITY_LOW);
                dismiss();
            }
        });

        button_fifth_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id == 4) ((SettingsActivity)getActivity()).setNotificationPriority(NotificationCompat.PRIORITY_MIN);
                dismiss();
            }
        });

        // The layout's buttons replace the usual dialog buttons, so closing after a choice comes
        // from the dismiss calls in each handler.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        return dialogBuilder.create();
    }

}
