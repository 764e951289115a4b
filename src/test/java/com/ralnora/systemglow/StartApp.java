/*
 * Builds a Host first, then launches the settings activity, settles the host and calls run(6000)
 * before reading anything, so the printout shows the screen after that run. The rows are taken
 * from the parent of the service switch. The bars are the host's windows, kept only when their
 * type is the application overlay.
 */
package com.ralnora.systemglow;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralnora.systemglow.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app's screen as a user does, runs it for a few
 * seconds and prints what the screen and each bar show. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the host is settled.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.settle();
        host.run(6000);

        System.out.println("== " + activity.getTitle());
        // Every sibling of the service switch is treated as a row and cast to TextView, so a row
        // of any other view type would fail the cast below.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.switch_service).getParent());
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = (TextView) rows.getChildAt(i);
            // A checkable row prints "[x] " or "[ ] " before its text, so a checked switch
            // labelled Service gives "[x] Service". Other rows print only their text.
            System.out.println(row instanceof CompoundButton
                    ? "[" + (((CompoundButton) row).isChecked() ? "x" : " ") + "] " + row.getText() : row.getText());
        }
        System.out.println("== bars");
        for (View window : host.windows()) {
            // Windows whose layout type is not the application overlay are skipped, so only
            // overlay windows count as bars.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                continue;
            // A text window prints its text. Any other overlay window is read as a bar whose
            // background must be a ColorDrawable, and its colour prints as eight hex digits with
            // alpha first, so opaque red shows as #FFFF0000.
            if (window instanceof TextView)
                System.out.println("   text \"" + ((TextView) window).getText() + "\"");
            else
                System.out.printf("bar y=%d colour #%08X%n", ((WindowManager.LayoutParams) window.getLayoutParams()).y,
                        ((ColorDrawable) window.getBackground()).getColor());
        }
    }
}
