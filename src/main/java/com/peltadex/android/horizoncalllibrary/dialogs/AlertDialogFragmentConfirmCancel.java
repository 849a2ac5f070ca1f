/*
 * A dialog fragment with Confirm and Cancel buttons. newInstance stores an int under "number" in
 * the arguments bundle. CreateView inflates the confirm/cancel layout, shows the inherited
 * message, and sends the buttons to Confirm, inherited from the Ok fragment, and to Cancel, which
 * only dismisses. Subclasses swap the view and the actions by overriding these methods.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

public class AlertDialogFragmentConfirmCancel extends AlertDialogFragmentOk 
{
	/**
	 * The value goes into the arguments bundle rather than a constructor because the framework
	 * rebuilds fragments with the no-argument constructor and then restores their arguments.
	 */
	public static AlertDialogFragmentConfirmCancel newInstance(int number)
    {
		AlertDialogFragmentConfirmCancel dialogFragment = new AlertDialogFragmentConfirmCancel();
        Bundle args = new Bundle();
        args.putInt("number", number);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
	
	@Override
	protected View CreateView()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// With a null parent, the root layout's own layout parameters are not applied; the view is
		// returned for the dialog to host.
		View view = inflater.inflate(R.layout.abbey_dialog_confirm_cancel, null);
		Button buttonConfirm = (Button)view.findViewById(R.id.buttonConfirm);
		Button buttonCancel  = (Button)view.findViewById(R.id.buttonCancel);
		TextView textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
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
	
	public void Cancel()
	{
		// Closes the fragment's dialog and does nothing else, so a subclass that needs cleanup
		// must override this method.
		dismiss();
	}
}
