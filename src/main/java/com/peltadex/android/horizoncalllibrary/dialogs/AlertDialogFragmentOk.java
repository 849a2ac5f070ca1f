package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Fragment dialog showing a message with one OK button. The "number" argument, set by the
 * newInstance factories of the subclasses, is the string resource id of the message, so the text
 * survives re-creation of the fragment.
 */
public class AlertDialogFragmentOk extends DialogFragment
{
	protected String message;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		int number = (args != null) ? args.getInt("number") : 0;
		if (number != 0)
		{
			message = getActivity().getString(number);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(CreateView());
		return builder.create();
	}

	protected View CreateView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.abbey_dialog_ok, null);
		Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
		TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
		textViewTitle.setVisibility(View.GONE);
		textViewMessage.setText(message);
		buttonConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Confirm();
			}
		});
		return view;
	}

	public void Confirm()
	{
		dismiss();
	}
}
