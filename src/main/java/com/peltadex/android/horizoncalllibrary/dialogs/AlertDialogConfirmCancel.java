package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Dialog with a message, a Confirm button (field buttonOk) and a Cancel button. Both close the
 * dialog; subclasses override Confirm and Cancel to act on the answer.
 */
public class AlertDialogConfirmCancel extends AlertDialogOk
{
	protected Button buttonCancel;

	public AlertDialogConfirmCancel(Activity activity, String title, String message)
	{
		super(activity, title, message);
	}

	/**
	 * hasIcon true reserves the window's left icon, so the caller can set it with
	 * setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ...) before the dialog is shown.
	 */
	public AlertDialogConfirmCancel(Activity activity, String title, String message, boolean hasIcon)
	{
		super(activity, title, message);

		if (hasIcon && alertDialog != null)
		{
			alertDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
	}

	@Override
	protected View BuildDialog()
	{
		View view = super.BuildDialog();

		if (view != null)
		{
			buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
			if (buttonCancel != null)
			{
				buttonCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Cancel();
					}
				});
			}
		}
		return view;
	}

	public void Cancel()
	{
		if ((weakActivity.get() != null) && (!weakActivity.get().isFinishing()) && (alertDialog != null))
		{
			alertDialog.cancel();
		}
		isShowing = false;
	}

	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_confirm_cancel;
	}
}
