package com.peltadex.android.horizoncalllibrary.layout;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.notifications.BaseNotification;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.StartType;

/**
 * Conversation screen for one contact, group or email address. Most state is held in static
 * fields, so it is shared by every instance and survives between onPause and the next onResume.
 */
public class MessagesActivity extends HorizonActivity  implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener{
	
	private final static String logTag = Session.CreateLogTag(MessagesActivity.class);					
	
	/**
	 * True from onPause until the next onResume.
	 */
	public static boolean IsHidden = false;

	public static boolean isGroupMessage;
	
	public static String groupId;
	
	public static String groupPrettyName;
	
	
	protected static Button buttonShowMenu;

	protected static Button buttonShowStickersMenu;
	
	protected static EditText editTextFilter;
	protected static CheckBox checkBoxSendSMS;
	
	protected static LinearLayout linearLayoutFilter, linearLayoutFloatingMenu, linearLayoutSendButton,
									linearLayoutEditSubjectBorder, linearLayoutSendSMS;
	
	protected static LinearLayout linearLayoutOptionTransfer,linearLayoutContactInfo, linearLayoutSendBar;
	
	protected static ScrollView scrollViewSendBar;
	
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static TextView textViewContactName, textViewContactNumber;
	
	protected static EditTextWithDelete editTextMessage;
	protected static EditTextWithDelete editSubjectMessage;

	public static MessagesActivity activity; 
	
	protected static String SavedMessage;
	
	private static boolean justPaused = false;  

	protected ImageButton buttonOptionSMS;
	
	public static Bitmap defaultAvatar = null;
	protected static Bitmap appIcon = null;
	protected static AudioManager audioManager = null;
	
	protected SensorManager sensorManager;

	protected Sensor proximitySensor;	

	protected static java.lang.String constraint;
	
	protected static Cursor messagesCursor;
	
	protected static String Text_Send_Credit_To;
	protected static String Text_No_Reply;
	
	protected static StartType startType;
	
	protected static AbbeyContactFilter abbeyContactFilter;

	protected static Bitmap defaultGroupAvatar;

	protected static FileObserver fileObserver1;

	protected static FileObserver fileObserver2;

	protected static String ContactUserext;

	public static long ConversationId;

	public static String PreString;
	public static String PreString2;
	public static String PreString3;
	public static String PreString4;
	
	
	/**
	 * Plain Java concatenation of the four strings. Any null part appears as the text "null".
	 */
	protected void PopulateTextWith100Bytes() {
		editTextMessage.setText(PreString + PreString2 + PreString3 + PreString4);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		IsHidden = false;
			
		Bundle extras = getIntent().getExtras();
				
		if( extras != null ) {
		
			if( extras.containsKey("ARG_USEREXT") ) {

				String userext = extras.getString("ARG_USEREXT");
				
				SetContactUserext(userext);				

				setCanSendTyping(true);
				// Typing and seen status is uploaded only in full (not SMS-only) builds, only with
				// the preference on, and never to app-user numbers or email addresses.
				if (!Session.isSMSOnlyApp && Preferences.getBoolean(Preference.SendTypingAndSeen) && 
						!ContactUserext.startsWith("009991") && 
						ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
					UploadTypingOrSeen(false, Strings.isNotNullAndNotEmpty(groupPrettyName));
				}			
			}
			
			if( extras.containsKey("ARG_SEARCH_STRING") ) {
				
				String query = extras.getString("ARG_SEARCH_STRING");
				
				editTextFilter.setText(query);
				
				linearLayoutFilter.setVisibility(View.VISIBLE);
				linearLayoutFloatingMenu.setVisibility(View.GONE);
				
			}
			
			if( extras.containsKey( "ARG_MESSAGE") ) {
				
				String message = extras.getString("ARG_MESSAGE");
				
				editTextMessage.setText(message);
			}
						
		}
		
		// toggle filter
		
		if (Strings.isNullOrEmpty(ContactUserext) ) {			
			// With no contact selected, the contact filter is shown so one can be picked, and the
			// contact info header is hidden.
			abbeyContactFilter.setVisibility(View.VISIBLE);		
			linearLayoutContactInfo.setVisibility( View.GONE );
			textViewContactName.setVisibility(View.GONE);
		}
		else {

			abbeyContactFilter.setVisibility(View.GONE);
			linearLayoutContactInfo.setVisibility( View.VISIBLE );
		}
				
		if(ViewContactActivity.isAnEmailAddress(ContactUserext)) {
			buttonShowMenu.setVisibility(View.GONE);
			buttonShowStickersMenu.setVisibility(View.GONE);
			linearLayoutEditSubjectBorder.setVisibility(View.VISIBLE);
			relativeLayoutCheckContact.setVisibility(View.GONE);
		} else {
			buttonShowMenu.setVisibility(View.VISIBLE);
			buttonShowStickersMenu.setVisibility(View.VISIBLE);
			linearLayoutEditSubjectBorder.setVisibility(View.GONE);
			relativeLayoutCheckContact.setVisibility(View.GONE);
		}
				
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {  
							    	
				PopulateList(constraint, MessageUpdateContext.Updating_From_Within_Conversation);				
			}
		});
		
		// run() executes the Runnable on the calling thread and starts no new thread. The list is
		// therefore fully populated before the background and the rest of onResume are applied.
		updateThread.run();
		
		String filenameWithpath = GetBackground(ContactUserext);
		
		if(filenameWithpath != null) {
			
			ApplyBackground(filenameWithpath) ;
		}
		
		if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Sms.getProtocolValue()) && !GroupTextMessage.IsGroupMessage(ContactUserext)) {
			
			// Both branches hide the SMS row. They differ only in the checkbox state and whether
			// the SMS option button is enabled.
			linearLayoutSendSMS.setVisibility(View.GONE);
			
			checkBoxSendSMS.setChecked(GetUseSMS(ContactUserext));
			
			buttonOptionSMS.setEnabled(true);
			
		} else {
			
			linearLayoutSendSMS.setVisibility(View.GONE);
			
			checkBoxSendSMS.setChecked(false);
			
			buttonOptionSMS.setEnabled(false);
			
			buttonOptionSMS.setImageResource(R.drawable.menu_pop_up_sms_disabled);
		}
		
		// The no-reply text is put into the edit box for app-user numbers and would be saved on
		// pause. It is excluded here so it never comes back as a draft for another contact.
		if(Strings.isNotNullAndNotEmpty(SavedMessage) && !SavedMessage.equalsIgnoreCase(Text_No_Reply)) {
			
			editTextMessage.setText(SavedMessage);
		}	
		
		// Normalisation happens only after the background, SMS setting and group checks above, so
		// those lookups see the number as it arrived. Email addresses skip both steps. Inbound
		// completion runs first, then dialling rules are applied to its result.
		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext : ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);
		
		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext : ServerHub.callDetails.ApplyDiallingRules(ContactUserext);
		
		if( GroupTextMessage.IsGroupMessage(ContactUserext)) {
			
			isGroupMessage = true;
			
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			
			// Drops a leading "00" only, for example "00123" becomes "123". Numbers without the
			// prefix are used as they are.
			groupId = ContactUserext.startsWith("00") ? ContactUserext.replaceAll("^00", "") : ContactUserext;
			
			// Taken from the header label as it stands at this point, or empty if there is no
			// label.
			groupPrettyName = textViewContactName != null ? textViewContactName.getText().toString() : "";
			
			String contactId = GetContactIdFromPhoneNumber(this, ContactUserext);
			
			// Stays -1 when the contact id is not numeric. The contact photo lookup then runs with
			// -1.
			long cId = -1;
			
			try {
				
				cId = Long.parseLong(contactId);
				
			} catch (NumberFormatException nfe) {
				
				Session.logMessage(logTag, "Invalid Contact ID", nfe);
			}			
			
			Bitmap profilePhoto = null;
			
			if(Strings.isNotNullAndNotEmpty(ContactUserext)) {
				
				try {
				
					// Group numbers pass through ReplaceInvalidDigits before parsing. Any failure
					// is only logged and the code falls back to the contact photo, then to the
					// cached default avatar.
					profilePhoto =  Session.LoadProfilePhoto(activity, Long.parseLong( Session.ReplaceInvalidDigits(ContactUserext)));
					
				} catch(Exception e) {
					
					Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(ContactUserext));
				}
			}
			
			if( ContactUserext.startsWith("009991") ) {
				
				// Created once and kept in a static field, so every later conversation reuses the
				// same rounded bitmap.
				if(appIcon == null) {
					appIcon = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_app_user));
				}
				
				SetMessageProfilePicture(appIcon);	
				
			} else {
			
				if(profilePhoto == null) {
					
					profilePhoto = Session.LoadContactPhoto(this,  cId, true);
				}
				
				if(profilePhoto != null) {
					SetMessageProfilePicture(profilePhoto);					
				}
				else {
					
					if( defaultGroupAvatar == null ) {
						defaultGroupAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_group_avatar));
					}
					SetMessageProfilePicture(defaultGroupAvatar);
				}
			}
			
		} else {
			
			// Credit transfer is offered only to prepaid users who hold the credit-transfer
			// segment permission.
			if(ServerHub.userInfo.isPrepaid == true && ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer.getProtocolValue()))
				linearLayoutOptionTransfer.setVisibility(View.VISIBLE);
			else
				linearLayoutOptionTransfer.setVisibility(View.GONE);
			
			isGroupMessage = false;
			
			// "-1" marks a one-to-one conversation. Group conversations hold the group number
			// without "00".
			groupId = "-1";
			
			groupPrettyName = "";
			
			String contactId = GetContactIdFromPhoneNumber(this, ContactUserext);
			
			long cId = -1;
			
			try {
				
				cId = Long.parseLong(contactId);
				
			} catch (NumberFormatException nfe) {
				
				Session.logMessage(logTag, "Invalid Contact ID", nfe);
			}
			
			Bitmap profilePhoto = null;
			
			if(Strings.isNotNullAndNotEmpty(ContactUserext)) {
				
				try {
				
					profilePhoto =  Session.LoadProfilePhoto(this, Long.parseLong(ContactUserext));
					
				} catch(Exception e) {
					
					Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(ContactUserext));
				}
			}
			
		
			if(profilePhoto == null) {
				
				profilePhoto = Session.LoadContactPhoto(this, cId, true);
			}
			
			
			if(profilePhoto != null) {
				SetMessageProfilePicture(profilePhoto);					
			}
			else {
				
				if( defaultAvatar == null ) {
					defaultAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
				}
				SetMessageProfilePicture(defaultAvatar);				
			}
		}
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		if(sensorManager != null)
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		// Registered on every resume and unregistered in onPause. Keep the two calls paired.
		if(sensorManager != null)
			sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_UI) ;
		else
			Session.logMessage(logTag, "Sensor manager was null when trying to attach listener!");
		
		audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);				

		// Switches to in-call mode only on models where ChangeVoIPProfile() is true. onPause
		// restores MODE_NORMAL under the same condition.
		if(audioManager != null && PhoneModel.ChangeVoIPProfile())
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			
		Session.ActivateBluetooth(audioManager);
			
		SetLoudspeakerIcon(audioManager.isSpeakerphoneOn());	
			
		// app-user numbers cannot be replied to
		if( ContactUserext.startsWith("009991") ) {
			linearLayoutSendBar.setEnabled(false);
			linearLayoutSendButton.setEnabled(false);
			editTextMessage.setEnabled(false);
			editSubjectMessage.setEnabled(false);
			editTextMessage.setText(Text_No_Reply);
			scrollViewSendBar.setVisibility(View.GONE);
			textViewContactNumber.setVisibility(View.GONE);
		}
		else {
			linearLayoutSendButton.setEnabled(true);
			editTextMessage.setEnabled(true);
			editSubjectMessage.setEnabled(true);
			
		}
		
		try {

			// The number starts with "00" here, so the first match is the prefix, for example
			// "0044..." becomes "44...".
			UserNotification.ResetNewMessages(ContactUserext.startsWith("00") ? ContactUserext.replaceFirst("00", "") : ContactUserext);
			UserNotification.ClearNotificationsByTypeAndExtension(this, 20, BaseNotification.GetNumberId(ContactUserext));

		} catch(IllegalArgumentException e) {
			Session.logMessage(logTag, "Unable to clear notifications.", e);
		}
		
		// This reads startType before GetAndResetStartType clears it below. Moving it after the
		// switch would always see the reset value.
		if( startType != StartType.NONE && startType != StartType.VOICEMAIL )
			MinimiseSendOptions();
		
							
		switch( GetAndResetStartType() ) {
		
			case SMS: {
				ShowSendSMS(true);		
			}
				break;
				
			case SMS_INVITE: {
				String Text_SMSInvite = Session.ReplaceAppName(getResources().getString(R.string.Text_SMSInvite));
				String Text_SMSInvite_Url = getResources().getString(R.string.Text_SMSInvite_Url);
				
				String message = Text_SMSInvite + " " + Text_SMSInvite_Url;
				
				editTextMessage.setText(message);
				
				ShowSendSMSWithKeyBoard();
			}
				break;			

			case NONE: {
				if(Session.isSMSOnlyApp) {
					ShowSendSMS(false);
				}
			}
				
				break;
				
			case MESSAGE:
				
				if(Session.isSMSOnlyApp) {
					
					if(!ViewContactActivity.isAnEmailAddress(ContactUserext)) {
						ShowSendSMS(false);
						
						break;
					}
				}
				
				ShowSendMessage(true);
				
				break;
				
			case TAKE_PICTURE:
								
				TakePicture();
				
				ShowSendMessage(false);								
				
				break;	
				
			case TAKE_VIDEO:
				
				CaptureVideo();
				
				ShowSendMessage(false);		
				
				break;
				
			case VOICEMAIL:
				RecordVoicemail(false);
				break;
				
			case GET_LOCATION:
				SendLocation(false);
				ShowSendMessage(true);
				break;

			case SELECT_PICTURE:
				SelectPicture();			
				ShowSendMessage(false);		
				break;
				
			case SELECT_VIDEO:
				SelectVideo();
				
				ShowSendMessage(false);
				
				break;	
				
			case SELECT_FILE:
				PickFile();
				
				ShowSendMessage(false);
				
				break;

			case SHARED_MESSAGE:
				if (extras != null && extras.containsKey("ARG_FILENAME")) {
					String sharedText = extras.getString("ARG_FILENAME");
					editTextMessage.setText(sharedText);
					ShowSendMessage(true);
				}
				
				break;

			case SHARED_FILE: {
				String filename = null;
				if (extras != null && extras.containsKey("ARG_FILENAME")) {
					filename = extras.getString("ARG_FILENAME");
				}
				HandleSharedFile(filename);
				ShowSendMessage(false);
			}

			default:
				
				if(Session.isSMSOnlyApp) {
					ShowSendSMS(false);
				}
				
				break;
		}
		
		ToggleOptionsMenu();
		ToggleOptionsMenu();
		HideSMSOnlyFeatures();
		
		// Watching starts here and stops in onPause. Observers that are null are simply skipped.
		if(fileObserver1 != null)
			fileObserver1.startWatching();
		
		if(fileObserver2 != null)
			fileObserver2.startWatching();
	}	
	
	public void SendCredit() {
		
		String externalDisplayNumber = Session.GetNameFromPhoneNumber(ContactUserext, true);
		
		AlertDialogEntryCreditTransfer alertDialogEntryCreditTransfer = new AlertDialogEntryCreditTransfer(this, "", Text_Send_Credit_To + externalDisplayNumber, ContactUserext);
		
		alertDialogEntryCreditTransfer.SetCanCancel(true);
		
		alertDialogEntryCreditTransfer.Show();
		
        // Forces the soft keyboard to toggle once the credit transfer dialog has been shown.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0) ;
	}
	
	public void SendMyPicture() {
		
		SelectSendMyPicture(false);
		
	}

	public void SendGroupPicture() {
		
		SelectSendMyPicture(true);
		
	}
	
	protected static AppDb appDb;
	protected static SQLiteDatabase sqlDb;
	
	public void ExportConversation() {
		
		appDb = AppDb.getInstance();
		
		sqlDb = appDb.getWritableDatabase();
		
		// Takes the first matching row. groupId stays -1 when no group row exists, so the message
		// query below then matches GroupID=-1.
		String getGroupId = "SELECT _id FROM Groups where Number=? or Number='00'";
		
        Cursor cursor = sqlDb.rawQuery(getGroupId, new String[] { String.valueOf(ContactUserext) });
        
        int groupId = -1;
        
        if( cursor != null && cursor.moveToFirst() )
        	groupId = cursor.getInt(0);
		
		// The LIKE '%%' pattern matches every message that is not NULL. Rows are ordered by _id,
		// oldest first.
		String sql = "SELECT * FROM " + "Messages" + " WHERE GroupID=" + groupId + " AND lower(" + "Message" + ") LIKE " + "lower(" + "'%" +  "" + "%')" + " ORDER BY " + "_id" + " ASC";		
		
				Cursor cursorExport = sqlDb.rawQuery(sql, null );
								
				int messageIndex = cursorExport.getColumnIndex("Message");
				cursorExport.getColumnIndex("Type");
				int directionIndex = cursorExport.getColumnIndex("Direction");
				int dateIndex = cursorExport.getColumnIndex("Data2");
				int dataIndex = cursorExport.getColumnIndex("Reference");
				
				int addressIndex = cursorExport.getColumnIndex("Reference2");				
											
				// Sized to the row count. Each row fills exactly one entry, in cursor order.
				String [] lines = new String[cursorExport.getCount()];				
				
				int i = 0;
				
				String contactName = "";
				
				if(isGroupMessage) {
					
					contactName = groupPrettyName;
					
				} else {
					
					contactName = Session.GetNameFromPhoneNumber(ContactUserext, false);	
				}
				
				boolean isEmail = ViewContactActivity.isAnEmailAddress(ContactUserext);
				
				while( cursorExport.moveToNext() ) {					
					String message = cursorExport.getString(messageIndex);
					int direction = cursorExport.getInt(directionIndex);
					String sentDate = cursorExport.getString(dateIndex);
					cursorExport.getString(dataIndex);
					String address = cursorExport.getString(addressIndex);
					
					// For email conversations, the address from Reference2 is appended below the
					// message body.
					if(isEmail)
						message = message + "\n\n" + address;
					
									
					String line = "";	
					
					// indents outgoing messages to the right
					String offsetFormat = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
									
					// Direction 0 or 2 is written under the sender's name. Any other value is
					// written as "Me" and indented with the tab run.
					if( direction == 0 || direction == 2  ) {
						
						String conversationName = "";
						
						if(isGroupMessage) {
							// In a group the sender is the row's address. Otherwise it is always
							// the conversation contact.
							conversationName = Session.GetNameFromPhoneNumber(address, false);
						}
						else {
							
							conversationName = Session.GetNameFromPhoneNumber(ContactUserext, false);
						}
												
						line += conversationName + "  [" + sentDate + "]" + "\n"
								     +  message + "\n";						

					} else {
					
						line += offsetFormat + "Me" + "  [" + sentDate + "]" + "\n" 
						     + offsetFormat +  message + "\n";
					}					
					lines[i] = line;					
					i++;
				}
				
				// The file is named after the contact or group name, for example "Anna.txt".
				FileSystem.WriteConversationToFile(contactName + ".txt", lines);			
				
				MainActivity.ShowToast(this,R.string.Text_Conversation_Saved);	
				
		
	}	
	
	public void ShowMenu(boolean show) {
		
		SetVisibility(linearLayoutFloatingMenu, show);
	}
	

	/**
	 * GONE rather than INVISIBLE, so a hidden view takes no layout space.
	 */
	protected void SetVisibility(View view, boolean show) {
		if(show)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);
	}
	
	
	/**
	 * The menu button is restored only for phone numbers. For email addresses it stays hidden, as
	 * set in onResume.
	 */
	protected void MinimiseSendOptions() {
		ShowMenu(false);
		if(ViewContactActivity.isNotAnEmailAddress(ContactUserext))
			buttonShowMenu.setVisibility(View.VISIBLE);
	}	
	
	protected void SetButtonIcon() {
			linearLayoutSendButton.setBackgroundResource(R.drawable.send);
	}
	
	protected static String DisplayDuration(int duration) {
		
		// For example 12 gives "12 secs". Zero or a negative value gives an empty string.
		return duration > 0 ? duration + " secs" : "" ;
	}
	
	@Override
	public void onPause() {
		
		IsHidden = true;
		justPaused  = true;		
		 
		String userext = ContactUserext;
		
		// Writes the normalised contact back into the intent, so the next onResume reopens this
		// same conversation.
		getIntent().putExtra("ARG_USEREXT", userext);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		
		Session.DeactivateBluetooth(audioManager);
		
		if(PhoneModel.ChangeVoIPProfile()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
				
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
		else
			Session.logMessage(logTag, "SensorManager was null when trying to unregister. The sensor still attached to disposed activity!");
		
		ResetTasks();
		
		SavedMessage = editTextMessage.getText().toString();  
		
		int unsent = GetUnsentMessagesCount();
		
		Session.UpdateChatUnsentMessages(ConversationId, unsent, checkBoxSendSMS.isChecked());
		
		if( messagesCursor != null && messagesCursor.isClosed() )
			messagesCursor.close();
		
		MainActivity.UpdateUnreadMessagesBadge();
		
		if(fileObserver1 != null)
			fileObserver1.stopWatching();
		if(fileObserver2 != null)
			fileObserver2.stopWatching();
			
		
		super.onPause();
	}	
	
}
