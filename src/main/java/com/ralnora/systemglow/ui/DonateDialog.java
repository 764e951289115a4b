/*
 * Lists donation amounts from an array resource. Picking one stores a code in the static
 * IabService.connectionCount, then asks SettingsActivity to bind IabService with the
 * "startPurchase" action.
 */
package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralnora.systemglow.R;
import com.ralnora.systemglow.services.IabService;

public class DonateDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_donate_title)
                .setItems(R.array.donate_amounts, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Item positions 0 to 3 map to codes 1001 to 1004; any other
                                // position leaves connectionCount at its previous value, but the
                                // bind still happens. The code is set before bindIabService, so it
                                // is in place when the bind starts.
                                if (which == 0) IabService.connectionCount = 1001;
                                else if (which == 1) IabService.connectionCount = 1002;
                                else if (which == 2) IabService.connectionCount = 1003;
                                else if (which == 3) IabService.connectionCount = 1004;

                                ((SettingsActivity)getActivity()).bindIabService("startPurchase");
                            }
                        }
                )
                .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });

        return dialogBuilder.create();
    }

}
