package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.l;
import android.view.View;
import android.widget.TextView;

import com.ralnora.systemglow.R;

/**
 * Dialog that shows the app version.
 */
public class AboutDialog extends l {

    @Override
    public Dialog c(Bundle bundle) {
        super.a(bundle);

        View aboutDialogView = View.inflate(n(), R.layout.dialog_about, null);

        TextView textView_version = aboutDialogView.findViewById(R.id.textView_version);
        // The version number string is the format argument of the dialog_about_version template.
        textView_version.setText(a(R.string.dialog_about_version, a(R.string.dialog_about_version_number)));

        AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(n());
        aboutDialogBuilder.setView(aboutDialogView);

        return aboutDialogBuilder.create();
    }

}
