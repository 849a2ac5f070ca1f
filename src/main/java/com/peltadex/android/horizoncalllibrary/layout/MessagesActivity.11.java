package com.peltadex.android.horizoncalllibrary.layout;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MessagesActivity extends HorizonActivity implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SensorEventListener {

	protected static String ContactUserext;
	public static long ConversationId;
	protected static AbstractUploader<Void, String, Integer> uploader;
	public static String groupId;
	protected static List<GroupMember> groupMembers;
	protected static GroupMembersAdapter groupMembersAdapter;
	public static boolean isGroupMessage;
	protected static Button buttonGroupOptions;
	public static String groupPrettyName;

	/** Menu Strings */
	protected static String Menu_Add_Edit_Contact;

	/** Message options */
	protected static String Text_Copy_Text;
	protected static String Text_Delete;
	protected static String Text_Forward;
	protected static String Text_Please_Wait;
	/**
	 * The adapter's menu handlers reach the activity through this static field, so it must be set
	 * before any menu option is clicked.
	 */
	public static MessagesActivity activity;

	protected static int ColourBlack;

	private final static String logTag;

	public static class MessagesAdapter extends CursorAdapter implements
			Filterable {
		protected MessagesActivity activity = null;

		Button buttonLoudspeaker;
		ImageView imageViewContact;
		TextView textViewMessage;
		TextView textViewDeliveryStatus;
		TextView textViewDetails;

		LinearLayout linearLayoutSendMessage;
		LinearLayout linearLayoutPlayMessage;
		ProgressBar progressBarSending;
		ProgressBar progressBarPlayback;
		TextView textViewPlayTime;
		ImageButton imageButtonPicture;
		ImageView imageViewLocation;
		ImageView imageViewAttachment;

		protected boolean isMediaType = false;

		VideoView videoViewVideo;
		MediaController mediaControllerVideo;
		LinearLayout linearLayoutMessage;
		LinearLayout linearLayoutInfo;

		protected AlertDialogMenuMessaging alertDialogMenuMessaging;

		protected LayoutInflater inflater = null;
		protected int animationTime = 300;

		private static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";

		protected static Bitmap profilePicture = null;

		protected static final Spannable.Factory SpannableFactory = Spannable.Factory
				.getInstance();

		protected static int colourWhite;
		protected static int colourBlack;
		protected static int colourTabConversations;

		/**
		 * The colours are static, so each new adapter overwrites them for every instance.
		 */
		public MessagesAdapter(MessagesActivity activity, Cursor c) {
			super(activity, c, 0);
			this.activity = activity;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			colourBlack = activity.getResources().getColor(R.color.Black);
			colourWhite = activity.getResources().getColor(R.color.White);
			colourTabConversations = activity.getResources().getColor(
					R.color.TabConversations);
		}

		protected static class AlertDialogMenuMessaging extends AlertDialogMenu {

			public AlertDialogMenuMessaging(Activity activity, String message,
					ArrayList<ButtonMenuItem> buttonMenuItems) {
				super(activity, message, buttonMenuItems);
			}
		}

		public void SetSenderPicture(Bitmap picture) {
			imageViewContact.setImageBitmap(picture);
		}

		@Override
		public View newView(Context c, Cursor cur, ViewGroup viewGroup) {
			// getView is overridden and draws rows itself, so CursorAdapter never uses this.
			return null;
		}

		@Override
		public void bindView(View v, Context c, Cursor cursor) {
			// No parent is available here, so DrawView receives null.
			DrawView(cursor, v, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Moves the shared cursor to the row before drawing. Any other user of this cursor
			// sees the new position.
			Cursor c = super.getCursor();
			c.moveToPosition(position);
			return DrawView(c, convertView, parent);
		}

		/**
		 * The text is only wrapped in a Spannable; no spans are added.
		 */
		public Spannable GetSmiledText(Context context, CharSequence text) {
			Spannable spannable = SpannableFactory.newSpannable(text);
			return spannable;
		}

		protected void ShowMessageOptions(final long id, final String message,
				final boolean isNew, final int type, final int direction,
				final String numberAsString) {
			ArrayList<ButtonMenuItem> buttonMenuItems = new ArrayList<ButtonMenuItem>();

			final ButtonMenuItem optionAddEditContact = new ButtonMenuItem(
					activity, Menu_Add_Edit_Contact);
			final ButtonMenuItem optionNewMessage = new ButtonMenuItem(
					activity, AppStrings.Menu_New_Message);
			final ButtonMenuItem optionRecallMessage = new ButtonMenuItem(
					activity, AppStrings.Menu_Recall_Message);
			final ButtonMenuItem optionForward = new ButtonMenuItem(activity,
					Text_Forward);
			final ButtonMenuItem optionDelete = new ButtonMenuItem(activity,
					Text_Delete);
			final ButtonMenuItem optionCopyText = new ButtonMenuItem(activity,
					Text_Copy_Text);

			int width = (int) activity.getResources().getDimension(
					R.dimen.MenuButtonWidth);
			int height = (int) activity.getResources().getDimension(
					R.dimen.MenuButtonHeight);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, height);
			params.setMargins(0, 3, 0, 0);

			optionAddEditContact.setLayoutParams(params);
			optionNewMessage.setLayoutParams(params);
			optionRecallMessage.setLayoutParams(params);
			optionForward.setLayoutParams(params);
			optionDelete.setLayoutParams(params);
			optionCopyText.setLayoutParams(params);

			optionCopyText.setText(Text_Copy_Text);

			optionForward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					close();
					ForwardMessage(message);
					alertDialogMenuMessaging.Cancel();
				}
			});

			// The add/edit handler is attached only when the number parses as a long after
			// ReplaceInvalidDigits. Otherwise the option can still be listed but does nothing when
			// clicked.
			if (Strings.isNotNullAndNotEmpty(numberAsString)) {
				try {
					final long userExt = Long.parseLong(Session
							.ReplaceInvalidDigits(numberAsString));
					optionAddEditContact
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									SaveContact(String.valueOf(userExt),
											MessagesActivity.activity);
									alertDialogMenuMessaging.Cancel();
								}
							});
				} catch (NumberFormatException ex) {
				}
			}

			optionDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeleteMessage(id, isNew, type);
					alertDialogMenuMessaging.Cancel();
				}
			});

			optionCopyText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CopyMessageText(message);
					alertDialogMenuMessaging.Cancel();
				}
			});

			optionNewMessage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The current activity is finished before the new message screen is opened.
					MessagesActivity.activity.finish();
					// A leading "+" is added only when missing. For example, "4412" becomes
					// "+4412" and "+4412" is left as is.
					String number = numberAsString.startsWith("+") ? numberAsString
							: "+" + numberAsString;
					MainActivity.ShowMessageActivity(number, StartType.MESSAGE, null, null);
					alertDialogMenuMessaging.Cancel();
				}
			});

			optionRecallMessage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					long messageId = Session.GetMessageIdFromRowId((int) id);
					// The recall is flagged as a group recall whenever groupPrettyName is
					// non-empty.
					MessagesActivity.activity.UploadRecallMessage(messageId, Strings.isNotNullAndNotEmpty(groupPrettyName));
					alertDialogMenuMessaging.Cancel();
				}

			});

			if (type != DataMessageSegmentType.Text.getProtocolValue()
					&& type == DataMessageSegmentType.Sms.getProtocolValue()) {
			}

			// Delete is always the first entry. The rest are added in this order only when their
			// conditions hold.
			buttonMenuItems.add(optionDelete);

			if (isGroupMessage && direction == 0) {
				buttonMenuItems.add(optionNewMessage);
			}

			// Recall is offered only for direction 1 and when ContactUserext is not an email
			// address.
			if (direction == 1 && ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
				buttonMenuItems.add(optionRecallMessage);
			}

			if (Strings.isNotNullAndNotEmpty(groupPrettyName))
				buttonMenuItems.add(optionAddEditContact);

			// Copy is offered only for Sms and Text types.
			if (type == DataMessageSegmentType.Sms.getProtocolValue() || type == DataMessageSegmentType.Text.getProtocolValue())
				buttonMenuItems.add(optionCopyText);

			alertDialogMenuMessaging = new AlertDialogMenuMessaging(activity,
					"", buttonMenuItems);
			alertDialogMenuMessaging.Show();
		}

		protected void ForwardMessage(String message) {
			MainActivity.ShowMessageActivity("", StartType.SHARED_MESSAGE, message, null);

		}

		protected void DeleteMessage(long id, boolean isNew, int type) {
			// Adverts are also removed from the advert store before the message row is deleted.
			if (type == DataMessageSegmentType.Advert.getProtocolValue()) {
				Session.DeleteAdvertFromDb(id);
			}

			// The unread count drops by one, and the screen refreshes, only when the row was
			// actually deleted and the message was still new.
			if (Session.DeleteMessageFromDb(id)) {
				if (isNew) {
					Session.UpdateChatNewVoicemails(
							MessagesActivity.ConversationId, -1);
				}
				MessagesActivity.UpdateScreen();
			}
		}

		protected void CopyMessageText(String message) {
			ClipboardManager clipboardManager = (ClipboardManager) Session
					.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText(message);
		}

	}
	public class AlertDialogEntryInviteToGroup extends AlertDialogEntry {

		protected AbbeyContactFilter abbeyContactFilter;

		public AlertDialogEntryInviteToGroup(Activity activity, String title,
				String message) {
			super(activity, title, message);

			abbeyContactFilter = (AbbeyContactFilter) view
					.findViewById(R.id.viewAbbeyContactFilter);
			abbeyContactFilter.setVisibility(View.VISIBLE);
			abbeyContactFilter.SetTextColour(ColourBlack);
		}

		@Override
		protected int GetLayout() {
			return R.layout.abbey_dialog_group_invite;
		}

		@Override
		public void Confirm() {

			String number = abbeyContactFilter.GetText();

			// With empty input the dialog stays open and nothing is sent.
			if (!Strings.isNullOrEmpty(number)) {
				AddMember(number);
				HideKeyboard();
				super.Confirm();
			}
		}

		@Override
		public void Cancel() {
			// The keyboard is hidden before the base class cancels.
			HideKeyboard();
			super.Cancel();
		}

		protected void ShowKeyboard() {
			InputMethodManager imm = (InputMethodManager) MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.toggleSoftInputFromWindow(abbeyContactFilter.getApplicationWindowToken(),InputMethodManager.SHOW_FORCED, 0);
		}

		protected void HideKeyboard() {
			InputMethodManager imm = (InputMethodManager) MessagesActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(abbeyContactFilter.getWindowToken(), 0);
		}

		/**
		 * future.get() blocks the calling thread until the request finishes, so this runs
		 * synchronously despite the executor.
		 */
		protected void AddMember(String number) {

			try {
				List<Long> list = new ArrayList<Long>();
				String userExt = ServerHub.callDetails.ApplyDiallingRules(number);
				// If ApplyDiallingRules returns a non-numeric string, this throws and the outer
				// catch logs it; no request is sent.
				list.add(Long.valueOf(userExt));
				final GroupAdminNodeRequest createGroup = new GroupAdminNodeRequest(
						GroupAdminSubInstruction.AddMember, groupId, list);

				ExecutorService executor = Executors.newSingleThreadExecutor();

				Callable<GroupAdminNodeRequest> callable = new Callable<GroupAdminNodeRequest>() {
					private final GroupAdminNodeRequest request = createGroup;

					@Override
					public GroupAdminNodeRequest call() throws Exception {
						try {
							// Any exception from SendRequest becomes NodeStatus.Error, which skips
							// the local write and upload below.
							request.setStatus(request.SendRequest());
						} catch (Exception e) {
							request.setStatus(NodeStatus.Error);
						}
						return request;
					}
				};

				Future<?> future = executor.submit(callable);

				GroupAdminNodeRequest addMemberResult = (GroupAdminNodeRequest) future
						.get();

				NodeStatus status = addMemberResult.getStatus();

				// OK, KeepOpen and CloseSocket all count as a successful add.
				if (status == NodeStatus.OK
						|| status == NodeStatus.KeepOpen
						|| status == NodeStatus.CloseSocket) {
					String now = Convert.GetGMTString(Calendar.getInstance());
					// The same token goes into the stored message and the uploader.
					long token = DataMessageId.createToken();
					IDbMessage dbMessage = new GroupTextMessage(addMemberResult.getGroupId(),
							1, String.format(
									AppStrings.Text_Added_To_Group, Session
											.GetNameFromPhoneNumber(userExt, true)),
							DataMessageSegmentType.GroupDetails.getProtocolValue(),
							now, now, 255, true, "", "", token, 0L, false);

					long id = Session.WriteMessageToDb(dbMessage,
							groupPrettyName,
							GroupAdminSubInstruction.userPermissionsFromMap(
									addMemberResult.getUserPermissions()
									));

					Map<Long, Integer> additionalUserPermissions
					= addMemberResult.getUserPermissions();

					GroupStatusDataMessageUploader uploader = new
							GroupStatusDataMessageUploader (
							MessagesActivity.activity,
							id,
							dbMessage,
							token,
							Preferences.getLong(Preference.UserExt),
							GroupAdminSubInstruction.AddMember,
							additionalUserPermissions);

					// The returned group id must be numeric, or this throws into the outer catch
					// after the message has already been written.
					uploader.setGroupId(Long.valueOf(addMemberResult.getGroupId()));
					uploader.setPrettyName(groupPrettyName);
					uploader.Execute();

					Session.logMessage(logTag, "Member Added: " + addMemberResult.toString());
				}

			} catch (Exception ex) {
				Session.logMessage(logTag, "Error getting group members.", ex);
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected class AlertDialogConfirmCancelLeaveGroup extends
			AlertDialogConfirmCancel {

		/**
		 * Runs on the main looper, so the member scan and adapter removal happen on the UI thread
		 * after Confirm has returned. msg.obj must be the ProgressDialog that Confirm created,
		 * because it is dismissed here.
		 */
		final Handler removeHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				ShowGroupMenu(false);
				//only remove self
				List<Long> userList = new ArrayList<Long>();
				userList.add(Long.valueOf(Preferences.getLong(Preference.UserExt)));

				long userID = 0;
				long myID = Preferences.getLong(Preference.UserExt);
				boolean found = false;
				boolean ismyUserOwner = false;
				boolean myUserfound = false;

				// Stops once it has both the first member who is not the current user and the
				// current user's own entry. With an empty member list, userID stays 0 and
				// ismyUserOwner stays false. Every GetNumber value scanned must parse as a long.
				for (int i = 0; i < groupMembers.size(); i++){


					// Long compared with long unboxes, so this compares numbers rather than object
					// identity.
					if(!found && Long.valueOf(groupMembers.get(i).GetNumber()) != myID)
					{
						userID = Long.valueOf(groupMembers.get(i).GetNumber());
						found = true;
					}
					if(!myUserfound && (Long.valueOf(groupMembers.get(i).GetNumber()) == myID))
					{
						ismyUserOwner = (Boolean) groupMembers.get(i).IsOwner();
						myUserfound = true;
					}

					if(found && myUserfound){
						break;
					}
				}
				// Only the current user is in userList. The other member found above and the owner
				// flag go along with it, but removal is skipped when no adapter is set.
				if (groupMembersAdapter != null)
					groupMembersAdapter.Remove(userList, groupId, ismyUserOwner, userID);
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
			}
		};

		public AlertDialogConfirmCancelLeaveGroup(Activity parent, String title
				, String message) {
			super(parent, title, message);
			this.SetCanCancel(true);
		}

		@Override
		public void Confirm() {

			// The group options button is clicked first, before the progress dialog is shown and
			// the activity is closed.
			buttonGroupOptions.performClick();

			final ProgressDialog dialog = ProgressDialog.show(MessagesActivity.activity, "",
					Text_Please_Wait);
			dialog.setCancelable(true);
			final Message msg = Message.obtain();
			msg.obj = dialog;
			// The removal work is posted as a message rather than called directly, so
			// super.Confirm and close run before it.
			removeHandler.sendMessage(msg);
			super.Confirm();
			MessagesActivity.close();
		}

	}
}
