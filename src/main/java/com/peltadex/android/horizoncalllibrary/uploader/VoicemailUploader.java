/*
 * Uploads a voicemail file from the user's outbox directory to the recipient through
 * Session.Server.PutUserVoicemail and returns the server's integer status, which the inherited
 * onPostExecute turns into a message status and dialog.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;

import java.io.File;

public class VoicemailUploader extends AbstractFileUploader<Void, String, Integer>
{

	public VoicemailUploader(Activity activity, long rowId, VoicemailEntry send, String from, long messageId)
	{
		// The text, segment type and empty string go to the file-uploader base; the from argument
		// is then replaced by the entry's own sender.
		super(activity, rowId, send.getTo(), AppStrings.Text_Voicemail, DataMessageSegmentType.VoiceMail.getProtocolValue(), "", from, messageId);

		this.from = send.getFrom();

		filePath = FileSystem.GetUserVoicemailOutboxDir() + send.getFilename();
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		// -2 is returned when offline or when an exception occurs before the server call assigns a
		// value, and onPostExecute shows it as the no-connection error.
		int result = -2;

		try
		{
			if (!Session.IsOnline())
				return result;

			File file = new File(filePath);

			if (file != null)
				if (file.length() < 1)
				{

				}

			// A value that is still not numeric after cleaning makes parseLong throw; the catch
			// below logs it and -2 is returned.
			String cleanedTo = Session.RemoveInvalidLongDigits(destinationExt);
			long to = Long.parseLong(cleanedTo);

			String externalId = Preferences.getString(Preference.TerminalID);

			long cmId = Preferences.getLong(Preference.BillingID);

			boolean isMeetMe = GroupTextMessage.IsGroupMessage(String.valueOf(to));

			if (isMeetMe)
			{
				result = Session.Server.PutUserVoicemail(externalId, cmId, to, filePath);
			} else
				result = Session.Server.PutUserVoicemail(externalId, cmId, to, filePath);

		} catch (Exception e)
		{
			Session.logMessage("VoicemailUploader", "Error sending voicemail to " + destinationExt, e);

		} finally
		{
			// Runs on every path, including the early offline return.
			isRunning = false;
		}

		return result;
	}
};
