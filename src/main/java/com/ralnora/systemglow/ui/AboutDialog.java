/*
 * Shows a dialog whose only content is an inflated layout with the version line filled in.
 */
package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.ralnora.systemglow.R;

public class AboutDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        super.onCreate(bundle);

        // The root is null because the view goes to the AlertDialog builder instead of being
        // attached to a parent here.
        View aboutDialogView = View.inflate(getActivity(), R.layout.dialog_about, null);

        TextView textView_version = aboutDialogView.findViewById(R.id.textView_version);
        // The version number comes from its own string resource and is substituted into the
        // formatted version text, so changing the shown version only needs that resource.
        textView_version.setText(getString(R.string.dialog_about_version, getString(R.string.dialog_about_version_number)));

        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(getActivity());
        aboutDialogBuilder.setView(aboutDialogView);

        return aboutDialogBuilder.create();
    }

}
