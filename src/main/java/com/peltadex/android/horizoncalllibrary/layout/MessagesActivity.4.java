package com.peltadex.android.horizoncalllibrary.layout;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask
	{
		protected boolean sendNow = false;

		public MessagingFetchCoordinatesTask(MessagesActivity messagesActivity, boolean sendNow)
		{
			super(messagesActivity);
			this.sendNow = sendNow;
		}

		@Override
		protected void onPostExecute(Integer success)
		{
			Cancel();
			// Result codes: -1 means GPS is off, 1 means coordinates were fetched, 0 means they
			// could not be fetched. Any other value shows nothing and sends nothing.
			if (success == -1)
			{
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information, AppStrings.Text_Turn_On_GPS);
			} else if (success == 1)
			{
				// sendNow is passed on unchanged from the call to SendLocation.
				UploadGPSMessage(latitude, longitude, zoom, Label, sendNow);
			} else if (success == 0)
			{
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}
		}
	}

	private static final String logTag;

	protected static String MENU_ITEM_CALL;
	protected static String MENU_ITEM_ADD_TO_CONTACTS;
	protected static String MENU_ITEM_SEARCH;
	protected static String MENU_ITEM_SET_BACKGROUND;
	protected static String MENU_ITEM_CLEAR_MESSAGES;

	protected static String Text_Select_Picture;
	protected static String Text_Select_Video;

	protected static String ContactUserext;

	public static String groupId;
	public static String groupPrettyName;

	// Controls
	protected static ImageButton imageButtonCall;
	protected static ImageView imageViewMessageContact;
	protected static EditTextWithDelete editTextMessage;
	protected static TextView textViewLastSeen;
	protected static TextView textViewTyping;
	protected static TextView textViewSMSCount;
	protected static Button buttonShowStickersMenu;

	protected static LinearLayout linearLayoutFilter;
	protected static EditText editTextFilter;

	protected static LinearLayout linearLayoutFloatingMenu;
	protected static LinearLayout linearLayoutStickersMenu;

	// Message Options
	protected static ScrollView linearLayoutMessagingOptions;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionCall;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutEditSubjectDivider;
	protected static LinearLayout linearLayoutOptionSendMyPicture;
	protected static LinearLayout linearLayoutOptionSendGroupPicture;
	protected static LinearLayout linearLayoutOptionGroupOptions;
	protected static LinearLayout linearLayoutOptionExportConversation;
	public static LinearLayout linearLayoutGroupMenu;

	String newImageSaveFileName = null;

	protected static AppDb appDb;
	protected static SQLiteDatabase sqlDb;

	protected static final Handler messageHandler;

	protected void ShowStickersMenu(boolean show)
	{
		// Only one of the stickers menu and the floating menu is open at a time. Each hides the
		// other by calling it with false, and the false branch makes no call back, so there is no
		// recursion.
		if (show)
		{
			linearLayoutStickersMenu.setVisibility(View.VISIBLE);
			HideKeyboard();
			HideMessagingOptions();
			ShowFloatingMenu(false);
			buttonShowStickersMenu.setBackgroundResource(R.layout.button_hide_stickers);
		} else
		{
			linearLayoutStickersMenu.setVisibility(View.GONE);
			buttonShowStickersMenu.setBackgroundResource(R.layout.button_show_stickers);
		}
	}

	protected void ShowFloatingMenu(boolean show)
	{
		if (show)
		{
			linearLayoutFloatingMenu.setVisibility(View.VISIBLE);
			HideKeyboard();
			HideMessagingOptions();
			ShowStickersMenu(false);
		} else
		{
			linearLayoutFloatingMenu.setVisibility(View.GONE);
		}
	}

	protected void ToggleNotifications()
	{
		// The setting is kept per conversation; for extension 123 the key is
		// "NotificationsEnabled123".
		String preferenceString = "NotificationsEnabled" + ContactUserext;
		boolean currentNotifications = Preferences.getBoolean(preferenceString);
		// The icon is set from the new value rather than read back from preferences.
		Preferences.setBoolean(preferenceString, !currentNotifications);
		SetNotificationsIcon(!currentNotifications);
	}

	protected void SetNotificationsStatus()
	{
		String preferenceString = "NotificationsEnabled" + ContactUserext;
		boolean currentNotifications = Preferences.getBoolean(preferenceString);
		SetNotificationsIcon(currentNotifications);
	}

	public static void ClearBackground()
	{
		final String userExt = MessagesActivity.ContactUserext;
		long conversationID = Session.GetConversationId(userExt);
		Cursor messageCursor = null;

		try
		{
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();

			String existingAdrOrExt = "";
			if (ViewContactActivity.isAnEmailAddress(userExt))
			{
				existingAdrOrExt = MessagesActivity.ContactUserext;
			} else
			{
				existingAdrOrExt = ServerHub.callDetails.CompleteInboundPhoneNumber(userExt);
			}

			// The conversation's style is found through its Chats row. The Style row is deleted by
			// that id; the Chats row itself is not changed here.
			String counterText = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + conversationID;
			messageCursor = sqlDb.rawQuery(counterText, null);
			if ((messageCursor != null) && (messageCursor.moveToFirst()))
			{
				int styleId = messageCursor.getInt(0);
				String deleteText = "DELETE FROM Style WHERE Style._id=" + styleId;
				sqlDb.execSQL(deleteText);
			} else
			{
				// No Chats row for this conversation means nothing is deleted.
				Session.logMessage(logTag, "This conversation has no style.");
			}

		} catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		} finally
		{
			// The cursor is closed on every path, including a failed query.
			if ((messageCursor != null) && (!messageCursor.isClosed()))
			{
				messageCursor.close();
			}
		}
	}

	protected void ShowSendSMSWithKeyBoard()
	{
		ShowSendSMS(true);
		// The keyboard is shown and focus requested only when the message box does not already
		// have focus.
		if (!editTextMessage.hasFocus())
		{
			ShowKeyboard();
			editTextMessage.requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Opening the options menu toggles the in-screen options panel instead of adding menu
		// items.
		ToggleOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		int viewId = v.getId();
		if (viewId == R.id.linearLayoutContactInfo)
		{
			String[] menuItems = new String[] { MENU_ITEM_CALL, MENU_ITEM_ADD_TO_CONTACTS, MENU_ITEM_SEARCH, MENU_ITEM_CLEAR_MESSAGES };
			int menuItemIndex = 0;
			for (int i = 0; i < menuItems.length; i++)
			{
				String menuItem = menuItems[i];
				// Each item's id and order equal its position in menuItems, from 0 to 3.
				// MENU_ITEM_SET_BACKGROUND is not in this list.
				menu.add(0, menuItemIndex, menuItemIndex, menuItem);
				menuItemIndex++;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getTitle() == MENU_ITEM_CALL)
		{
			CallContact(ContactUserext);
		} else if (item.getTitle() == MENU_ITEM_ADD_TO_CONTACTS)
		{
			SaveContact();
		} else if (item.getTitle() == MENU_ITEM_SEARCH)
		{
			ToggleShowSearch();
		} else if (item.getTitle() == MENU_ITEM_SET_BACKGROUND)
		{
			SetBackground();
		} else if (item.getTitle() == MENU_ITEM_CLEAR_MESSAGES)
		{
			ClearMessages();
		} else
		{
			// Returning false leaves the selection to other handlers.
			return false;
		}
		return true;
	}

	protected static boolean IsMessagingOptionsVisible()
	{
		return (linearLayoutMessagingOptions.getVisibility() == ScrollView.VISIBLE);
	}

	protected void ShowMessagingOptions()
	{
		linearLayoutMessagingOptions.setVisibility(ScrollView.VISIBLE);
		// The divider starts hidden on every open; only the email address branch shows it again.
		linearLayoutEditSubjectDivider.setVisibility(LinearLayout.GONE);
		// Extensions with this prefix get only the loudspeaker option, and the call button is
		// hidden.
		if (ContactUserext.startsWith("009991"))
		{
			linearLayoutOptionGroupOptions.setVisibility(LinearLayout.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.GONE);
			linearLayoutOptionSendMyPicture.setVisibility(LinearLayout.GONE);
			linearLayoutOptionAddContact.setVisibility(LinearLayout.GONE);
			linearLayoutOptionCall.setVisibility(LinearLayout.GONE);
			imageButtonCall.setVisibility(LinearLayout.GONE);
			linearLayoutOptionTransfer.setVisibility(LinearLayout.GONE);
			linearLayoutOptionLoudspeaker.setVisibility(LinearLayout.VISIBLE);
			linearLayoutOptionExportConversation.setVisibility(LinearLayout.GONE);
		} else if (ViewContactActivity.isAnEmailAddress(ContactUserext))
		{
			linearLayoutOptionGroupOptions.setVisibility(LinearLayout.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.GONE);
			linearLayoutOptionSendMyPicture.setVisibility(LinearLayout.GONE);
			linearLayoutOptionAddContact.setVisibility(LinearLayout.GONE);
			linearLayoutOptionCall.setVisibility(LinearLayout.GONE);
			imageButtonCall.setVisibility(LinearLayout.GONE);
			linearLayoutOptionTransfer.setVisibility(LinearLayout.GONE);
			linearLayoutEditSubjectDivider.setVisibility(LinearLayout.VISIBLE);
			linearLayoutOptionLoudspeaker.setVisibility(LinearLayout.GONE);
			linearLayoutOptionExportConversation.setVisibility(LinearLayout.VISIBLE);
		} else if (!GroupTextMessage.IsGroupMessage(ContactUserext))
		{
			linearLayoutOptionGroupOptions.setVisibility(LinearLayout.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.GONE);
			linearLayoutOptionAddContact.setVisibility(LinearLayout.VISIBLE);
			linearLayoutOptionCall.setVisibility(LinearLayout.GONE);
			imageButtonCall.setVisibility(LinearLayout.VISIBLE);
			linearLayoutOptionLoudspeaker.setVisibility(LinearLayout.VISIBLE);
			linearLayoutOptionExportConversation.setVisibility(LinearLayout.VISIBLE);
		} else
		{
			// Permission test to un-hide the send group picture option
			String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
			// With no permission string or no parsed map, the send group picture option keeps
			// whatever visibility it already had.
			if (Strings.isNotNullAndNotEmpty(permissionString))
			{
				Map<Long, Integer> permissions = GroupAdminSubInstruction.mapFromUserPermissions(permissionString);
				if (permissions != null)
				{
					try
					{
						List<String> userDIDs = NodeUserInfo.GetUserDIDList();
						// the user's own extension is checked along with the DIDs
						String underlyingUserExt = String.valueOf(Preferences.getLong(Preference.UserExt));
						// The user's own extension is appended to the list returned here, and any
						// entry may grant the option.
						userDIDs.add(underlyingUserExt);

						for (String userDID : userDIDs)
						{
							try
							{
								// An entry that is not numeric, or has no key in the map, throws
								// here; the catch hides the option and the loop moves on to the
								// next entry.
								long me = Long.valueOf(userDID).longValue();
								int myPermissions = permissions.get(me).intValue();
								// The first privileged entry shows the option and stops the loop.
								// A later unprivileged entry therefore cannot hide it again.
								if (RouteCategory.isPriviliged(myPermissions))
								{
									linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.VISIBLE);
									break;
								} else
								{
									linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.GONE);
								}
							} catch (Exception ex)
							{
								linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.GONE);
							}
						}
					} catch (Exception ex)
					{
						linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.GONE);
					}
				}
			}

			linearLayoutOptionExportConversation.setVisibility(LinearLayout.VISIBLE);

			linearLayoutOptionGroupOptions.setVisibility(LinearLayout.VISIBLE);
			if (Preferences.getBoolean(Preference.ConferencingEnabled))
			{
				linearLayoutOptionAddContact.setVisibility(LinearLayout.VISIBLE);
				linearLayoutOptionCall.setVisibility(LinearLayout.GONE);
				imageButtonCall.setVisibility(LinearLayout.VISIBLE);
			} else
			{
				linearLayoutOptionAddContact.setVisibility(LinearLayout.GONE);
				linearLayoutOptionCall.setVisibility(LinearLayout.GONE);
				imageButtonCall.setVisibility(LinearLayout.GONE);
			}
		}
		// This runs after the per-type branches so SMS-only mode hides these options whatever a
		// branch chose. Keep it after them.
		if (Session.isSMSOnlyApp)
		{
			linearLayoutOptionSendMyPicture.setVisibility(LinearLayout.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(LinearLayout.GONE);
			linearLayoutOptionTransfer.setVisibility(LinearLayout.GONE);
			linearLayoutOptionLoudspeaker.setVisibility(LinearLayout.GONE);
			textViewLastSeen.setVisibility(LinearLayout.GONE);
			textViewTyping.setVisibility(LinearLayout.GONE);
		}

		String preferenceString = "NotificationsEnabled" + ContactUserext;
		boolean currentNotifications = Preferences.getBoolean(preferenceString);
		SetNotificationsIcon(currentNotifications);

		HideKeyboard();
	}

	protected static void HideMessagingOptions()
	{
		linearLayoutMessagingOptions.setVisibility(ScrollView.GONE);
	}

	public void ToggleOptionsMenu()
	{
		if (IsMessagingOptionsVisible())
		{
			HideMessagingOptions();
		} else
		{
			ShowMessagingOptions();
		}
	}

	public void SetSMSCount()
	{
		String text = editTextMessage.getText().toString();
		SmsManager smsManager = SmsManager.getDefault();
		// The count shows characters and SMS parts; 170 plain GSM characters show "170 (2)",
		// because one part holds at most 160.
		ArrayList<String> parts = smsManager.divideMessage(text);
		int numParts = parts.size();
		textViewSMSCount.setText(text.length() + " (" + numParts + ")");
	}

	public static void ShowGroupMenu(boolean show)
	{
		// The group menu may not be set up yet, so a null layout is skipped.
		if (linearLayoutGroupMenu != null)
		{
			if (show)
			{
				linearLayoutGroupMenu.setVisibility(LinearLayout.VISIBLE);
			} else
			{
				linearLayoutGroupMenu.setVisibility(LinearLayout.GONE);
			}
		}
	}

	public boolean ToggleShowSearch()
	{
		boolean bringUpFilterMessages = false;
		// This returns true only when the filter bar is opened; closing it also clears the filter
		// text.
		if (linearLayoutFilter.getVisibility() == LinearLayout.GONE)
		{
			linearLayoutFilter.setVisibility(LinearLayout.VISIBLE);
			linearLayoutFilter.requestFocus();
			linearLayoutFloatingMenu.setVisibility(LinearLayout.GONE);
			bringUpFilterMessages = true;
			ShowKeyboard();
		} else
		{
			linearLayoutFilter.setVisibility(LinearLayout.GONE);
			editTextFilter.setText("");
		}
		return bringUpFilterMessages;
	}

	public static void Filter()
	{
		try
		{
			// Filter is static and may run before the controls exist, so a null filter box is
			// skipped.
			if (editTextFilter != null)
			{
				// Message.obtain only builds the message and does not queue it, so removeMessages
				// drops just the earlier pending filters. The result is a debounce: only the last
				// text typed within 333 ms reaches the handler as what 30001.
				final Message message = Message.obtain(messageHandler, 30001, editTextFilter.getText().toString());
				messageHandler.removeMessages(30001);
				messageHandler.sendMessageDelayed(message, 333);
			}
		} catch (RuntimeException ex)
		{
			Session.logMessage(logTag, "Tried to filter the text and alter the view on a non-UI thread!", ex);
		} catch (Exception ex)
		{
			Session.logMessage(logTag, "Not the exception I was looking for...", ex);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	protected void InviteToGroup()
	{
		AlertDialogEntryInviteToGroup inviteToGroupDialog = new AlertDialogEntryInviteToGroup(this, "", AppStrings.Text_Add_To_Group);
		inviteToGroupDialog.Show();
		ShowGroupMenu(false);
		ShowKeyboard();
	}

	public void CallContact(String receiverNumber)
	{
		// A call starts only when no credit alert was shown and no country code prompt was needed.
		if (!MainActivity.AlertNoCredit(this, null, receiverNumber))
		{
			if (!PromptForCountryCode(receiverNumber))
			{
				MainActivity.CreateCall(this, receiverNumber, true);
			}
		}
	}

	public static void SaveContact(String contactUserExt, Activity callingActivity)
	{
		// The contact cache is marked changed and cleared before the insert screen is known to
		// open, so this happens even when nothing can handle the intent.
		Session.contactsChanged = true;

		Session.ClearContactIdCache();

		String cleanedNumber = contactUserExt;
		// Numbers already starting with "+" or "00" are kept as they are; "441234" becomes
		// "+441234" and "0044..." is unchanged.
		if (!(cleanedNumber.startsWith("+") || cleanedNumber.startsWith("00")))
		{
			cleanedNumber = "+" + cleanedNumber;
		}

		Intent saveIntent = new Intent(Intent.ACTION_INSERT);
		saveIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		saveIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cleanedNumber);

		// The contacts screen is started only when an activity can handle the intent; otherwise
		// the call does nothing.
		if (MainActivity.CanHandleIntent(saveIntent))
		{
			callingActivity.startActivityForResult(saveIntent, Session.PICK_CONTACT_CODE);
		}
	}

	public void SaveContact()
	{
		SaveContact(ServerHub.callDetails.ApplyDiallingRules(ContactUserext), this);
	}

	public static void SetMessageProfilePicture(Bitmap messageProfilePicture)
	{
		imageViewMessageContact.setImageBitmap(messageProfilePicture);
	}

	public void SetBackground()
	{
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Store values between instances here
		Preferences.setString(Preference.ContactUserext, MessagesActivity.ContactUserext);

		if (MainActivity.CanHandleIntent(pickIntent))
		{
			// Always show the chooser (if there are multiple options available)
			startActivityForResult(Intent.createChooser(pickIntent, AppStrings.Text_Choose_Background), 11007);
		}
	}

	public void ClearMessages()
	{
		try
		{
			// This local groupId is the conversation id from Session and shadows the static
			// groupId field.
			long groupId = Session.GetConversationId(MessagesActivity.ContactUserext);
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();

			String deleteSQL = "DELETE FROM Messages WHERE GroupID=" + groupId;
			sqlDb.execSQL(deleteSQL);

			// Unread text and voicemail counters are set to 0 because the messages they counted
			// are gone.
			Session.UpdateChatNewTextMessages(groupId, 0);
			Session.UpdateChatNewVoicemails(groupId, 0);
			UpdateScreen();
		} catch (Exception ex)
		{
			Session.logMessage("Session", "DeleteChatFromDb Exception", ex);
		}
	}

	public static boolean IsIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what an
		// implicit startActivity needs.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean available = list.size() > 0;
		return available;
	}

	protected void TakePicture()
	{
		newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
		// A null filename is logged, but the capture intent is still built and started.
		if (newImageSaveFileName == null)
		{
			Session.logMessage(logTag, "null filename when creating file name!");
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), newImageSaveFileName)));

		// Store values between instances here
		Preferences.setString(Preference.ContactUserext, MessagesActivity.ContactUserext);

		if (MainActivity.CanHandleIntent(takePictureIntent))
		{
			// 11001 is the request code for a camera capture; 11002 is for a picked picture, 11005
			// for a video, 11007 for a background.
			startActivityForResult(takePictureIntent, 11001);
		}
	}

	protected void SelectPicture()
	{
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Store values between instances here
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(pickIntent))
		{
			// Always show the chooser (if there are multiple options available)
			startActivityForResult(Intent.createChooser(pickIntent, Text_Select_Picture), 11002);
		}
	}

	protected void SelectSendMyPicture(boolean isGroup)
	{
		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Store values between instances here
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(pickIntent))
		{
			// Always show the chooser (if there are multiple options available)
			startActivityForResult(Intent.createChooser(pickIntent, (isGroup ? AppStrings.Text_Send_Group_Picture : AppStrings.Text_Send_My_Picture)), isGroup ? 11009
					: 11008);
		}
	}

	protected void SelectVideo()
	{
		Intent pickIntent = new Intent();
		pickIntent.setType("video/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Store values between instances here
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(pickIntent))
		{
			// Always show the chooser (if there are multiple options available)
			startActivityForResult(Intent.createChooser(pickIntent, Text_Select_Video), 11005);
		}
	}

	public static boolean CheckArrayFitsInMemory(long byteArrayLength)
	{
		// returns true if an array of the given size fits in memory alongside
		// the native heap already allocated, leaving some headroom

		long currentMemory = Debug.getNativeHeapAllocatedSize();
		/* headroom of 10% of the max memory, at least 4Mb */
		long fiftyPercentOldHeap = (long) Math.max(0x400000,
				(Runtime.getRuntime().maxMemory() * 0.10));
		// A request for 100 MB with 20 MB native allocated and 256 MB max gives 145.6 MB, which
		// fits; the comparison is strict, so an exact match returns false.
		long totalSizeCalculation = currentMemory + byteArrayLength
				+ fiftyPercentOldHeap;
		if ((totalSizeCalculation) < Runtime.getRuntime().maxMemory())
		{
			return true;
		}
		return false;
	}

	protected void SendLocation(boolean sendNow)
	{
		MessagingFetchCoordinatesTask getLocationTask = new MessagingFetchCoordinatesTask(this, sendNow);
		getLocationTask.Execute();
	}

}
