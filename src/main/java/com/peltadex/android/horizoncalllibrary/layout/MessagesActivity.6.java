package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Conversation screen for one contact or one group. Recipient, group and view state live in static
 * fields, so they are shared by every instance of this activity.
 */
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		SensorEventListener
{

	protected static String ContactUserext;
	/**
	 * Read by every upload method to choose between a group message and a direct message.
	 */
	public static boolean isGroupMessage = false;
	public static String groupId;
	public static String groupPrettyName;
	/**
	 * Holds the most recently created instance, set in onCreate.
	 */
	public static MessagesActivity activity = null;

	// Strings
	protected static String Text_Please_Wait;
	protected static String Text_Undelivered;
	protected static String Text_Units;
	protected static String Menu_Add_Edit_Contact;
	protected static String Text_Delete_Message;
	protected static String Text_Delete;
	protected static String Text_Delete_Messages;
	protected static String Text_Delete_All_Messages;
	protected static String Text_Cancel;
	protected static String Text_Copy_Text;
	protected static String Text_No_Reply;
	protected static String Text_Forward;
	protected static String Error_Not_Found;
	protected static String Text_Screenshot_Taken;
	protected static String Text_Image;
	protected static String Text_Video;
	protected static String Text_Select_Picture;
	protected static String Text_Select_Video;
	protected static String Text_Send_Credit_To;
	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Turn_Loudspeaker_Off;
	protected static String Menu_Messaging_Enable_Notifications;
	protected static String Menu_Messaging_Disable_Notifications;
	protected static ImageView imageViewSendPicture;
	protected static ImageView imageViewSendVideo;
	protected static String MENU_ITEM_ADD_TO_CONTACTS;
	protected static String MENU_ITEM_CLEAR_MESSAGES;
	String newImageSaveFileName = null;
	protected static String Text_Select_File;
	protected static TextView textViewSendAttachment;
	protected static TextView textViewContactNumber;
	protected static String Text_Hint_SMS;

	// Colours
	protected static int ColourWhite;
	protected static int ColourLightBlue;
	protected static int ColourLightGrey;
	protected static int ColourBlue;
	protected static int ColourOrange;
	protected static int ColourBlack;

	protected static int ColourStatusGreen;
	protected static int ColourStatusGreenDark;
	protected static int ColourStatusGrey;
	protected static int ColourStatusGreyDark;

    protected static EditText editTextFilterContact;
    protected static AbbeyContactFilter abbeyContactFilter;
	
	/**
	 * Uploads a JPEG or PNG picture to the current contact or group. Any other extension only
	 * shows Error_Not_Allowed.
	 */
	protected void UploadSendMyPicture(String pathOfMyPicture, boolean isGroup,
			boolean updateListOfMessages, boolean isSendingGroupProfilePicture)
	{
		
		// Passes -1 as sendTo so the recipient falls back to ContactUserext.
		UploadSendMyPicture(pathOfMyPicture, isGroup, -1, updateListOfMessages, isSendingGroupProfilePicture);
	}

	protected void UploadSendMyPicture(String pathOfMyPicture, boolean isGroup, long sendTo,
			boolean updateListOfMessages, boolean isSendingGroupProfilePicture)
	{
		String dataSegment = "";
		// The extension keeps its dot and is matched case-insensitively, so "photo.JPG" gives
		// ".JPG" and counts as a JPEG. The path must contain a dot.
		String ext = pathOfMyPicture.substring(pathOfMyPicture.lastIndexOf('.'));
		byte b_type = DataMessageSegmentType.MetaData.getProtocolValue();
		byte b_pictureType;

		if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg"))
		{
			b_pictureType = DataMessageSegmentType.Jpeg.getProtocolValue();
			dataSegment = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
		else if (ext.equalsIgnoreCase(".png"))
		{
			b_pictureType = DataMessageSegmentType.Png.getProtocolValue();
			dataSegment = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
		}
		else
		{
			// Keeps a reference to the outer activity for use inside the anonymous Runnable. The
			// error is posted with runOnUiThread, so it is shown on the UI thread whichever thread
			// calls this method.
			final MessagesActivity messagesActivity = this;
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					MainActivity.ShowMessageError(messagesActivity, AppStrings.Error_Not_Allowed);
				}
			});
			// For an unsupported extension nothing is uploaded and the screen is not refreshed.
			return;
		}

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		// The branch follows the static isGroupMessage flag, not the isGroup parameter. Inside
		// each branch, isGroup only decides which user extension goes into the metadata.
		if (isGroupMessage)
		{
			// A positive sendTo overrides the conversation's contact. With sendTo of 0 or less,
			// e.g. the -1 from the shorter overload, ContactUserext is used.
			GroupTextMessage textMessage = new GroupTextMessage(sendTo > 0 ? String.valueOf(sendTo) : ContactUserext,
					1, dataSegment, b_type, datetime, 5, true, pathOfMyPicture, "", DataMessageId.createToken(),
					0, false);
			// Row id 0 is passed because this message is not written to the database first.
			// UploadVideo and UploadFile write first and pass the real row id.
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			// groupId must hold a decimal number. Long.valueOf throws NumberFormatException on
			// null or non-numeric text.
			batm.setGroupId(Long.valueOf(groupId));
			batm.setPrettyName(groupPrettyName);
			batm.setPictureMessageType(b_pictureType);
			batm.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			// The metadata starts as the contact's extension, after ReplaceInvalidDigits. For a
			// non-group send it is replaced by the alias mapped to this user's own UserExt
			// preference.
			long userext = Long.parseLong(Session.ReplaceInvalidDigits(GetContactUserext()));
			if (!isGroup)
				userext = Session.getAliasMappedToUserExt(Preferences.getLong(Preference.UserExt));
			batm.SetMetaData(userext);
			batm.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(sendTo > 0 ? String.valueOf(sendTo) : ContactUserext, 1,
					dataSegment, b_type, datetime, 5, true, pathOfMyPicture, "", DataMessageId.createToken(),
					0, false);

			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			batm.setPictureMessageType(b_pictureType);
			
			long metaDataUserExt = Long.parseLong(Session.ReplaceInvalidDigits(GetContactUserext()));
			
			if (!isGroup)
			{
				NodeRequestHelper nrh = new NodeRequestHelper();
				// When the caller id lookup gives null, empty or whitespace, this user's own
				// extension is used instead. Otherwise the caller id must parse as a long, or
				// Long.valueOf throws.
				String sipUri = nrh.GetCallerId(metaDataUserExt);
				if (!Strings.isNotNullAndNotWhitespace(sipUri))
				{
					metaDataUserExt = Preferences.getLong(Preference.UserExt);
				}
				else
				{
					metaDataUserExt = Long.valueOf(sipUri);
				}
			}
			batm.SetMetaData(metaDataUserExt);
			batm.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			batm.Execute();
		}

		if (updateListOfMessages)
		{
			UpdateScreen();
		}
	}

	/**
	 * Sends a screenshot notice. Like the typing/seen and recall sends, it has an empty data
	 * segment: the type byte and the uploader settings carry the meaning.
	 */
	protected void UploadScreenshotNotification(boolean isGroup)
	{
		String dataSegment = "";
		byte b_type = DataMessageSegmentType.Screenshot.getProtocolValue();

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		if (isGroupMessage)
		{
			GroupTextMessage textMessage = new GroupTextMessage(ContactUserext, 1, dataSegment,
					b_type, datetime, 5, true, "", "", DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			batm.setGroupId(Long.valueOf(groupId));
			batm.setPrettyName(groupPrettyName);
			batm.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, "", "",
					DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			batm.Execute();
		}

		// Refreshes the list after the send has been queued with Execute.
		UpdateScreen();
	}

	protected void UploadTypingOrSeen(boolean typingAndSeen, boolean isGroup)
	{
		String dataSegment = "";
		byte b_type = DataMessageSegmentType.TypingOrSeen.getProtocolValue();

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		if (isGroupMessage)
		{
			GroupTextMessage textMessage = new GroupTextMessage(ContactUserext, 1, dataSegment,
					b_type, datetime, 5, true, "", "", DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			batm.setGroupId(Long.valueOf(groupId));
			batm.setPrettyName(groupPrettyName);
			// true or false is passed through as given; the empty data segment carries nothing
			// itself.
			batm.SetTypingAndSeen(typingAndSeen);
			batm.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, "", "",
					DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			batm.SetTypingAndSeen(typingAndSeen);
			batm.Execute();
		}

		UpdateScreen();
	}

	public void UploadRecallMessage(long messageId, boolean isGroup)
	{
		String dataSegment = "";
		byte b_type = DataMessageSegmentType.RecallMessage.getProtocolValue();

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		if (isGroupMessage)
		{
			GroupTextMessage textMessage = new GroupTextMessage(ContactUserext, 1, dataSegment,
					b_type, datetime, 5, true, "", "", DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			batm.setGroupId(Long.valueOf(groupId));
			batm.setPrettyName(groupPrettyName);
			// The id of the message to recall travels as an uploader setting, not in the data
			// segment.
			batm.setRecallMessageId(messageId);
			batm.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, "", "",
					DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			batm.setRecallMessageId(messageId);
			batm.Execute();
		}

		UpdateScreen();
	}

	protected void UploadVideo()
	{
		// Returns quietly when no video has been picked; the view's tag holds the video path.
		if (imageViewSendVideo == null || imageViewSendVideo.getTag() == null)
			return;

		String dataSegment = Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
		String pathOfVideo = (String) imageViewSendVideo.getTag();
		byte b_type = DataMessageSegmentType.Mp4.getProtocolValue();

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		if (isGroupMessage)
		{
			GroupTextMessage textMessage = new GroupTextMessage(ContactUserext, 1, dataSegment,
					b_type, datetime, 5, true, pathOfVideo, "", DataMessageId.createToken(),
					0, false);
			// The message is written to the database before the upload starts, so the uploader
			// gets its row id. The returned row id is passed on to the uploader.
			long rowId = Session.WriteMessageToDb(textMessage, groupPrettyName);

			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());
			batm.setGroupId(Long.valueOf(groupId));
			batm.setPrettyName(groupPrettyName);
			batm.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, pathOfVideo, "",
					DataMessageId.createToken(), 0, false);

			long rowId = Session.WriteMessageToDb(textMessage);
			
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());

			
			batm.Execute();
		}

		UpdateScreen();
		// Clearing the tag after the send means a later call returns at the tag check above, so
		// the same video is not sent twice.
		ClearUploadVideo();
	}

	protected void UploadFile()
	{
		if (textViewSendAttachment == null || textViewSendAttachment.getTag() == null)
			return;

		// Despite its name, this holds the attachment path for a file of any type.
		String pathOfVideo = (String) textViewSendAttachment.getTag();

		File file = new File(pathOfVideo);

		// File.length() returns 0 for a missing file, so a path that no longer exists passes this
		// size check.
		if (!CheckArrayFitsInMemory(file.length()))
		{
			MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
			return;
		}

		byte b_type = DataMessageSegmentType.Binary.getProtocolValue();

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		String dataSegment = Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE);

		if (isGroupMessage)
		{
			GroupTextMessage textMessage = new GroupTextMessage(ContactUserext, 1, dataSegment,
					b_type, datetime, 5, true, pathOfVideo, "", DataMessageId.createToken(),
					0, false);
			long rowId = Session.WriteMessageToDb(textMessage, groupPrettyName);
			
			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());
			
			batm.setGroupId(Long.valueOf(groupId));
			batm.setPrettyName(groupPrettyName);
			batm.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, pathOfVideo, "",
					DataMessageId.createToken(), 0, false);

			long rowId = Session.WriteMessageToDb(textMessage);

			DataMessageUploaderMessaging batm = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());
			batm.Execute();
		}

		// Clears the tag, so the same attachment is not sent again.
		ClearUploadFile();
	}

	

	protected void ClearUploadImage()
	{
		// Unlike UploadVideo, this method does no null check. imageViewSendPicture must already be
		// set.
		ImageView imageView = (ImageView) imageViewSendPicture;
		imageView.setTag(null);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.GONE);
	}

	protected void ClearUploadVideo()
	{
		ImageView imageView = (ImageView) imageViewSendVideo;
		imageView.setTag(null);
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.GONE);
	}

	protected void ClearUploadFile()
	{
		textViewSendAttachment.setTag(null);
		textViewSendAttachment.setText("");
		textViewSendAttachment.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The static reference is set before CreateView runs, so code that reads
		// MessagesActivity.activity during view creation sees this instance.
		activity = this;
		setContentView(R.layout.messaging);

		
		View main = findViewById(android.R.id.content);
		// The static views used below (editTextFilterContact, textViewContactNumber) are used
		// without null checks. They must be assigned by the time this call returns.
		CreateView(main);

		// If restarting an instance of this activity after Android has closed
		// it (for example the phone has rotated)
		if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT"))
		{
			// These keys must match the ones used when the instance state is saved. Otherwise a
			// recreated screen loses its contact and pending image file name.
			String userext = savedInstanceState.getString("EXTRA_CONTACT_USEREXT");
			SetContactUserext(userext);
		}

		if (savedInstanceState != null && savedInstanceState.containsKey("SAVE_FILENAME"))
		{
			newImageSaveFileName = savedInstanceState.getString("SAVE_FILENAME");
		}

		// Make Volume Up and Down apply to the voice call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		Text_Undelivered = getResources().getString(R.string.Text_Undelivered);
		Text_Units = getResources().getString(R.string.Text_Units);
		Text_Please_Wait = getResources().getString(R.string.Text_Please_Wait);
		// Text_Delete_Message holds the Message Options text, not a delete label.
		Text_Delete_Message = getResources().getString(R.string.Text_Message_Options);
		Text_Delete = getResources().getString(R.string.Text_Delete);
		Text_Delete_Messages = getResources().getString(R.string.Text_Delete_Messages);
		Text_Delete_All_Messages = getResources().getString(R.string.Text_Delete_All_Messages);
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Text_Copy_Text = getResources().getString(R.string.Text_Copy_Text);
		Text_No_Reply = getResources().getString(R.string.Text_No_Reply);
		Text_Image = getResources().getString(R.string.Text_Image);
		Text_Video = getResources().getString(R.string.Text_Video);
		Error_Not_Found = getResources().getString(R.string.Error_Not_Found);
		Text_Select_Picture = getResources().getString(R.string.Text_Select_Picture);
		Text_Select_Video = getResources().getString(R.string.Text_Select_Video);
		Text_Select_File = getResources().getString(R.string.Text_Select_File);
		Text_Screenshot_Taken = getResources().getString(R.string.Text_Screenshot_Taken);
		Menu_Messaging_Enable_Notifications = getResources().getString(
				R.string.Menu_Messaging_Enable_Notifications);
		Menu_Messaging_Disable_Notifications = getResources().getString(
				R.string.Menu_Messaging_Disable_Notifications);
		Text_Forward = getResources().getString(R.string.Text_Forward);
		Menu_Add_Edit_Contact = getResources().getString(R.string.Menu_Add_Edit_Contact);
		Text_Send_Credit_To = getResources().getString(R.string.Text_Send_Credit_To);
		Text_Turn_Loudspeaker_On = getResources().getString(R.string.Text_Turn_Loudspeaker_On);
		Text_Turn_Loudspeaker_Off = getResources().getString(R.string.Text_Turn_Loudspeaker_Off);
		Text_Hint_SMS = getResources().getString(R.string.Text_Hint_SMS);

		ColourWhite = getResources().getColor(R.color.White);
		ColourLightBlue = getResources().getColor(R.color.LightBlue);
		ColourLightGrey = getResources().getColor(R.color.LightGrey);
		ColourBlue = getResources().getColor(R.color.SettingHeader);
		ColourOrange = getResources().getColor(R.color.TabConversations);
		ColourBlack = getResources().getColor(R.color.Black);

		ColourStatusGreen = getResources().getColor(R.color.StatusGreen);
		ColourStatusGreenDark = getResources().getColor(R.color.StatusGreenDark);
		ColourStatusGrey = getResources().getColor(R.color.StatusGrey);
		ColourStatusGreyDark = getResources().getColor(R.color.StatusGreyDark);

		MENU_ITEM_ADD_TO_CONTACTS = getResources().getString(R.string.Text_Add_To_Contacts);
		// Built from two resources joined with a space, e.g. "Delete" + " " + "Messages" gives
		// "Delete Messages".
		MENU_ITEM_CLEAR_MESSAGES = getResources().getString(R.string.Text_Delete) + " "
				+ getResources().getString(R.string.Text_Messages);

        editTextFilterContact.setTextSize(18);
		editTextFilterContact.setHint("Type name or number");
		editTextFilterContact.setWidth(210);
        editTextFilterContact.setBackgroundResource(R.drawable.edittext_activated);
		
		// Hide the contact number for group conversations and contacts
		// identified by an email address.
		if (Strings.isNotNullAndNotEmpty(groupPrettyName) || ViewContactActivity.isAnEmailAddress(ContactUserext))
		{
			textViewContactNumber.setVisibility(View.GONE);
		}

		// Make sure the text box is always visible.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Called last, after the strings and views above are ready.
		MonitorScreenshotFolder();
	}

	/**
	 * Change the background colour of the options menu based on whether the
	 * user has pressed or released the button.
	 * 
	 * @param view
	 *            The view the touch event has happened on.
	 * @param event
	 *            The event that happened on the view.
	 */
	protected void OptionPressChangeColour(View view, MotionEvent event)
	{
		// Detect if a touch event has happened on the options menu.
		switch (event.getAction())
		{

		case MotionEvent.ACTION_DOWN:

			view.setBackgroundColor(getResources().getColor(R.color.LightBlue));
			break;

		// ACTION_CANCEL and move events leave the colour as it is. A cancelled press can therefore
		// stay light blue.
		case MotionEvent.ACTION_UP:

			view.setBackgroundColor(Color.WHITE);
			break;
		}

	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key press clears the contact name filter first. Returning the superclass result
        // keeps the normal key handling, such as Back, unchanged.
        abbeyContactFilter.SetContactName("");
        return super.onKeyDown(keyCode, event);
    }



}
