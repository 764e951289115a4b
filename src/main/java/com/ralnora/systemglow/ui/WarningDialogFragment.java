package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.CheckBox;

import com.ralnora.systemglow.R;
import com.ralnora.systemglow.utils.SystemGlowUtils;

/**
 * Shows the overlay-permission warning with a custom layout, choosing its behaviour from the
 * integer "id" argument. For id 1 the checkbox is hidden and SettingsActivity.overlayWarningShown
 * is set while the dialog exists. OK then opens the system overlay permission screen for this
 * package, and onDismiss clears the flag. For id 1 the host must be SettingsActivity, since
 * getActivity() is cast to it.
 */
public class WarningDialogFragment extends AppCompatDialogFragment
{
	/**
	 * Kept in a field so the OK listener and onDismiss, which run later, see the id read when the
	 * dialog was created.
	 */
	private int dialogId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A bundle without "id" gives 0, which takes the non-1 path: visible checkbox and an OK
		// button that only closes the dialog.
		dialogId = getArguments().getInt("id");

		View customLayout = View.inflate(getActivity(), R.layout.dialog_warning, null);

		CheckBox checkBox = customLayout.findViewById(R.id.checkBox_do_not_show_again);
		if (dialogId == 1)
		{
			checkBox.setVisibility(View.GONE);
			((SettingsActivity) getActivity()).overlayWarningShown = true;
		}
		else checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { }
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_warning_overlay_permission_title).setView(customLayout)
				.setMessage(R.string.dialog_message_overlay_permission)
				.setPositiveButton(R.string.dialog_button_OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						if (dialogId == 1)
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The "package:" URI narrows the system screen to this app's own
							// entry.
							intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
							startActivity(intent);
						}
					}
				});
		return builder.create();
	}

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		super.onDismiss(dialog);
		final SettingsActivity act = (SettingsActivity) getActivity();
		// getActivity() returns null once the fragment has left its activity, so the flag is reset only
		// while the activity is still attached.
		if (act != null)
		{
			// Only id 1 set the flag in onCreateDialog, so only id 1 clears it here.
			if (dialogId == 1)
				act.overlayWarningShown = false;
		}
		else SystemGlowUtils.logError("SystemGlow.WarningDialogFragment", "SettingsActivity is null!");
	}
}
