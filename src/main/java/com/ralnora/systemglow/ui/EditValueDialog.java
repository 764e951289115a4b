/*
 * Edits one numeric setting chosen by the "id" argument and passes the parsed, clamped value to a
 * SettingsActivity setter. Ids 1 to 3 are refresh rates shown in seconds and stored in
 * milliseconds, and 4 to 6 are bar heights. Any other id gets the traffic layout, shown divided by
 * 1024, but only id 7 is applied. applyValue runs from either the Set button or the keyboard's
 * Done action.
 */
package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnora.systemglow.R;

public class EditValueDialog extends AppCompatDialogFragment implements TextView.OnEditorActionListener {

    private EditText editText;

    /**
     * Selects the title, the display conversion and the setter; it is set in onCreateDialog before
     * applyValue can run.
     */
    private int dialogId;

    /**
     * Empty text does nothing, and a parse failure is caught, so the setting stays unchanged in
     * both cases.
     */
    private void applyValue() {
        String value = editText.getText().toString();
        if (value != null && !value.equals("")) {
            try {
                if(dialogId == 1) {
                    // Seconds become milliseconds with a floor of 0.1 s: "0.5" gives 500, and
                    // "0.05" is raised to 0.1 and gives 100. The int cast drops fractions, so
                    // "1.2345" gives 1234.
                    float val = Float.parseFloat(value);
                    if (val < 0.1f) val = 0.1f;
                    ((SettingsActivity)getActivity()).setCpuRefreshRate((int)(val * 1000.0f));
                }
                else if(dialogId == 2) {
                    float val = Float.parseFloat(value);
                    if (val < 0.1f) val = 0.1f;
                    ((SettingsActivity)getActivity()).setCpuFreqRefreshRate((int)(val * 1000.0f));
                }
                else if(dialogId == 3) {
                    float val = Float.parseFloat(value);
                    if (val < 0.1f) val = 0.1f;
                    ((SettingsActivity)getActivity()).setNetworkRefreshRate((int)(val * 1000.0f));
                }
                else if(dialogId == 4) {
                    // Heights become 1 when 0 and 100 when above 100.
                    int val = Integer.parseInt(value);
                    if (val == 0) val = 1;
                    else if (val > 100) val = 100;
                    ((SettingsActivity)getActivity()).setCpuBarHeight(val);
                }
                else if(dialogId == 5) {
                    int val = Integer.parseInt(value);
                    if (val == 0) val = 1;
                    else if (val > 100) val = 100;
                    ((SettingsActivity)getActivity()).setCpuFreqBarHeight(val);
                }
                else if(dialogId == 6) {
                    int val = Integer.parseInt(value);
                    if (val == 0) val = 1;
                    else if (val > 100) val = 100;
                    ((SettingsActivity)getActivity()).setNetworkBarHeight(val);
                }
                else if(dialogId == 7) {
                    // The entry is in units of 1024 and capped at 204800, so an entry of 5 stores
                    // 5120 and the largest stored value is 209715200.
                    int val = Integer.parseInt(value);
                    if (val == 0)  val = 1;
                    else if (val > 204800)  val = 204800;
                    ((SettingsActivity)getActivity()).setNetworkMaxTraffic(val * 1024);
                }
            } catch (NumberFormatException e) {
                // Input that is not a valid number is ignored
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Focusing the field and requesting a visible soft input mode opens the keyboard with the
        // dialog. This relies on editText having been assigned in onCreateDialog.
        editText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle args = getArguments();
        dialogId = args.getInt("id");
        int originalValue = args.getInt("originalValue");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        int dialogTitle;
        // Ids outside 1 to 6 all get the traffic title.
        if (dialogId == 1 || dialogId == 2 || dialogId == 3) dialogTitle = R.string.dialog_title_set_refresh_rate;
        else if (dialogId == 4 || dialogId == 5 || dialogId == 6) dialogTitle = R.string.dialog_title_set_height;
        else dialogTitle = R.string.dialog_title_set_traffic_max;

        View dialogView = View.inflate(getActivity(), R.layout.dialog_edit_text, null);

        dialogBuilder.setTitle(getString(dialogTitle))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_button_set), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        applyValue();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } });

        editText = dialogView.findViewById(R.id.editText_value);
        // Refresh rates get a decimal keypad and show milliseconds as seconds, so 1500 shows as
        // "1.5". Traffic uses integer division, so 3000 shows as "2".
        if (dialogId == 1 || dialogId == 2 || dialogId == 3) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setText(String.valueOf(originalValue/1000.0f));
        }
        else if (dialogId == 4 || dialogId == 5 || dialogId == 6) editText.setText(String.valueOf(originalValue));
        else editText.setText(String.valueOf(originalValue / 1024));
        // With this fragment as editor listener, the keyboard's Done action applies the value
        // without tapping Set.
        editText.setOnEditorActionListener(this);

        return dialogBuilder.create();
    }

    // Called when the "soft keyboard" button is pressed
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done applies the value, closes the dialog and returns true to consume the event; other
        // actions return false and get default handling.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            applyValue();
            dismiss();
            return true;
        }
        return false;
    }

}
