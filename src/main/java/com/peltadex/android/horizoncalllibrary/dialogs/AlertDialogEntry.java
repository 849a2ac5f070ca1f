/*
 * Adds a text field to the confirm/cancel dialog. The inherited BuildDialog inflates the layout
 * that GetLayout names here, and this class then finds editTextValue in it. Subclasses pick a
 * layout of their own and set up the field.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Confirm/cancel dialog with a text field (R.id.editTextValue). Subclasses read editTextValue in
 * their Confirm.
 */
public class AlertDialogEntry extends AlertDialogConfirmCancel
{
	protected EditText editTextValue;

	public AlertDialogEntry(Activity activity, String title, String message)
	{
		super(activity, title, message);
	}

	@Override
	protected View BuildDialog()
	{
		View view = super.BuildDialog();

		// With no view, editTextValue stays null, so subclasses check the view before they touch
		// the field.
		if (view != null)
		{
			editTextValue = (EditText)view.findViewById(R.id.editTextValue);
		}
		return view;
	}

	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_entry;
	}
}
