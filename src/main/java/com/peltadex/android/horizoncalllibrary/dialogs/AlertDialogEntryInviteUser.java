/*
 * A yes/no dialog that asks whether to send an invite to one contact number. On confirm it starts
 * an InviteUserTask for that number and then hands over to the base class's confirm handling.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.asynctask.InviteUserTask;

public class AlertDialogEntryInviteUser extends AlertDialogConfirmCancel 
{
	protected Activity activity;
	protected String contactNumber;
	
	public AlertDialogEntryInviteUser(Activity activity, String title, String message, String contactNumber) 
	{
		// The shown text is built from the number, and the title is left empty; the title and
		// message arguments do not reach the base class.
		super(activity, "", AppStrings.Text_Send_Invite_To+ " " + contactNumber +"?");
		this.activity = activity;
		this.contactNumber = contactNumber;
	}

	@Override
	protected View BuildDialog()
	{
		View view;
		
		view = super.BuildDialog();
		
		return view;
	}
	
	@Override
	public void Confirm()
	{
		// The task is started before super.Confirm, so the invite goes out whatever the base
		// confirm then does with the dialog.
		InviteUserTask inviteUser = new InviteUserTask(activity, contactNumber);
		inviteUser.Execute("");
        super.Confirm();
	}
	
}
