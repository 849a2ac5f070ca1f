/*
 * Hands the title "" and the message to the confirm-cancel base, then relabels its OK button.
 * Confirm calls the base Confirm first, deletes the phone contact whose _ID is contactId while the
 * activity is still held, and then clears the app's own copy and refreshes the list.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;

/**
 * Asks before deleting a contact. Confirm removes the contact from the phone's contacts and from
 * the app's Contacts table, then refreshes the contacts list.
 */
public class AlertDialogDeleteContact extends AlertDialogConfirmCancel
{
	private static final String logTag = AlertDialogDeleteContact.class.getName();

	protected String phoneNumber;
	protected String contactId;

	public AlertDialogDeleteContact(Activity activity, String phoneNumber, String message, String contactId)
	{
		super(activity, "", message);
		this.phoneNumber = phoneNumber;
		this.contactId = contactId;
		if (buttonOk != null)
		{
			buttonOk.setText(activity.getResources().getString(R.string.Text_Delete));
		}
	}

	@Override
	public void Confirm()
	{
		super.Confirm();

		Activity activity = weakActivity.get();
		if (activity != null)
		{
			try
			{
				// Any exception from the provider delete is only logged, so the steps below still
				// run.
				activity.getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI,
						ContactsContract.Contacts._ID + "=?", new String[] { contactId });
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Error deleting contact " + contactId, ex);
			}
		}
		// This runs even when the activity is gone or the provider delete failed.
		Session.DeleteContact(contactId);
		ContactsFragment.RefreshContacts();
	}
}
