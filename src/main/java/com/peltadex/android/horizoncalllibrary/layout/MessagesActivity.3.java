package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import java.util.Date;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	private static final String logTag;

	protected static final String from = "";

	/**
	 * The single current instance, read by listeners and dialogs in this screen. It is static, so
	 * it stays set to whichever instance assigned it last.
	 */
	public static MessagesActivity activity;
	protected static ListView listViewMessages;
	protected static GridView gridViewStickers;
	protected static EditTextWithDelete editTextMessage;
	protected static EditTextWithDelete editSubjectMessage;
	protected static LinearLayout linearLayoutEditSubjectBorder;
	protected static LinearLayout linearLayoutEditSubjectDivider;
	protected static TextView textViewMessagesNumber;
	protected static TextView textViewTyping;
	protected static TextView textViewCharge;
	protected static ImageView imageViewMessageContact;
	protected static ImageView imageViewIconNotifications;
	protected static LinearLayout linearLayoutFloatingMenu;

	protected static LinearLayout linearLayoutOptionCall;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutOptionNotifications;
	protected static LinearLayout linearLayoutOptionSearch;
	protected static LinearLayout linearLayoutOptionSetBackground;
	protected static LinearLayout linearLayoutOptionRemoveBackground;
	protected static LinearLayout linearLayoutOptionDeleteMessages;

	public static LinearLayout linearLayoutGroupMenu;
	protected static PatchedExpandableListView expandableListGroupMembers;

	protected static TextView textViewOptionLoudspeaker;
	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;
	protected static ImageView imageViewIconLoudspeaker;
	protected static TextView textViewOptionNotifications;
	protected static Drawable drawableNotificationsOn;
	protected static Drawable drawableNotificationsOff;

	protected static TextView textViewSent;
	protected static Button buttonShowMenu;

	protected static Button buttonShowStickersMenu;
	protected static Button buttonStickerStore;

	protected static RelativeLayout relativeLayoutBack;
	protected static Button buttonBack;
	protected static EditText editTextFilter;
	protected static Button buttonClearSearch;
	protected static ImageButton imageButtonCall;
	protected static Button buttonMenu;
	protected static Button buttonGroupOptions;

	protected static Button buttonRefreshStatus;
	protected static TextView textViewLastSeen;

	protected static Button buttonInviteToGroup;
	protected static TextView textViewInviteToGroup;
	protected static Button buttonLeaveGroup;

	protected static EditText editTextFilterContact;
	protected static TextView textViewContactName;
	protected static TextView textViewContactNumber;
	protected static RelativeLayout relativeLayoutCheckContact;

	protected static LinearLayout linearLayoutSendBar;
	protected static LinearLayout linearLayoutSeenBar;
	protected static ScrollView scrollViewSendBar;
	protected static LinearLayout linearLayoutSendButton;

	protected static LinearLayout linearLayoutContactInfo;

	protected static FrameLayout frameLayoutBackground;
	protected static ImageView imageViewBackground;

	protected static AbbeyContactFilter abbeyContactFilter;

	protected static LinearLayout linearLayoutFilter;

	protected static LinearLayout linearLayoutMessages;

	protected static ScrollView linearLayoutMessagingOptions;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static LinearLayout linearLayoutOptionSendMyPicture;
	protected static LinearLayout linearLayoutOptionSendGroupPicture;
	protected static LinearLayout linearLayoutOptionGroupOptions;
	protected static LinearLayout linearLayoutOptionExportConversation;

	protected static ImageView imageViewSendPicture;
	protected static ImageView imageViewSendVideo;
	protected static TextView textViewSendAttachment;

	protected static LinearLayout linearLayoutSendSMS;
	protected static CheckBox checkBoxSendSMS;
	protected static TextView textViewSendSMSText;
	protected static TextView textViewSMSCount;

	protected static LinearLayout linearLayoutStickersMenu;
	protected static LinearLayout linearLayoutStickerTabs;

	protected static Drawable buttonShowStickers;
	protected static Drawable buttonHideStickers;
	protected static Drawable DrawableNoSticker;

	protected static String Text_Delete_Messages;
	protected static String Text_Delete_All_Messages;

	protected ImageButton buttonOptionMessage;
	protected ImageButton buttonOptionSMS;
	protected ImageButton buttonOptionVoicemail;
	protected ImageButton buttonOptionVideo;
	protected ImageButton buttonOptionCamera;
	protected ImageButton buttonOptionVideoGallery;
	protected ImageButton buttonOptionGallery;
	protected ImageButton buttonOptionLocation;
	protected ImageButton buttonOptionSendFile;

	protected static String constraint;
	public static boolean isGroupMessage;

	public static Bitmap defaultAvatar;

	public static String groupPrettyName;
	protected static String ContactUserext;
	/**
	 * The conversation whose unsent count is updated when the SMS checkbox changes.
	 */
	public static long ConversationId;

	/**
	 * Row id of a recording waiting to be auto-sent. -1 means there is none.
	 */
	protected static long newVoicemailRowId;
	protected static String newVoicemailFilename;
	/**
	 * Set by a long press on the voicemail button. It tells the release handler to send the
	 * finished recording.
	 */
	protected static boolean isAutoSend;

	/**
	 * Looks up every view of the messaging screen into the static fields and attaches all
	 * listeners. The view passed in must contain every id used here, and this must run before any
	 * listener below can fire, since the listeners read those static fields.
	 */
	@SuppressLint("NewApi")
	public void CreateView(View view) {
		linearLayoutOptionTransfer = (LinearLayout) view.findViewById(R.id.linearLayoutOptionTransfer);
		linearLayoutOptionSendMyPicture = (LinearLayout) view.findViewById(R.id.linearLayoutOptionSendMyPicture);
		linearLayoutOptionSendGroupPicture = (LinearLayout) view.findViewById(R.id.linearLayoutOptionSendGroupPicture);
		linearLayoutOptionGroupOptions = (LinearLayout) view.findViewById(R.id.linearLayoutOptionGroupOptions);
		linearLayoutOptionExportConversation = (LinearLayout) view.findViewById(R.id.linearLayoutOptionExportConversation);
		linearLayoutMessagingOptions = (ScrollView) view.findViewById(R.id.linearLayoutMessagingOptions);
		linearLayoutMessages = (LinearLayout) view.findViewById(R.id.linearLayoutMessages);
		linearLayoutGroupMenu = (LinearLayout) view.findViewById(R.id.linearLayoutGroupMenu);
		linearLayoutOptionNotifications = (LinearLayout) view.findViewById(R.id.linearLayoutOptionNotifications);
		expandableListGroupMembers = (PatchedExpandableListView) view.findViewById(R.id.expandableListGroupMembers);
		textViewContactName = (TextView) view.findViewById(R.id.textViewContactName);
		textViewTyping = (TextView) view.findViewById(R.id.textViewTyping);
		textViewContactNumber = (TextView) view.findViewById(R.id.textViewContactNumber);
		listViewMessages = (ListView) view.findViewById(R.id.listViewMessages);
		gridViewStickers = (GridView) view.findViewById(R.id.gridViewStickers);
		editTextMessage = (EditTextWithDelete) view.findViewById(R.id.editTextMessage);
		editSubjectMessage = (EditTextWithDelete) view.findViewById(R.id.editSubjectMessage);
		linearLayoutEditSubjectBorder = (LinearLayout) view.findViewById(R.id.linearLayoutEditSubjectBorder);
		textViewMessagesNumber = (TextView) view.findViewById(R.id.textViewMessagesNumber);
		textViewCharge = (TextView) view.findViewById(R.id.textViewCharge);
		imageViewMessageContact = (ImageView) view.findViewById(R.id.imageViewMessageContact);
		imageViewIconNotifications = (ImageView) view.findViewById(R.id.imageViewIconNotifications);

		linearLayoutOptionCall = (LinearLayout) view.findViewById(R.id.linearLayoutOptionCall);
		linearLayoutOptionAddContact = (LinearLayout) view.findViewById(R.id.linearLayoutOptionAddContact);
		linearLayoutOptionLoudspeaker = (LinearLayout) view.findViewById(R.id.linearLayoutOptionLoudspeaker);
		linearLayoutOptionSearch = (LinearLayout) view.findViewById(R.id.linearLayoutOptionSearch);
		linearLayoutOptionSetBackground = (LinearLayout) view.findViewById(R.id.linearLayoutOptionSetBackground);
		linearLayoutOptionRemoveBackground = (LinearLayout) view.findViewById(R.id.linearLayoutOptionRemoveBackground);
		linearLayoutOptionDeleteMessages = (LinearLayout) view.findViewById(R.id.linearLayoutOptionDeleteMessages);

		imageViewIconLoudspeaker = (ImageView) view.findViewById(R.id.imageViewIconLoudspeaker);
		textViewOptionLoudspeaker = (TextView) view.findViewById(R.id.textViewOptionLoudspeaker);
		textViewOptionNotifications = (TextView) view.findViewById(R.id.textViewOptionNotifications);

		// The rounded default avatar is decoded once and kept in a static field, so later screens
		// reuse the same bitmap instead of decoding it again.
		if (defaultAvatar == null) {
			defaultAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
		}
		imageViewMessageContact.setImageBitmap(defaultAvatar);
		
		frameLayoutBackground = (FrameLayout) view.findViewById(R.id.frameLayoutBackground);
		imageViewBackground = (ImageView) view.findViewById(R.id.imageViewBackground);

		textViewSent = (TextView) view.findViewById(R.id.textViewSent);
		buttonShowMenu = (Button) view.findViewById(R.id.buttonShowMenu);

		buttonShowStickersMenu = (Button) view.findViewById(R.id.buttonShowStickersMenu);
		buttonStickerStore = (Button) view.findViewById(R.id.buttonStickerStore);

		buttonGroupOptions = (Button) view.findViewById(R.id.buttonGroupOptions);

		relativeLayoutBack = (RelativeLayout) view.findViewById(R.id.relativeLayoutBack);
		buttonBack = (Button) view.findViewById(R.id.buttonBack);
		imageButtonCall = (ImageButton) view.findViewById(R.id.imageButtonCall);
		buttonMenu = (Button) view.findViewById(R.id.buttonMenu);
		buttonRefreshStatus = (Button) view.findViewById(R.id.buttonRefreshStatus);
		textViewLastSeen = (TextView) view.findViewById(R.id.textViewLastSeen);

		buttonInviteToGroup = (Button) view.findViewById(R.id.buttonInviteToGroup);
		textViewInviteToGroup = (TextView) view.findViewById(R.id.textViewInviteToGroup);
		buttonLeaveGroup = (Button) view.findViewById(R.id.buttonLeaveGroup);
		relativeLayoutCheckContact = (RelativeLayout) view.findViewById(R.id.relativeLayoutCheckContact);

		linearLayoutSendBar = (LinearLayout) view.findViewById(R.id.linearLayoutSendBar);
		linearLayoutSeenBar = (LinearLayout) view.findViewById(R.id.linearLayoutSeenBar);
		scrollViewSendBar = (ScrollView) view.findViewById(R.id.scrollViewSendBar);
		linearLayoutSendButton = (LinearLayout) view.findViewById(R.id.linearLayoutSendButton);

		linearLayoutContactInfo = (LinearLayout) view.findViewById(R.id.linearLayoutContactInfo);

		linearLayoutEditSubjectDivider = (LinearLayout) view.findViewById(R.id.linearLayoutEditSubjectDivider);

		abbeyContactFilter = (AbbeyContactFilter) view.findViewById(R.id.viewAbbeyContactFilter);
		editTextFilterContact = (EditText) view.findViewById(R.id.editTextFilterContact);

		imageViewSendPicture = (ImageView) view.findViewById(R.id.imageViewSendPicture);
		imageViewSendVideo = (ImageView) view.findViewById(R.id.imageViewSendVideo);
		textViewSendAttachment = (TextView) view.findViewById(R.id.textViewSendAttachment);

		linearLayoutFloatingMenu = (LinearLayout) view.findViewById(R.id.linearLayoutFloatingMenu);

		linearLayoutStickersMenu = (LinearLayout) view.findViewById(R.id.linearLayoutStickersMenu);
		linearLayoutStickerTabs = (LinearLayout) view.findViewById(R.id.linearLayoutStickerTabs);
		linearLayoutSendSMS = (LinearLayout) view.findViewById(R.id.linearLayoutSendSMS);
		checkBoxSendSMS = (CheckBox) view.findViewById(R.id.checkBoxSendSMS);
		textViewSendSMSText = (TextView) view.findViewById(R.id.textViewSendSMSText);
		textViewSMSCount = (TextView) view.findViewById(R.id.textViewSMSCount);

		buttonOptionMessage = (ImageButton) view.findViewById(R.id.buttonOptionMessage);
		buttonOptionSMS = (ImageButton) view.findViewById(R.id.buttonOptionSMS);
		buttonOptionVoicemail = (ImageButton) view.findViewById(R.id.buttonOptionVoicemail);
		buttonOptionCamera = (ImageButton) view.findViewById(R.id.buttonOptionCamera);
		buttonOptionVideo = (ImageButton) view.findViewById(R.id.buttonOptionVideo);
		buttonOptionGallery = (ImageButton) view.findViewById(R.id.buttonOptionGallery);
		buttonOptionVideoGallery = (ImageButton) view.findViewById(R.id.buttonOptionVideoGallery);
		buttonOptionLocation = (ImageButton) view.findViewById(R.id.buttonOptionLocation);
		buttonOptionSendFile = (ImageButton) view.findViewById(R.id.buttonOptionSendFile);

		// Sets the send button icon to match the current text, now that the option buttons have
		// been looked up.
		SetButtonIcon();

		//----SET EXPANABLELIST INDICATOR LOCATION----
		//----RETRIEVE THE WIDTH OF THE SCREEN IN PIXELS----
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		// Places the group list's expand indicator in a strip at the right edge of the screen.
		// Before JELLY_BEAN_MR2 the absolute setter is used, and the relative one from then on.
		// For example, on a 1080 px wide screen, if GetDipsFromPixel(15) gives 45 and
		// GetDipsFromPixel(0) gives 0, the bounds are 1035 to 1080.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			expandableListGroupMembers.setIndicatorBounds(width - GetDipsFromPixel((float)15), width - GetDipsFromPixel((float)0));
		} else {
			expandableListGroupMembers.setIndicatorBoundsRelative(width - GetDipsFromPixel((float)15), width - GetDipsFromPixel((float)0));
		}

		// The loading_group_members layout is the list's empty view, shown while the group member
		// list has no items.
		LayoutInflater layoutInflater = null;
		LinearLayout emptyView = null;
		layoutInflater = LayoutInflater.from(this);
		emptyView = (LinearLayout) layoutInflater.inflate(R.layout.loading_group_members, null);
		expandableListGroupMembers.setEmptyView(emptyView);

		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
		linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);

		linearLayoutOptionTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SendCredit();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionSendMyPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SendMyPicture();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionSendGroupPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SendGroupPicture();
				HideMessagingOptions();
			}
		});

		// Group options only open for group chats. The options panel is hidden either way.
		linearLayoutOptionGroupOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (GroupTextMessage.IsGroupMessage(ContactUserext)) {
					buttonGroupOptions.performClick();
				}
				HideMessagingOptions();
			}
		});

		linearLayoutOptionExportConversation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ExportConversation();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CallContact(ContactUserext);
				HideMessagingOptions();
			}
		});

		linearLayoutOptionAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SaveContact();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionLoudspeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToggleLoudspeaker();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToggleNotifications();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ToggleShowSearch();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionSetBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The list is made transparent so the chosen background image behind it can show
				// through.
				listViewMessages.setBackgroundColor(Color.TRANSPARENT);
				SetBackground();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionRemoveBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removing the background restores a white list and clears the image view as well
				// as the stored background.
				listViewMessages.setBackgroundColor(Color.WHITE);
				ClearBackground();
				
				imageViewBackground.setImageBitmap(null);
				HideMessagingOptions();
			}
		});

		linearLayoutOptionDeleteMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialogDelete ad = new AlertDialogDelete(activity, Text_Delete_Messages, Text_Delete_All_Messages);
				ad.Show();
				HideMessagingOptions();
			}
		});

		// Each option row recolours itself while pressed. Returning false leaves the event to the
		// view, so the row's click listener still fires.
		linearLayoutOptionCall.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		linearLayoutOptionAddContact.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		linearLayoutOptionLoudspeaker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		linearLayoutOptionNotifications.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});

		linearLayoutOptionSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});
		
		linearLayoutOptionSetBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});
		
		linearLayoutOptionRemoveBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});
		
		linearLayoutOptionDeleteMessages.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				OptionPressChangeColour(view, event);
				return false;
			}
		});


		// Toggling the options menu also closes the group menu if it is open. performClick on the
		// group options button toggles it, so it is only called while the group menu is visible.
		buttonMenu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				ToggleOptionsMenu();
				if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE){
					buttonGroupOptions.performClick();
				}
			}
		});
		
		// Always consumes the long press, so the normal click, which toggles the options menu,
		// does not also fire. Non-group chats just swallow it.
		buttonMenu.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (GroupTextMessage.IsGroupMessage(ContactUserext)) {
					buttonGroupOptions.performClick();
					HideMessagingOptions();
				}
				return true;
			}
		});

		imageViewMessageContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// For one-to-one chats, starts a registration check for the contact. If the
				// cleaned userext still does not parse as a long, for example when it is empty,
				// the NumberFormatException is logged and nothing else happens.
				try {
					if (!isGroupMessage) {
						String formattedUserext = Session.RemoveInvalidLongDigits(ContactUserext);
						Long userextLong = Long.valueOf(formattedUserext);
						MessagesActivityCheckIfRegisteredTask checkIsRegistered = new MessagesActivityCheckIfRegisteredTask(userextLong);
						checkIsRegistered.Execute();
					}
				}
				catch (NumberFormatException ex) {
					Session.logMessage(logTag, "Userext was not a valid number", ex);
				}
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BackPressed();
			}
		});

		imageButtonCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CallContact(ContactUserext);
			}
		});

		relativeLayoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BackPressed();
			}
		});

		buttonInviteToGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InviteToGroup();
			}
		});

		textViewInviteToGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InviteToGroup();
			}
		});
		
		buttonLeaveGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The leave-group dialog gets an empty string as its second text.
				AlertDialogConfirmCancelLeaveGroup alert = new AlertDialogConfirmCancelLeaveGroup(MessagesActivity.activity, AppStrings.Text_Leave_Group, "");
				alert.Show();
			}
		});

		buttonShowStickersMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stickers are populated on every tap, but the sticker menu only toggles when no
				// call is in progress.
				PopulateStickers();
				if (!Session.IsCallInProgress()) {
					if (linearLayoutStickersMenu.getVisibility() == View.VISIBLE){
						ShowStickersMenu(false);
					} else {
						ShowStickersMenu(true);
					}
				}
			}
		});

		buttonShowMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Session.IsCallInProgress()) {
					if (linearLayoutFloatingMenu.getVisibility() == View.VISIBLE){
						ShowFloatingMenu(false);
					} else {
						ShowFloatingMenu(true);
					}
				}
			}
		});

		buttonStickerStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Session.IsCallInProgress()) {
					ShowStickersMenu(false);
					Intent intent = new Intent(view.getContext(), StickerStoreActivity.class);
					activity.startActivity(intent);
				}
			}
		});

		// Toggles the group members panel. Closing it also hides the messaging options and drops
		// the list adapter.
		buttonGroupOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE){
					linearLayoutGroupMenu.setVisibility(View.GONE);
					linearLayoutMessagingOptions.setVisibility(View.GONE);
					expandableListGroupMembers.setAdapter((ExpandableListAdapter) null);
				} else {
					// Opening the panel starts a membership check only when no permission string
					// is stored for the group name. GetContactUserext must then parse as a long,
					// or Long.valueOf throws NumberFormatException.
					String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
					if (Strings.isNullOrEmpty(permissionString)) {
						GroupMembershipsCheckerTask checker = new GroupMembershipsCheckerTask(activity, Long.valueOf(GetContactUserext()),
								groupPrettyName);
						checker.Execute();
					}
					GetGroupMembers(buttonInviteToGroup, textViewInviteToGroup);
					linearLayoutGroupMenu.setVisibility(View.VISIBLE);
				}
			}
		});

		// Done on the keyboard closes the search bar. Returning false lets the default editor
		// action still run.
		editTextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ToggleShowSearch();
				}
				return false;
			}
		});

		editTextFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				Filter();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		editTextMessage.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			// Throttle state for typing notices, kept per watcher. It starts at the time the
			// watcher is created, so the first notice can only go out on an edit made strictly
			// after that moment.
			private long nextTypingMessage = new Date().getTime();
			private static final long MIN_TYPING_INTERVAL = 6000L;

			public void afterTextChanged(Editable s) {
				if (checkBoxSendSMS.isChecked()) {
					SetSMSCount();
				}
				SetButtonIcon();
				// The first edit ever turns typing and seen notices on and marks the setting as
				// set. After that, this block never runs again, so a later change to the
				// preference by the user is not overwritten here.
				if (!Preferences.getBoolean(Preference.SendTypingAndSeenSet)) {
					Preferences.setBoolean(Preference.SendTypingAndSeen, true);
					Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
				}
				long now = new Date().getTime();
				// Typing notices need all of these: the app is not SMS-only, the preference is on,
				// the can-send flag is set, and the userext does not start with "009991". The
				// notice also needs non-empty text, the interval to have passed, and a userext
				// that is not an email address.
				if (!Session.isSMSOnlyApp && Preferences.getBoolean(Preference.SendTypingAndSeen) && isCanSendTyping() && !ContactUserext.startsWith("009991"))
				{
					String message = editTextMessage.getText().toString();
					if (Strings.isNotNullAndNotEmpty(message) &&
							now > nextTypingMessage && ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
						// Pushes the next allowed notice 6000 ms ahead. For example, a notice sent
						// at 10,000 ms sets the next one to 16,000 ms, and further keystrokes
						// before then send nothing.
						nextTypingMessage = now + MIN_TYPING_INTERVAL;
						UploadTypingOrSeen(true, Strings.isNotNullAndNotEmpty(groupPrettyName));

						// Clears the can-send flag after each notice, so another notice needs both
						// the interval to pass and the flag to be set again.
						setCanSendTyping(false);
					}
				}
			}
		});

		editTextFilterContact.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Every change to the contact filter becomes the new userext, and the conversation
			// list is repopulated straight away.
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				String newUserext = text.toString();
				SetContactUserext(newUserext);
				
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);
			}
			public void afterTextChanged(Editable s) {
			}
		});

		buttonClearSearch = (Button) view.findViewById(R.id.buttonClearSearch);
		buttonClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editTextFilter.setText("");
			}
		});

		// Toggling SMS reports the current unsent count for this conversation together with the
		// new SMS state.
		checkBoxSendSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int unsent = GetUnsentMessagesCount();
				Session.UpdateChatUnsentMessages(ConversationId, unsent, isChecked);
			}
		});

		// A second watcher on the message field. It repeats the SMS count and button icon update
		// that the first watcher also does.
		editTextMessage.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				if (checkBoxSendSMS.isChecked()) {
					SetSMSCount();
				}
				SetButtonIcon();
			}
		});

		editTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					HideMessagingOptions();
				}
			}
		});
		
		// Every touch event on the send area is consumed and calls SendMessage, unless the userext
		// is exactly "00".
		linearLayoutSendButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!ContactUserext.equals("00")) {
					SendMessage();
				}
				return true;
			}
		});

		// Recording with auto-send starts only when CancelCurrentOnTouch reports nothing was
		// cancelled, and not during a call. The return value is true whenever nothing was
		// cancelled, even if a call blocked the recording.
		buttonOptionVoicemail.setOnLongClickListener(new View.OnLongClickListener () {
			
			@Override
			public boolean onLongClick(View v) {
				boolean handled = false;
				if (!CancelCurrentOnTouch()) {
					handled = true;
					if (!Session.IsCallInProgress()) {
						
						HideMessagingOptions();
						
						RecordVoicemail(true);
						isAutoSend = true;
					}
				}
				return handled;
			}
		});
		
		// Press and release of the voicemail button. Each press clears isAutoSend first, so a
		// leftover auto-send flag from an earlier long press cannot send a recording on a plain
		// tap. On press, the result of CancelCurrentOnTouch decides whether the event is consumed;
		// when it is consumed, the view never sees the press, so the long click cannot start a
		// recording.
		buttonOptionVoicemail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	boolean handled = true;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	isAutoSend = false;
                	handled = CancelCurrentOnTouch();
                break;
                
                case MotionEvent.ACTION_UP:
                	
                	if (isAutoSend) {
                		// A null filename or a row id of -1 means no recording is waiting. Both
                		// are reset after sending, so a second release cannot send the same
                		// recording again.
                		if (newVoicemailFilename != null && newVoicemailRowId != -1 ) {
                			MinimiseSendOptions();

                			CancelCurrentOnTouch();
                			SendVoicemail(newVoicemailRowId);
                			newVoicemailFilename = null;
                			newVoicemailRowId = -1;
                			handled = true;
                		}
                	}
                	break;
                }
                return handled;
            }
        });

		buttonOptionMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MinimiseSendOptions();
				ShowKeyboard();
				ShowSendMessage(true);
			}
		});


		buttonOptionSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MinimiseSendOptions();
				ShowKeyboard();
				ShowSendSMSWithKeyBoard();
			}
		});

		buttonOptionVoicemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MinimiseSendOptions();
				RecordVoicemail(false);
			}
		});

		buttonOptionCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TakePicture();
				MinimiseSendOptions();
				ShowSendMessage(false);
			}
		});

		buttonOptionVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CaptureVideo();
				MinimiseSendOptions();
				ShowSendMessage(false);
			}
		});

		buttonOptionGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SelectPicture();
				ShowSendMessage(false);
				MinimiseSendOptions();
			}
		});

		buttonOptionVideoGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SelectVideo();
				ShowSendMessage(false);
				MinimiseSendOptions();
			}
		});

		buttonOptionLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SendLocation(true);
				ShowSendMessage(true);
				MinimiseSendOptions();
			}
		});

		buttonOptionSendFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PickFile();
				ShowSendMessage(false);
				MinimiseSendOptions();
			}
		});
		
		imageViewSendPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearUploadImage();
			}
		});
		
		imageViewSendVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearUploadVideo();
			}
		});
		
		textViewSendAttachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearUploadFile();
			}
		});

		// Tapping the contact header calls the contact only in one-to-one chats, and only when the
		// userext is not an email address.
		linearLayoutContactInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!GroupTextMessage.IsGroupMessage(ContactUserext)) {
					if (ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
						CallContact(ContactUserext);
					}
				}
			}
		});
		
		//------LOAD RESOURCES------
		DrawableNoSticker = getResources().getDrawable(R.drawable.no_sticker);
		
		drawableLoudspeakerOn = getResources().getDrawable(R.drawable.messaging_loudspeaker_on);
		drawableLoudspeakerOff = getResources().getDrawable(R.drawable.messaging_loudspeaker_off);
		
		drawableNotificationsOn = getResources().getDrawable(R.drawable.notification_on);
		drawableNotificationsOff = getResources().getDrawable(R.drawable.notification_off);
		
		buttonShowStickers = getResources().getDrawable(R.layout.button_show_stickers);
		buttonHideStickers = getResources().getDrawable(R.layout.button_hide_stickers);
	}

}
