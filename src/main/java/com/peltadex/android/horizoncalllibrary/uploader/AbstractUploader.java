/*
 * Holds the details of one outgoing message upload and turns the integer status returned by a
 * subclass's doInBackground into a stored message status and a dialog for the user. Subclasses do
 * the upload and may leave a NodeResponse in nodeResponse; onPostExecute reads that response first
 * and falls back to the raw result code only when no error response is present. The activity is
 * held weakly, and every outcome ends by refreshing the messages and settings screens. The
 * isRunning flag is shared with subclasses, which clear it when their work ends.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;
import android.os.Message;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.dialogs.ErrorResponseHelper;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeResponse;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public abstract class AbstractUploader<Params, Progress, Result> extends AbstractAsyncTask<Void, String, Integer>
{
	/**
	 * get() can return null once the activity is gone; that null then fails every instanceof check
	 * and is passed as-is to the MainActivity dialog helpers.
	 */
	protected final WeakReference<Activity> weakActivity;
	private final ErrorResponseHelper errorResponseHelper;
	/**
	 * Nothing in this class assigns it; a non-null response with an error status takes precedence
	 * over the result code in onPostExecute.
	 */
	protected NodeResponse nodeResponse;
	protected long rowId;
	protected String destinationExt;
	protected String message;
	protected String from;
	protected long messageId;
	protected boolean isRunning;

	/**
	 * 1024 * 512 = 524288 bytes.
	 */
	public static final int MAX_UPLOAD_MESSAGE_BYTES = 1024 * 512;
	/**
	 * Compared with the Integer result, so the byte widens to the int -120.
	 */
	protected byte ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE = -120;

	public static String Error_Wrong_Version = "-3";

	/**
	 * Matched with startsWith against the extracted error code, so any code beginning with "-11"
	 * takes the out-of-credit path.
	 */
	public static String Error_Out_Of_Credit = "-11";

	public static String Error_Invalid_Number = "-14";

	public AbstractUploader(Activity activity, long rowId, String destinationExt, String message, String from, long messageId)
	{
		this.weakActivity = new WeakReference<Activity>(activity);

		this.rowId = rowId;
		this.destinationExt = destinationExt;
		this.message = message;
		this.from = from;
		this.messageId = messageId;
		errorResponseHelper = new ErrorResponseHelper();
	}

	/**
	 * Looks up the conversation for the recipient and stamps it with the current time, formatted
	 * as a GMT string by Convert.
	 */
	protected void UpdateConversationLastActive(String to)
	{
		long conversationId = Session.GetConversationId(to);
		Calendar calendar = Calendar.getInstance();

		String time = Convert.GetGMTString(calendar);

		Session.UpdateChatLatestMessageDate(conversationId, time);
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Both OK and OK_ExtraCost count as success: the row gets status 0, is no longer new, and
		// the last-active time is refreshed.
		if (result == NodeStatus.OK.getProtocolValue() || result == NodeStatus.OK_ExtraCost.getProtocolValue())
		{
			Session.UpdateMessageStatus(rowId, 0);

			Session.UpdateMessageIsNew(rowId, false);

			CallManager.UpdateLastActive();

		} else
		{
			// An oversize result (-120) or -5 stores status 6; every other failure stores status
			// 4.
			if (result == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE || result == -5)
			{
				Session.UpdateMessageStatus(rowId, 6);
			} else
				Session.UpdateMessageStatus(rowId, 4);

			if (nodeResponse != null && nodeResponse.getStatus().isError())
			{
				String errorDetails = "";
				// Only the first generic-data element is used as details; without one it stays "",
				// so the startsWith checks below simply fail.
				if (nodeResponse.getGenericData() != null && nodeResponse.getGenericData().size() > 0)
					errorDetails = (String) nodeResponse.getGenericData().get(0);
				String errorCode = errorResponseHelper.extractErrorCode(nodeResponse.getStatus(), errorDetails);
				String errorMessage = errorResponseHelper.extractErrorMessage(nodeResponse.getStatus(), errorDetails);

				// Checks run in order: error-code prefixes, then the version prefix in the
				// details, then message-text prefixes; the SMS and credit dialogs need a
				// MessagesActivity, otherwise the generic OK dialog is shown.
				if (errorCode.startsWith(Error_Invalid_Number) && weakActivity.get() instanceof MessagesActivity)
				{
					MessagesActivity.ShowMessageSendAsSms((MessagesActivity) weakActivity.get(), rowId, destinationExt, message, messageId);
				} else if (errorCode.startsWith(Error_Out_Of_Credit) && weakActivity.get() instanceof MessagesActivity)
				{

					MainActivity.ShowMessageOutOfCredit(weakActivity.get(), errorMessage);
				} else if (errorDetails.startsWith(AppStrings.Error_WrongVersion))
				{
					// Details are read as semicolon-separated fields, with the out-of-date text at
					// index 1 and the app link at index 2.
					String[] versionStr = errorDetails.split(";");
					ServerHub.userInfo.setOutOfDateMessage(versionStr[1]);
					ServerHub.userInfo.setAppLink(versionStr[2]);
					// The shared handler is given the activity before an empty Message is sent to
					// trigger it.
					MainActivity.wrongVersionHandler.currentActivity = weakActivity.get();
					MainActivity.wrongVersionHandler.sendMessage(new Message());
				} else if (errorMessage.startsWith(AppStrings.Error_Invalid_Number) && weakActivity.get() instanceof MessagesActivity)
				{
					MessagesActivity.ShowMessageSendAsSms((MessagesActivity) weakActivity.get(), rowId, destinationExt, message, messageId);
				} else if (errorMessage.startsWith(AppStrings.Error_Insufficient_Credit_Expired) && weakActivity.get() instanceof MessagesActivity)
				{
					MainActivity.ShowMessageCreditExpired(weakActivity.get());
				} else if (errorMessage.startsWith(AppStrings.Error_Insufficient_Credit) && weakActivity.get() instanceof MessagesActivity)
				{
					MainActivity.ShowMessageOutOfCredit(weakActivity.get(), errorMessage);
				} else
					MainActivity.ShowMessageWithOk(weakActivity.get(), errorMessage);
			}

			else if (result == NodeStatus.InsufficientCreditExpired.getProtocolValue())
			{
				MainActivity.ShowMessageCreditExpired(weakActivity.get());
			} else if (result == -4 || result == 23 || result == NodeStatus.NoCredit.getProtocolValue())
				MainActivity.ShowMessageOutOfCredit(weakActivity.get(), AppStrings.Error_Out_Of_Credit);

			else if (result == -2)
				MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_No_Connection);
			else if (result == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE)
			{
				// Integer division turns the byte limit into KB, e.g. 524288 / 1024 = 512.
				int maxKBytes = Preferences.getInt(Preference.MaxUploadMessageBytes) / 1024;
				String message = String.format(AppStrings.Error_Exceeded_Max_Upload_File_Size, maxKBytes);
				MainActivity.ShowMessageWithOk(weakActivity.get(), message);
			} else if (result == 6)
				MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_Upload_Failed);
			else
				MainActivity.ShowMessageWithOk(weakActivity.get(), AppStrings.Error_Upload_Failed);
		}

		// Both screens are refreshed on success and on every failure path.
		MessagesActivity.UpdateScreen();
		SettingsFragment.UpdateScreen();
	}

	public boolean IsRunning()
	{
		return isRunning;
	}

	/**
	 * Only clears the flag; nothing here cancels the task, so background work sees it only by
	 * checking IsRunning.
	 */
	public void Stop()
	{
		isRunning = false;

	}
};
