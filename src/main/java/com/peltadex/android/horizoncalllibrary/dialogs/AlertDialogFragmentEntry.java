/*
 * Adds a text field to the confirm/cancel fragment. CreateView inflates the entry layout and keeps
 * its EditText in editTextValue so that confirm handling in this package can read it. The buttons
 * are wired the same way as in the parent. Confirm defers to the inherited behaviour, and Cancel
 * dismisses.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogFragmentEntry extends AlertDialogFragmentConfirmCancel 
{
	/**
	 * Package-private, so classes in this package can read it. It is null until CreateView has
	 * run.
	 */
	EditText editTextValue;
	/**
	 * Static methods are not overridden, so this subclass needs its own factory; calling the
	 * parent's newInstance would create the parent type.
	 */
	public static AlertDialogFragmentEntry newInstance(int number)
    {
		AlertDialogFragmentEntry dialogFragment = new AlertDialogFragmentEntry();
        Bundle args = new Bundle();
        args.putInt("number", number);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
	
	@Override
	protected View CreateView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The entry layout must provide buttonConfirm, buttonCancel, textViewMessage and
		// editTextValue, or the lookups below return null.
		View view = inflater.inflate(R.layout.abbey_dialog_entry, null);
		Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
		Button buttonCancel  = (Button)view.findViewById(R.id.buttonCancel);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
		editTextValue = (EditText)view.findViewById(R.id.editTextValue);
		textViewMessage.setText(message);
		buttonConfirm.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Confirm();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Cancel();
			}
		});
		return view;
	}
	
	@Override
	public void Confirm()
	{
		super.Confirm();
	}
	
	@Override
	public void Cancel()
	{
		dismiss();
	}
}
