package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;

/**
 * OK dialog for errors: an empty title becomes the "Error" text and the title is shown in red.
 */
public class AlertDialogError extends AlertDialogOk
{
	public AlertDialogError(Activity activity, String title, String message)
	{
		super(activity, (title == null || title.length() == 0) ? AppStrings.Error_Error : title, message);

		if (textViewTitle != null)
		{
			textViewTitle.setTextColor(activity.getResources().getColor(R.color.Red));
		}
	}
}
