package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.text.InputType;
import android.view.View;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.util.GregorianCalendar;

/**
 * Entry dialog for sending credit to the contact of the open chat. Confirm takes a whole positive
 * amount, stores it as an outgoing CreditTransfer message (the message text is the amount) and
 * uploads it; any other entry keeps the dialog open.
 */
public class AlertDialogEntryCreditTransfer extends AlertDialogEntry
{
	protected String contactUserext;

	public AlertDialogEntryCreditTransfer(Activity activity, String title, String message, String contactUserext)
	{
		super(activity, title, message);
		this.contactUserext = contactUserext;
	}

	@Override
	protected View BuildDialog()
	{
		View view = super.BuildDialog();

		if (view != null)
		{
			editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);
			editTextValue.setHint(AppStrings.Text_Credit_Transfer_Dialog);
		}
		return view;
	}

	@Override
	public void Confirm()
	{
		int amount = ParseAmount(editTextValue.getText().toString());
		if (amount <= 0)
		{
			return;
		}

		String date = Convert.GetGMTString(GregorianCalendar.getInstance());
		IDbMessage dbMessage = new DbMessage(contactUserext, 1, String.valueOf(amount),
				DataMessageSegmentType.CreditTransfer.getProtocolValue(), date, 5, true, "", "",
				DataMessageId.createToken(), 0, false);
		long dbId = Session.WriteMessageToDb(dbMessage);

		V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
				weakActivity.get(), dbId, dbMessage, dbMessage.getMessageId());
		uploader.Execute();

		MessagesActivity.UpdateScreen();
		super.Confirm();
	}

	/**
	 * A whole number of credit units; anything that is not one gives 0.
	 */
	protected static int ParseAmount(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
