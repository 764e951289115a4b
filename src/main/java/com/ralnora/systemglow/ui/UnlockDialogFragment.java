package com.ralnora.systemglow.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralnora.systemglow.R;
import com.ralnora.systemglow.services.IabService;

/**
 * Builds the upgrade prompt, picking its message from the boolean "automatic" argument (absent
 * means false). Tapping the upgrade button sets IabService.connectionCount and then, when the host
 * is exactly SettingsActivity, asks it to bind the billing service with the "startPurchase"
 * action. A subclass of SettingsActivity fails the equals check and binds nothing.
 */
public class UnlockDialogFragment extends AppCompatDialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; a bundle without "automatic" yields false and the
		// regular unlock message.
		boolean isAutomaticDialog = getArguments().getBoolean("automatic", false);
		String message = getString(isAutomaticDialog ? R.string.dialog_unlock_auto_message : R.string.dialog_unlock_message);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.menu_unlock)).setMessage(message)
				.setPositiveButton(getString(R.string.dialog_button_upgrade), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						IabService.connectionCount = 1005;
						if (getActivity().getClass().equals(SettingsActivity.class))
							((SettingsActivity) getActivity()).bindIabService("startPurchase");
					}
				}).setNegativeButton(getString(R.string.dialog_button_no_thanks), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id) { }
		});
		return builder.create();
	}
}
