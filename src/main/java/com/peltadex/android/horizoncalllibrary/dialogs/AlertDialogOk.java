package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

import java.lang.ref.WeakReference;

/**
 * Dialog showing a title, a message and one OK button (R.id.buttonConfirm). The view is built from
 * the constructor through BuildDialog and GetLayout, so subclasses can use a layout of their own.
 * The activity is held weakly so the dialog does not keep it alive.
 */
public class AlertDialogOk
{
	protected String title;
	protected String message;

	protected AlertDialog alertDialog;
	protected final WeakReference<Activity> weakActivity;
	protected TextView textViewTitle;
	protected TextView textViewMessage;
	protected Button buttonOk;
	protected View view;

	protected boolean isShowing = false;

	public AlertDialogOk(Activity activity, String title, String message)
	{
		weakActivity = new WeakReference<Activity>(activity);
		this.title = title;
		this.message = message;
		view = BuildDialog();
	}

	/**
	 * Inflates GetLayout() and creates the dialog around it. textViewTitle and textViewMessage are
	 * optional in the layout; without textViewTitle a non-empty title goes to the dialog's own
	 * title.
	 */
	protected View BuildDialog()
	{
		Activity activity = weakActivity.get();
		if (activity == null)
		{
			return null;
		}

		View view = LayoutInflater.from(activity).inflate(GetLayout(), null);
		textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
		textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
		buttonOk = (Button)view.findViewById(R.id.buttonConfirm);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		boolean hasTitle = (title != null) && (title.length() > 0);
		if (textViewTitle != null)
		{
			textViewTitle.setText(hasTitle ? title : "");
			textViewTitle.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
		}
		else if (hasTitle)
		{
			builder.setTitle(title);
		}
		if (textViewMessage != null)
		{
			textViewMessage.setText(message);
		}
		if (buttonOk != null)
		{
			buttonOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Confirm();
				}
			});
		}

		builder.setView(view);
		alertDialog = builder.create();
		alertDialog.setCancelable(true);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				isShowing = false;
			}
		});
		return view;
	}

	/**
	 * Shown only while the activity is alive and not finishing.
	 */
	public void Show()
	{
		if ((weakActivity.get() != null) && (!weakActivity.get().isFinishing()) && (alertDialog != null))
		{
			alertDialog.show();
			isShowing = true;
		}
	}

	/**
	 * Closes the dialog. Subclasses add their own handling around it.
	 */
	public void Confirm()
	{
		if ((weakActivity.get() != null) && (!weakActivity.get().isFinishing()) && (alertDialog != null))
		{
			alertDialog.dismiss();
		}
		isShowing = false;
	}

	public void SetCanCancel(boolean value)
	{
		alertDialog.setCancelable(value);
	}

	protected int GetLayout()
	{
		return R.layout.abbey_dialog_ok;
	}
}
