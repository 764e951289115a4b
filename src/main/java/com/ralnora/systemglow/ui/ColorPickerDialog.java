/*
 * Lets the user pick an ARGB color with four sliders and hands it to SettingsActivity.setBarColor
 * under the picker id read from the arguments. onCreateDialog reads the original and default
 * channel values from the fragment arguments and builds the slider UI. It attaches listeners that
 * copy each slider's progress into the current* fields and redraw the preview through updateColor.
 * Set sends the current* values, Cancel closes without changes, and the Reset button wired in
 * onStart loads the defaults while keeping the dialog open.
 */
package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnora.systemglow.R;

public class ColorPickerDialog extends AppCompatDialogFragment {

    private View colorView;
    private TextView opacityLabel, redLabel, greenLabel, blueLabel;
    private SeekBar opacitySeekBar, redSeekBar, greenSeekBar, blueSeekBar;

    /**
     * Tells SettingsActivity which bar's color is being edited and is passed back unchanged on
     * Set.
     */
    private int colorPickerId;
    /**
     * Values the Reset button restores, read once from the arguments.
     */
    private int defaultOpacity, defaultRed, defaultGreen, defaultBlue;
    /**
     * Working color that Set sends; it starts at the original values and is changed by the slider
     * listeners and by Reset.
     */
    private int currentOpacity, currentRed, currentGreen, currentBlue;

    /**
     * Redraws the preview swatch and the four labels from the given channels. Label text uses the
     * inverted RGB at full opacity so it stays readable over the swatch: red 255, green 0, blue 0
     * gives cyan (0, 255, 255) text. Opacity has no effect on the label color.
     */
    private void updateColor(int opacity, int red, int green, int blue) {
        colorView.setBackgroundColor(Color.argb(opacity, red, green, blue));

        opacityLabel.setTextColor(Color.argb(255, 255 - red, 255 - green, 255 - blue));
        redLabel.setTextColor(Color.argb(255, 255 - red, 255 - green, 255 - blue));
        greenLabel.setTextColor(Color.argb(255, 255 - red, 255 - green, 255 - blue));
        blueLabel.setTextColor(Color.argb(255, 255 - red, 255 - green, 255 - blue));

        opacityLabel.setText(getString(R.string.color_picker_opacity, opacity));
        redLabel.setText(getString(R.string.color_picker_red, red));
        greenLabel.setText(getString(R.string.color_picker_green, green));
        blueLabel.setText(getString(R.string.color_picker_blue, blue));
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        super.onCreate(bundle);

        Bundle args = getArguments();
        // The arguments must carry these keys; a missing key reads as 0 from getInt, which for
        // opacity gives a fully transparent preview.
        colorPickerId = args.getInt("idColorPicker");

        int originalOpacity = args.getInt("originalValueOpacity");
        int originalRed = args.getInt("originalValueRed");
        int originalGreen = args.getInt("originalValueGreen");
        int originalBlue = args.getInt("originalValueBlue");

        defaultOpacity = args.getInt("defaultValueOpacity");
        defaultRed = args.getInt("defaultValueRed");
        defaultGreen = args.getInt("defaultValueGreen");
        defaultBlue = args.getInt("defaultValueBlue");

        currentOpacity = originalOpacity;
        currentRed = originalRed;
        currentGreen = originalGreen;
        currentBlue = originalBlue;

        View dialogView = View.inflate(getActivity(), R.layout.dialog_color_picker, null);

        colorView = dialogView.findViewById(R.id.view_color);

        opacityLabel = dialogView.findViewById(R.id.textView_max_opacity);
        redLabel = dialogView.findViewById(R.id.textView_red);
        greenLabel = dialogView.findViewById(R.id.textView_green);
        blueLabel = dialogView.findViewById(R.id.textView_blue);

        opacitySeekBar = dialogView.findViewById(R.id.seekBar_opacity);
        redSeekBar = dialogView.findViewById(R.id.seekBar_red);
        greenSeekBar = dialogView.findViewById(R.id.seekBar_green);
        blueSeekBar = dialogView.findViewById(R.id.seekBar_blue);

        // The preview is drawn once here because the listeners are attached only after the initial
        // setProgress calls, so those calls do not redraw.
        updateColor(originalOpacity, originalRed, originalGreen, originalBlue);

        // The maximum must be raised to 255 before setProgress, since the default maximum of 100
        // would clamp a value such as 200 down to 100.
        opacitySeekBar.setMax(255);
        redSeekBar.setMax(255);
        greenSeekBar.setMax(255);
        blueSeekBar.setMax(255);

        // Each slider is tinted with its channel's color; SRC_ATOP keeps the drawable's shape and
        // replaces its color.
        opacitySeekBar.getProgressDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        opacitySeekBar.getThumb().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        redSeekBar.getProgressDrawable().setColorFilter(Color.argb(255, 235, 20, 20), PorterDuff.Mode.SRC_ATOP);
        redSeekBar.getThumb().setColorFilter(Color.argb(255, 235, 20, 20), PorterDuff.Mode.SRC_ATOP);

        greenSeekBar.getProgressDrawable().setColorFilter(Color.argb(255,0,210,50), PorterDuff.Mode.SRC_ATOP);
        greenSeekBar.getThumb().setColorFilter(Color.argb(255,0,210,50), PorterDuff.Mode.SRC_ATOP);

        blueSeekBar.getProgressDrawable().setColorFilter(Color.argb(255,0,100,255), PorterDuff.Mode.SRC_ATOP);
        blueSeekBar.getThumb().setColorFilter(Color.argb(255,0,100,255), PorterDuff.Mode.SRC_ATOP);

        opacitySeekBar.setProgress(originalOpacity);
        redSeekBar.setProgress(originalRed);
        greenSeekBar.setProgress(originalGreen);
        blueSeekBar.setProgress(originalBlue);

        // Each listener updates only its own channel and redraws from all four current values. It
        // also fires for programmatic setProgress calls, such as those made by Reset.
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentOpacity = progress;
                updateColor(currentOpacity, currentRed, currentGreen, currentBlue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentRed = progress;
                updateColor(currentOpacity, currentRed, currentGreen, currentBlue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentGreen = progress;
                updateColor(currentOpacity, currentRed, currentGreen, currentBlue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentBlue = progress;
                updateColor(currentOpacity, currentRed, currentGreen, currentBlue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView)
                .setPositiveButton(R.string.button_set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((SettingsActivity)getActivity()).setBarColor(colorPickerId, currentOpacity, currentRed, currentGreen, currentBlue);
                    }
                })
                .setNeutralButton(R.string.dialog_button_reset, null)
                .setNegativeButton(R.string.dialog_button_cancel, null);

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getButton returns the buttons only once the dialog is shown, which super.onStart does,
        // so the handler is attached here. Replacing the button's own click listener keeps the
        // dialog open, unlike the builder listeners, which dismiss it.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset redraws with the defaults and moves the sliders, then assigns the
                    // fields directly. This keeps the current* values equal to the defaults even
                    // for a slider whose progress did not change and so fired no listener.
                    updateColor(defaultOpacity, defaultRed, defaultGreen, defaultBlue);

                    opacitySeekBar.setProgress(defaultOpacity);
                    redSeekBar.setProgress(defaultRed);
                    greenSeekBar.setProgress(defaultGreen);
                    blueSeekBar.setProgress(defaultBlue);

                    currentOpacity = defaultOpacity;
                    currentRed = defaultRed;
                    currentGreen = defaultGreen;
                    currentBlue = defaultBlue;

                }
            });
        }
    }
}
