package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.V2_SMSUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The conversation screen keeps its views and sending state in static fields that every instance
 * shares. It uses the proximity sensor to blank the screen during voicemail playback.
 */
public class MessagesActivity extends HorizonActivity implements
LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	private static final String logTag;

	protected static int ColourLightBlue;
	protected static int ColourWhite;
	protected static String constraint;
	public static String groupId;
	public static String groupPrettyName;
	public static boolean isGroupMessage = false;
	private static boolean justPaused;
	public static MessagesActivity activity;
	protected static LinearLayout linearLayoutContactInfo;
	protected static LinearLayout linearLayoutEditSubjectDivider;
	protected static LinearLayout linearLayoutSendBar;
	protected static EditText editTextFilterContact;
	protected static EditTextWithDelete editTextMessage;
	protected static EditTextWithDelete editSubjectMessage;
	protected static CheckBox checkBoxSendSMS;
	protected static ListView listViewMessages;
	protected static String ContactUserext;
	protected static TextView textViewContactName;
	protected static TextView textViewSMSCount;
	protected static AbbeyContactFilter abbeyContactFilter;
	protected static VoicemailPlayerMessaging player;
	protected static long newVoicemailRowId;
	protected static String newVoicemailFilename;
	protected static AbstractUploader<Void, String, Integer> uploader;
	protected static TextView textViewOptionLoudspeaker;
	protected static ImageView  imageViewIconLoudspeaker;
	protected static LinearLayout linearLayoutMessages;
	protected static TextView textViewOptionNotifications;
	protected static ImageView  imageViewIconNotifications;


	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Turn_Loudspeaker_Off;
	protected static String Text_Hint_SMS;
	protected static String Menu_Messaging_Enable_Notifications;
	protected static String Menu_Messaging_Disable_Notifications;

	protected static Drawable drawableNotificationsOn;
	protected static Drawable drawableNotificationsOff;
	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;


	protected static AudioManager audioManager;

	private String lastSentText;

	protected static void ShowSendMessage(boolean showKeyboard)
	{
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutEditSubjectDivider.setVisibility(View.VISIBLE);
		linearLayoutSendBar.setBackgroundColor(ColourWhite);
		editTextMessage.setBackgroundColor(0);
		editTextMessage.setHint(R.string.Text_Hint_Message);
		editSubjectMessage.setBackgroundColor(0);
		editSubjectMessage.setHint(R.string.Text_Hint_Subject);
		checkBoxSendSMS.setChecked(false);
		textViewSMSCount.setVisibility(View.GONE);
		// The keyboard is shown only when it is requested and the activity was not just paused.
		// Otherwise the justPaused flag is used up, so the next call can show it again.
		if (!justPaused && showKeyboard)
		{
			if (!editTextMessage.hasFocus())
			{
				ShowKeyboard();
				editTextMessage.requestFocus();
			}
		}
		else
		{
			if (justPaused)
				justPaused = false;
		}
	}

	/**
	 * Unlike ShowSendMessage, this ignores justPaused and shows the keyboard whenever showKeyboard
	 * is true.
	 */
	protected void ShowSendSMS(boolean showKeyboard)
	{
		linearLayoutSendBar.setVisibility(View.VISIBLE);
		linearLayoutSendBar.setBackgroundColor(ColourLightBlue);
		editTextMessage.setBackgroundColor(ColourLightBlue);
		linearLayoutEditSubjectDivider.setVisibility(View.GONE);
		String smsHint = Session.ReplaceAppName(Text_Hint_SMS);
		editTextMessage.setHint(smsHint);
		checkBoxSendSMS.setChecked(true);
		textViewSMSCount.setVisibility(View.VISIBLE);
		SetSMSCount();
		if (showKeyboard )
		{
			if (!editTextMessage.hasFocus())
			{
				ShowKeyboard();
				editTextMessage.requestFocus();
			}
		}
	}

	/**
	 * A tap during playback stops the player and refreshes the list instead of starting a
	 * recording.
	 */
	protected void RecordVoicemail(boolean isPushToTalk)
	{
		if (MessagesActivity.CancelCurrentOnTouch())
		{
			MessagesActivity.UpdateScreen();
		}
		else
		{
			HideKeyboard();
			HideMessagingOptions();

			newVoicemailFilename = FileSystem.GenerateVoicemailFilename(MessagesActivity.ContactUserext);
			Calendar calendar = GregorianCalendar.getInstance();
			Convert.GetGMTString(calendar);
			RecordVoicemail(this, newVoicemailRowId, MessagesActivity.ContactUserext, newVoicemailFilename, isPushToTalk);
		}
	}



	protected static void ChristenConversation()
	{
		if (abbeyContactFilter.getVisibility() != View.GONE)
		{
			if (Strings.isNullOrEmpty(editTextFilterContact.getText().toString()))
			{
				editTextFilterContact.requestFocus();
			}
			else
			{
				abbeyContactFilter.setVisibility(View.GONE);
				linearLayoutContactInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	public  void SendMessage()
	{
		try
		{
			if (abbeyContactFilter.getVisibility() != View.GONE)
			{
				// When the contact filter is visible but empty, sending stops before the credit
				// check and focus moves to the filter.
				if (editTextFilterContact.getText().toString().equalsIgnoreCase(""))
				{
					editTextFilterContact.requestFocus();
					return;
				}
			}
			// When AlertNoCredit returns true, nothing is sent.
			if (MainActivity.AlertNoCredit(this,null, MessagesActivity.ContactUserext))
			{
				return;
			}

			// Once a recipient has been entered, the filter is replaced by the contact header
			// before the message is uploaded.
			ChristenConversation();

			lastSentText = UploadMessage();

			// Picture, video and file uploads run after the text, whether or not any text was
			// sent.
			UploadPicture();
			UploadVideo();
			UploadFile();

			if (Preferences.getBoolean(Preference.HideKeyboardOnSendMessage))
				HideKeyboard();
		}
		catch (Exception ex)
		{
			Session.logMessage( logTag, "Exception during SendMessage: ", ex);
		}
	}

	// returns the message text without anything added
	protected static String UploadMessage()
	{
		boolean sendSMS = false;
		String messageText = editTextMessage.getText().toString();
		String subjectText = editSubjectMessage.getText().toString();
		// Empty input writes nothing, uploads nothing and leaves the fields as they are, and the
		// method returns "".
		if (Strings.isNullOrEmpty(messageText))
		{
			messageText = "";
		}
		else
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String gmtTime = Convert.GetGMTString(calendar);

			int direction = 1;
			byte type = DataMessageSegmentType.Text.getProtocolValue();

			if (isGroupMessage)
			{
				// A group message takes its text straight from the edit field and leaves out the
				// subject.
				GroupTextMessage message = new GroupTextMessage(
						MessagesActivity.ContactUserext,
						direction,
						editTextMessage.getText().toString(),
						type,
						gmtTime,
						5,
						true,
						"",
						"",
						DataMessageId.createToken(),
						0,
						false);
				long rowId = Session.WriteMessageToDb(message, groupPrettyName);

				MessagesActivity.UpdateScreen();
				MessageUploaderMessaging groupUploader = new MessageUploaderMessaging(
						activity,
						listViewMessages,
						rowId,
						message.getNumber(),
						message.getFormattedMessage(),
						"",
						message.getMessageId());
				// Long.valueOf throws if groupId is not numeric, and the exception reaches the
				// catch in SendMessage.
				groupUploader.setGroupId(Long.valueOf(groupId));
				groupUploader.setPrettyName(groupPrettyName);
				uploader = groupUploader;
			}
			else
			{
				if (checkBoxSendSMS.isChecked())
				{
					sendSMS = true;
					direction = 3;
					type = DataMessageSegmentType.Sms.getProtocolValue();
				}

				// Runs after the SMS branch, so an email address always ends up with the EmailTo
				// type.
				if (ViewContactActivity.isAnEmailAddress(MessagesActivity.ContactUserext))
				{
					type = DataMessageSegmentType.EmailTo.getProtocolValue();
				}

				// When the number falls in a banned SMS range, the message is sent as plain text
				// and the bar switches back to message mode.
				if (Preferences.getBoolean(Preference.VirtualSIM))
				{
					try
					{
						// Invalid digits are stripped first because Long.valueOf throws on
						// anything non-numeric. An email userext still throws, and then the SMS
						// choice above is kept.
						String userextString = Session.RemoveInvalidLongDigits(MessagesActivity.GetContactUserext());
						long userExt = Long.valueOf(userextString);

						boolean isVirtualPrefix = ServerHub.userInfo.bannedSmsNumberRanges.isInRanges(userExt);

						// not allowed to use SMS to this number so reset all the message sending stuff
						if (checkBoxSendSMS.isChecked() && isVirtualPrefix)
						{
							sendSMS = false;
							direction = 1;
							type = DataMessageSegmentType.Text.getProtocolValue();
							ShowSendMessage(true); // because SMS is not allowed
						}
					}
					catch (NumberFormatException ex)
					{
						Session.logMessage(logTag, "Messaging userext wasn't a number when checking bannedSMSNumbers", ex);
					}
				}

				IDbMessage message = new DbMessage(
						MessagesActivity.ContactUserext,
						direction,
						messageText,
						type,
						gmtTime,
						5,
						true,
						subjectText,
						"",
						DataMessageId.createToken(),
						0,
						false);
				long rowId = Session.WriteMessageToDb(message);

				MessagesActivity.UpdateScreen();

				if (sendSMS)
				{
					// The part count is taken from the current field text, before ClearMessageText
					// runs.
					int smsParts = GetSMSPartsCount(editTextMessage.getText().toString());
					uploader = new V2_SMSUploaderMessaging(
							activity,
							listViewMessages,
							rowId,
							message.getNumber(),
							message.getMessage(),
							"",
							smsParts);
				}
				else
				{
					MessageUploaderMessaging messageUploader = new MessageUploaderMessaging(
							activity,
							listViewMessages,
							rowId,
							message.getNumber(),
							messageText,
							"",
							message.getMessageId());
					if (ViewContactActivity.isAnEmailAddress(MessagesActivity.ContactUserext))
					{
						messageUploader.setEmailSubject(subjectText);
						messageUploader.setEmailTo(MessagesActivity.ContactUserext);
					}
					uploader = messageUploader;
				}
			}
			// Execute is queued on the UI thread behind the list refresh from UpdateScreen. It
			// reads the static uploader field when it runs, not when it is posted.
			listViewMessages.post(new Runnable()
			{
				@Override
				public void run()
				{
					uploader.Execute();
				}
			});
			// The text has already been copied into the message, so clearing the fields here does
			// not affect the upload.
			MessagesActivity.ClearMessageText();
		}
		return messageText;
	}

	/**
	 * SmsManager.divideMessage splits by the SMS length limit. For example, 200 GSM-7 characters
	 * give 2 parts, because each part of a multipart SMS holds 153 characters.
	 */
	protected static int GetSMSPartsCount(String smsMessage)
	{
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> smsParts = smsManager.divideMessage(smsMessage);
		return smsParts.size();
	}

	public static void ClearMessageText()
	{
		editTextMessage.setText("");
		editSubjectMessage.setText("");
	}

	protected static boolean IsAnonymousConversation()
	{
		boolean isAnonymous = false;
		// "00" marks an anonymous conversation, and as a side effect focus moves to the filter
		// field.
		if (MessagesActivity.ContactUserext != null && MessagesActivity.ContactUserext.equalsIgnoreCase("00"))
		{
			isAnonymous = true;
			if (editTextFilterContact != null)
			{
				editTextFilterContact.setFocusableInTouchMode(true);
				editTextFilterContact.requestFocus();
			}
		}
		return isAnonymous;
	}


	public static void SendVoicemail(long rowID)
	{
		try
		{
			// Blocks the calling thread for one second before the row is read. An interrupt is
			// only logged, and sending carries on.
			Thread.sleep(1000);
		}
		catch (InterruptedException ex)
		{
			Session.logMessage( logTag,"Sleep error",ex);
		}
		String fileName = Session.GetMessageReference(rowID);
		// The int cast truncates row ids above Integer.MAX_VALUE.
		long messageId = Session.GetMessageIdFromRowId((int) rowID);
		VoicemailEntry voicemailToSend = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);
		SendVoicemail(rowID, fileName, voicemailToSend, messageId);
	}

	private static void SendVoicemail(long rowID, String filename, VoicemailEntry voicemailToSend, long messageId)
	{
		try
		{
			// A tap while a voicemail is playing stops the playback instead of sending.
			if (CancelCurrentOnTouch())
			{
				UpdateScreen();
				return;
			}
			// An anonymous ("00") conversation sends nothing. The check only moves focus to the
			// contact filter.
			if (!IsAnonymousConversation())
			{
				String voicemailName = voicemailToSend.getFilename();
				new File(voicemailName);

				// if we are going to an anonymous callee
				if (voicemailToSend.IsAnonymousVoicemail())
				{
					// The "_00_" token in the stored filename is replaced by the contact's userext
					// after Session.RemoveLeadingZeroes, wrapped in underscores, so the entry
					// names the real callee.
					String replacement = "_" + Session.RemoveLeadingZeroes(ContactUserext) + "_";
					String s = filename.replace("_00_", replacement);
					voicemailToSend = new VoicemailEntry(s, voicemailToSend.getType());
					// HandleAnonymousMessage deletes the original row and writes a new one, so
					// rowID must be replaced here or the uploader would reference a deleted row.
					rowID = HandleAnonymousMessage(rowID, voicemailName);
				}
				String filePath = FileSystem.GetUserVoicemailOutboxDir() + voicemailName;
				V2_DataMessageUploader uploader;
				if (isGroupMessage)
				{
					uploader = new DataMessageUploaderMessaging(
							activity,
							listViewMessages,
							rowID,
							voicemailToSend.getTo(),
							AppStrings.Text_Voicemail,
							DataMessageSegmentType.VoiceMail.getProtocolValue(),
							filePath,
							"",
							messageId);
					((DataMessageUploaderMessaging)uploader).setGroupId(Long.valueOf(groupId));
					((DataMessageUploaderMessaging)uploader).setPrettyName(groupPrettyName);
					uploader.Execute();
				}
				else
				{
					uploader = new DataMessageUploaderMessaging(
							activity,
							listViewMessages,
							rowID,
							voicemailToSend.getTo(),
							AppStrings.Text_Voicemail,
							DataMessageSegmentType.VoiceMail.getProtocolValue(),
							filePath,
							"",
							messageId);
					uploader.Execute();
				}
				ChristenConversation();
			}
		}
		catch (Exception e)
		{
			Session.logMessage( logTag,"SendVoicemail",e);
		}
	}

	@SuppressLint("NewApi")
	protected static void SetLoudspeakerIcon(boolean speakerOn)
	{
		if (speakerOn)
		{
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_Off);
			// setBackground exists from API 16. Older devices fall back to setBackgroundDrawable,
			// which is why NewApi lint is suppressed.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOn);
			else
				imageViewIconLoudspeaker.setBackgroundDrawable(drawableLoudspeakerOn);
		}
		else
		{
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_On);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOff);
			else
				imageViewIconLoudspeaker.setBackgroundDrawable(drawableLoudspeakerOff);
		}
	}

	@SuppressLint("NewApi")
	protected static void SetNotificationsIcon(boolean notificationsOn)
	{
		if (notificationsOn)
		{
			textViewOptionNotifications.setText(Menu_Messaging_Disable_Notifications);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
			{
				// The resource background is cleared before the drawable is set, so the two never
				// stack.
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackground(drawableNotificationsOn);
			}
			else
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackgroundDrawable(drawableNotificationsOn);
			}
		}
		else
		{
			textViewOptionNotifications.setText(Menu_Messaging_Enable_Notifications);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackground(drawableNotificationsOff);
			}
			else
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackgroundDrawable(drawableNotificationsOff);
			}
		}
	}

	protected void ToggleLoudspeaker()
	{
		// With no audioManager, the toggle does nothing and the icon is left unchanged.
		if (audioManager!=null)
			if (audioManager.isSpeakerphoneOn())
			{
				audioManager.setSpeakerphoneOn(false);
				SetLoudspeakerIcon(false);
			}
			else
			{
				audioManager.setSpeakerphoneOn(true);
				SetLoudspeakerIcon(true);
			}
	}

	protected static long HandleAnonymousMessage(long rowID, String fileName)
	{
		Calendar calendar = GregorianCalendar.getInstance();
		String gmtTime = Convert.GetGMTString(calendar);

		IDbMessage message;
		int direction = 1;
		byte type = DataMessageSegmentType.VoiceMail.getProtocolValue();
		if (isGroupMessage)
			message = new GroupTextMessage(
					MessagesActivity.ContactUserext,
					direction,
					"",
					type,
					gmtTime,
					5,
					false,
					fileName,
					"",
					DataMessageId.createToken(),
					0,
					false);
		else
			message = new DbMessage(
					MessagesActivity.ContactUserext,
					direction,
					"",
					type,
					gmtTime,
					5,
					true,
					fileName,
					"",
					DataMessageId.createToken(),
					0,
					false);

		// Delete runs before the write, and the new row id is returned for the caller to use from
		// now on.
		Session.DeleteMessageFromDb(rowID);
		long newRowID = Session.WriteMessageToDb(message);

		return newRowID;
	}

	public static void PlayVoicemail(MessagesActivity activity, int rowId, int direction, boolean isNew, int status, String filepath)
	{


		try
		{
			if (MessagesActivity.CancelCurrentOnTouch()){
				UpdateScreen();
			} else if (activity != null) {
				// Unlike ToggleLoudspeaker, this does not check audioManager for null. A null
				// value ends in the catch and shows the playback error.
				boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
				// VoicemailPlayerMessaging is an inner class, so it needs the activity as its
				// enclosing instance.
				player = activity.new VoicemailPlayerMessaging(rowId, direction, isNew, status, filepath, loudspeakerOn);
				player.Execute();
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag,"PlayVoicemail Exception", ex);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}

	}



	public void RecordVoicemail(final MessagesActivity fragment, long rowId, String destinationNumber, String filename, boolean isPushToTalk)
	{
		try
		{
			MessagesActivity.UpdateScreen();
			if (MessagesActivity.CancelCurrentOnTouch())
				return;
			else
			{
				// The empty file is created in the outbox before recording starts. If that fails,
				// an error is shown and the recorder never opens.
				if (!FileSystem.CreateFile(FileSystem.GetUserVoicemailOutboxDir(), filename))
				{
					MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
					return;
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage( logTag,"Cannot write voicemail file to data dir.", ex);
			MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
			return;
		}

		try
		{
			listViewMessages.post(new Runnable()
			{
				@Override
				public void run()
				{
					listViewMessages.getFirstVisiblePosition();
					listViewMessages.getLastVisiblePosition();
					MainActivity.ShowQuickVoicemailActivity(activity, false);
				}
			});
		}
		catch (Exception ex)
		{
			Session.logMessage( logTag,"Recorder Error", ex);
			MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
		}
	}

	public static void UpdateScreen()
	{
		try
		{
			// The static views are used only after they have been bound. While textViewContactName
			// is null, updating is skipped.
			if (textViewContactName!=null)
			{
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag,"Exception updating screen", ex);
		}
	}

	public static boolean CancelCurrentOnTouch()
	{
		boolean cancelled = false;
		// Returns true only when a running player was actually stopped. Callers treat that as
		// "this touch was used to cancel".
		if ((player != null) && player.IsRunning())
		{
			player.Stop();
			cancelled = true;
		}
		return cancelled;
	}

	public void ScreenOn(boolean value)
	{
		if (value)
		{
			// The two fullscreen flags are swapped together, so exactly one of them is set. The
			// message list is hidden while the phone is held to the ear.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.VISIBLE);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		try
		{
			boolean interlock;

			if (PhoneModel.IgnoreSensor())
			{
				ScreenOn(true);
			}
			else
			{
				// The proximity sensor can blank the screen only while a voicemail is playing. In
				// every other state the screen is forced on.
				interlock = player != null && player.IsRunning();

				if (!interlock)
				{
					ScreenOn(true);
				}
				else
				{
					float currentValue = event.values[0];
					// Only an exact reading of 0 counts as near, so sensors that report a small
					// non-zero near distance keep the screen on.
					if (currentValue == 0)
					{
						ScreenOn(false);
					}
					else
					{
						ScreenOn(true);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag,"Proximity Sensor Error.", ex);
		}
	}

	protected static boolean AlreadySeenOnline(String[] users)
	{
		boolean online = false;

		UserLastSeen lastSeen = Session.GetUserLastSeen(users);

		// Online means a known last-seen date and status 1. A null date always gives false.
		if (lastSeen.getDate() != null)
			if (lastSeen.getStatus() == 1)
				online = true;
		return online;
	}

}
