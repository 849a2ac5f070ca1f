/*
 * Runs the conversation screen for one contact, group or email address: it lists the stored
 * messages, sends text, SMS, pictures, videos, files, stickers, locations and voicemails, and
 * shows typing, seen and last-seen state. Nearly all view references and conversation state sit in
 * static fields. Static helpers such as PopulateList, UploadMessage and UpdateScreen, the static
 * nested MessagesAdapter and the background tasks all work through those fields and through the
 * static activity field set in onCreate. onCreate binds the views in CreateView before anything
 * else runs. onResume normalises ContactUserext, rebuilds the list and consumes the one-shot start
 * type, and onPause saves the draft and writes the userext back into the intent. Most send paths
 * first write a row to the message database, refresh the list and then hand the row id to an
 * uploader task; the adapter redraws each row from the Messages cursor by its direction, type and
 * status columns.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractWeakReferenceAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.CheckIfRegisteredTask_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.asynctask.InviteUserTask;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.V2_SMSUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntry;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMessageInvite;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.notifications.BaseNotification;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.GroupMemberStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;
import com.peltadex.android.horizoncalllibrary.stickers.ReadOneTask;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.stickers.StickerSet;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.FileUtils;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ConfigureView;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutAnimationProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the messaging screen. It takes Cursor results through loader callbacks and receives
 * sensor events, with the sensor held in proximitySensor.
 *
 * Conversation screen for one contact or one group. Recipient, group and view state live in static
 * fields, so they are shared by every instance of this activity.
 *
 * Conversation screen for one contact, group or email address. Most state is held in static
 * fields, so it is shared by every instance and survives between onPause and the next onResume.
 *
 * Conversation screen. Most view and database state is static, so PopulateList and FormatDate can
 * run without an instance, and a new instance replaces the state of the previous one.
 *
 * The conversation screen keeps its views and sending state in static fields that every instance
 * shares. It uses the proximity sensor to blank the screen during voicemail playback.
 *
 * Conversation state is kept in static fields. It is shared by every instance and read directly by
 * the static nested adapter.
 */
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		SensorEventListener {

    /**
     * Receives the path that SetUploadPicture's delayed worker posts, and does the decode on the
     * main looper because the ImageView may only be touched there. The bundle key "path" must
     * match the key the worker puts. The preview is capped at MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH,
     * and the path is stored as the view's tag so UploadPicture can find the file when the message
     * is sent.
     */
    final Handler imagePreviewHandler = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		//gets the path from the bundle and decodes the image
    		Session.logMessage(logTag, "Thread starting to set image view preview");
    		final String path = msg.getData().getString("path");
    		final Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(path, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH);
    		
    		imageViewSendPicture.setVisibility(View.VISIBLE);
    		imageViewSendPicture.setImageBitmap(bitmap);
    		// The tag, not the bitmap, marks a pending upload: UploadPicture returns early while
    		// it is null, and ClearUploadImage sets it back to null after sending.
    		imageViewSendPicture.setTag(path);
    		Session.logMessage(logTag, "Thread set image view preview");
    	}
    };
    
    /**
     * Main-looper counterpart for video. It reads the same "path" bundle key, makes a MINI_KIND
     * thumbnail and scales it to a 220 by 220 square, so any aspect ratio is stretched to fit. The
     * tag again carries the path that UploadVideo reads.
     */
    final Handler videoPreviewHandler = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		//gets the path from the bundle and creates a video thumbnail
    		String path = msg.getData().getString("path");
    		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    		imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, false));
    		imageViewSendVideo.setVisibility(View.VISIBLE);
    		imageViewSendVideo.setTag(path);
    	}
    };
    
    /**
     * Userext of a conversation that has no chosen recipient yet. The same literal "00" is tested
     * directly in SetContactUserext, IsAnonymousConversation and the send-button touch listener.
     */
    protected static final String ANONYMOUS_CONVERSATION = "00";
    /**
     * Largest row-picture width in pixels. DrawView and BitmapLoaderTask use the same value, 320,
     * as a literal when they halve images and decode pictures.
     */
    protected static final int MAX_IMAGE_PIXEL_WIDTH = 320;
    /**
     * Width in pixels of the send-bar previews built by imagePreviewHandler and
     * videoPreviewHandler. SetUploadVideo and the gallery-picture branch of onActivityResult pass
     * the same 220 as a literal.
     */
    protected static final int MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH = 220;
    
    //the following are language variables
	//Translatable!
	protected static String Text_Delete;
	/**
	 * These translatable strings stay null until onCreate loads them from resources. They are
	 * static so the static MessagesAdapter, its dialogs and the static helpers can read them
	 * without an activity reference, and each new instance loads them again.
	 */
	protected static String Text_Undelivered;
	protected static String Text_Send_Credit_To;
	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Turn_Loudspeaker_Off;
	protected static String Text_Image;
	protected static String Text_Video;
	protected static String Text_Units;
	protected static String Text_No_Reply;
	// Strings
	protected static String Text_Please_Wait;
	protected static String Text_Delete_All_Messages;
	protected static String Text_Delete_Message;
	protected static String Text_Delete_Messages;
	protected static String Error_Not_Found;
	protected static String Text_Cancel;
	
	protected static String Text_Hint_SMS;
	
	/** Message options */
	protected static String Text_Copy_Text;
	protected static String Text_Forward;
	protected static String Menu_Messaging_Disable_Notifications;
	protected static String Menu_Messaging_Enable_Notifications;
	protected static String Text_Select_Picture;
	protected static String Text_Select_Video;
	protected static String Text_Select_File;
	protected static String Text_Screenshot_Taken;
	/**
	 * PopulateTextWith100Bytes puts PreString, PreString2, PreString3 and PreString4, joined in
	 * that order, into the message box.
	 */
	public static String PreString;
	/** Menu Strings */
	protected static String Menu_Add_Edit_Contact;
	public static String PreString2;
	public static String PreString3;
	public static String PreString4;
	
	/**
	 * Loaded in CreateView and swapped onto imageViewIconNotifications by SetNotificationsIcon,
	 * which picks one from the per-contact NotificationsEnabled preference.
	 */
	protected static Drawable drawableNotificationsOn;
	protected static Drawable drawableNotificationsOff;
	//non-Translatable
	protected static Bitmap appIcon;
	/**
	 * Colour ints resolved from resources in onCreate. ColourLightGrey tints the message box when
	 * a picker returns, ColourWhite and ColourLightBlue mark the app-message and SMS modes of the
	 * send bar, and ColourOrange colours the status of a recalled message.
	 */
	protected static int ColourOrange;
	protected static int ColourBlack;
	protected static int ColourLightGrey;
	// Colours
	protected static int ColourWhite;
	protected static int ColourBlue;
	protected static int ColourStatusGreen;
	protected static int ColourStatusGreyDark;
	protected static int ColourStatusGrey;
	protected static int ColourStatusGreenDark;
	protected static int ColourLightBlue;
	
	/**
	 * Rounded default picture shared by every instance and by the MessagesAdapter rows.
	 * CreateView, onResume and DrawView each build it only while it is still null, so it is made
	 * once per process.
	 */
	public static Bitmap defaultAvatar;
	protected static Bitmap defaultGroupAvatar;
	/**
	 * Rebuilt by DisplayGroupMembers each time a member list arrives; the leave-group handler
	 * calls its Remove method.
	 */
	protected static GroupMembersAdapter groupMembersAdapter;
	protected static LinearLayout linearLayoutSeenBar;
	protected static LinearLayout linearLayoutStickerTabs;
	protected static Drawable buttonShowStickers;
	protected static Drawable buttonHideStickers;
	protected static GridView gridViewStickers;
	protected static PatchedExpandableListView expandableListGroupMembers;
	/**
	 * Non-empty only while a group conversation is open: onResume copies it from the contact name
	 * label for groups and clears it for everything else. Several branches test it rather than
	 * isGroupMessage, among them the typing notice, recall, the add-contact menu entry and
	 * SetGroupMembers.
	 */
	public static String groupPrettyName;
	/**
	 * Group number as text without its leading "00", or "-1" for direct conversations; set in
	 * onResume. The upload code turns it into a long with Long.valueOf, and AddMember sends it
	 * with the group admin request.
	 */
	public static String groupId;
	/**
	 * True from onPause until the next onResume.
	 */
	public static boolean IsHidden;
	protected static Drawable DrawableNoSticker;
	protected static EditText editTextFilterContact;
	
	//vars
	protected static AppDb db;
	// A reference to itself for use in async tasks when it runs on a different thread
	/**
	 * The single current instance, read by listeners and dialogs in this screen. It is static, so
	 * it stays set to whichever instance assigned it last.
	 *
	 * Holds the most recently created instance, set in onCreate.
	 *
	 * The adapter's menu handlers reach the activity through this static field, so it must be set
	 * before any menu option is clicked.
	 */
	public static MessagesActivity activity;
	/**
	 * Last filter text, initially empty. messageHandler stores each new search here, and every
	 * later PopulateList call passes it again, so a refresh after a send keeps the list filtered.
	 * An empty string becomes the pattern "%%", which matches every non-null message.
	 */
	protected static String constraint = "";
	/**
	 * One-shot action for the next onResume, set by SetStartType. GetAndResetStartType hands it
	 * out once and then puts MESSAGE back.
	 */
	protected static StartType startType;
	/**
	 * Draft text saved by onPause and put back into the message box by onResume, except when it
	 * equals Text_No_Reply, the text onResume itself writes into read-only conversations.
	 */
	protected static String SavedMessage;
	
	
	/**
	 * Text that UploadMessage returned on the last SendMessage; it is empty when nothing was
	 * typed. ShowMessageSendAsSms reveals its send-as-SMS button only when this is null or
	 * whitespace.
	 */
	private String lastSentText;

	/**
	 * Context-menu titles. onContextItemSelected matches the chosen item against them with ==, so
	 * a match needs the very same String object, not only equal text.
	 */
	protected static String MENU_ITEM_CALL;
	protected static String MENU_ITEM_ADD_TO_CONTACTS;
	protected static String MENU_ITEM_EDIT_CONTACT;
	protected static String MENU_ITEM_SEARCH;
	protected static String MENU_ITEM_LOUDSPEAKER;
	protected static String MENU_ITEM_SET_BACKGROUND;
	protected static String MENU_ITEM_CLEAR_MESSAGES;
	
	//views
	protected static EditTextWithDelete editTextMessage;
	protected static EditTextWithDelete editSubjectMessage;
	// Controls
	protected static ImageButton imageButtonCall;
	protected static ListView listViewMessages;
	protected static LinearLayout linearLayoutContactInfo;
	protected static LinearLayout linearLayoutOptionAddContact;
	protected static LinearLayout linearLayoutOptionSearch;
	protected static LinearLayout linearLayoutOptionLoudspeaker;
	protected static LinearLayout linearLayoutOptionSetBackground;
	protected static LinearLayout linearLayoutOptionCall;
	protected static LinearLayout linearLayoutOptionDeleteMessages;
	protected static LinearLayout linearLayoutOptionExportConversation;
	protected static LinearLayout linearLayoutOptionGroupOptions;
	protected static LinearLayout linearLayoutOptionNotifications;
	protected static LinearLayout linearLayoutOptionSendMyPicture;
	protected static LinearLayout linearLayoutOptionSendGroupPicture;
	protected static LinearLayout linearLayoutOptionRemoveBackground;
	
	//buttons
	protected ImageButton buttonOptionMessage;
	protected ImageButton buttonOptionCamera;
	protected ImageButton buttonOptionVideo;
	protected ImageButton buttonOptionVideoGallery;
	protected ImageButton buttonOptionGallery;
	protected ImageButton buttonOptionLocation;
	protected ImageButton buttonOptionVoicemail;
	protected ImageButton buttonOptionSMS;
	protected ImageButton buttonOptionSendFile;
	protected static Button buttonShowMenu;
	protected static Button buttonShowStickersMenu;
	protected static Button buttonRefreshStatus;
	protected static Button buttonGroupOptions;
	protected static Button buttonStickerStore;
	protected static Button buttonClearSearch;
	protected static Button buttonLeaveGroup;
	protected static Button buttonDownloadMessage;
	protected static Button buttonInviteToGroup;
	protected static Button buttonBack;
	protected static Button buttonMenu;
	
	protected static LinearLayout linearLayoutSendBar;
	public static LinearLayout linearLayoutGroupMenu;
	// Message Options
	protected static ScrollView linearLayoutMessagingOptions;
	protected static LinearLayout linearLayoutFloatingMenu;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static LinearLayout linearLayoutSendButton;
	protected static ScrollView scrollViewSendBar;
	protected static LinearLayout linearLayoutMessages;
	protected static LinearLayout linearLayoutStickersMenu;
	protected static LinearLayout linearLayoutFilter;
	protected static EditText editTextFilter;
	protected static ImageView imageViewMessageContact;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static ImageView imageViewSendPicture;
	protected static RelativeLayout relativeLayoutBack;
	
	protected static ImageView imageViewBackground;
	protected static FrameLayout frameLayoutBackground;
	
	protected static ImageView imageViewSendVideo;
	
	protected static ImageView imageViewIconNotifications;
	
	protected static LinearLayout linearLayoutSendSMS;
	
	protected static LinearLayout linearLayoutEditSubjectDivider;
	protected static LinearLayout linearLayoutEditSubjectBorder;
	
	protected static CheckBox checkBoxSendSMS;
	
	protected static TextView textViewMessagesNumber;
	protected static TextView textViewOptionLoudspeaker;
	protected static TextView textViewOptionNotifications;
	protected static ImageView imageViewIconLoudspeaker;
	protected static AudioManager audioManager;
	protected static TextView textViewLastSeen;
	protected static TextView textViewSent;
	protected static TextView textViewCharge;
	protected static TextView textViewContactName;
	protected static TextView textViewContactNumber;
	protected static TextView textViewTyping;
	protected static TextView textViewInviteToGroup;
	protected static TextView textViewSMSCount;
	protected static TextView textViewSendSMSText;
	/** Picking **/
	protected static TextView textViewSendAttachment;
	
	/**
	 * Replaced on every PopulateList call that finds the conversation: the new adapter wraps the
	 * new messagesCursor, and the previous cursor is closed once the new adapter is in place.
	 */
	protected static MessagesAdapter messagesAdapter;
	protected static StickersAdapter stickersAdapter;
	protected static Cursor messagesCursor;
	protected static Cursor stickersCursor;
	private static final String logTag;

	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;
	
	/**
	 * Set in onResume from GroupTextMessage.IsGroupMessage. Every upload method branches on it,
	 * building a GroupTextMessage with the numeric group id and pretty name for groups, or a
	 * DbMessage for a direct conversation.
	 */
	public static boolean isGroupMessage;
	protected static List<GroupMember> groupMembers;
	/**
	 * The Groups table _id of the open conversation, set by PopulateList. It selects the Messages
	 * rows counted by GetUnsentMessagesCount and keys the unread and voicemail counters; it keeps
	 * its old value when no Groups row is found.
	 */
	public static long ConversationId;
	/**
	 * Push-to-talk flag: the voicemail button's long press sets it, ACTION_DOWN clears it, and
	 * ACTION_UP sends the recording only while it is set.
	 */
	protected static boolean isAutoSend;
	protected static String ContactUserext;
	protected static AbbeyContactFilter abbeyContactFilter;
	/**
	 * Set by onPause. The next ShowSendMessage then skips opening the keyboard once and clears the
	 * flag.
	 */
	private static boolean justPaused;
	protected static AppDb appDb;
	protected static SQLiteDatabase sqlDb;
	public static int unplayedVoicemails;
	public static int newTextMessages;
	/**
	 * The current voicemail playback task, set by PlayVoicemail. CancelCurrentOnTouch and
	 * ResetTasks stop it, and onSensorChanged blanks the screen only while it runs.
	 */
	protected static VoicemailPlayerMessaging player;
	/**
	 * Row id and file name of the recording in progress. RecordVoicemail sets the file name; after
	 * a push-to-talk send the touch listener resets them to -1 and null, so a second ACTION_UP
	 * sends nothing.
	 */
	protected static long newVoicemailRowId;
	protected static String newVoicemailFilename;
	protected static boolean isPopupShown;
	protected static final String ScreenshotDir;
	
	/**
	 * Screenshot-folder watchers, created in MonitorScreenshotFolder only when their folder
	 * exists. onResume starts and onPause stops them, so screenshots are reported only while this
	 * screen is showing.
	 */
	protected static FileObserver fileObserver1;
	protected static FileObserver fileObserver2;
	
	public static final String ARG_FILENAME = "ARG_FILENAME";
	
	protected static final String from = "";
	protected static final SimpleDateFormat longFormat;
	protected static final SimpleDateFormat shortFormat;
	
	/**
	 * Uploader built by the last UploadMessage call. The Runnable that UploadMessage posts reads
	 * this field when it runs, not when it is posted.
	 */
	protected static AbstractUploader<Void, String, Integer> uploader;
	
	protected static final Handler messageHandler;
	public static final Handler typingHandler;
	public static final Handler seenHandler;
	
	static public final String ARG_MESSAGE = "ARG_MESSAGE";
	
	static public final String ARG_SEARCH_STRING = "ARG_SEARCH_STRING";
	
	/**
	 * ARG_USEREXT is read by onResume and written back by onPause into the activity's own intent,
	 * so a resumed instance reopens the same conversation.
	 */
	static public final String ARG_USEREXT = "ARG_USEREXT";
	static protected final String SAVE_USEREXT = "SAVE_USEREXT";
	static protected final String SAVE_FILENAME = "SAVE_FILENAME";
	
	protected static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	
    /**
     * Name of the file the camera is asked to write, generated in TakePicture. onSaveInstanceState
     * stores it under SAVE_FILENAME and onCreate restores it, so a camera result that arrives
     * after the activity was recreated still finds the picture.
     */
    String newImageSaveFileName = null;
	/**
	 * Request codes for startActivityForResult. The start calls and onActivityResult write the
	 * matching numbers 11001 to 11009 out literally instead of using these names.
	 */
	protected static final int ACTION_TAKE_PICTURE = 11001;
	protected static final int ACTION_SELECT_PICTURE = 11002;	
	protected static final int ACTION_GET_MAP_LOCATION = 11003;
	protected static final int ACTION_TAKE_VIDEO = 11004;
	protected static final int ACTION_SELECT_VIDEO = 11005;
	protected static final int ACTION_PICK_FILE = 11006;
	protected static final int ACTION_SELECT_BACKGROUND = 11007;
	protected static final int ACTION_SEND_MY_PICTURE = 11008;
	protected static final int ACTION_SEND_GROUP_PICTURE = 11009;
	
	protected Uri capturedVideoURI;
	
	protected String prettyName;
	/**
	 * Per-instance gate for typing notices, reached through isCanSendTyping and setCanSendTyping.
	 * onResume opens it when the intent names a userext, and the message watcher closes it after
	 * sending one notice, so at most one typing notice goes out per resume.
	 */
	private boolean canSendTyping = false; 
	
	protected float ROTATE_FROM = 0.0F;
	protected float ROTATE_TO = 1800.0F;
	protected long ANIMATION_DURATION = 1000L;
	/**
	 * Five full turns (1800 degrees), pivoting on the centre of the view itself, because both
	 * pivot values are 0.5 relative to self.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
			Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
	
	/**
	 * Sticker set ID of the highlighted tab. While it is empty, AddTabToStickerMenu makes the
	 * first tab it builds the selected one; tab clicks overwrite it.
	 */
	protected String selectedTab = "";
	
	protected Sensor proximitySensor;
    protected SensorManager sensorManager;	
	
	/**
	 * On the positive button, deletes every row of the Recent_Calls table, since no WHERE clause
	 * is given, and reloads the message list with the current filter. Any other button does
	 * nothing.
	 */
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){		
			case DialogInterface.BUTTON_POSITIVE:
				appDb = AppDb.getInstance();
				SQLiteDatabase sqlDb = appDb.getWritableDatabase();
				sqlDb.delete("Recent_Calls", null, null);
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);		    
			    break;
			}
		}
	};
	
	/**
	 * activityType is this screen's StatisticsConstants code (MessagesActivity = "B").
	 */
	{
		activityType = "B";
	}

	/**
	 * Sets the static final fields declared above, once, when the class loads, logTag first.
	 */
	static
	{
		logTag = Session.CreateLogTag(MessagesActivity.class);
		// Appended to both external-storage roots in MonitorScreenshotFolder.
		ScreenshotDir = "/" + Environment.DIRECTORY_PICTURES + "/Screenshots";
		longFormat = new SimpleDateFormat("dd/MM H:mm", Locale.getDefault());
		shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
		// Filter() posts the filter text as what 30001, at most once per 333 ms; the list is
		// rebuilt with it on the main looper.
		messageHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Saves the text in constraint before reloading, so later refreshes keep the same
				// filter.
				constraint = (String) msg.obj;
				PopulateList(constraint, MessageUpdateContext.Updating_From_Within_Conversation);
			}
		};
		// RegistrationThread_v2 posts here when the contact of the open conversation is typing.
		typingHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The handler is static and can fire before any instance has run CreateView, so
				// the label is checked for null first.
				if (textViewTyping != null)
				{
					textViewTyping.setText(AppStrings.Text_Typing);
					textViewTyping.setVisibility(View.VISIBLE);
				}
			}
		};
		// RegistrationThread_v2 posts here when the contact of the open conversation has seen it.
		seenHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Only the seen bar is null-checked; CreateView binds it together with
				// textViewSent.
				if (linearLayoutSeenBar != null)
				{
					textViewSent.setText(AppStrings.Text_Seen);
					linearLayoutSeenBar.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	/**
	 * Finishes whichever instance last ran onCreate. The leave-group dialog and the forward option
	 * of the message menu call it.
	 */
	public static void close()
	{
		
		activity.finish();
	}
	
	/**
	 * True only when the message box exists and holds at least one character; a missing view or
	 * null text counts as not typing.
	 */
	public static boolean isTyping()
	{
		boolean result = false;
		if (editTextMessage == null)
		{
			result = false;
		}
		else
		{
			if (editTextMessage.getText() == null)
			{
				result = false;
			}
			else
			{
				String textMessage = editTextMessage.getText().toString();
				if (Strings.isNotNullAndNotEmpty(textMessage))
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Lets ShowMessageSendAsSms fire the SMS option's click listener, which switches the send bar
	 * into SMS mode.
	 */
	public ImageButton getButtonOptionSMS()
    {
        return buttonOptionSMS;
    }

    public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public String getPrettyName() {
		return prettyName;
	}

	/**
	 * Normalises a recipient before storing it as ContactUserext. Null throws; an empty value or
	 * exactly "00" clears it, which makes onResume show the contact picker. A single leading "#"
	 * becomes "+", so "#4412" becomes "+4412", while "##..." is kept. Email addresses are kept as
	 * typed, and anything else goes through ApplyDiallingRules.
	 */
	public static void SetContactUserext(String userext) throws IllegalArgumentException
	{
		if ((userext == null))
		{
			throw new IllegalArgumentException("Userext cannot be null.");
			
		}
		
		if ((Strings.isNullOrEmpty(userext)) || (userext.equals("00")))
		{
			ContactUserext = "";
		}
		else
		{
		    if (userext.startsWith("#") && (!userext.startsWith("##")))
            {
                userext = userext.replaceFirst("#", "+");
            }
			ContactUserext = ViewContactActivity.isAnEmailAddress(userext) ? userext :
                    ServerHub.callDetails.ApplyDiallingRules(userext);
		}
	}
	
		
	
	/**
	 * Creates, but does not start, an observer on each of two screenshot folders: one under
	 * getExternalStorageDirectory and one under the EXTERNAL_STORAGE environment path. A folder
	 * that does not exist gets no observer, and onResume starts whichever observers exist.
	 */
	protected void MonitorScreenshotFolder()
	{
		String extStore2 = Environment.getExternalStorageDirectory() + ScreenshotDir;
		File extStoreDir2 = new File(extStore2);
		
		if (extStoreDir2.exists())
		{
			
			fileObserver2 = new FileObserver(extStore2, FileObserver.ALL_EVENTS) 
			{
				
				@Override
				  public void onEvent(int event, String path) 
				  {
				        
				        // FileObserver calls onEvent on its own thread with an event mask; only a
				        // mask exactly equal to CREATE reports a screenshot, and every other event
				        // from ALL_EVENTS is ignored.
				        if (event == CREATE )
				        {
				        	// The argument is true, but UploadScreenshotNotification picks the
				        	// group or the direct message by the static isGroupMessage.
				        	UploadScreenshotNotification(true);
				        }
				    }					
			};
		}
		

		// When EXTERNAL_STORAGE is unset, getenv returns null and the path begins with "null";
		// that folder does not exist, so no second observer is made.
		String extStore1 = System.getenv("EXTERNAL_STORAGE") + ScreenshotDir;
        File extStoreDir1 = new File(extStore1);
		
		if (extStoreDir1.exists())
		{
			
			fileObserver1 = new FileObserver(extStore1, FileObserver.ALL_EVENTS) 
			{
				
				@Override
				  public void onEvent(int event, String path) 
				  {
				        
				        if (event == CREATE )
				        {
				        	UploadScreenshotNotification(true);
				        }
				    }					
			};
		}	
	}
	
	
	/**
	 * In the SMS-only build, hides the attachment and sticker buttons, the picture, credit and
	 * notification options, and the last-seen and typing labels. Other builds are left as they
	 * are.
	 */
	protected void HideSMSOnlyFeatures()
	{
		if  (Session.isSMSOnlyApp)
		{
			
			buttonShowMenu.setVisibility(View.GONE);
			buttonShowStickersMenu.setVisibility(View.GONE);
			
			linearLayoutOptionSendMyPicture.setVisibility(View.GONE);
			linearLayoutOptionSendGroupPicture.setVisibility(View.GONE);
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			linearLayoutOptionNotifications.setVisibility(View.GONE);
			
			textViewLastSeen.setVisibility(View.GONE);
			textViewTyping.setVisibility(View.GONE);
				
		}
	}
	
	/**
	 * Static so static helpers can open the keyboard through the static activity.
	 * toggleSoftInputFromWindow flips the keyboard, so calling it while the keyboard is up can
	 * close it; the options panel is hidden either way.
	 */
	protected static void ShowKeyboard()
	{
		
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			
			
		
		HideMessagingOptions();
	}
	
	/**
	 * Hides the keyboard attached to the message box's window.
	 */
	protected void HideKeyboard()
	{
		 InputMethodManager manager = (InputMethodManager) getSystemService(
				  INPUT_METHOD_SERVICE);
		 manager.hideSoftInputFromWindow(editTextMessage
				  .getWindowToken(), 0);
	}
	
	/**
	 * Runs for the Back key, the back button and the back area. It first zeroes the conversation's
	 * new-message count, then closes one layer per press: an open search bar, else the options
	 * panel, else the group menu; only when none is open does it hide the keyboard and finish.
	 */
	protected void BackPressed()
	{
		Session.UpdateChatNewTextMessages(Session.GetConversationId(ContactUserext), 0);
		
		// With the search bar open, ToggleShowSearch hides it and returns false, so the press ends
		// there. With the bar gone, the first test is already true and ToggleShowSearch is not
		// called.
		if( linearLayoutFilter.getVisibility() != View.VISIBLE || ToggleShowSearch())
		{		
			if (linearLayoutMessagingOptions.getVisibility() == View.VISIBLE)
			{
				
				linearLayoutMessagingOptions.setVisibility(View.GONE);
				
			}
			else if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE)
			{
				
				linearLayoutGroupMenu.setVisibility(View.GONE);
				
			}
			
			else
			{
				HideKeyboard();
				
				finish(); 
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{	
		BackPressed();
	}

	
	public static String GetContactUserext()
	{
		return ContactUserext;
	}
	
	public static void SetStartType(StartType type)
	{
		startType = type;
	}
	
	/**
	 * Returns the pending start type and puts MESSAGE back, so an onResume without a new
	 * SetStartType opens a plain message bar.
	 */
	public static StartType GetAndResetStartType()
	{
		StartType temp = startType;
		startType = StartType.MESSAGE;
		
		return temp;
	}
	
	/**
	 * The keys written here equal EXTRA_CONTACT_USEREXT and SAVE_FILENAME, which onCreate reads
	 * back when Android recreates the screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		savedInstanceState.putString("EXTRA_CONTACT_USEREXT", ContactUserext);
		savedInstanceState.putString("SAVE_FILENAME", newImageSaveFileName);
		super.onSaveInstanceState(savedInstanceState);
	}

	
	/**
	 * Shows a dialog for a message whose number was rejected, offering to invite the number or to
	 * resend the text as SMS. Returns false without showing anything when no activity is given.
	 * setCancelable(false) means the dialog leaves only through one of its buttons.
	 */
	public static boolean ShowMessageSendAsSms(final MessagesActivity activity, final long rowId, final String destinationExt, final String message, final long messageId)
	{
		if ((activity == null))
		{
			return false;
		}
			LayoutInflater inflater = (LayoutInflater)LayoutInflater.from(activity);
			View layout = inflater.inflate(R.layout.popup_invite,
			  null,       false);

			final Dialog dialog = new Dialog(activity);
			dialog.setContentView(layout);
			
			dialog.setCancelable(false);
			dialog.setTitle(AppStrings.Error_Invalid_Voicemail_Title);
		
			
			TextView textViewNumber = (TextView)layout.findViewById(R.id.textViewNumber);
			TextView textViewMessage = (TextView)layout.findViewById(R.id.textViewMessage);
			Button buttonSendAsSms = (Button)layout.findViewById(R.id.buttonSendSMS);
			Button buttonInvite = (Button)layout.findViewById(R.id.buttonInvite);
			
			// replaceFirst swaps the first "00" found anywhere in the number, so 0044123 is shown
			// as +44123.
			String destinationExtWithPlus = destinationExt.replaceFirst("00", "+");
			textViewNumber.setText(destinationExtWithPlus);
			textViewMessage.setText(AppStrings.Text_Invalid_Number);
			
			
			buttonInvite.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
                    // Invite path: runs InviteUserTask, marks the row with status 9, which
                    // DrawView shows as Text_Undelivered, and reloads the list.
                    InviteUserTask inviteUser = new InviteUserTask(activity, destinationExt);
					inviteUser.Execute(new String[0]);
					Session.UpdateMessageStatus(rowId, 9);
					UpdateScreen();
					dialog.dismiss();
				
				}
			});

			buttonSendAsSms.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					// SMS path: clicking the SMS option checks checkBoxSendSMS through
					// ShowSendSMS, so the UploadMessage call below takes its SMS branch for the
					// refilled text. The original row is deleted only after the SMS row has been
					// written.
					activity.getButtonOptionSMS().performClick();
					editTextMessage.setText(message);
					UploadMessage();

                    Session.DeleteMessageFromDb(rowId);
					dialog.dismiss();
				}
			});
			
			
			// The SMS button is made visible only when the last send produced no text.
			if( Strings.isNullOrWhitespace( activity.getLastSentText()))
			{
				buttonSendAsSms.setVisibility( View.VISIBLE);
			}
			
			dialog.show();
			
		
		
		return true;
	}
	
	/**
	 * Builds the member list of the open group from the permission string stored for
	 * groupPrettyName, and shows the invite controls when any of the user's own numbers holds a
	 * privileged permission. Nothing happens without a pretty name or a stored string, and any
	 * failure is logged.
	 */
	protected void GetGroupMembers(Button buttonInviteToGroup, TextView textViewInviteToGroup)
	{
		try
		{

			if (Strings.isNotNullAndNotEmpty(groupPrettyName))
			{
				String permissionString = Session.GetPermissionStringFromGroupPrettyName(groupPrettyName);
				
				if (Strings.isNotNullAndNotEmpty(permissionString))
				{
					Map<Long, Integer> permissions = GroupAdminSubInstruction.mapFromUserPermissions(permissionString);
					
			        List<String> userDIDs = NodeUserInfo.GetUserDIDList();
	                
	                // The invite controls are shown as soon as one of the user's own numbers is privileged
	                for (String userDID: userDIDs)
		            {
	                    try
	                    {
				            // A number that is not a member makes permissions.get return null, and
				            // unboxing it throws; the catch hides the controls and the loop goes
				            // on to the next number. Because only a privileged match breaks, the
				            // controls end visible exactly when some own number is privileged.
				            long me = Long.valueOf(userDID);
				            int myPermissions = permissions.get(me);
									            
				            if (!RouteCategory.isPriviliged(myPermissions))
		                    {
			                    buttonInviteToGroup.setVisibility(View.GONE);
			                    textViewInviteToGroup.setVisibility(View.GONE);
		                    }
				            else
	                        {
				                buttonInviteToGroup.setVisibility(View.VISIBLE);
	                            textViewInviteToGroup.setVisibility(View.VISIBLE);
	                            break;
	                        }
	                    }
	                    catch (Exception ex)
	                    {
	                        buttonInviteToGroup.setVisibility(View.GONE);
	                        textViewInviteToGroup.setVisibility(View.GONE);
	                    }
				        
		            }
	                
					// Each member gets a status from its permission: privileged owners become
					// Owner, other privileged members Admin, everyone else plain. The order
					// follows the key order of the map.
					List<GroupMember> members = new ArrayList<GroupMember>(permissions.keySet().size());
					
					for (long userExt : permissions.keySet())
					{
						int permission = permissions.get(userExt);
						if (RouteCategory.isPriviliged(permission))
						{
							if (RouteCategory.isOwner(permission))
							{
								members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Owner));
							}
							else
							{
								members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Admin));
							}
						}
						else
						{
							members.add(new GroupMember(String.valueOf(userExt)));
						}
					}
					// SetGroupMembers puts the "00" prefix back and applies the list only if it
					// still belongs to the open conversation.
					SetGroupMembers(groupId, members);
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error getting group members.", ex);
		}
	}
	

	/**
	 * Applies a member list fetched for group groupNumber. It accepts the update when "00" plus
	 * the number equals ContactUserext ignoring case, for example "12345" against "0012345", or
	 * whenever a group pretty name is set. The display work is posted to the UI thread, so
	 * background tasks may call this.
	 */
	public static void SetGroupMembers(String groupNumber, List<GroupMember> groupMembersUpdate)
	{
		String groupUserext = "00" + groupNumber;
		
		if ((groupUserext.equalsIgnoreCase(ContactUserext)) 
				|| (Strings.isNotNullAndNotEmpty(groupPrettyName)))
		{
			groupMembers = groupMembersUpdate;
			
		 
	        activity.runOnUiThread(
	        		new Runnable() 
	        		{
	                    public void run() 
	                    {                     
	                    	DisplayGroupMembers();
	                    }
	        		}
	        );
		}
	}

	
	/**
	 * Installs a fresh adapter over groupMembers and a listener that keeps one group expanded at a
	 * time; exceptions are logged.
	 */
	protected static void DisplayGroupMembers()
	{
		try
		{
			groupMembersAdapter = new GroupMembersAdapter(activity, groupMembers);

			expandableListGroupMembers.setAdapter(groupMembersAdapter);
			
			expandableListGroupMembers.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener ()
		    {
		        
				// Starts at -1, so the first expansion collapses group -1 and nothing else.
				// Expanding 2 and then 5 collapses 2 before remembering 5; expanding the same
				// group again collapses nothing.
				int previousGroup = -1;
				
				 @Override	        
				 public void onGroupExpand(int groupPosition) 
		        {	            
		            if(previousGroup != groupPosition)
		            { 	            	
		            	expandableListGroupMembers.collapseGroup(previousGroup);
		            }	            
		            previousGroup = groupPosition;
		        } 
		        
		    });
			
			if (groupMembersAdapter != null)
			{
				groupMembersAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception showing group members", ex);
		}
		
	}
	




	/**
	 * Multiplies by the display density and rounds to the nearest whole pixel, so the argument is
	 * treated as dp and the result is pixels. At density 2.0, 15 gives 15 * 2 + 0.5 = 30.5, cut to
	 * 30; at density 1.5 it gives 23.
	 */
	public int GetDipsFromPixel(float pixels)
	{
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (pixels * scale + 0.5f);
	}

	/**
	 * Binds every static view field from the inflated layout, wires all listeners and loads the
	 * drawables. onCreate calls it straight after setContentView, and nearly every other method
	 * assumes these fields are set.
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

		// Built only once per process; later instances reuse the same rounded bitmap.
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

		SetButtonIcon();

		//----SET EXPANABLELIST INDICATOR LOCATION----
		//----RETRIEVE THE WIDTH OF THE SCREEN IN PIXELS----
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;

		// Places the expand indicator in the last 15 dp of the screen width, with the absolute
		// setter before JELLY_BEAN_MR2 and the relative one after. At 1080 px wide and density 3,
		// 15 dp is 45 px, so the bounds run from 1035 to 1080.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			expandableListGroupMembers.setIndicatorBounds(width - GetDipsFromPixel((float)15), width - GetDipsFromPixel((float)0));
		} else {
			expandableListGroupMembers.setIndicatorBoundsRelative(width - GetDipsFromPixel((float)15), width - GetDipsFromPixel((float)0));
		}

		LayoutInflater layoutInflater = null;
		LinearLayout emptyView = null;
		layoutInflater = LayoutInflater.from(this);
		// Shown while the member list has no adapter or no rows.
		emptyView = (LinearLayout) layoutInflater.inflate(R.layout.loading_group_members, null);
		expandableListGroupMembers.setEmptyView(emptyView);

		editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
		linearLayoutFilter = (LinearLayout) view.findViewById(R.id.linearLayoutFilter);

		// Each option in the panel runs its action and then hides the panel.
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

		linearLayoutOptionGroupOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a group conversation opens the group menu; performClick runs the same
				// toggle as the group options button.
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
				// Makes the list transparent so the chosen picture in imageViewBackground shows
				// behind it.
				listViewMessages.setBackgroundColor(Color.TRANSPARENT);
				SetBackground();
				HideMessagingOptions();
			}
		});

		linearLayoutOptionRemoveBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restores the white list, deletes the stored style through ClearBackground and
				// drops the bitmap.
				listViewMessages.setBackgroundColor(Color.WHITE);
				ClearBackground();
				
				imageViewBackground.setImageBitmap(null);
				HideMessagingOptions();
			}
		});

		linearLayoutOptionDeleteMessages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirming the dialog calls ClearMessages, which deletes every message of this
				// conversation.
				AlertDialogDelete ad = new AlertDialogDelete(activity, Text_Delete_Messages, Text_Delete_All_Messages);
				ad.Show();
				HideMessagingOptions();
			}
		});

		// The touch listeners only recolour the option; returning false leaves the event to the
		// click listener.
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


		// Toggles the options panel; if the group menu is open, it also clicks the group options
		// button, whose toggle then hides that menu.
		buttonMenu.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				ToggleOptionsMenu();
				if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE){
					buttonGroupOptions.performClick();
				}
			}
		});
		
		// A long press opens the group menu for groups; returning true consumes it, so no click
		// follows.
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

		// For direct conversations, strips invalid digits from the userext and starts a
		// registration check, which updates the last-seen data when it ends. A userext that cannot
		// be read as a long, such as an email address, is logged and ignored.
		imageViewMessageContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
				// Confirming leaves the group and finishes this screen; see
				// AlertDialogConfirmCancelLeaveGroup.
				AlertDialogConfirmCancelLeaveGroup alert = new AlertDialogConfirmCancelLeaveGroup(MessagesActivity.activity, AppStrings.Text_Leave_Group, "");
				alert.Show();
			}
		});

		buttonShowStickersMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The sticker tabs are rebuilt on every press, before the menu is shown or hidden;
				// during a call only the rebuild happens.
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
					// The store is started through the static activity after the sticker menu
					// closes.
					Intent intent = new Intent(view.getContext(), StickerStoreActivity.class);
					activity.startActivity(intent);
				}
			}
		});

		buttonGroupOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Open menu: hide it and the options panel and detach the member adapter. Closed
				// menu: when no permission string is stored yet, start GroupMembershipsCheckerTask
				// with the userext parsed as a long, then show the members from whatever is stored
				// and open the menu.
				if (linearLayoutGroupMenu.getVisibility() == View.VISIBLE){
					linearLayoutGroupMenu.setVisibility(View.GONE);
					linearLayoutMessagingOptions.setVisibility(View.GONE);
					expandableListGroupMembers.setAdapter((ExpandableListAdapter) null);
				} else {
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

		editTextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// The Done key closes the search bar, which also clears the filter text.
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
				// Each change schedules a debounced reload through Filter.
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
			// Earliest time, in milliseconds, at which the next typing notice may go out; it
			// starts at the moment the watcher was created.
			private long nextTypingMessage = new Date().getTime();
			private static final long MIN_TYPING_INTERVAL = 6000L;

			public void afterTextChanged(Editable s) {
				if (checkBoxSendSMS.isChecked()) {
					SetSMSCount();
				}
				SetButtonIcon();
				// First-run default: the first edit ever turns SendTypingAndSeen on and records
				// that the default was applied, so a later choice by the user is not overwritten.
				if (!Preferences.getBoolean(Preference.SendTypingAndSeenSet)) {
					Preferences.setBoolean(Preference.SendTypingAndSeen, true);
					Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
				}
				long now = new Date().getTime();
				// A typing notice needs a full app build, the preference on, the per-resume gate
				// open, a conversation not starting with "009991", a non-empty box, an address
				// that is not email, and the 6000 ms interval passed. Example: a notice at t=0
				// sets the next allowed time to t=6000 and also closes the gate, so later edits
				// send nothing until onResume opens it again.
				if (!Session.isSMSOnlyApp && Preferences.getBoolean(Preference.SendTypingAndSeen) && isCanSendTyping() && !ContactUserext.startsWith("009991"))
				{
					String message = editTextMessage.getText().toString();
					if (Strings.isNotNullAndNotEmpty(message) &&
							now > nextTypingMessage && ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
						nextTypingMessage = now + MIN_TYPING_INTERVAL;
						UploadTypingOrSeen(true, Strings.isNotNullAndNotEmpty(groupPrettyName));

						setCanSendTyping(false);
					}
				}
			}
		});

		// Each keystroke in the recipient field becomes the conversation userext through
		// SetContactUserext, and the list reloads for it, so the shown messages follow the number
		// being typed.
		editTextFilterContact.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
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

		// Stores the unsent count together with the new SMS choice for this conversation's chat
		// row.
		checkBoxSendSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int unsent = GetUnsentMessagesCount();
				Session.UpdateChatUnsentMessages(ConversationId, unsent, isChecked);
			}
		});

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

		// Focusing the message box closes the options panel.
		editTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					HideMessagingOptions();
				}
			}
		});
		
		// Every touch event on the send area is consumed. Lifting the finger calls SendMessage,
		// unless the userext is exactly "00".
		linearLayoutSendButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && !ContactUserext.equals("00")) {
					SendMessage();
				}
				return true;
			}
		});

		// A long press starts push-to-talk recording unless it only stopped a playing voicemail or
		// a call is running. It sets isAutoSend after recording starts, and returns false when
		// playback was stopped, so that press counts as not handled.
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
		
		buttonOptionVoicemail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	boolean handled = true;
                // ACTION_DOWN clears isAutoSend and returns true only if it stopped a playback,
                // which consumes the gesture; returning false lets the long press fire. ACTION_UP
                // after a push-to-talk press sends the recording if a file name and row id exist
                // and then resets both. ACTION_UP and any other action return true.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	isAutoSend = false;
                	handled = CancelCurrentOnTouch();
                break;
                
                case MotionEvent.ACTION_UP:
                	
                	if (isAutoSend) {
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


		// Switches the send bar into SMS mode and opens the keyboard.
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
				// The camera, video and gallery options start an external activity, so
				// ShowSendMessage gets false and the keyboard stays closed; the result comes back
				// through onActivityResult.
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
				// Fetches the device position and sends it at once, since sendNow is true.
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
		
		// Tapping a pending preview removes it, so the next send leaves it out.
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

		linearLayoutContactInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the header calls the contact, except for groups and email addresses.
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
		
		// Backgrounds for the sticker toggle button.
		buttonShowStickers = getResources().getDrawable(R.layout.button_show_stickers);
		buttonHideStickers = getResources().getDrawable(R.layout.button_hide_stickers);
	}

	/**
	 * Location task whose result code decides the action. sendNow is passed on to
	 * UploadGPSMessage: true stores and uploads the location, false only stores the row.
	 */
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
			// -1 asks the user to turn on GPS, 1 sends the fetched location, and 0 reports that
			// GPS is unavailable. Any other code shows nothing.
			if (success == -1)
			{
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information, AppStrings.Text_Turn_On_GPS);
			} else if (success == 1)
			{
				UploadGPSMessage(latitude, longitude, zoom, Label, sendNow);
			} else if (success == 0)
			{
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}
		}
	}

	/**
	 * Showing the sticker menu hides the keyboard, the options panel and the floating menu, and
	 * switches the button to its hide background; hiding only resets the button.
	 * ShowFloatingMenu(false) does not call back here, so the two methods cannot loop.
	 */
	protected void ShowStickersMenu(boolean show)
	{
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

	/**
	 * Floating send menu. Showing it hides the sticker menu, the keyboard and the options panel,
	 * so at most one of the two menus is open.
	 */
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

	/**
	 * Flips the per-conversation preference whose key is "NotificationsEnabled" followed by the
	 * userext, then redraws the option, so each conversation has its own setting.
	 */
	protected void ToggleNotifications()
	{
		String preferenceString = "NotificationsEnabled" + ContactUserext;
		boolean currentNotifications = Preferences.getBoolean(preferenceString);
		Preferences.setBoolean(preferenceString, !currentNotifications);
		SetNotificationsIcon(!currentNotifications);
	}

	/**
	 * Redraws the notification option from the stored value without changing it.
	 */
	protected void SetNotificationsStatus()
	{
		String preferenceString = "NotificationsEnabled" + ContactUserext;
		boolean currentNotifications = Preferences.getBoolean(preferenceString);
		SetNotificationsIcon(currentNotifications);
	}

	/**
	 * Deletes the Style row that the conversation's Chats row points to. Chats.StyleID is left as
	 * it is, so GetBackground then finds no Style row and returns null. A conversation without a
	 * chat row is only logged, and the cursor is closed in every case.
	 */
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

			String counterText = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + conversationID;
			messageCursor = sqlDb.rawQuery(counterText, null);
			if ((messageCursor != null) && (messageCursor.moveToFirst()))
			{
				int styleId = messageCursor.getInt(0);
				String deleteText = "DELETE FROM Style WHERE Style._id=" + styleId;
				sqlDb.execSQL(deleteText);
			} else
			{
				Session.logMessage(logTag, "This conversation has no style.");
			}

		} catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		} finally
		{
			if ((messageCursor != null) && (!messageCursor.isClosed()))
			{
				messageCursor.close();
			}
		}
	}

	/**
	 * SMS mode with the keyboard; ShowSendSMS already opens it, so the second check normally finds
	 * the box focused.
	 */
	protected void ShowSendSMSWithKeyBoard()
	{
		ShowSendSMS(true);
		if (!editTextMessage.hasFocus())
		{
			ShowKeyboard();
			editTextMessage.requestFocus();
		}
	}

	/**
	 * The hardware menu key toggles the in-screen options panel; no items are added to the system
	 * menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ToggleOptionsMenu();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the contact header gets a context menu: call, add to contacts, search and delete
	 * messages, with ids and order 0 to 3.
	 */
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
				menu.add(0, menuItemIndex, menuItemIndex, menuItem);
				menuItemIndex++;
			}
		}
	}

	/**
	 * Items are matched by their title object; any other title returns false so other handlers may
	 * take the item.
	 */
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
			return false;
		}
		return true;
	}

	protected static boolean IsMessagingOptionsVisible()
	{
		return (linearLayoutMessagingOptions.getVisibility() == ScrollView.VISIBLE);
	}

	/**
	 * Opens the options panel and sets each option for the kind of conversation, tested in this
	 * order: the read-only "009991" prefix, email, direct, then group. The SMS-only build then
	 * hides the picture, credit and loudspeaker options, the notification label is refreshed, and
	 * the keyboard is closed.
	 */
	protected void ShowMessagingOptions()
	{
		linearLayoutMessagingOptions.setVisibility(ScrollView.VISIBLE);
		linearLayoutEditSubjectDivider.setVisibility(LinearLayout.GONE);
		// The same prefix makes onResume disable the send bar, so the call, contact, credit and
		// picture options are hidden here.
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
			if (Strings.isNotNullAndNotEmpty(permissionString))
			{
				Map<Long, Integer> permissions = GroupAdminSubInstruction.mapFromUserPermissions(permissionString);
				if (permissions != null)
				{
					try
					{
						// The send-group-picture option appears when any of the user's DIDs, or
						// the user's own extension appended after them, is privileged in the
						// group; any failure hides it.
						List<String> userDIDs = NodeUserInfo.GetUserDIDList();
						// the user's own extension is checked along with the DIDs
						String underlyingUserExt = String.valueOf(Preferences.getLong(Preference.UserExt));
						userDIDs.add(underlyingUserExt);

						for (String userDID : userDIDs)
						{
							try
							{
								long me = Long.valueOf(userDID).longValue();
								int myPermissions = permissions.get(me).intValue();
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
			// With conferencing enabled, group conversations get add-contact and the call button;
			// otherwise both stay hidden.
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

	/**
	 * Static so static helpers and dialogs can close the panel.
	 */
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

	/**
	 * Shows the character count and the number of parts SmsManager.divideMessage makes, for
	 * example "200 (2)" for a 200-character text that divides into two parts.
	 */
	public void SetSMSCount()
	{
		String text = editTextMessage.getText().toString();
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(text);
		int numParts = parts.size();
		textViewSMSCount.setText(text.length() + " (" + numParts + ")");
	}

	/**
	 * Does nothing while the group menu view has not been bound.
	 */
	public static void ShowGroupMenu(boolean show)
	{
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

	/**
	 * Returns true only when it opened the search bar. Closing clears the filter text, which
	 * through the watcher reloads the full list after the debounce delay.
	 */
	public boolean ToggleShowSearch()
	{
		boolean bringUpFilterMessages = false;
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

	/**
	 * Debounces the search: each call queues the filter text as what 30001 333 ms ahead, after
	 * removing any queued one. Keystrokes at 0, 100 and 200 ms leave a single reload at 533 ms.
	 * The new Message is obtained before removeMessages but not queued yet, so it is not removed.
	 */
	public static void Filter()
	{
		try
		{
			if (editTextFilter != null)
			{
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

	/**
	 * Opens the invite dialog, closes the group menu and opens the keyboard for the number.
	 */
	protected void InviteToGroup()
	{
		AlertDialogEntryInviteToGroup inviteToGroupDialog = new AlertDialogEntryInviteToGroup(this, "", AppStrings.Text_Add_To_Group);
		inviteToGroupDialog.Show();
		ShowGroupMenu(false);
		ShowKeyboard();
	}

	/**
	 * Call flow: a no-credit alert stops it, then a missing country code stops it with a prompt;
	 * only after both checks pass is the call placed.
	 */
	public void CallContact(String receiverNumber)
	{
		if (!MainActivity.AlertNoCredit(this, null, receiverNumber))
		{
			if (!PromptForCountryCode(receiverNumber))
			{
				MainActivity.CreateCall(this, receiverNumber, true);
			}
		}
	}

	/**
	 * Opens the system insert-contact screen prefilled with the number. The contacts-changed flag
	 * is set and the contact id cache cleared first, so lookups are redone afterwards. A number
	 * without "+" or "00" gets "+": "4412" becomes "+4412", while "0044" stays. Nothing starts
	 * when no app handles the intent.
	 */
	public static void SaveContact(String contactUserExt, Activity callingActivity)
	{
		Session.contactsChanged = true;

		Session.ClearContactIdCache();

		String cleanedNumber = contactUserExt;
		if (!(cleanedNumber.startsWith("+") || cleanedNumber.startsWith("00")))
		{
			cleanedNumber = "+" + cleanedNumber;
		}

		Intent saveIntent = new Intent(Intent.ACTION_INSERT);
		saveIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		saveIntent.putExtra(ContactsContract.Intents.Insert.PHONE, cleanedNumber);

		if (MainActivity.CanHandleIntent(saveIntent))
		{
			callingActivity.startActivityForResult(saveIntent, Session.PICK_CONTACT_CODE);
		}
	}

	/**
	 * Applies dialling rules to the open conversation's userext before saving it.
	 */
	public void SaveContact()
	{
		SaveContact(ServerHub.callDetails.ApplyDiallingRules(ContactUserext), this);
	}

	public static void SetMessageProfilePicture(Bitmap messageProfilePicture)
	{
		imageViewMessageContact.setImageBitmap(messageProfilePicture);
	}

	/**
	 * Picks a background image. ContactUserext is also written to preferences because
	 * onActivityResult falls back to that copy when the static field is null on return; every
	 * picker here does the same.
	 */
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

	/**
	 * Deletes every Messages row of this conversation, zeroes its new-text and new-voicemail
	 * counters and reloads the list. Errors are logged and leave the screen unchanged.
	 */
	public void ClearMessages()
	{
		try
		{
			long groupId = Session.GetConversationId(MessagesActivity.ContactUserext);
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();

			String deleteSQL = "DELETE FROM Messages WHERE GroupID=" + groupId;
			sqlDb.execSQL(deleteSQL);

			Session.UpdateChatNewTextMessages(groupId, 0);
			Session.UpdateChatNewVoicemails(groupId, 0);
			UpdateScreen();
		} catch (Exception ex)
		{
			Session.logMessage("Session", "DeleteChatFromDb Exception", ex);
		}
	}

	/**
	 * True when at least one activity accepts a plain intent for the action. MATCH_DEFAULT_ONLY
	 * counts only activities that take the DEFAULT category, the ones an implicit start would
	 * reach.
	 */
	public static boolean IsIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean available = list.size() > 0;
		return available;
	}

	/**
	 * Asks a camera app to write a new JPEG into the public DCIM folder under a generated name.
	 * The name is kept in newImageSaveFileName, and onActivityResult passes it to
	 * AddPictureToGallery; a null name is logged.
	 */
	protected void TakePicture()
	{
		newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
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

	/**
	 * One picker for both profile pictures: request code 11009 and the group title for a group
	 * picture, 11008 and the own-picture title otherwise.
	 */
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

	/**
	 * Estimates whether a byte array of the given length still fits: native heap in use, plus the
	 * length, plus headroom of 10% of the maximum VM heap but at least 4 MB (0x400000), must stay
	 * below that maximum. Example: a 64 MB maximum gives 6.4 MB headroom; 20 MB in use plus a 30
	 * MB file totals 56.4 MB, which fits, while a 40 MB file totals 66.4 MB and does not.
	 */
	public static boolean CheckArrayFitsInMemory(long byteArrayLength)
	{
		// returns true if an array of the given size fits in memory alongside
		// the native heap already allocated, leaving some headroom

		long currentMemory = Debug.getNativeHeapAllocatedSize();
		/* headroom of 10% of the max memory, at least 4Mb */
		long fiftyPercentOldHeap = (long) Math.max(0x400000,
				(Runtime.getRuntime().maxMemory() * 0.10));
		long totalSizeCalculation = currentMemory + byteArrayLength
				+ fiftyPercentOldHeap;
		if ((totalSizeCalculation) < Runtime.getRuntime().maxMemory())
		{
			return true;
		}
		return false;
	}

	/**
	 * Starts the location task; its result calls UploadGPSMessage with this flag.
	 */
	protected void SendLocation(boolean sendNow)
	{
		MessagingFetchCoordinatesTask getLocationTask = new MessagingFetchCoordinatesTask(this, sendNow);
		getLocationTask.Execute();
	}
	
	/**
	 * Starts video capture limited to 524288 bytes (512 KiB) through EXTRA_SIZE_LIMIT.
	 */
	protected void CaptureVideo() {
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288L);
		
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(i)) {
			startActivityForResult(i, 11004);
		}
	}
	
	protected void PickFile() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("*/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);
		
		Preferences.setString(Preference.ContactUserext, ContactUserext);
		
		if (MainActivity.CanHandleIntent(i)) {
			startActivityForResult(
					Intent.createChooser(i, "Select a file to send:"),
					11006);
		}
	}
	
	/**
	 * Prepares a file shared from another app by the content type guessed from its name: JPEG and
	 * PNG get a 180 px preview at once, MP4 gets a thumbnail, and any other recognised type
	 * becomes a file attachment. A null path, or a name whose type cannot be guessed, is ignored.
	 */
	protected void HandleSharedFile(String path)
	{
		if (path == null) return;

		String contentType = URLConnection.guessContentTypeFromName(path);
		
		if (contentType != null)
		{
			if (contentType.equalsIgnoreCase("image/jpeg"))
			{
				Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(path, 180);
				
				SetUploadPicture(thumbMap, path, false);
			}
			else if (contentType.equalsIgnoreCase("image/png"))
			{
				Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(path, 180);

				SetUploadPicture(thumbMap, path, false);
			}
			else if (contentType.equalsIgnoreCase("video/mp4"))
			{
				SetUploadVideo(path, false);
			}
			else
			{
				// Upload any other file
				SetUploadFile(path);
			}
		}
	}
	
	/**
	 * Returns the orientation in degrees of the newest media-store image with this display name:
	 * -2 when no name is given, -1 when no row has a positive orientation, otherwise the first
	 * positive value found. It waits one second on the calling thread before querying.
	 */
	protected int GetImageRotation(String lastPathSegment)
	{
		int rotation = -1;
		
		if (lastPathSegment == null)
		{
			Session.logMessage(logTag, "No filename returned from the camera!");
			rotation = -2;
		}
		else
		{
			
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException ex)
			{
				Session.logMessage(logTag, "Sleep error", ex);
			}
			
			String [] orientationProjection = {
					MediaStore.Images.ImageColumns.ORIENTATION,
					MediaStore.Images.ImageColumns.DISPLAY_NAME
				};
		
			// Rows are sorted newest first, so among pictures that share a name the most recent
			// one decides.
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					orientationProjection,
					MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?",
					new String[] { lastPathSegment },
					MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
			
			if (cursor == null || cursor.getCount() == 0) {
				rotation = -1;
			}
			else
			{
				// Return the first positive orientation found
				while(cursor.moveToNext()) {
					int orientationColIdx = 0;
					
					rotation = cursor.getInt(orientationColIdx);
					
					if (rotation > 0) {
						cursor.close();
						return rotation;
					}
				}
				rotation = -1;
			}
			
			if (cursor != null) {
				cursor.close();
			}
		}

		return rotation;
	}
	
	/**
	 * Rotates the bitmap by the media-store orientation when it is positive and writes the result
	 * over the DCIM file of that name as a quality-100 JPEG; a value of 0 or less leaves both
	 * untouched. The returned bitmap is the one the preview shows.
	 */
	protected Bitmap CorrectRotatedBitmap(Bitmap sourceBitmap, String filename) {
		Bitmap correctedBitmap = sourceBitmap;

		int rotation = GetImageRotation(filename);
		
		Session.logMessage("MessagesActivity", "Rotation Value: " + rotation);
		
		if (rotation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			correctedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
					sourceBitmap.getHeight(), matrix,
					true);
			
			String filepath = "";
			filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
					+ "/" + filename;
			
			try {
				FileOutputStream out = new FileOutputStream(filepath);
				correctedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Saving Bitmap Error", ex);
			}
		}
		
		return correctedBitmap;
	}
	
	/**
	 * Runs after a camera result: asks the media scanner to index the new DCIM file, checks that
	 * it fits in memory, and builds a 180 px preview turned by its orientation. SetUploadPicture
	 * then loads the preview again from the path after 500 ms through imagePreviewHandler.
	 */
	public void AddPictureToGallery(String lastPathSegment)
	{
		String filepath = "";
		
		filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
				+ "/" + lastPathSegment;
		
				
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(filepath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
		
		if (!CheckArrayFitsInMemory(f.length()))
		{
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(filepath, 180);
			thumbMap = CorrectRotatedBitmap(thumbMap, lastPathSegment);
			
			SetUploadPicture(thumbMap, filepath, true);
		}
	}
	
	/**
	 * Handles every picker and camera result. A null ContactUserext is first restored from the
	 * preference each picker saved, and with no saved value the screen reports not found and
	 * stops. Only RESULT_OK is handled: the message box is tinted light grey, then the request
	 * code picks the action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		if (ContactUserext == null) {
			String str = Preferences.getString(Preference.ContactUserext);
			if (str == null) {
				MainActivity.ShowMessageError(this, Error_Not_Found);
				return;
			} else {
				ContactUserext = str;
			}
		}

		if (resultCode == RESULT_OK) {
			editTextMessage.setBackgroundColor(ColourLightGrey);
			
			if (requestCode == 11003) {
				editTextMessage.setText("LOCA");
			}
			else if (requestCode == 11001) {
				if (newImageSaveFileName == null)
				{
					 Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
				else
				{
					AddPictureToGallery(newImageSaveFileName);
				}
			}
			else if (requestCode == 11002) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
					
					Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 220);  
					SetUploadPicture(thumbMap, selectedImagePath, true);
				}
			}

			else if (requestCode == 11008) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
	
					 // Own profile picture, sent by a background task with isGroup false, list
					 // refresh on and group picture off; the 11009 branch below sends a group
					 // picture with all three flags true.
					 MessagingSendMyPictureTask messagingSendMyPicture = new MessagingSendMyPictureTask(
							  this, selectedImagePath, false, true, false);
					 
					  messagingSendMyPicture.Execute();
					 
				}
			}

			else if (requestCode == 11009) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
	
					 MessagingSendMyPictureTask messagingSendMyPicture = new MessagingSendMyPictureTask(
							  this, selectedImagePath,  true, true, true);
					 
					  messagingSendMyPicture.Execute();
					 
				}
			}

			else if (requestCode == 11004) {
				if (data != null)
				{
					Uri selectedVideoUri = data.getData();
					String path = Convert.GetFilePathFromURI(this, selectedVideoUri);
					
					SetUploadVideo(path, true);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
			else if (requestCode == 11005) {
				if (data != null)
				{
					Uri selectedVideoUri = data.getData();
					
					// Path order for a picked video: the path from Convert, else the URI's own
					// path, and on KitKat or later the path from GetKitKatPathFromURI whenever it
					// is not null.
					String filemanagerstring = selectedVideoUri.getPath();
					String selectedVideoPath = Convert.GetFilePathFromURI(this, selectedVideoUri);
					
					if (selectedVideoPath == null) {
						selectedVideoPath = filemanagerstring;
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Pick the file from DownloadProvider or MediaProvider
						String url = Session.GetKitKatPathFromURI(this, selectedVideoUri);
						if (url != null) {
							selectedVideoPath = url;
						}
					}
					
					SetUploadVideo(selectedVideoPath, true);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
			else if (requestCode == 11006) { 
				if (data == null) {
					Toast.makeText(this, AppStrings.Error_Error + "1", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Get the Uri of the selected file 
					Uri uri = data.getData(); 
	
				    // Path order for a picked file: FileUtils.getPath; then the Convert lookup,
				    // replaced on KitKat or later by GetKitKatPathFromURI when that is not null;
				    // then the raw URI path; a toast when all of them are null.
				    String path = FileUtils.getPath(this, uri);
				    
				    if (path != null) { 
				    	 SetUploadFile(path);
				    } else {
					    // Try to find the file in the MediaProvider 
					    String selectedFilePath = Convert.GetFilePathFromURI(this, data.getData());
	
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								// Pick the file from DownloadProvider or MediaProvider
								String url = Session.GetKitKatPathFromURI(this, data.getData());
								if (url != null) {
									selectedFilePath = url;
								}
							}
	
						if (selectedFilePath != null)
						{
							SetUploadFile(selectedFilePath);
						}
						else
						{	
					    	 String altPath = data.getData().getPath();
					    	 
					    	 Session.logMessage(logTag, "AlternateFilePath: " + altPath);
								
							 if (altPath != null) {
								 SetUploadFile(altPath);
							 } else {
								 Session.logMessage(logTag, "Bad filepath.");
								 Toast.makeText(this, "Invalid File Name", Toast.LENGTH_SHORT).show(); 
							 }	 
						}
				    }
				}	
			}
			else if (requestCode == 11007) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
	
					// Save the conversation background style for this contact.
					Session.AddStyle(ContactUserext, "ConversationBackground", selectedImagePath);
					// Shows the picture at once; onResume reapplies it later through
					// GetBackground.
					ApplyBackground(selectedImagePath);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Same path order as the video case: Convert first, the URI path when that is null, and the
	 * KitKat lookup overriding both whenever it finds a path.
	 */
	protected String HandleSelectedImage(Uri selectedImageUri)
	{
		String filemanagerstring = selectedImageUri.getPath();
		String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);
		
		if (selectedImagePath == null) {
			selectedImagePath = filemanagerstring;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Pick the file from DownloadProvider or MediaProvider
			String url = Session.GetKitKatPathFromURI(this, selectedImageUri);
			if (url != null) {
				selectedImagePath = url;
			}
		}
		return selectedImagePath;
	}
	
	/**
	 * Decodes the picture capped at 1440 px wide and shows it behind a transparent list.
	 */
	protected void ApplyBackground(String selectedImagePath)
	{

		listViewMessages.setBackgroundColor(Color.TRANSPARENT);
		
		Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 1440);  			
		imageViewBackground.setImageBitmap(bitmap);

	}
	
	/**
	 * Used for displaying and uploading pictures.
	 * @param thumbMap The preview shown when not running on a separate thread.
	 * @param path The location of the picture.
	 * @param runAsSeperateThread Whether the preview is loaded through the image preview handler after a delay.
	 */
	protected void SetUploadPicture(final Bitmap thumbMap, final String path, boolean runAsSeperateThread) {

		// A file too large for CheckArrayFitsInMemory shows an error and leaves any existing
		// preview as it is.
		File f = new File(path);
		
		if (!CheckArrayFitsInMemory(f.length()))
		{
			MainActivity.ShowMessageError(MessagesActivity.this,
					AppStrings.Error_Exceeded_Max_Upload_File_Size);
			return;
		}
		
		if (runAsSeperateThread) {
			// Delayed path: a one-thread scheduler posts the path to imagePreviewHandler after 500
			// ms, and the handler decodes it on the main looper. shutdown right after schedule
			// still lets the delayed task run, because a scheduled executor by default runs
			// delayed tasks that were queued before shutdown.
			ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
			worker.schedule(new Runnable() {
			  @Override
			  public void run() {
		    		Message message = Message.obtain();
		    		Bundle data = new Bundle();
		    		data.putString("path", path);
		    		message.setData(data);
		    		imagePreviewHandler.sendMessage(message);
			  }
			}, 500, TimeUnit.MILLISECONDS);
			worker.shutdown();
		}
		else
		{
			imageViewSendPicture.setVisibility(View.VISIBLE);
			imageViewSendPicture.setImageBitmap(thumbMap);
			imageViewSendPicture.setTag(path);
		}
		
		SetButtonIcon();
	}
	
	/** Used for uploading videos **/
	protected void SetUploadVideo(final String path, boolean makeAsync)
	{
		// The same memory check as for pictures; a file that does not fit shows an error and
		// nothing else changes.
		File f = new File(path);
		
		if (!CheckArrayFitsInMemory(f.length()))
		{
			MainActivity.ShowMessageError(MessagesActivity.this,
					AppStrings.Error_Exceeded_Max_Upload_File_Size);
			return;
		}
		
		// Delayed path: after 500 ms the thumbnail is built on the UI thread and scaled to 220 by
		// 220; a null result shows not-supported, and any exception shows an error toast.
		if (makeAsync) {
			ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
			worker.schedule(new Runnable() {
			  @Override
			  public void run() {
				  	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
								Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
								Bitmap thumbmap = Bitmap.createScaledBitmap(thumbnail, 220, 220, false);
								
		
								if (thumbmap != null) {
									imageViewSendVideo.setImageBitmap(thumbmap);
									imageViewSendVideo.setVisibility(View.VISIBLE);
									imageViewSendVideo.setTag(path);
								}
								else
								{
									Toast.makeText(activity, AppStrings.TEXT_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
								}
						}
						catch (Exception ex)
						{
							Toast.makeText(activity, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
						}
						}
					}
				);
			  }
			}, 500, TimeUnit.MILLISECONDS);
			worker.shutdown();
		}
		else
		{
			// Immediate path, used for shared files: the thumbnail is built at once on the calling
			// thread.
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			Bitmap thumbmap = Bitmap.createScaledBitmap(thumbnail, 220, 220, false);
			
			imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(thumbmap, 220, 220, false));
			imageViewSendVideo.setVisibility(View.VISIBLE);
			imageViewSendVideo.setTag(path);
		}
		
		SetButtonIcon();
	}

	/**
	 * Marks a file as the pending attachment by putting its path in the label's tag and its name
	 * in the text; the size is checked later, by UploadFile.
	 */
	protected void SetUploadFile(String path) {
		
		File f = new File(path);
		
		textViewSendAttachment.setTag(path);
		textViewSendAttachment.setVisibility(View.VISIBLE);
		textViewSendAttachment.setText(f.getName());
		     	
		SetButtonIcon();
	}
	
	/**
	 * Writes a location message whose reference holds "latitude;longitude;zoom", for example
	 * "10.5;20.25;15", the form DrawView splits to open a map. upload false only stores the row,
	 * with status value 5 for groups and 4 for direct messages; a direct row with status 4 shows a
	 * send control that OnButtonClick uses to upload it later. upload true stores with 5 and
	 * starts an uploader with the new row id.
	 */
	protected void UploadGPSMessage(double latitude, double longitude, int zoom, String text, boolean upload)
	{
		Calendar calendar = GregorianCalendar.getInstance();
		String formattedDateTime = Convert.GetGMTString(calendar);
		byte segmentType = DataMessageSegmentType.GpsCoords.getProtocolValue();
		String body = text;
		String coordinates = latitude + ";" + longitude + ";" + zoom;
		
		// Store only
		if (!upload)
		{
			if (isGroupMessage)
			{
				GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 5, true, coordinates, "",
	                          DataMessageId.createToken(), 0, false);
				Session.WriteMessageToDb(dbMessage, groupPrettyName);
			}
			else
			{
				DbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 4, true, coordinates, "",
			                 DataMessageId.createToken(), 0, false);
				Session.WriteMessageToDb(dbMessage);
			}
		}
		// Store and upload
		else
		{
			if (isGroupMessage)
			{
				GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 5, true, coordinates, "",
	                          DataMessageId.createToken(), 0, false);

				long dbId = Session.WriteMessageToDb(dbMessage, groupPrettyName);

				V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
						this, dbId, dbMessage, dbMessage.getMessageId());
				// Group uploads also need the numeric group id and the pretty name.
				uploader.setGroupId(Long.valueOf(groupId));
				uploader.setPrettyName(groupPrettyName);
				uploader.Execute();
			}
			else
			{
				IDbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 5, true, coordinates, "",
			                 DataMessageId.createToken(), 0, false);

				long dbId = Session.WriteMessageToDb(dbMessage);

				V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
						this, dbId, dbMessage, dbMessage.getMessageId());
				uploader.Execute();
			}
		}
		
		MessagesActivity.UpdateScreen();  
	}
	
	/**
	 * Sends a sticker: closes the menu, writes the row with the sticker's image path and text,
	 * attaches the sticker to the uploader and refreshes the list. It then clears the picture
	 * preview as well.
	 */
	protected void UploadSticker(Sticker stickerSelected)
	{

		// Close the sticker menu.
		linearLayoutStickersMenu.setVisibility(View.GONE);
		String path = stickerSelected.GetImageFilePath();
		byte segmentType = DataMessageSegmentType.Sticker.getProtocolValue();
		String body = stickerSelected.GetText();
		Calendar calendar = GregorianCalendar.getInstance();
		String formattedDateTime = Convert.GetGMTString(calendar);

		if (isGroupMessage)
		{
			GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);

			long dbId = Session.WriteMessageToDb(dbMessage, groupPrettyName);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.AddSticker(stickerSelected);
			uploader.Execute();
		}
		else
		{
			IDbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);

			long dbId = Session.WriteMessageToDb(dbMessage);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.AddSticker(stickerSelected);
			uploader.Execute();
		}
		
		MessagesActivity.UpdateScreen();
		
		// Clear the pending upload.
		ClearUploadImage();
	}
		
	/**
	 * Uploads pictures and videos.
	 */
	protected void UploadPicture()
	{
		// Sends the pending picture named by imageViewSendPicture's tag, and nothing when the tag
		// is null. The type comes from the last dot onward, compared ignoring case: "photo.JPG"
		// gives ".JPG" and a JPEG, ".png" a PNG and ".mp4" a video. A name without a dot gives ""
		// and, like any other extension, shows Error_Not_Allowed and keeps the preview.
		if (imageViewSendPicture == null ||  imageViewSendPicture.getTag() == null) return;

		String path = (String) imageViewSendPicture.getTag();
		
		byte segmentType = DataMessageSegmentType.Unknown.getProtocolValue();
		String body = "";
		
		// Get the file type.
		int dotIndex = path.lastIndexOf('.');
		String extension = dotIndex >= 0 ? path.substring(dotIndex) : "";
		
		if (extension.equalsIgnoreCase(".jpg")
			|| extension.equalsIgnoreCase(".jpeg"))
		{
			segmentType = DataMessageSegmentType.Jpeg.getProtocolValue();
			body = Convert.EncloseInSquareBrackets(
								AppStrings.TEXT_IMAGE);
		}
		else if (extension.equalsIgnoreCase(".png"))
		{
			segmentType = DataMessageSegmentType.Png.getProtocolValue();
			body = Convert.EncloseInSquareBrackets(
					AppStrings.TEXT_IMAGE);
		}
		else if (extension.equalsIgnoreCase(".mp4"))
		{
			segmentType = DataMessageSegmentType.Mp4.getProtocolValue();
			body = Convert.EncloseInSquareBrackets(
					AppStrings.TEXT_VIDEO);
		}
		else
		{
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Not_Allowed);
			return;
		}
		Calendar calendar = GregorianCalendar.getInstance();
		String formattedDateTime = Convert.GetGMTString(calendar);

		if (isGroupMessage)
		{
			GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);

			long dbId = Session.WriteMessageToDb(dbMessage, groupPrettyName);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.Execute();
		}
		else
		{
			IDbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);
			
			long dbId = Session.WriteMessageToDb(dbMessage);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.Execute();
		}
		
		MessagesActivity.UpdateScreen();
		
		// Clear the pending upload.
		ClearUploadImage();
	}
	
	/**
	 * Sends to the open conversation; -1 means no explicit recipient.
	 */
	protected void UploadSendMyPicture(String pathOfMyPicture, boolean isGroup,
			boolean updateListOfMessages, boolean isSendingGroupProfilePicture)
	{
		
		UploadSendMyPicture(pathOfMyPicture, isGroup, -1, updateListOfMessages, isSendingGroupProfilePicture);
	}

	/**
	 * Sends a profile picture as a MetaData message, with the picture type set separately; no
	 * database row is written, so the row id is 0. It runs on MessagingSendMyPictureTask's
	 * background thread, which is why the error dialog and the list refresh are posted to the UI
	 * thread. A path without a dot makes substring throw, and the task logs it.
	 */
	protected void UploadSendMyPicture(String pathOfMyPicture, boolean isGroup, long sendTo,
			boolean updateListOfMessages, boolean isSendingGroupProfilePicture)
	{
		String dataSegment = "";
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
			final MessagesActivity messagesActivity = this;
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					MainActivity.ShowMessageError(messagesActivity, AppStrings.Error_Not_Allowed);
				}
			});
			return;
		}

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		if (isGroupMessage)
		{
			// A sendTo above 0 replaces the open conversation as recipient.
			GroupTextMessage textMessage = new GroupTextMessage(sendTo > 0 ? String.valueOf(sendTo) : ContactUserext,
					1, dataSegment, b_type, datetime, 5, true, pathOfMyPicture, "", DataMessageId.createToken(),
					0, false);
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.setPictureMessageType(b_pictureType);
			uploader.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			// Group metadata names the parsed conversation userext, or the alias mapped to the
			// user's own extension when this is not a group picture.
			long userext = Long.parseLong(Session.ReplaceInvalidDigits(GetContactUserext()));
			if (!isGroup)
				userext = Session.getAliasMappedToUserExt(Preferences.getLong(Preference.UserExt));
			uploader.SetMetaData(userext);
			uploader.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(sendTo > 0 ? String.valueOf(sendTo) : ContactUserext, 1,
					dataSegment, b_type, datetime, 5, true, pathOfMyPicture, "", DataMessageId.createToken(),
					0, false);

			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.setPictureMessageType(b_pictureType);
			
			long metaDataUserExt = Long.parseLong(Session.ReplaceInvalidDigits(GetContactUserext()));
			
			// Direct own-picture metadata names the contact's caller id when a non-blank one comes
			// back, otherwise the user's own extension.
			if (!isGroup)
			{
				NodeRequestHelper nrh = new NodeRequestHelper();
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
			uploader.SetMetaData(metaDataUserExt);
			uploader.setIsSendingGroupProfilePicture(isSendingGroupProfilePicture);
			uploader.Execute();
		}

		if (updateListOfMessages)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					UpdateScreen();
				}
			});
		}
	}

	protected void UploadScreenshotNotification(boolean isGroup)
	{
		// The screenshot observers call this on their own thread, so the work moves to the UI
		// thread first.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			final boolean group = isGroup;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					UploadScreenshotNotification(group);
				}
			});
			return;
		}
		// A Screenshot message with empty body and reference; it is uploaded without a database
		// row, and the list is reloaded afterwards.
		String dataSegment = "";
		byte b_type = DataMessageSegmentType.Screenshot.getProtocolValue();

		Calendar gc = GregorianCalendar.getInstance();
		
		String datetime = Convert.GetGMTString(gc);

		if (isGroupMessage)
		{
			GroupTextMessage textMessage = new GroupTextMessage(ContactUserext, 1, dataSegment,
					b_type, datetime, 5, true, "", "", DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, "", "",
					DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.Execute();
		}

		UpdateScreen();
	}

	/**
	 * Sends a typing notice (true) or a seen notice (false): the message box watcher sends typing,
	 * and onResume sends seen. No row is written.
	 */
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
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.SetTypingAndSeen(typingAndSeen);
			uploader.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, "", "",
					DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.SetTypingAndSeen(typingAndSeen);
			uploader.Execute();
		}

		UpdateScreen();
	}

	/**
	 * Asks the other side to recall the message with this message id; MessagesAdapter reads the id
	 * from the row. Nothing is written locally.
	 */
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
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.setRecallMessageId(messageId);
			uploader.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, "", "",
					DataMessageId.createToken(), 0, false);
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, 0, textMessage, textMessage.getMessageId());
			uploader.setRecallMessageId(messageId);
			uploader.Execute();
		}

		UpdateScreen();
	}

	/**
	 * Sends the video named by imageViewSendVideo's tag: writes the row, uploads with its id,
	 * reloads, then clears the preview so the next send skips it.
	 */
	protected void UploadVideo()
	{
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
			long rowId = Session.WriteMessageToDb(textMessage, groupPrettyName);

			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, pathOfVideo, "",
					DataMessageId.createToken(), 0, false);

			long rowId = Session.WriteMessageToDb(textMessage);
			
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());

			
			uploader.Execute();
		}

		UpdateScreen();
		ClearUploadVideo();
	}

	/**
	 * Sends the pending attachment as a Binary message after the memory check; the variable named
	 * pathOfVideo holds any file path. A file that is too large shows an error and stays pending.
	 */
	protected void UploadFile()
	{
		if (textViewSendAttachment == null || textViewSendAttachment.getTag() == null)
			return;

		String pathOfVideo = (String) textViewSendAttachment.getTag();

		File file = new File(pathOfVideo);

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
			
			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());
			
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.Execute();
		}
		else
		{
			IDbMessage textMessage = new DbMessage(ContactUserext, 1, dataSegment, b_type, datetime, 5, true, pathOfVideo, "",
					DataMessageId.createToken(), 0, false);

			long rowId = Session.WriteMessageToDb(textMessage);

			DataMessageUploaderMessaging uploader = new DataMessageUploaderMessaging(this, rowId, textMessage, textMessage.getMessageId());
			uploader.Execute();
		}

		ClearUploadFile();
	}

	

	/**
	 * Clearing the tag is what removes a pending upload, since the Upload methods check the tag
	 * and not the bitmap or the visibility.
	 */
	protected void ClearUploadImage()
	{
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

	/**
	 * Sets activity first, because the listeners from CreateView and the static helpers go through
	 * it. It then binds the views, restores the userext and camera file name from a saved state,
	 * loads the strings and colours into the static fields, sets up the recipient field and
	 * finally creates the screenshot observers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activity = this;
		setContentView(R.layout.messaging);

		
		View main = findViewById(android.R.id.content);
		CreateView(main);

		// If restarting an instance of this activity after Android has closed
		// it (for example the phone has rotated)
		if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT"))
		{
			String userext = savedInstanceState.getString("EXTRA_CONTACT_USEREXT");
			// Restored through SetContactUserext, so the saved value is normalised again.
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
		// Text_Delete_Message holds the Text_Message_Options resource; it is the message of the
		// delete dialog.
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
		// Built from the Delete text, a space and the Messages text.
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

		// The observers are only created here; onResume starts them.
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

		case MotionEvent.ACTION_UP:

			view.setBackgroundColor(Color.WHITE);
			break;
		}

	}
    /**
     * Any key clears the contact filter's name before normal key handling, which sends Back on to
     * onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        abbeyContactFilter.SetContactName("");
        return super.onKeyDown(keyCode, event);
    }
	
	
	protected void PopulateTextWith100Bytes() {
		editTextMessage.setText(PreString + PreString2 + PreString3 + PreString4);
	}

	/**
	 * Loads the conversation each time the screen shows: reads the intent extras, picks the header
	 * mode, rebuilds the list, restores background, SMS choice and draft, normalises
	 * ContactUserext, sets avatar and group state, registers the sensor and audio mode, clears
	 * notifications, runs the start action, refreshes the options and starts the screenshot
	 * observers.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		IsHidden = false;
			
		Bundle extras = getIntent().getExtras();
				
		if( extras != null ) {
		
			// Opening with a userext normalises it, opens the typing gate and, when notices are
			// allowed for this conversation, sends a seen notice.
			if( extras.containsKey("ARG_USEREXT") ) {

				String userext = extras.getString("ARG_USEREXT");
				
				SetContactUserext(userext);				

				setCanSendTyping(true);
				if (!Session.isSMSOnlyApp && Preferences.getBoolean(Preference.SendTypingAndSeen) && 
						!ContactUserext.startsWith("009991") && 
						ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
					UploadTypingOrSeen(false, Strings.isNotNullAndNotEmpty(groupPrettyName));
				}			
			}
			
			if( extras.containsKey("ARG_SEARCH_STRING") ) {
				
				String query = extras.getString("ARG_SEARCH_STRING");
				
				// Setting the text fires the filter watcher, so the list is reloaded with this
				// search after the debounce delay.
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
			// No recipient yet: the contact picker replaces the header.
			abbeyContactFilter.setVisibility(View.VISIBLE);		
			linearLayoutContactInfo.setVisibility( View.GONE );
			textViewContactName.setVisibility(View.GONE);
		}
		else {

			abbeyContactFilter.setVisibility(View.GONE);
			linearLayoutContactInfo.setVisibility( View.VISIBLE );
		}
				
		// Email conversations drop the menu and sticker buttons and show the subject field.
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
				
		// run() is called directly rather than start(), so PopulateList runs on this thread and
		// finishes before the code below, which reads the header text and state it sets.
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {  
							    	
				PopulateList(constraint, MessageUpdateContext.Updating_From_Within_Conversation);				
			}
		});
		
		updateThread.run();
		
		// A stored background is applied again on every resume.
		String filenameWithpath = GetBackground(ContactUserext);
		
		if(filenameWithpath != null) {
			
			ApplyBackground(filenameWithpath) ;
		}
		
		// With SMS permission and a direct conversation, the SMS choice is restored from
		// Chats.UseSMS; otherwise SMS is unchecked and the option disabled and greyed. The SMS row
		// stays hidden in both cases.
		if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Sms.getProtocolValue()) && !GroupTextMessage.IsGroupMessage(ContactUserext)) {
			
			linearLayoutSendSMS.setVisibility(View.GONE);
			
			checkBoxSendSMS.setChecked(GetUseSMS(ContactUserext));
			
			buttonOptionSMS.setEnabled(true);
			
		} else {
			
			linearLayoutSendSMS.setVisibility(View.GONE);
			
			checkBoxSendSMS.setChecked(false);
			
			buttonOptionSMS.setEnabled(false);
			
			buttonOptionSMS.setImageResource(R.drawable.menu_pop_up_sms_disabled);
		}
		
		// The draft is restored unless it is the no-reply text.
		if(Strings.isNotNullAndNotEmpty(SavedMessage) && !SavedMessage.equalsIgnoreCase(Text_No_Reply)) {
			
			editTextMessage.setText(SavedMessage);
		}	
		
		// Normalises the userext after the list was built: email addresses stay as they are,
		// numbers go through CompleteInboundPhoneNumber and then ApplyDiallingRules.
		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext : ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);
		
		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext : ServerHub.callDetails.ApplyDiallingRules(ContactUserext);
		
		if( GroupTextMessage.IsGroupMessage(ContactUserext)) {
			
			isGroupMessage = true;
			
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			
			// Only a leading "00" is removed: "0012345" gives group id "12345".
			groupId = ContactUserext.startsWith("00") ? ContactUserext.replaceAll("^00", "") : ContactUserext;
			
			// The pretty name is read from the header label that PopulateList has just set.
			groupPrettyName = textViewContactName != null ? textViewContactName.getText().toString() : "";
			
			String contactId = GetContactIdFromPhoneNumber(this, ContactUserext);
			
			// -1 stands for no contact; GetContactIdFromPhoneNumber returns "-1" then, and an id
			// that is not numeric is logged and also leaves -1.
			long cId = -1;
			
			try {
				
				cId = Long.parseLong(contactId);
				
			} catch (NumberFormatException nfe) {
				
				Session.logMessage(logTag, "Invalid Contact ID", nfe);
			}			
			
			Bitmap profilePhoto = null;
			
			// Avatar order: the profile photo for the number, then the address-book photo, then
			// the rounded default group avatar; "009991" conversations show the app icon instead.
			if(Strings.isNotNullAndNotEmpty(ContactUserext)) {
				
				try {
				
					profilePhoto =  Session.LoadProfilePhoto(activity, Long.parseLong( Session.ReplaceInvalidDigits(ContactUserext)));
					
				} catch(Exception e) {
					
					Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(ContactUserext));
				}
			}
			
			if( ContactUserext.startsWith("009991") ) {
				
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
			
			// Credit transfer is offered only to prepaid users holding the CreditTransfer
			// permission.
			if(ServerHub.userInfo.isPrepaid == true && ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer.getProtocolValue()))
				linearLayoutOptionTransfer.setVisibility(View.VISIBLE);
			else
				linearLayoutOptionTransfer.setVisibility(View.GONE);
			
			isGroupMessage = false;
			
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
		
		// The proximity listener is registered on every resume and removed in onPause.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		if(sensorManager != null)
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		if(sensorManager != null)
			sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_UI) ;
		else
			Session.logMessage(logTag, "Sensor manager was null when trying to attach listener!");
		
		audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);				

		// On models for which PhoneModel.ChangeVoIPProfile is true, audio runs in MODE_IN_CALL
		// while the screen shows; onPause sets MODE_NORMAL again.
		if(audioManager != null && PhoneModel.ChangeVoIPProfile())
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			
		Session.ActivateBluetooth(audioManager);
			
		SetLoudspeakerIcon(audioManager.isSpeakerphoneOn());	
			
		// app-user numbers cannot be replied to
		if( ContactUserext.startsWith("009991") ) {
			// These conversations are read-only: input is disabled, the no-reply text fills the
			// box and the send bar is hidden. Any other conversation gets input enabled.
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

			// Notifications are keyed by the userext without its first "00"; type 20 notifications
			// for this number are cleared, and an IllegalArgumentException is only logged.
			UserNotification.ResetNewMessages(ContactUserext.startsWith("00") ? ContactUserext.replaceFirst("00", "") : ContactUserext);
			UserNotification.ClearNotificationsByTypeAndExtension(this, 20, BaseNotification.GetNumberId(ContactUserext));

		} catch(IllegalArgumentException e) {
			Session.logMessage(logTag, "Unable to clear notifications.", e);
		}
		
		// Reads startType before GetAndResetStartType clears it: every type except NONE and
		// VOICEMAIL closes the floating menu first.
		if( startType != StartType.NONE && startType != StartType.VOICEMAIL )
			MinimiseSendOptions();
		
							
		// Runs the one-shot start action. SHARED_FILE has no break and continues into default, so
		// the SMS-only build also switches to SMS mode after a shared file.
		switch( GetAndResetStartType() ) {
		
			case SMS: {
				ShowSendSMS(true);		
			}
				break;
				
			case SMS_INVITE: {
				// SMS invite: fills in the invitation, with the app name and the link text, and
				// opens SMS mode with the keyboard.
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
				
			// SMS-only builds use SMS for conversations that are not email; every other case opens
			// the app-message bar with the keyboard.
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
				// Shared text arrives under the ARG_FILENAME key as well.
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
		
		// Two toggles leave the panel as it was but run ShowMessagingOptions exactly once, which
		// sets the option visibilities for this conversation. A hidden panel is shown and then
		// hidden; a visible one is hidden and then shown.
		ToggleOptionsMenu();
		ToggleOptionsMenu();
		HideSMSOnlyFeatures();
		
		if(fileObserver1 != null)
			fileObserver1.startWatching();
		
		if(fileObserver2 != null)
			fileObserver2.startWatching();
	}	
	
	/**
	 * Opens the credit-transfer dialog titled with the contact's display name and forces the
	 * keyboard up for the amount.
	 */
	public void SendCredit() {
		
		String externalDisplayNumber = Session.GetNameFromPhoneNumber(ContactUserext, true);
		
		AlertDialogEntryCreditTransfer alertDialogEntryCreditTransfer = new AlertDialogEntryCreditTransfer(this, "", Text_Send_Credit_To + externalDisplayNumber, ContactUserext);
		
		alertDialogEntryCreditTransfer.SetCanCancel(true);
		
		alertDialogEntryCreditTransfer.Show();
		
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0) ;
	}
	
	public void SendMyPicture() {
		
		SelectSendMyPicture(false);
		
	}

	public void SendGroupPicture() {
		
		SelectSendMyPicture(true);
		
	}
	
	/**
	 * Writes the whole conversation to a text file named after the contact or the group. Incoming
	 * rows (direction 0 or 2) start with the sender's name and date; all other rows are pushed
	 * right by 21 tabs and labelled Me. Email conversations append the Reference2 value to each
	 * message.
	 */
	public void ExportConversation() {
		
		appDb = AppDb.getInstance();
		
		sqlDb = appDb.getWritableDatabase();
		
		// Takes the first matching row; rows matching the number sort before any '00' row. groupId
		// stays -1 when no group row exists, so the message query below then matches GroupID=-1.
		String getGroupId = "SELECT _id FROM Groups where Number=? or Number='00' ORDER BY Number='00'";
		
        Cursor cursor = sqlDb.rawQuery(getGroupId, new String[] { String.valueOf(ContactUserext) });
        
        int groupId = -1;
        
        if( cursor != null && cursor.moveToFirst() )
        	groupId = cursor.getInt(0);
		
		// The LIKE pattern is "%%", which matches every non-null message, oldest first by _id.
		String sql = "SELECT * FROM " + "Messages" + " WHERE GroupID=" + groupId + " AND lower(" + "Message" + ") LIKE " + "lower(" + "'%" +  "" + "%')" + " ORDER BY " + "_id" + " ASC";		
		
				Cursor cursorExport = sqlDb.rawQuery(sql, null );
								
				int messageIndex = cursorExport.getColumnIndex("Message");
				cursorExport.getColumnIndex("Type");
				int directionIndex = cursorExport.getColumnIndex("Direction");
				// The date shown in the export comes from the Data2 column.
				int dateIndex = cursorExport.getColumnIndex("Data2");
				int dataIndex = cursorExport.getColumnIndex("Reference");
				
				int addressIndex = cursorExport.getColumnIndex("Reference2");				
											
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
					
					if(isEmail)
						message = message + "\n\n" + address;
					
									
					String line = "";	
					
					// indents outgoing messages to the right
					String offsetFormat = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
									
					if( direction == 0 || direction == 2  ) {
						
						String conversationName = "";
						
						if(isGroupMessage) {
							conversationName = Session.GetNameFromPhoneNumber(address, false);
						}
						else {
							
							conversationName = Session.GetNameFromPhoneNumber(ContactUserext, false);
						}
												
						// An incoming entry reads "Name  [date]" with the message on the next
						// line.
						line += conversationName + "  [" + sentDate + "]" + "\n"
								     +  message + "\n";						

					} else {
					
						line += offsetFormat + "Me" + "  [" + sentDate + "]" + "\n" 
						     + offsetFormat +  message + "\n";
					}					
					lines[i] = line;					
					i++;
				}
				
				FileSystem.WriteConversationToFile(contactName + ".txt", lines);			
				
				MainActivity.ShowToast(this,R.string.Text_Conversation_Saved);	
				
		
	}	
	
	public void ShowMenu(boolean show) {
		
		SetVisibility(linearLayoutFloatingMenu, show);
	}
	

	protected void SetVisibility(View view, boolean show) {
		if(show)
			view.setVisibility(View.VISIBLE);
		else
			view.setVisibility(View.GONE);
	}
	
	
	/**
	 * Closes the floating menu and shows the menu button again; for email conversations the button
	 * is left as it is.
	 */
	protected void MinimiseSendOptions() {
		ShowMenu(false);
		if(ViewContactActivity.isNotAnEmailAddress(ContactUserext))
			buttonShowMenu.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Every state uses the same send drawable.
	 */
	protected void SetButtonIcon() {
			linearLayoutSendButton.setBackgroundResource(R.drawable.send);
	}
	
	/**
	 * 12 gives "12 secs"; 0 or less gives an empty string.
	 */
	protected static String DisplayDuration(int duration) {
		
		return duration > 0 ? duration + " secs" : "" ;
	}
	
	/**
	 * Saves the conversation state as the screen goes away: writes the userext into the intent so
	 * onResume reopens it, releases Bluetooth, audio mode and the sensor, stops playback, keeps
	 * the draft, stores the unsent count, refreshes the unread badge and stops the screenshot
	 * observers. super.onPause runs last.
	 */
	@Override
	public void onPause() {
		
		IsHidden = true;
		justPaused  = true;		
		 
		String userext = ContactUserext;
		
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

    /**
     * Counts this conversation's rows that are still new, were sent from here (direction 1 or 3,
     * the values UploadMessage writes for app messages and SMS) and are not acknowledged, AckCount
     * below 1. Errors are logged and give 0.
     */
    protected int GetUnsentMessagesCount() {
        int retVal = 0;
        try {
            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();
            String sql = "SELECT * FROM Messages WHERE GroupID=" + ConversationId
                    + " AND Is_New=1 AND (Direction=1 OR Direction=3) AND AckCount<1";
            Cursor C = sqlDb.rawQuery(sql, null);
            if (C != null)
            {
                retVal = C.getCount();
                C.close();
            }
        } catch (Exception e) {
            Session.logMessage("Session", "SaveNumberToDb Exception", e);
        }
        return retVal;
    }

    /**
     * Stops a running voicemail playback while the screen pauses.
     */
    protected void ResetTasks() {
        if (player != null) {
            if (player.IsRunning())
                player.Stop();
        }
    }

    @Override
    public void onStop() {
        CloseDb();
        super.onStop();
    }

    public void CloseDb() {
    }

    protected Bitmap GetUserProfileImage() {
        return null;
    }

    /**
     * Finds a contact id for the value through the phone lookup, then through the email lookup,
     * and returns it as text. "-1" means neither matched; callers parse the text into a long.
     */
    @SuppressWarnings("deprecation")
    protected static String GetContactIdFromPhoneNumber(Activity activity,
                                                        String phoneNumber)
    {
        Cursor contactLookupCursor = activity.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        int contactID = -1;
        try {
            if (contactLookupCursor != null) {
                if (contactLookupCursor.moveToFirst()) {
                    contactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }
            }
        } finally {
            if (contactLookupCursor != null && !contactLookupCursor.isClosed()) {
                contactLookupCursor.close();
            }
        }
        // Fall back to looking the value up as an e-mail address
        if (contactID == -1) {
            contactLookupCursor = activity.getContentResolver().query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] {ContactsContract.CommonDataKinds.Email.DATA1, ContactsContract.CommonDataKinds.Email._ID}, null, null, null);
            contactID = -1;
            try {
                if (contactLookupCursor != null) {
                    if (contactLookupCursor.moveToFirst()) {
                        contactID = contactLookupCursor.getInt(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email._ID));
                    }
                }
            } finally {
                if (contactLookupCursor != null && !contactLookupCursor.isClosed()) {
                    contactLookupCursor.close();
                }
            }
        }
        return "" + contactID;
    }

    /**
     * Returns the background picture path for the conversation by following Chats.StyleID to
     * Style.ConversationBackground. The result is null when either row is missing or on any error.
     */
    public static String GetBackground(String userext) {
        String Background = null;
        long conversionId = Session.GetConversationId(userext);
        Cursor C = null;
        try {
            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();
            ServerHub.callDetails.CompleteInboundPhoneNumber(userext);
            String sql = "SELECT Chats.StyleID FROM Chats WHERE Chats._id=" + conversionId;
            C = sqlDb.rawQuery(sql, null);
            if (C != null && C.moveToFirst()) {
                int styleId = C.getInt(0);
                String styleSql = "SELECT Style.ConversationBackground FROM Style WHERE Style._id=" + styleId;
                Cursor S = sqlDb.rawQuery(styleSql, null);
                if (S != null && S.moveToFirst()) {
                    Background = S.getString(0);
                }
            } else
                Session.logMessage(logTag, "This conversation has no style.");
        } catch (Exception e) {
            Session.logMessage(logTag, "Messages Table error!", e);
        } finally {
            if (C != null && !C.isClosed()) {
                C.close();
            }

        }
        return Background;
    }

    /**
     * Returns the SMS choice stored in Chats.UseSMS for the conversation; false when the row is
     * missing or on any error.
     */
    public static boolean GetUseSMS(String userext) {
        boolean UseSMS = false;
        long conversionId = Session.GetConversationId(userext);
        Cursor C = null;
        try {
            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();


            ServerHub.callDetails.CompleteInboundPhoneNumber(userext);

            String sqlLocation = "SELECT Chats.UseSMS FROM Chats WHERE Chats._id=" + conversionId;
            C = sqlDb.rawQuery(sqlLocation, null);
            if (C != null && C.moveToFirst()) {

                UseSMS = Convert.IntToBoolean(C.getInt(0));

            } else
                Session.logMessage(logTag, "GroupID not found");
        } catch (Exception e) {
            Session.logMessage(logTag, "Messages Table error!", e);
        } finally {
            if (C != null && !C.isClosed()) {
                C.close();
            }

        }
        return UseSMS;
    }

    /**
     * Rebuilds the header and message list for ContactUserext, keeping only messages whose text
     * contains filter, ignoring case. It updates last-seen info, rewrites "+" as "00", looks up
     * the Groups row, sets the header by conversation kind, sets ConversationId and swaps in a new
     * cursor and adapter. Without a Groups row the header shows only a name and the list loses its
     * adapter. Errors are logged.
     */
    @SuppressWarnings("deprecation")
    public static void PopulateList(String filter, MessageUpdateContext context) {
        Cursor C = null;
        Cursor M = null;

        try {

            String[] userExts = new String[]{ContactUserext};
            SetLastSeen(userExts);

            boolean isOnline = AlreadySeenOnline(userExts);
            SetRefreshButtonLayout(isOnline);

            appDb = AppDb.getInstance();
            sqlDb = appDb.getWritableDatabase();

            // Every "+" becomes "00", and the result is stored back: "+4412" becomes "004412".
            ContactUserext = ContactUserext.replace("+", "00");

            // The query also returns any row whose Number is '00'. Rows matching the number sort
            // first, and only the first row returned is used.
            String sqlLocation = "SELECT _id FROM Groups WHERE Number=? OR Number='00' ORDER BY Number='00'";
            C = sqlDb.rawQuery(sqlLocation, new String[]{ContactUserext});

            // Name text for the conversation; when it is non-empty it replaces the looked-up name
            // in the direct and not-found headers.
            String extension = Session.GetConversationFrom(ContactUserext);

            if (C != null && C.moveToFirst()) {
                long id = C.getInt(0);

                String PrettyNameSql = "SELECT PrettyName FROM Chats WHERE GroupID='" + id + "'";
                M = sqlDb.rawQuery(PrettyNameSql, null);
                String prettyName = "";
                if (M != null && M.moveToFirst()) {

                    prettyName = M.getString(0);

                }

                if (M != null) {
                    M.close();
                }

                String displayName = ContactUserext;
                // The display form turns the first "00" back into "+".
                if (displayName != null && displayName.startsWith("00")) {
                    displayName = displayName.replaceFirst("00", "+");
                }

                // Header per kind: email shows the address alone, a group with a pretty name shows
                // that name and offers calling only under conferencing, and everything else shows
                // number and name.
                if (ViewContactActivity.isAnEmailAddress(ContactUserext)) {
                    textViewContactNumber.setVisibility(View.GONE);
                    textViewContactName.setVisibility(View.VISIBLE);
                    textViewContactName.setText(ContactUserext);

                    imageButtonCall.setVisibility(View.GONE);
                    textViewTyping.setVisibility(View.GONE);
                } else if (GroupTextMessage.IsGroupMessage(ContactUserext) && Strings.isNotNullAndNotEmpty(prettyName)) {

                    textViewContactNumber.setText(displayName);
                    textViewContactNumber.setVisibility(View.GONE);
                    textViewContactName.setText(prettyName);

                    if (Preferences.getBoolean(Preference.ConferencingEnabled))
                    {
                        imageButtonCall.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        imageButtonCall.setVisibility(View.GONE);
                    }

                    textViewTyping.setVisibility(View.VISIBLE);
                } else {

                    textViewContactNumber.setText(displayName);
                    if (Strings.isNotNullAndNotEmpty(extension))
                        textViewContactName.setText(extension);
                    else
                        textViewContactName.setText(Session.GetNameFromPhoneNumber(ContactUserext, false));

                }

                if (Strings.isNotNullAndNotEmpty(ContactUserext))
                {
                    if (!ContactUserext.startsWith("009991"))
                    {
                        // FormatDate gets the same string twice, so no second-date suffix is added
                        // to the seen text.
                        String lastSeen = Session.GetChatLastUpdated(ContactUserext);
                        Date curDate = new Date();
                        lastSeen = FormatDate(lastSeen, lastSeen, curDate);


                        if (Strings.isNotNullAndNotEmpty(lastSeen))
                        {
                            textViewTyping.setText(AppStrings.Text_Seen + " " + lastSeen);
                        }
                        else
                        {
                            textViewTyping.setText("");
                        }
                    }
                }

                ConversationId = id;

                // Only reloads from inside the conversation reset the unread count; UpdateScreen
                // passes the other context and keeps it.
                if (context == MessageUpdateContext.Updating_From_Within_Conversation)
                    Session.UpdateChatNewTextMessages(ConversationId, 0);

                String SMessages = "SELECT * FROM Messages WHERE GroupID=" + id
                        + " AND lower(Message) LIKE lower(?) ORDER BY _id ASC";
                Cursor previousCursor = messagesCursor;
                // The filter is bound as a parameter wrapped in "%", so "abc" matches any message
                // containing abc in any case.
                messagesCursor = sqlDb.rawQuery(SMessages, new String[]{"%" + filter + "%"});

                // messagesCursor stays open here because the adapter reads from it. The cursor it
                // replaces is closed once the new adapter is set. Only C is closed in the finally
                // block.
                messagesAdapter = new MessagesAdapter(activity, messagesCursor);
                listViewMessages.setAdapter(messagesAdapter);
                if (previousCursor != null && previousCursor != messagesCursor && !previousCursor.isClosed()) {
                    previousCursor.close();
                }
            } else {

                String displayName = ContactUserext;
                if (displayName != null && displayName.startsWith("00")) {
                    displayName = displayName.replaceFirst("00", "+");
                }

                if (Strings.isNotNullAndNotEmpty(extension))
                    textViewContactName.setText(extension);
                else
                    textViewContactName.setText(Session.GetNameFromPhoneNumber(ContactUserext, true));


                Session.logMessage(logTag, "GroupID not found");

                listViewMessages.setAdapter(null);
            }
        } catch (Exception e) {
            Session.logMessage(logTag, "Messages Table error!", e);
        } finally {
            if (C != null && !C.isClosed()) {
                C.close();
            }

        }
    }

    /**
     * Highlights the pressed tab, rebuilds all tabs, which keep this one highlighted because
     * selectedTab already names it, and fills the grid with its stickers.
     */
    protected void OnTabPressed(final String stickerSetID, final StickerSet tempStickerSet, final LinearLayout linearLayoutBackground) {
        linearLayoutBackground.setVisibility(View.VISIBLE);
        PopulateStickers();
        PopulateStickersForTab(stickerSetID, tempStickerSet);
    }

    /**
     * Adds one tab for a sticker set. Its icon is the set's tab graphic, or the "fff" image when
     * the set has no JSON. The tab shows as selected when its ID equals selectedTab, and the first
     * tab claims that while selectedTab is empty.
     */
    protected void AddTabToStickerMenu(final String stickerSetID, final StickerSet stickerSet) {
        Drawable drawable;

        if (stickerSet != null) {
            String TabImagePath = FileSystem.GetStickerDir(stickerSetID, stickerSet.GetTabGraphicID());
            drawable = Drawable.createFromPath(TabImagePath);
        } else {
            String TabImagePath = FileSystem.GetStickerDir(stickerSetID, "fff");
            drawable = Drawable.createFromPath(TabImagePath);
        }


        LayoutInflater inflater = LayoutInflater.from(this);
        View stickerSetTab = inflater.inflate(R.layout.sticker_set_tab, null, false);
        final LinearLayout linearLayoutBackground = (LinearLayout) stickerSetTab.findViewById(R.id.linearLayoutBackground);
        ImageView imageView = (ImageView) stickerSetTab.findViewById(R.id.imageViewTabIcon);

        if (selectedTab.equalsIgnoreCase(""))
            selectedTab = stickerSetID;

        if (selectedTab.equalsIgnoreCase(stickerSetID))
            linearLayoutBackground.setVisibility(View.VISIBLE);
        else
            linearLayoutBackground.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= 16) {//noinspection deprecation
            imageView.setBackground(drawable);
        } else {
            imageView.setBackgroundDrawable(drawable);
        }

        stickerSetTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = stickerSetID;

                OnTabPressed(stickerSetID, stickerSet, linearLayoutBackground);
            }
        });

        linearLayoutStickerTabs.addView(stickerSetTab);
    }

    /**
     * Fills the grid with one set's stickers sorted by StickerIDinSet, leaving out the 'fff' and
     * '000' images and, when the set is known, its tab graphic. It queries sqlDb, which an earlier
     * PopulateList must have opened.
     */
    protected void PopulateStickersForTab(String stickerSetID, StickerSet stickerSet) {
        String SMessages = "SELECT * FROM Stickers WHERE fStickerSetID=?" +
                " AND StickerIDinSet <> 'fff' AND StickerIDinSet <> '000'";
        String[] selectionArgs;

        if (stickerSet != null) {
            SMessages += " AND StickerIDinSet <> ?";
            selectionArgs = new String[]{String.valueOf(stickerSetID), String.valueOf(stickerSet.GetTabGraphicID())};
        } else {
            selectionArgs = new String[]{String.valueOf(stickerSetID)};
        }

        SMessages += " ORDER BY StickerIDinSet ASC;";

        Cursor cursor = sqlDb.rawQuery(SMessages, selectionArgs);

        stickersAdapter = new StickersAdapter(this, cursor);
        gridViewStickers.setAdapter(stickersAdapter);
    }

    protected void SetSelectedTab() {
    }

    /**
     * Rebuilds the tabs from the downloaded sticker sets. The first set fills the grid in every
     * case, later sets only when they are the selected tab, so the grid ends with the selected set
     * or the first one. Later rows are parsed as JSON without an empty check, and a JSON error
     * stops the remaining rows silently.
     */
    protected void PopulateStickers() {
        linearLayoutStickerTabs.removeAllViews();

        String sql = "SELECT * FROM StickerSet WHERE Downloaded='1'";
        Cursor C = sqlDb.rawQuery(sql, null);

        int stickerSetIDColumnIndex = C.getColumnIndex("SticketSetID");
        int jsonColumnIndex = C.getColumnIndex("JSON");

        if (C != null && C.moveToFirst()) {
            try {
                String stickerSetID = C.getString(stickerSetIDColumnIndex);
                String json = C.getString(jsonColumnIndex);

                if (!Strings.isNullOrEmpty(json)) {
                    JSONObject rawJson = new JSONObject(json);
                    StickerSet stickerSet = new StickerSet(rawJson);
                    PopulateStickersForTab(stickerSetID, stickerSet);
                    AddTabToStickerMenu(stickerSetID, stickerSet);
                } else {
                    PopulateStickersForTab(stickerSetID, null);
                    AddTabToStickerMenu(stickerSetID, null);
                }

                while (C.moveToNext()) {
                    json = C.getString(jsonColumnIndex);
                    JSONObject rawJson = new JSONObject(json);
                    StickerSet stickerSet = new StickerSet(rawJson);
                    stickerSetID = C.getString(stickerSetIDColumnIndex);

                    if (selectedTab.equals(stickerSetID))
                        PopulateStickersForTab(stickerSetID, stickerSet);

                    AddTabToStickerMenu(stickerSetID, stickerSet);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Turns a numeric header id laid out as YYMMDDhhmmss into "20YY-MM-DD hh-mm-ss" and formats it
     * with FormatDate, which also writes the parsed time into markedAsReadTime. Digits 0-1 are the
     * year, 2-3 the month, 4-5 the day, 6-7 the hour, 8-9 the minute and 10-11 the second; an id
     * shorter than 12 digits makes substring throw.
     */
    public static String FormatDateFromHeaderId(long headerId, Date markedAsReadTime)
    {
        String headerIdString = String.valueOf(headerId);

        String seconds = headerIdString.substring(10,12);
        String minutes = headerIdString.substring(8,10);
        String hours = headerIdString.substring(6,8);

        String month = headerIdString.substring(2,4);
        String date = headerIdString.substring(4,6);
        String year = headerIdString.substring(0,2);

        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        String rawMonth = months[Integer.valueOf(month)-1];
        String shortMonth = rawMonth;

        if (rawMonth.length() > 3) {
            shortMonth = rawMonth.substring(0, 3);
        }

        String rawDate = "20" + year + "-" + month + "-" + date + " " + hours + "-" + minutes + "-" + seconds;

        String formattedDtae = FormatDate(rawDate, rawDate, markedAsReadTime);


        return formattedDtae;
    }

    /**
     * Parses "yyyy-MM-dd HH-mm-ss", with colons allowed because they become dashes, and formats it
     * with DateUtils: time only for today, otherwise date, time and short month. The zone offset
     * is added to the instant before formatting, and markedAsReadTime receives the parsed instant.
     * When the first date is more than a minute after rawDate2, the second is appended in
     * brackets. On a parse error the dashed, unformatted text is returned.
     */
    @SuppressWarnings("deprecation")
    public static String FormatDate(String rawDate, String rawDate2, Date markedAsReadTime)
    {
        String d2  = "";
        TimeZone tz = TimeZone.getDefault();
        shortFormat.setTimeZone(tz);
        longFormat.setTimeZone(tz);

        try
        {
            rawDate = rawDate.replace(":", "-");
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
            Date date = inputFormat.parse(rawDate);
            markedAsReadTime.setTime(date.getTime());
            long when = date.getTime();

            int flags = 0;


            if (!isToday(date))
            {
                flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
                flags |= android.text.format.DateUtils.FORMAT_SHOW_DATE;
                flags |= android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
            }
            else
            {
                flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
            }

            if (Strings.isNotNullAndNotEmpty(rawDate2))
            {
                rawDate2 = rawDate2.replace(":", "-");
                SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
                Date date2 = inputFormat2.parse(rawDate2);
                long when2 = date2.getTime();

                if (isOneMinuteDiff(date, date2))
                    d2 = " (" + DateUtils.formatDateTime(MessagesActivity.activity, when2 + TimeZone.getDefault().getOffset(when2), flags) + " )";
            }

            String d1 = DateUtils.formatDateTime(MessagesActivity.activity, when + TimeZone.getDefault().getOffset(when), flags);
            rawDate = d1 + d2;
        }
        catch (Exception e)
        {
            Session.logMessage(logTag, "Bad Date");
        }

        return rawDate;
    }

    /**
     * True when d1 is more than 60 whole seconds after d2. toSeconds truncates, so 60.9 s counts
     * as 60 and gives false, 61 s gives true, and d1 before d2 gives false.
     */
    protected static boolean isOneMinuteDiff(Date d1, Date d2) {
        long diff = d1.getTime() - d2.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(diff) > 60;
    }

    /**
     * Same era, year and day of year in the default calendar.
     */
    public static boolean isToday(Date inputDate) {
        Calendar inputCalenday = Calendar.getInstance();
        inputCalenday.setTime(inputDate);
        Calendar todayCalendar = Calendar.getInstance();
        return inputCalenday.get(Calendar.ERA) == todayCalendar.get(Calendar.ERA)
                && inputCalenday.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)
                && inputCalenday.get(Calendar.DAY_OF_YEAR) == todayCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * View-bound send: a tap that stops a playing voicemail only refreshes. Otherwise it sends
     * only when no call runs, a country code is set, a recipient exists and the conversation is
     * not the anonymous "00".
     */
    public void SendMessage(View v) {
        if (CancelCurrentOnTouch()) {
            UpdateScreen();
        } else {
            if (!Session.IsCallInProgress()) {
                if (!PromptForCountryCode(ContactUserext)) {
                    if (ContactUserext != null) {
                        if (!IsAnonymousConversation()) {
                            SendMessage();
                        }
                    }
                }
            }
        }
    }

    /**
     * With no stored country code (0), shows the country-code dialog, keeps the number in the call
     * details and returns true so the caller stops.
     */
    private boolean PromptForCountryCode(String numberDialled) {
        boolean retVal = false;
        // No country code set yet, so ask the user for one first
        int currentCountryCode = Preferences.getInt(Preference.CountryCode);
        if (currentCountryCode == 0) {
            MainActivity.ShowMessageAskForCountryCode(this, 2);
            ServerHub.callDetails.SetPhoneNumber(numberDialled);
            retVal = true;
        }
        return retVal;
    }

	/**
	 * Puts the send bar in app-message mode: white bar, message and subject hints, SMS unchecked,
	 * which fires the checkbox listener when it was checked, and the counter hidden. The keyboard
	 * opens only when asked and the screen was not just paused; that skip happens once.
	 */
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
	 * Puts the send bar in SMS mode: light-blue bar and box, the SMS hint with the app name, SMS
	 * checked, which fires the checkbox listener when the state changes, and the counter shown and
	 * filled.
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
	 * A tap that stops playback only refreshes. Otherwise the keyboard and options close, a new
	 * file name is generated for the contact and kept in newVoicemailFilename, and recording
	 * starts for newVoicemailRowId.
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



	/**
	 * Confirms the recipient typed in the picker: an empty field gets the focus back, otherwise
	 * the picker gives way to the header.
	 */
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

	/**
	 * Sends everything pending in one tap, in this order: the text, then the picture, the video
	 * and the file, each as its own message. A visible picker with an empty number, or a no-credit
	 * alert, stops it before anything is sent. Exceptions are logged.
	 */
	public  void SendMessage()
	{
		try
		{
			if (abbeyContactFilter.getVisibility() != View.GONE)
			{
				if (editTextFilterContact.getText().toString().equalsIgnoreCase(""))
				{
					editTextFilterContact.requestFocus();
					return;
				}
			}
			if (MainActivity.AlertNoCredit(this,null, MessagesActivity.ContactUserext))
			{
				return;
			}

			ChristenConversation();

			lastSentText = UploadMessage();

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
		// Sends the typed text. An empty box returns "" and sends nothing. Otherwise a row is
		// written and the list refreshed before the uploader is built; the uploader runs later
		// from the list's message queue, and the boxes are cleared.
		boolean sendSMS = false;
		String messageText = editTextMessage.getText().toString();
		String subjectText = editSubjectMessage.getText().toString();
		if (Strings.isNullOrEmpty(messageText))
		{
			messageText = "";
		}
		else
		{
			// The timestamp is taken in UTC.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String gmtTime = Convert.GetGMTString(calendar);

			int direction = 1;
			byte type = DataMessageSegmentType.Text.getProtocolValue();

			if (isGroupMessage)
			{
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
				groupUploader.setGroupId(Long.valueOf(groupId));
				groupUploader.setPrettyName(groupPrettyName);
				uploader = groupUploader;
			}
			else
			{
				if (checkBoxSendSMS.isChecked())
				{
					sendSMS = true;
					// SMS mode means direction 3 and the Sms type; an email address then overrides
					// the type with EmailTo.
					direction = 3;
					type = DataMessageSegmentType.Sms.getProtocolValue();
				}

				if (ViewContactActivity.isAnEmailAddress(MessagesActivity.ContactUserext))
				{
					type = DataMessageSegmentType.EmailTo.getProtocolValue();
				}

				// With VirtualSIM on, a number inside the banned SMS ranges falls back to an app
				// message, direction 1 and Text type, and the bar switches back to message mode. A
				// userext that is not a number skips this check.
				if (Preferences.getBoolean(Preference.VirtualSIM))
				{
					try
					{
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

				// For direct messages the subject text is stored in the reference column; DrawView
				// reads it there as the subject of EmailTo rows.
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
					// The SMS uploader is told how many parts the text divides into.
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
			// Execute runs later on the UI thread and reads the static uploader field at that
			// moment.
			listViewMessages.post(new Runnable()
			{
				@Override
				public void run()
				{
					uploader.Execute();
				}
			});
			// The boxes are cleared after the uploader has received the text, so clearing does not
			// change what is sent.
			MessagesActivity.ClearMessageText();
		}
		return messageText;
	}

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

	/**
	 * True when ContactUserext is "00", ignoring case; the recipient field then takes the focus so
	 * a number can be typed.
	 */
	protected static boolean IsAnonymousConversation()
	{
		boolean isAnonymous = false;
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


	/**
	 * Sends the saved recording for a row after a one-second wait on the calling thread: reads the
	 * file name and message id from the database and builds an outbound entry.
	 */
	public static void SendVoicemail(long rowID)
	{
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException ex)
		{
			Session.logMessage( logTag,"Sleep error",ex);
		}
		String fileName = Session.GetMessageReference(rowID);
		long messageId = Session.GetMessageIdFromRowId((int) rowID);
		VoicemailEntry voicemailToSend = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);
		SendVoicemail(rowID, fileName, voicemailToSend, messageId);
	}

	/**
	 * Uploads a voicemail unless the tap stopped playback, which only refreshes, or the
	 * conversation is anonymous. For an anonymous entry the "00" in the file name is replaced by
	 * the contact and the row is rewritten under a new id. The upload reads the file under its
	 * original name from the outbox.
	 */
	private static void SendVoicemail(long rowID, String filename, VoicemailEntry voicemailToSend, long messageId)
	{
		try
		{
			if (CancelCurrentOnTouch())
			{
				UpdateScreen();
				return;
			}
			if (!IsAnonymousConversation())
			{
				String voicemailName = voicemailToSend.getFilename();
				new File(voicemailName);

				// if we are going to an anonymous callee
				if (voicemailToSend.IsAnonymousVoicemail())
				{
					// The "00" receiver in the stored filename ("_00_", or "_00.spx" when the name
					// has no duration) is replaced by the contact's userext after
					// Session.RemoveLeadingZeroes, so the entry names the real callee.
					String replacement = "_" + Session.RemoveLeadingZeroes(ContactUserext) + "_";
					String s = filename.endsWith("_00.spx")
							? filename.replace("_00.spx", "_" + Session.RemoveLeadingZeroes(ContactUserext) + ".spx")
							: filename.replace("_00_", replacement);
					voicemailToSend = new VoicemailEntry(s, voicemailToSend.getType());
					// HandleAnonymousMessage deletes the old row and returns the id of a new one.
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
				// Confirms the typed recipient after sending.
				ChristenConversation();
			}
		}
		catch (Exception e)
		{
			Session.logMessage( logTag,"SendVoicemail",e);
		}
	}

	/**
	 * The label names what a tap will do: with the speaker on it offers turning it off, and the
	 * reverse. API 16 and later use setBackground, older versions the deprecated setter.
	 */
	@SuppressLint("NewApi")
	protected static void SetLoudspeakerIcon(boolean speakerOn)
	{
		if (speakerOn)
		{
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_Off);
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

	/**
	 * Clears any background resource before setting the notification drawable.
	 */
	@SuppressLint("NewApi")
	protected static void SetNotificationsIcon(boolean notificationsOn)
	{
		if (notificationsOn)
		{
			textViewOptionNotifications.setText(Menu_Messaging_Disable_Notifications);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
			{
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

	/**
	 * Flips the speakerphone state and the icon; does nothing without an audio manager.
	 */
	protected void ToggleLoudspeaker()
	{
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

	/**
	 * Replaces a voicemail row: deletes rowID and writes a new direction-1 VoiceMail row for the
	 * contact with the given file name, returning the new row id.
	 */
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

		Session.DeleteMessageFromDb(rowID);
		long newRowID = Session.WriteMessageToDb(message);

		return newRowID;
	}

	/**
	 * A tap on a playing voicemail stops it and refreshes. Otherwise, with an activity given, a
	 * new player bound to that activity starts with the current speakerphone state and becomes
	 * player. Any failure is logged and shows a playback error.
	 */
	public static void PlayVoicemail(MessagesActivity activity, int rowId, int direction, boolean isNew, int status, String filepath)
	{


		try
		{
			if (MessagesActivity.CancelCurrentOnTouch()){
				UpdateScreen();
			} else if (activity != null) {
				boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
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



	/**
	 * Refreshes, returns if the tap only stopped playback, and creates the empty voicemail file in
	 * the outbox folder; failing to create it shows an error. The recording screen is opened from
	 * the list's message queue through the static activity.
	 */
	public void RecordVoicemail(final MessagesActivity fragment, long rowId, String destinationNumber, String filename, boolean isPushToTalk)
	{
		try
		{
			MessagesActivity.UpdateScreen();
			if (MessagesActivity.CancelCurrentOnTouch())
				return;
			else
			{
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

	/**
	 * Reloads the list only once CreateView has run, with the context that keeps the unread count;
	 * errors are logged.
	 */
	public static void UpdateScreen()
	{
		try
		{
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

	/**
	 * Stops the playing voicemail and returns true, or returns false when nothing plays. Tap
	 * handlers use true to treat the tap as a stop only.
	 */
	public static boolean CancelCurrentOnTouch()
	{
		boolean cancelled = false;
		if ((player != null) && player.IsRunning())
		{
			player.Stop();
			cancelled = true;
		}
		return cancelled;
	}

	/**
	 * false goes fullscreen and makes the message list invisible, though it keeps its layout
	 * space; true reverses both.
	 */
	public void ScreenOn(boolean value)
	{
		if (value)
		{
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

	/**
	 * Blanks the screen only while a voicemail plays and the proximity reading is exactly 0. Any
	 * other reading, no playback, or a model for which IgnoreSensor is true keeps it on. Errors
	 * are logged.
	 */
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
				interlock = player != null && player.IsRunning();

				if (!interlock)
				{
					ScreenOn(true);
				}
				else
				{
					float currentValue = event.values[0];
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

	/**
	 * Online means a last-seen record that has a date and status 1.
	 */
	protected static boolean AlreadySeenOnline(String[] users)
	{
		boolean online = false;

		UserLastSeen lastSeen = Session.GetUserLastSeen(users);

		if (lastSeen.getDate() != null)
			if (lastSeen.getStatus() == 1)
				online = true;
		return online;
	}
	
	/**
	 * Shows last seen as a relative time: the date is formatted as "yyyy-MM-dd HH-mm-ss" and
	 * passed to GetRelativeShortTime. No date shows Never, and a parse error leaves the old text.
	 */
	protected static void SetLastSeen(String[] stringNumbers) {
		UserLastSeen userLastSeen = Session.GetUserLastSeen(stringNumbers);
		if(userLastSeen.getDate() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String date = sdf.format(userLastSeen.getDate().getTime());
			String readableDate = "";
			try {
				readableDate = Convert.GetRelativeShortTime(date);
			} catch (ParseException e) {
				Session.logMessage(logTag, "Stored date was invalid", e);
				return;
			}
			SetLastSeen(readableDate);
		} else {
			SetLastSeen(AppStrings.Text_Never);
		}
	}
	
	protected static void SetLastSeen(String value) {
		textViewLastSeen.setText(value);
	}
	/**
	 * The loader callbacks exist for the interface; no loader is created.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	/**
	 * Registration check started from the avatar. Its animation turns five times per 3000 ms and
	 * repeats without end.
	 */
	public class MessagesActivityCheckIfRegisteredTask extends CheckIfRegisteredTask_v2
	{
		protected float ROTATE_FROM = 0.0f;
		protected float ROTATE_TO = 5 * 360.0f;
		protected long ANIMATION_DURATION = 3000L;
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		public MessagesActivityCheckIfRegisteredTask(Long... contactNumbers) 
		{
			super(contactNumbers);
			
			rotateAnimation.setDuration(ANIMATION_DURATION);
			rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(long[] result) 
		{
			super.onPostExecute(result);
			
			boolean isOnline = false;
			long longMyNumber = Preferences.getLong(Preference.UserExt);
			String strMyNumber = String.valueOf(longMyNumber);
			
			Long longContactNumber = Long.parseLong(ServerHub.callDetails.ApplyDiallingRules(ContactUserext));
			String strContactNumber = String.valueOf(longContactNumber);
			
			try
			{
				strContactNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(Session.getUserExtMappedToAlias(longContactNumber)));
				
				if(strContactNumber != null)
				{
					if(strContactNumber.startsWith("00"))
					{
						strContactNumber.replaceFirst("00", "");
					}
				}
			}
			catch(NumberFormatException e)
			{
				
			}
			
			// Each positive result marks both the returned number with "+" added, so 441234
			// becomes "+441234", and the open userext as app users seen now. A zero or negative
			// result marks them 0 only if they are already app users. Any positive result counts
			// as online.
			if(result != null)
			{
				for(int i = 0; i < result.length; i++)
				{
					String userext = ContactUserext;
					String phoneNumber = "+" + String.valueOf(result[i]);
				
					if(result[i] > 0L)
					{
						isOnline = true;
						
						// Registered: record both the returned number and the contact as app users seen now
						Session.AddNumberToAppUsers(phoneNumber);
						Session.UpdateUserLastSeen(phoneNumber, 1);
						SetLastSeen(new String[]{phoneNumber});
						
						Session.AddNumberToAppUsers(userext);
						Session.UpdateUserLastSeen(userext, 1);
						SetLastSeen(new String[]{userext});
					}
					else
					{
						if(Session.IsAppUser(phoneNumber))
						{
							Session.UpdateUserLastSeen(phoneNumber, 0);
						}
						if(Session.IsAppUser(userext))
						{
							Session.UpdateUserLastSeen(userext, 0);
						}
					}
				}
			}
			
			SetRefreshButtonLayout(isOnline);			
		}
	}
	
	protected static void SetRefreshButtonLayout(boolean isOnline)
	{
		if(isOnline)
		{
			ShowOnline();
		}
		else
		{
			ShowOffline();
		}
	}
	
	protected static void ShowOnline()
	{
	}
	
	protected static void ShowOffline()
	{
	}
	
	/**
	 * Sends a profile picture off the UI thread through UploadSendMyPicture. The recipient starts
	 * at -1 and is passed on only when it is set above 0. Failures are logged, and the result is 0
	 * in every case.
	 */
	public class MessagingSendMyPictureTask extends AbstractWeakReferenceAsyncTask<String, Integer, Integer>
	{
		protected final String imagePath;
		protected final boolean isGroup;
		protected long userExtRecipient;
		protected final boolean updateUi;
		protected final boolean isSendingGroupProfilePicture;
		
		public void setUserExtRecipient(long userExtRecipient)
		{
			this.userExtRecipient = userExtRecipient;
		}
		
		public MessagingSendMyPictureTask(MessagesActivity messagesActivity, String imagePath, boolean isGroup,
				boolean updateUi, boolean isSendingGroupProfilePicture)
		{
			super(messagesActivity, false);
			this.imagePath = imagePath;
			this.isGroup = isGroup;
			userExtRecipient = -1L;
			this.updateUi = updateUi;
			this.isSendingGroupProfilePicture = isSendingGroupProfilePicture;
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				// Only pass the recipient on when one has been set
				if(userExtRecipient <= 0L)
				{
					UploadSendMyPicture(imagePath, isGroup, updateUi, isSendingGroupProfilePicture);
				}
				else
				{
					UploadSendMyPicture(imagePath, isGroup, userExtRecipient, updateUi, isSendingGroupProfilePicture);
				}
			}
			catch(Exception e)
			{
				Session.logMessage(logTag, "Error sending picture", e);
			}
			return 0;
		}
	}
	

	/**
	 * Delete-all confirmation: the OK button reads Delete, and confirming clears the
	 * conversation's messages.
	 */
	protected class AlertDialogDelete extends AlertDialogConfirmCancel 
	{
		public AlertDialogDelete(Activity activity, String title, String message) 
		{
			super(activity, title, message);
			buttonOk.setText(Text_Delete);
		}
		
		@Override
		public void Confirm()
		{
			super.Confirm();
			ClearMessages();
		}
	}
	
	/**
	 * Recorder tied to a list row. first and last default to 0 and -1, so GetRowView finds no row
	 * until SetView gives the visible range. After recording, a positive duration sets status 4,
	 * which shows the send control; otherwise status 8 is written and the row deleted.
	 */
	protected class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater
	{
		protected int first = 0;
		protected int last = -1;
		
		public boolean isPushToTalk;
		
		protected String textValue;
		
		public VoicemailRecorderMessaging(long rowId, String fileName, boolean isPushToTalk)
		{
			super(rowId, fileName);
			this.isPushToTalk = isPushToTalk;
		}

		@Override
		protected void onPreExecute() {
			try
			{
				super.onPreExecute();
				View rowView = GetRowView();
				TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
				textValue = textViewMessage.getText().toString();
				
				UpdateRowView(first, last);
			}
			catch(Exception e)
			{
				Session.logMessage(logTag, "Exception on preexecute: ", e);
			}
		
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ResetRowView();
			
			if(duration > 0)
			{
				Session.UpdateMessageStatus(rowId, 4);
			}
			else
			{
				Session.UpdateMessageStatus(rowId, 8);
				Session.DeleteMessageFromDb(rowId);
			}
			UpdateScreen();
		}
		
		@Override
		public void UpdateMessage()
		{
			
		}
		
		public void SetView(int first, int last)
		{
			this.first = first;
			this.last = last;
		}
		
		public void DrawRow(ArrayList<BaseViewProfile> viewProfiles)
		{
			View rowView = GetRowView();
			
			if(rowView != null)
			{
				try
				{
					ConfigureView configureViews = new ConfigureView(rowView, viewProfiles);
					configureViews.Run();
				}
				catch(IllegalArgumentException e)
				{
					Session.logMessage(logTag, "Tried to configure a null view...", e);
				}
			}
		}
		
		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex) 
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			// 8 is View.GONE, so the recording layout is hidden.
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutRecording, 8));
			DrawRow(viewProfiles);
		}
		
		@Override
		public void ResetRowView() 
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, 8));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.play));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, 0, R.drawable.send));
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0));
			DrawRow(viewProfiles);
		}
		
		/**
		 * Scans the visible positions for the cursor row whose _id, column 0, equals rowId, and
		 * maps it to the child index i - first.
		 */
		protected View GetRowView()
		{
			for(int i = first; i <= last; i++)
			{
				Cursor message = (Cursor)listViewMessages.getItemAtPosition(i);
				if(message != null && !message.isClosed())
				{
					long id = message.getLong(0);
					if(rowId == id)
					{
						return listViewMessages.getChildAt(i - first);
					}
				}
			}
			
			return null;
		}
	}

	/**
	 * Player tied to the visible row of its message. The visible range is captured when the player
	 * is built, after the superclass constructor has run, and the row's current text is kept.
	 * Progress redraws the row, and the end marks the message read and resets the controls.
	 */
	protected class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater
	{
		protected int firstVisibleIndex = listViewMessages.getFirstVisiblePosition();
		protected int lastVisibileIndex = listViewMessages.getLastVisiblePosition();
		protected int progress = 0;
		protected String textValue;
		protected boolean loudspeakerOn = false;

		public VoicemailPlayerMessaging(int rowId, int direction, boolean isNew, int status,
				String filepath, boolean loudspeakerOn) 
		{
			super(rowId, direction, isNew, status, filepath);
			
			View rowView = ListViewHelper.GetRowView(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex);
			TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
			textValue = textViewMessage.getText().toString();

			this.loudspeakerOn = loudspeakerOn;
		}
		
		public boolean ToggleLoudspeaker()
		{
			loudspeakerOn = !loudspeakerOn;
			
			return loudspeakerOn;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			UpdateMessage();
			ResetRowView();
		}

		/**
		 * values[0] is progress out of 100, the maximum DrawView sets on the bar.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			progress = values[0];
			UpdateRowView();		
		}

		public void UpdateRowView()
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0, GetPlayTime()));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.pause));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0, progress));
			
			if(loudspeakerOn)
			{
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, 0, R.drawable.message_loudspeaker_on));
			}
			else
			{
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, 0, R.drawable.message_loudspeaker_off));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		/**
		 * Back to idle: duration, play icon, empty bar and no speaker button. Status 0 hides the
		 * send control, status 4 or 3 shows it.
		 */
		@Override
		public void ResetRowView()
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0, MessagesActivity.DisplayDuration(duration)));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.play));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0));
			viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.GONE));
			
			if(status == 0)
			{
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			}
			else if(status == 4 || status == 3)
			{
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, 0, R.drawable.send));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		/**
		 * Only an incoming (direction 0) new message is marked read.
		 */
		@Override
		public void UpdateMessage()
		{
			if(direction == 0 && isNew)
			{
				Session.UpdateMessageIsNew(rowId, false);
			}
		}

		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex) 
		{
		}
		
		/**
		 * Elapsed time since startTime as mm:ss: 75500 ms gives 75 % 60 = 15 seconds and 1 minute,
		 * shown as "01:15".
		 */
		protected String GetPlayTime()
		{
			long difference = System.currentTimeMillis() - startTime;
			int seconds = (int) (difference / 1000) % 60 ;
			int minutes = (int) ((difference / (60 * 1000)) % 60);
			
			return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		}

	} 

	public String getLastSentText() {
		return lastSentText;
	}
	
	/**
	 * Static access to the instance gate through activity: false with no instance, and setting
	 * does nothing then.
	 */
	public static boolean isCanSendTyping()
	{
		if(activity == null)
			return false;
		else
			return activity.canSendTyping;
	}
	
	public static void setCanSendTyping(boolean canSendTyping)
	{
		if(activity != null)
			activity.canSendTyping = canSendTyping;
	}

	/**
	 * Draws the conversation rows from the Messages cursor. It is static but reads the activity's
	 * static state (ContactUserext, group fields, strings, player), and its view fields are
	 * reassigned for every drawn row, so the listeners capture final locals instead.
	 */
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

		/**
		 * A run starting with "+", a digit or "#", then at least three digits, brackets, spaces,
		 * "#" or "-", and ending in a digit: "12345" matches, "1234" is too short.
		 */
		private static String regexPhoneNumber = "[\\+\\d#]+[\\d() #-]{3,}[\\d]+";

		protected static Bitmap profilePicture = null;

		protected static final Spannable.Factory SpannableFactory = Spannable.Factory
				.getInstance();

		protected static int colourWhite;
		protected static int colourBlack;
		protected static int colourTabConversations;

		/**
		 * Flag 0 turns off automatic requery; the colours go into static fields each time an
		 * adapter is built.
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

		/**
		 * getView is overridden and never calls the base version, so newView and bindView are not
		 * used for the list.
		 */
		@Override
		public View newView(Context c, Cursor cur, ViewGroup viewGroup) {
			return null;
		}

		@Override
		public void bindView(View v, Context c, Cursor cursor) {
			DrawView(cursor, v, null);
		}

		/**
		 * Moves the shared cursor to the row and draws a newly inflated view for it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor c = super.getCursor();
			c.moveToPosition(position);
			return DrawView(c, convertView, parent);
		}

		/**
		 * Only wraps the text in a Spannable; PatternReplace can add image spans to such text.
		 */
		public Spannable GetSmiledText(Context context, CharSequence text) {
			Spannable spannable = SpannableFactory.newSpannable(text);
			return spannable;
		}

		/**
		 * Builds the long-press menu: Delete and Forward always, then new message for incoming
		 * group rows, recall for outgoing rows that are not email, add contact when a group name
		 * is set, and copy for text and SMS.
		 */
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
					// Forward finishes this screen first, then opens a new one with the text
					// shared.
					close();
					ForwardMessage(message);
					alertDialogMenuMessaging.Cancel();
				}
			});

			// Add or edit contact gets a listener only when the number parses as a long after
			// invalid digits are replaced.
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
					// Starts a direct conversation with the sender, adding "+" when missing, after
					// finishing this one.
					MessagesActivity.activity.finish();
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
					MessagesActivity.activity.UploadRecallMessage(messageId, Strings.isNotNullAndNotEmpty(groupPrettyName));
					alertDialogMenuMessaging.Cancel();
				}

			});

			if (type != DataMessageSegmentType.Text.getProtocolValue()
					&& type == DataMessageSegmentType.Sms.getProtocolValue()) {
			}

			// Delete is always the first entry and Forward the second. The rest are added in this order only when their
			// conditions hold.
			buttonMenuItems.add(optionDelete);
			buttonMenuItems.add(optionForward);

			if (isGroupMessage && direction == 0) {
				buttonMenuItems.add(optionNewMessage);
			}

			if (direction == 1 && ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
				buttonMenuItems.add(optionRecallMessage);
			}

			if (Strings.isNotNullAndNotEmpty(groupPrettyName))
				buttonMenuItems.add(optionAddEditContact);

			if (type == DataMessageSegmentType.Sms.getProtocolValue() || type == DataMessageSegmentType.Text.getProtocolValue())
				buttonMenuItems.add(optionCopyText);

			alertDialogMenuMessaging = new AlertDialogMenuMessaging(activity,
					"", buttonMenuItems);
			alertDialogMenuMessaging.Show();
		}

		/**
		 * An empty number opens the new screen with the recipient picker.
		 */
		protected void ForwardMessage(String message) {
			MainActivity.ShowMessageActivity("", StartType.SHARED_MESSAGE, message, null);

		}

		/**
		 * Adverts are also removed from the advert table. After a successful delete, a new message
		 * lowers the voicemail counter by one and the list reloads.
		 */
		protected void DeleteMessage(long id, boolean isNew, int type) {
			if (type == DataMessageSegmentType.Advert.getProtocolValue()) {
				Session.DeleteAdvertFromDb(id);
			}

			if (Session.DeleteMessageFromDb(id)) {
				if (isNew) {
					Session.UpdateChatNewVoicemails(
							MessagesActivity.ConversationId, -1);
				}
				MessagesActivity.UpdateScreen();
			}
		}

		/**
		 * Places the plain message text with the text ClipboardManager's setText.
		 */
		protected void CopyMessageText(String message) {
			ClipboardManager clipboardManager = (ClipboardManager) Session
					.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText(message);
		}
		
		/**
		 * Sticker download that shows the row's progress bar while it runs.
		 */
		protected class MessagesActivityReadOneTask extends ReadOneTask
		{
			protected ProgressBar progressBar = null;
			
			public MessagesActivityReadOneTask(Activity activity, String stickerID, ProgressBar progressBar, boolean showProgress)
			{
				super(activity, stickerID, showProgress);
				this.progressBar   = progressBar;
			}
		    @Override
		    protected void onPreExecute()
		    {
		        super.onPreExecute();
		        
		        progressBar.setVisibility(View.VISIBLE);

		    }    	
		    @Override
		    protected void onPostExecute(Integer result)
		    {
		        super.onPostExecute(result);

		        progressBar.setVisibility(View.GONE);

		    }    	
			
		}
		
		/**
		 * Builds one row: reads the columns, inflates a layout by direction, type and carbon-copy
		 * flag, makes phone numbers tappable, formats the dates, sets the sender picture, wires
		 * the click and long-click handlers, then fills the type-specific parts from status and
		 * ackCount.
		 */
		@SuppressLint("NewApi")
		protected View DrawView(Cursor cursor, View view, ViewGroup parent)
		{
            int			id;
            int			direction;
            String		message;
            byte		type;
            String		date;
            String		dateFromHeader;
			int			status;
			boolean		isNew;
			String      reference;
			String      reference2 = "";
			long		headerId   = 0;
			boolean     isCarbonCopy = false;
			int         ackCount;
			
			int idColumn = cursor.getColumnIndex("_id");
			int directionColumn = cursor.getColumnIndex("Direction");
			int messageColumn = cursor.getColumnIndex("Message");
			int typeColumn = cursor.getColumnIndex("Type");
			int dateColumn = cursor.getColumnIndex("Date");
			int date2Column = cursor.getColumnIndex("Data2");
			int statusColumn = cursor.getColumnIndex("Status");
			int isNewColumn = cursor.getColumnIndex("Is_New");
			int referenceColumn = cursor.getColumnIndex("Reference");
			int headerIdColumn = cursor.getColumnIndex("HeaderId");
			int messageIdColumn = cursor.getColumnIndex("MessageId");
			int isCarbonCopyColumn = cursor.getColumnIndex("Is_CarbonCopy");
			int ackCountColumn = cursor.getColumnIndex("AckCount");
			
			// Older cursors may not carry the Reference2 column
			int reference2Column = -1;
			try
			{
				reference2Column = cursor.getColumnIndexOrThrow("Reference2");
			}
			catch (IllegalArgumentException ex)
			{
				
			}
			
			id = cursor.getInt(idColumn);
			direction = cursor.getInt(directionColumn);
			message = cursor.getString(messageColumn);
			type = (byte) cursor.getInt(typeColumn);
			date = cursor.getString(dateColumn);
			dateFromHeader = cursor.getString(date2Column);
			status = cursor.getInt(statusColumn);
			isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
			reference = cursor.getString(referenceColumn);
			cursor.getLong(messageIdColumn);
			headerId = cursor.getLong(headerIdColumn);
			isCarbonCopy = (cursor.getInt(isCarbonCopyColumn) == 0) ? false : true;
			ackCount = cursor.getInt(ackCountColumn);
			
			// With no Reference2 column the throwing lookup above is caught, the index stays -1
			// and reference2 stays empty.
			if (reference2Column > -1)
			{
			    reference2 = cursor.getString(reference2Column);
			}

			isMediaType = (type == DataMessageSegmentType.Jpeg.getProtocolValue()) || (type == DataMessageSegmentType.Png.getProtocolValue()) || (type == DataMessageSegmentType.Mp4.getProtocolValue());
			
			// Direction 0 uses incoming layouts, except that carbon copies use the outgoing ones;
			// 1 uses outgoing layouts by type; 2 uses the SMS layouts by carbon-copy flag; 3 uses
			// the outgoing SMS layout. Any other direction keeps the view passed in.
			switch (direction)
			{
				case 0:
					if (isMediaType)
					{
						if (isCarbonCopy)
						{
						    view = inflater.inflate(R.layout.message_picture_to_listitem, parent, false);
						}
						else
						{
		                    view = inflater.inflate(R.layout.message_picture_from_listitem, parent, false);
						}
					}
					else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
					{
						if (isCarbonCopy)
						{
						    view = inflater.inflate(R.layout.voicemail_to_listitem, parent, false);
						}
						else
						{
		                    view = inflater.inflate(R.layout.voicemail_from_listitem, parent, false);
						}
					}
					else if (type == DataMessageSegmentType.GroupManagement.getProtocolValue())
					{
						view = inflater.inflate(R.layout.message_invite_listitem, parent, false);						
					} 
					else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
					{
					    view = inflater.inflate(R.layout.message_sticker_from_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.Advert.getProtocolValue())
					{
						view = inflater.inflate(R.layout.advert_messaging, parent, false);						
					}
                    else if ((type == DataMessageSegmentType.GroupDetails.getProtocolValue()) || (type == DataMessageSegmentType.Screenshot.getProtocolValue()))
                    {
                        view = inflater.inflate(R.layout.message_group_admin_listitem, parent, false);
                    }
					else if (type == DataMessageSegmentType.EmailFrom.getProtocolValue())
					{
						view = inflater.inflate(R.layout.message_email_from_listitem, parent, false);						
					} 
					else
					{
						if (isCarbonCopy)
						{
		                    view = inflater.inflate(R.layout.message_to_listitem, parent, false);
						}
						else
						{
		                    view = inflater.inflate(R.layout.message_from_listitem, parent, false);
						}
					}
					break;
					
				case 1:
					if (isMediaType)
					{
	                    view = inflater.inflate(R.layout.message_picture_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
					{
					    view = inflater.inflate(R.layout.message_sticker_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
					{
	                    view = inflater.inflate(R.layout.voicemail_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.GroupDetails.getProtocolValue())
					{
	                    view = inflater.inflate(R.layout.message_group_admin_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.EmailTo.getProtocolValue())
					{
	                    view = inflater.inflate(R.layout.message_email_to_listitem, parent, false);
					}
					else if (type == DataMessageSegmentType.Sms.getProtocolValue())
					{
						view = inflater.inflate(R.layout.message_sms_to_listitem, parent, false);
					}
					else
					{
	                    view = inflater.inflate(R.layout.message_to_listitem, parent, false);
					}
					break;
					
				case 2:
					if (isCarbonCopy)
					{
						view = inflater.inflate(R.layout.message_sms_to_listitem, parent, false);
					}
					else
					{
						view = inflater.inflate(R.layout.message_sms_from_listitem, parent, false);
					}
					break;
					
				case 3:
					view = inflater.inflate(R.layout.message_sms_to_listitem, parent, false);
					break;
			}
			
		    linearLayoutMessage = (LinearLayout) view.findViewById(R.id.linearLayoutMessage);
		    linearLayoutSendMessage = (LinearLayout) view.findViewById(R.id.linearLayoutSendMessage);
		    linearLayoutPlayMessage = (LinearLayout) view.findViewById(R.id.linearLayoutPlayMessage);
		    linearLayoutInfo = (LinearLayout) view.findViewById(R.id.linearLayoutInfo);
		    textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
		    textViewDeliveryStatus = (view.findViewById(R.id.textViewDeliveryStatus) == null) ? null : (TextView) view.findViewById(R.id.textViewDeliveryStatus);
		    progressBarSending = (ProgressBar) view.findViewById(R.id.progressBarSending);
		    progressBarPlayback = (ProgressBar) view.findViewById(R.id.progressBarPlayback);
		    textViewDetails = (TextView) view.findViewById(R.id.textViewDetails);
		    imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
		    imageButtonPicture = (ImageButton) view.findViewById(R.id.imageButtonPicture);
		    videoViewVideo = (VideoView) view.findViewById(R.id.videoViewVideo);
		    textViewPlayTime = (TextView) view.findViewById(R.id.textViewPlayTime);
		    imageViewAttachment = (ImageView) view.findViewById(R.id.imageViewAttachment);
		    imageViewLocation = (ImageView) view.findViewById(R.id.imageViewLocation);
		    buttonLoudspeaker = (Button) view.findViewById(R.id.buttonLoudspeaker);
		    
		    // Playback progress is measured out of 100.
		    progressBarPlayback.setMax(100);
		    
		    final Spannable stringBuilder;
		    String number = ContactUserext;

			progressBarSending.setVisibility(View.GONE);

			if ((message == null) || (type == DataMessageSegmentType.Binary.getProtocolValue()))
			{
				stringBuilder = new SpannableStringBuilder("");
			}
			else
			{
				stringBuilder = GetSmiledText(activity, message);
				
				Pattern phoneNumberPattern = Pattern.compile(regexPhoneNumber);
				
				Matcher phoneNumbermatcher = phoneNumberPattern.matcher(message);
				int start;
				int end;
				
				// Make every phone number in the text start a call when tapped
				while (phoneNumbermatcher.find())
				{
					start = phoneNumbermatcher.start();
					end = phoneNumbermatcher.end();
					// The matcher is not a span, so getSpanFlags returns 0.
					int flags = stringBuilder.getSpanFlags(phoneNumbermatcher);
					
					final String numberFound = message.substring(start, end);
					
	            	// Tapping a number opens the call screen with CreateCall set.
	            	ClickableSpan clickToCall = new ClickableSpan()
	            	{
	            	    @Override
	            	    public void onClick(View view)
	            	    {
            	    		Intent callIntent = new Intent(view.getContext(), CallActivity.class);
        	    			callIntent.putExtra("PhoneNumber", numberFound);
        	    			callIntent.putExtra("CreateCall", true);
        	    			activity.startActivity(callIntent);
	            	    }
	            	    
	            	};
	            	
	            	stringBuilder.setSpan(clickToCall, start, end, flags);
				}
				
				
				// LinkMovementMethod lets the ClickableSpans receive taps; the autolink mask also
				// links web, email and map addresses.
				textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
				textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
			}

			Date receivedTime = new Date();
			Date sentTime = new Date();

			// receivedTime and sentTime are filled in by the format calls. With no header id the
			// sent text equals the received text, and sentTime keeps the current time.
			String receivedDate = MessagesActivity.FormatDate(date, dateFromHeader, receivedTime);
			String sentDate = (headerId == 0L) ? receivedDate : MessagesActivity.FormatDateFromHeaderId(headerId, sentTime);

			int delta = Preferences.getInt(Preference.SendReceivedDelta);
			
			boolean sentSmallerThanReceived = receivedTime.getTime() < sentTime.getTime();
			boolean oneMinuteDiff = MessagesActivity.isOneMinuteDiff(receivedTime, sentTime);
			// Incoming rows show the sent date alone unless received is more than a minute after
			// it; then both appear as "received (sent)", for example "12:05 (12:00)". Other
			// directions show a space followed by the received date.
			boolean whenToShowSent = !oneMinuteDiff;
			
			if ((receivedTime.getTime() - sentTime.getTime() <= delta) && (!sentSmallerThanReceived))
			{
				whenToShowSent = whenToShowSent && true;
			}
			
			String detailsText = receivedDate;

			switch (direction)
			{
				case 0:
					if (whenToShowSent)
					{
						detailsText = sentDate;
					}
					else 
					{
						detailsText = receivedDate + " (" + sentDate + ")";
					}
					break;
					
				default:
					detailsText = " " + receivedDate;
					break;
			}

			if (textViewDetails != null)
			{
			    textViewDetails.setText(detailsText);
			}

			// Pictures for rows from others (direction 0 or 2). In groups the sender comes from
			// reference2, and names starting with "999" or "+999" show only the date.
			if ((direction == 0) || (direction == 2))
			{
				String contactId;
				long id_ = -1;
				Bitmap profilePicture = null;

			    if (isGroupMessage)
			    {
			    	if (Strings.isNotNullAndNotEmpty(reference2))
			    	{
				    	if (ContactUserext.startsWith("009991"))
				    	{
						    textViewDetails.setText(MessagesActivity.groupPrettyName + " - " + detailsText);
				    	}
				    	else
				    	{
				    		String numText = Session.GetNameFromPhoneNumber(reference2, false);
							if (numText.startsWith("999") || numText.startsWith("+999"))
							{
							    textViewDetails.setText(detailsText);
							}
							else
							{
							    textViewDetails.setText(Session.GetNameFromPhoneNumber(reference2, false) + " - " + detailsText);
							}
				    	}
				    	
						// GroupDetails and Screenshot rows get no sender picture.
						if (( type == DataMessageSegmentType.GroupDetails.getProtocolValue()) || (type == DataMessageSegmentType.Screenshot.getProtocolValue()))
						{
							
						}
						else
						{
							// Picture order: the profile photo for the sender's number, then the
							// address-book photo, then the app icon for "009991" conversations or
							// a rounded default avatar.
							contactId = MessagesActivity.GetContactIdFromPhoneNumber(activity, reference2);
							try
							{
							    id_ = Long.parseLong(contactId);
							}
							catch (NumberFormatException ex)
							{
								Session.logMessage(logTag, "Invalid Contact ID", ex);
							}
							    
							if (Strings.isNotNullAndNotEmpty(reference2))
							{
						        try
						        {
						        	profilePicture = Session.LoadProfilePhoto(activity, Long.parseLong(Session.ReplaceInvalidDigits(reference2)));
						        }
						        catch (Exception e)
						        {
							        Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(reference2));
						        }
							}
					        
					        if (profilePicture == null)
					        {
					            profilePicture = Session.LoadContactPhoto(activity, id_, true);
					        }
					        
							if (ContactUserext.startsWith("009991"))
							{
								if (appIcon == null)
					            {
	                                appIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_app_user);
	                                appIcon = Session.createRoundedBitmap(appIcon);
					            }
	                            SetSenderPicture(appIcon);
							}
							else if (profilePicture != null)
							{
								SetSenderPicture(profilePicture);
							}
							else
							{
								Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar);
								bitmap = Session.createRoundedBitmap(bitmap);
								SetSenderPicture(bitmap);
							}
							imageViewContact.setVisibility(View.VISIBLE);
						}
			    	}
			    }
			    else
			    {
					// Direct conversations use the open userext for the picture of every incoming
					// row, with the same fallback order ending at the shared default avatar.
					contactId = MessagesActivity.GetContactIdFromPhoneNumber(activity, ContactUserext);
					try
					{
					    id_ = Long.parseLong(contactId);
					}
					catch (NumberFormatException ex)
					{
						Session.logMessage(logTag, "Invalid Contact ID", ex);
					}

			        if (Strings.isNotNullAndNotEmpty(ContactUserext))
			        {
				        try
				        {
				        	profilePicture = Session.LoadProfilePhoto(activity, Long.parseLong(ContactUserext));
				        }
				        catch (Exception e)
				        {
					        Session.logMessage(logTag, "Error loading contacts picture for " + Session.ReplaceInvalidDigits(ContactUserext));
				        }
			        }
			        
			        if (profilePicture == null)
			        {
			            profilePicture = Session.LoadContactPhoto(activity, id_, true);
			        }

			        if (profilePicture != null)
					{
						SetSenderPicture(profilePicture);
					}
					else
					{
			            if (defaultAvatar == null)
			            {
				            defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar);
				            defaultAvatar = Session.createRoundedBitmap(defaultAvatar);
			            }
			            SetSenderPicture(defaultAvatar);
					}
			        imageViewContact.setVisibility(View.VISIBLE);
			    }
			}

			// Row taps play voicemail and advert rows; see OnRowClick.
			linearLayoutMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					OnRowClick(view, id, number, type, status, direction, isNew);
				}
			});
			
			final int _id = id;
			final String _message = message;
			final byte _type = type;
			final String _number = number;
			final int _status = status;
			final int _direction = direction;
			final boolean _isNew = isNew;
			final String _reference = reference;

			// Handles the buttons of the two-argument ShowMessageOptions dialog: delete the row,
			// lowering the voicemail count for new rows, or copy the text.
			DialogInterface.OnClickListener deleteMessageClickListener = new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int itype)
			    {
			        switch (itype)
			        {
			            case DialogInterface.BUTTON_POSITIVE:
			                if (Session.DeleteMessageFromDb(_id))
			                {
				                if (_isNew)
				                {
				                	Session.UpdateChatNewVoicemails(ConversationId, -1);
				                }
			                	
			                    UpdateScreen();
			                }
	                        break;
	
			            case DialogInterface.BUTTON_NEUTRAL:
						    ClipboardManager clipboard = (ClipboardManager) Session.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						    clipboard.setText(_message);
	                        break;
			            case DialogInterface.BUTTON_NEGATIVE:
			                break;
			        }
			    }
			};

			linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The send control's grandparent is passed as the row.
					View parent = (View) view.getParent().getParent();

					OnButtonClick(parent, _id, _number, _message, _type, _status, _direction, _isNew, _reference);
				}
			});

			textViewMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					OnButtonClick(view, _id, _number, _message, _type, _status, _direction, _isNew, _reference);
				}
			});

			final String numberAsString = reference2;
			
			// Returning false lets the row's click follow the long press; the other long-click
			// handlers return true and consume it.
			linearLayoutMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return false;
				}
			});
			
			textViewMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return true;
				}
			});

			
			
			linearLayoutSendMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return true;
				}
			});

			// Plays the row's voicemail, from the inbox folder for incoming rows and the outbox
			// for outgoing ones, unless the tap stopped a playback.
			linearLayoutPlayMessage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					 if (!CancelCurrentOnTouch())
					 {
						String voicemailDirectory = "";
						
						if (direction == 0)
						{
							voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
						}
						else if (direction == 1)
						{
							voicemailDirectory = FileSystem.GetUserVoicemailOutboxDir();
						}

						String fileName = Session.GetMessageReference(id);

                        PlayVoicemail(activity, id, direction, isNew, status, voicemailDirectory + fileName);
					 }
				}
			});

			linearLayoutPlayMessage.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View view)
				{
					ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
					return true;
				}
			});

            imageButtonPicture.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
                    return true;
                }
            });

            videoViewVideo.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    ShowMessageOptions(id, message, isNew, type, direction, numberAsString);
                    return true;
                }
            });
            
			imageViewAttachment.setVisibility(View.GONE);
			
			// Text and SMS: status 5 shows the sending spinner, status 9 shows Undelivered, status
			// 4 or 6 with no acknowledgement shows the send control for a retry, and anything else
			// hides it. Sent is shown for unacknowledged status 0.
			if ((type == DataMessageSegmentType.Text.getProtocolValue()) ||
				(type == DataMessageSegmentType.Sms.getProtocolValue()))
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);

				linearLayoutSendMessage.setVisibility(View.GONE);
				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
				textViewMessage.setText(stringBuilder);

				whenToShowSent = (ackCount == 0 && status == 0);
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				if (status == 5)
				{
				    progressBarSending.setVisibility(View.VISIBLE);
				}
				else if (((status != 4) && (status != 6)) || (ackCount != 0))
				{
					if (status == 9)
					{
						textViewDeliveryStatus.setText(Text_Undelivered);
					}
					else
					{
						linearLayoutSendMessage.setVisibility(View.GONE);
					}
				}
				else
				{
				    linearLayoutSendMessage.setVisibility(View.VISIBLE);
				}
			}
			else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue())
			{
				// Voicemail rows: the file name from the database gives the duration. Status 0
				// shows play only, 4 play and send, 5 the sending spinner; Sent appears for
				// unacknowledged status 7.
				imageViewContact.setVisibility(View.GONE);
				
				final String reference2final = reference2;
                LinearLayout linearLayoutRecording = (LinearLayout) view.findViewById(R.id.linearLayoutRecording);
                LinearLayout linearLayoutFullWidthMessageItem = (LinearLayout) view.findViewById(R.id.linearLayoutFullWidthMessageItem);
                LinearLayout linearLayoutLine = (LinearLayout) view.findViewById(R.id.linearLayoutLine);

                linearLayoutFullWidthMessageItem.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        OnButtonClick(view, _id, _number, _message, _type, _status, _direction, _isNew, reference2final);
                    }
                });

                VoicemailType vDirection = VoicemailType.OUTBOUND;
	            
	            if (direction == 0)
                {
                    vDirection = VoicemailType.INBOUND;
                }
	            
				String fileName = Session.GetMessageReference(id);
	            VoicemailEntry voicemail = new VoicemailEntry(fileName, vDirection);
	            
				textViewMessage.setVisibility(View.GONE);
                
                whenToShowSent = (ackCount == 0 && status == 7);
                calculateDeliveryStatus(direction, ackCount, whenToShowSent);

                textViewPlayTime.setText(DisplayDuration(voicemail.getDuration()));
                if (direction == 0)
                {
	                textViewPlayTime.setTextColor(colourWhite);
                }
                else
                {
	                textViewPlayTime.setTextColor(colourBlack);
                }
                
                // The speaker button acts only on a running player, flipping both its flag and the
                // device speakerphone.
                buttonLoudspeaker.setOnClickListener(new View.OnClickListener()
                {
					public void onClick(View view)
					{
				        if (player != null)
				        {
							if (player.ToggleLoudspeaker())
							{
								if (view != null)
								{
								    view.setBackgroundResource(R.drawable.message_loudspeaker_on);
								}
							    if (audioManager != null)
							    {
							        audioManager.setSpeakerphoneOn(true);
							    }
							}
							else
							{
								if (view != null)
								{
								    view.setBackgroundResource(R.drawable.message_loudspeaker_off);
								}
							    if (audioManager != null)
							    {
							        audioManager.setSpeakerphoneOn(false);
							    }
							}
				        }
					}
                });

                if (status == 0)
                {
                    linearLayoutRecording.setVisibility(View.GONE);

                    textViewPlayTime.setVisibility(View.VISIBLE);
                    textViewPlayTime.setText(DisplayDuration(voicemail.getDuration()));
                    linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
                    linearLayoutPlayMessage.setVisibility(View.VISIBLE);
                    linearLayoutSendMessage.setVisibility(View.GONE);
                    progressBarPlayback.setVisibility(View.VISIBLE);
                    buttonLoudspeaker.setVisibility(View.GONE);
                    textViewDetails.setVisibility(View.VISIBLE);
                }
                else if (status == 4)
                {
                    linearLayoutRecording.setVisibility(View.GONE);

                    textViewPlayTime.setVisibility(View.VISIBLE);
                    textViewPlayTime.setText(DisplayDuration(voicemail.getDuration()));
                    linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
                    linearLayoutPlayMessage.setVisibility(View.VISIBLE);
                    linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    progressBarPlayback.setVisibility(View.VISIBLE);
                    buttonLoudspeaker.setVisibility(View.GONE);
                }
                else if (status == 5)
                {
                    linearLayoutRecording.setVisibility(View.GONE);
                    
                    progressBarSending.setVisibility(View.VISIBLE);
                }
				
                // The text is HTML-escaped and line breaks become <br/> before it is set, though
                // the text view is hidden for voicemail rows.
                textViewMessage.setText(Html.fromHtml(TextUtils.htmlEncode(stringBuilder.toString()).replace("\n", "<br/>")));
			}
			else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
			{
				linearLayoutSendMessage.setVisibility(View.GONE);

				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				// Stickers: a null reference shows the placeholder; a missing file shows it and
				// downloads the sticker; an existing file is sized from its bounds and loaded in
				// the background.
				if (reference == null)
				{
					imageButtonPicture.setBackground(DrawableNoSticker);
				}
				else
				{
					File image = new File(reference);

					if (!image.exists())
					{
					    // Show the placeholder and fetch the missing sticker
					    imageButtonPicture.setBackground(DrawableNoSticker);
					    try
					    {
					    	String stickerID = Sticker.GetIDFromFilePath(reference);

					    	MessagesActivityReadOneTask readOne = new MessagesActivityReadOneTask(activity, stickerID, progressBarSending, false);
					    	readOne.Execute();
					    }
					    catch (Exception ex)
					    {
					    	Session.logMessage(logTag, "Unable to retrieve sticker", ex);
					    }
					}
					else
					{

						try
						{
							int scale = 1;
							
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							FileInputStream boundsStream = new FileInputStream(image);
							try
							{
								BitmapFactory.decodeStream(boundsStream, null, options);
							}
							finally
							{
								try { boundsStream.close(); } catch (IOException closeEx) { }
							}
							
							// Halve the size until either side would drop below 320 pixels
							while ((options.outWidth / scale / 2 >= 320) &&
								   (options.outHeight / scale / 2 >= 320))
							{
								// Example: a 1300 by 1000 image halves once, to 650 by 500, since
								// halving again would give 325 by 250, and 250 is below 320.
								scale *= 2;
							}
							
							int imageWidth = options.outWidth / scale;
							int imageHeight = options.outHeight / scale;
							
	                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
	                        imageButtonPicture.setLayoutParams(params);
						}
						catch (FileNotFoundException ex)
						{
						}
						
						imageButtonPicture.setVisibility(View.VISIBLE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);

						// A fresh tag for each draw. BitmapLoaderTask sets its bitmap only if the
						// button still carries this tag when decoding ends, so a reused button
						// does not receive an old image.
						imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));
						
						BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);
						imageLoader.Execute(reference);
						
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						if (status == 5)
						{
						    progressBarSending.setVisibility(View.VISIBLE);
						}
						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
						else
						{
							linearLayoutSendMessage.setVisibility(View.GONE);
						}
					}
				}
			}
			else if ((type == DataMessageSegmentType.Jpeg.getProtocolValue()) ||
					 (type == DataMessageSegmentType.Png.getProtocolValue()))
			{
				// Pictures: a missing reference or file shows the not-found text; otherwise the
				// picture is sized like stickers, loaded in the background, and opens in an image
				// viewer on tap.
				linearLayoutSendMessage.setVisibility(View.GONE);

				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				if (reference == null)
				{
					textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
				}
				else
				{
					File image = new File(reference);

					if (!image.exists())
					{
						textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
					}
					else
					{

						try
						{
							int scale = 1;
							
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							FileInputStream boundsStream = new FileInputStream(image);
							try
							{
								BitmapFactory.decodeStream(boundsStream, null, options);
							}
							finally
							{
								try { boundsStream.close(); } catch (IOException closeEx) { }
							}
							
							while ((options.outWidth / scale / 2 >= 320) &&
								   (options.outHeight / scale / 2 >= 320))
							{
								scale *= 2;
							}
							
							int imageWidth = options.outWidth / scale;
							int imageHeight = options.outHeight / scale;
							
	                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
	                        imageButtonPicture.setLayoutParams(params);
						}
						catch (FileNotFoundException ex)
						{
						}
						
						imageButtonPicture.setVisibility(View.VISIBLE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);

						imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));
						
						BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);
						imageLoader.Execute(reference);
						
						imageButtonPicture.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse("file://" + reference), "image/*");
								activity.startActivity(intent);
							}
						});
						
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						if (status == 5)
						{
						    progressBarSending.setVisibility(View.VISIBLE);
						}
						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
						else
						{
							linearLayoutSendMessage.setVisibility(View.GONE);
						}
					}
				}
			}
			else if (type == DataMessageSegmentType.Mp4.getProtocolValue())
			{
			    // Videos: a thumbnail halved until a side would drop under 320 px, a tap that
			    // opens a video player, a play control for incoming rows, and for status 0 a send
			    // control that also opens the player.
			    linearLayoutSendMessage.setVisibility(View.GONE);
			    
				whenToShowSent = (ackCount == 0 && status == 7);
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
			    
			    if (reference == null)
			    {
			        textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
			    }
			    else
			    {
			        File video = new File(reference);
			    
			        if (!video.exists())
			        {
			            textViewMessage.setText(Text_Video + " " + reference + " " + Error_Not_Found);
			            videoViewVideo.setVisibility(View.GONE);
			            imageButtonPicture.setVisibility(View.GONE);
			        }
			        else
			        {
    			            videoViewVideo.setVisibility(View.GONE);
                            imageButtonPicture.setVisibility(View.VISIBLE);

    			            Bitmap b = ThumbnailUtils.createVideoThumbnail(reference, MediaStore.Images.Thumbnails.MINI_KIND);
    			            
    			            if (b != null)
    			            {
    			                int scale = 1;
    			                
                                while ((b.getWidth() / scale / 2 >= 320) &&
                                        (b.getHeight() / scale / 2 >= 320))
                                {
                                    scale *= 2;
                                }
                                
			                    int imageWidth = b.getWidth() / scale;
			                    int imageHeight = b.getHeight() / scale;
                                
    			                imageButtonPicture.setImageBitmap((Bitmap.createScaledBitmap(b, imageWidth, imageHeight, false)));
    			            }

    			            imageButtonPicture.setOnClickListener(new View.OnClickListener()
		                    {
                                public void onClick(View view)
			                    {
    								Intent intent = new Intent(Intent.ACTION_VIEW);
    								intent.setDataAndType(Uri.parse("file://" + reference), "video/*");
    								activity.startActivity(intent);
			                    }
		                    });
						    
						    if (direction == 0)
						    {
                    			linearLayoutPlayMessage.setVisibility(View.VISIBLE);
                    			linearLayoutPlayMessage.setOnClickListener(new View.OnClickListener()
                    			{
                                    public void onClick(View view)
                                    {
        								Intent intent = new Intent(Intent.ACTION_VIEW);
        								intent.setDataAndType(Uri.parse("file://" + reference), "video/*");
        								activity.startActivity(intent);
                                    }
                    			});
						    }
    
    						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
    						
    						if (status == 5)
    						{
    						    progressBarSending.setVisibility(View.VISIBLE);
    						}
    						else if ((status == 4) || (status == 6))
    						{
    							linearLayoutSendMessage.setVisibility(View.VISIBLE);
    						}
    						else if (status == 0)
    						{
    							linearLayoutSendMessage.setVisibility(View.VISIBLE);
    							linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
    							{
                                    public void onClick(View view)
                                    {
        								Intent intent = new Intent(Intent.ACTION_VIEW);
        								intent.setDataAndType(Uri.parse("file://" + reference), "video/*");
        								activity.startActivity(intent);
                                    }
    							});
    						}
    						else
    						{
    							linearLayoutSendMessage.setVisibility(View.GONE);
    						}
			            }
			    }
			}
			else if (type == DataMessageSegmentType.Binary.getProtocolValue())
			{
				// Files: a missing file shows the not-found text; otherwise an attachment icon and
				// the underlined file name, both opening the file in a viewer chosen by its
				// extension.
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);

				whenToShowSent = (ackCount == 0 && status == 7);
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
				
				linearLayoutSendMessage.setVisibility(View.GONE);
				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
				File file = new File(reference);
				
				if (!file.exists())
				{
					textViewMessage.setText(AppStrings.TEXT_FILE + " " + reference + " " + Error_Not_Found);
					videoViewVideo.setVisibility(View.GONE);
					imageButtonPicture.setVisibility(View.GONE);
				}
				else
				{
                    imageViewAttachment.setVisibility(View.VISIBLE);
                    imageViewAttachment.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            OpenAttachment(reference);
                        }
                    });
    				String fileName = file.getName();
    				SpannableString link = new SpannableString(fileName);
    				link.setSpan(new UnderlineSpan(), 0, fileName.length(), 0);
    				textViewMessage.setText(link);
    				textViewMessage.setOnClickListener(new View.OnClickListener()
    				{
                        public void onClick(View view)
                        {
                            OpenAttachment(reference);
                        }
    				});
    				
    				if (status == 5)
                    {
                        linearLayoutSendMessage.setVisibility(View.VISIBLE);
                    }
    				else if ((status == 4) || (status == 6))
    				{
    					linearLayoutSendMessage.setVisibility(View.VISIBLE);
    				}
				}
			}
			
			else if (type == DataMessageSegmentType.GpsCoords.getProtocolValue())
			{
				// Locations: reference is "latitude;longitude;zoom". With exactly three parts a
				// tap opens a maps query built from those values with the message text as label;
				// anything else does nothing.
				if (imageViewLocation != null)
				{
                	imageViewLocation.setVisibility(View.VISIBLE);
                	imageViewLocation.setOnClickListener(new View.OnClickListener()
                	{
                	    public void onClick(View view)
                	    {
                	    	if ((reference == null) || reference.equals(""))
                	    	{
                	    		return;
                	    	}

                			// Reference holds "latitude;longitude;zoom"
                			String geoCoordsRecv[] = reference.split(";");

                			if (geoCoordsRecv.length == 3)
                			{
                				String latitudeR  = geoCoordsRecv[0];
                				String longitudeR = geoCoordsRecv[1];
                				String zoomR      = geoCoordsRecv[2];
                				
	                    	    String map = "https://maps.google.com/maps?q=%s,%s&z=%s %s";
	                    	    
	                    	    map = String.format(Locale.getDefault(), map, latitudeR, longitudeR, zoomR, message);

	                            Intent mapsIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(map));
	                            activity.startActivity(mapsIntent);
                        	}
                	    }
                	});
				}
					
                videoViewVideo.setVisibility(View.GONE);

                linearLayoutSendMessage.setVisibility(View.GONE);
                linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));

                if (status == 5)
                {
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                }
                else if ((status == 4) || (status == 6))
                {
                    linearLayoutSendMessage.setVisibility(View.VISIBLE);
                }
                
    			textViewMessage.setOnClickListener(new View.OnClickListener()
    			{
                    public void onClick(View view)
                    {
                	    if ((reference == null) || reference.equals(""))
                	    {
                	    	return;
                	    }

            			String geoCoordsRecv[] = reference.split(";");

            			if (geoCoordsRecv.length == 3)
            			{
            				String latitudeR  = geoCoordsRecv[0];
            				String longitudeR = geoCoordsRecv[1];
            				String zoomR      = geoCoordsRecv[2];
            				
                	    	String map = "https://maps.google.com/maps?q=%s,%s&z=%s %s";
                	    	
                	    	map = String.format(Locale.getDefault(), map, latitudeR, longitudeR, zoomR, message);

                            Intent mapsIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(map));
                            activity.startActivity(mapsIntent);
                    	}
                    }
    			});
    			
				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);
			}
			
			else if (type == DataMessageSegmentType.GroupManagement.getProtocolValue())
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);
				linearLayoutSendMessage.setVisibility(View.GONE);

				LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
				Button buttonAcceptInvite = (Button) view.findViewById(R.id.buttonAcceptInvite);
				Button buttonRejectInvite = (Button) view.findViewById(R.id.buttonRejectInvite);
				TextView textViewReplySent = (TextView) view.findViewById(R.id.textViewReplySent);
				
				// Offer accept and reject only while the invite is unanswered
				if (isNew)
				{
					linearLayoutButtons.setVisibility(View.VISIBLE);
					textViewReplySent.setVisibility(View.GONE);
				}
				else
				{
					linearLayoutButtons.setVisibility(View.GONE);
					textViewReplySent.setVisibility(View.VISIBLE);
				}
				
				buttonAcceptInvite.setOnClickListener(new View.OnClickListener()
				{
                    @Override
                    public void onClick(View v)
                    {
                	    // Accepting or rejecting marks the invite as not new, which on reload
                	    // swaps the buttons for the reply text.
                	    AcceptGroupInvite(id);
                    }
				});
				
				buttonRejectInvite.setOnClickListener(new View.OnClickListener()
				{
                    @Override
                    public void onClick(View v)
                    {
                		RejectGroupInvite(id);
                    }
				});
			}
			
			else if ((type == DataMessageSegmentType.GroupDetails.getProtocolValue()) || (type == DataMessageSegmentType.Screenshot.getProtocolValue()))
			{
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);
				linearLayoutSendMessage.setVisibility(View.GONE);

				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
                textViewMessage.setPadding(5, 1, 5, 1);
                textViewMessage.setText(stringBuilder);
			}
			
			else if (type == DataMessageSegmentType.Advert.getProtocolValue())
			{
				// Adverts are drawn with status 0, the play state.
				int advertStatus = 0;
				DisplayAdvert(view, id, number, message, type, advertStatus, direction, isNew, reference, reference2, stringBuilder);
			}
			
			else if ((type == DataMessageSegmentType.EmailFrom.getProtocolValue()) || (type == DataMessageSegmentType.EmailTo.getProtocolValue()))
			{
				TextView textViewSubject = (TextView)view.findViewById(R.id.textViewSubject);
				LinearLayout linearLayoutRow = (LinearLayout) view.findViewById(R.id.linearLayoutRow);
				
				String subject = "";
				String emailBody = stringBuilder.toString();
				String sentUser = ContactUserext;
				
				imageViewContact.setVisibility(View.GONE);
				// EmailFrom rows keep the subject in Reference2, EmailTo rows in Reference, where
				// UploadMessage stores it.
				if (type == DataMessageSegmentType.EmailFrom.getProtocolValue())
				{
				    subject = reference2;
				}
				else if (type == DataMessageSegmentType.EmailTo.getProtocolValue())
				{
				    subject = reference;
				}
				
				textViewSubject.setText(subject);
				textViewMessage.setText(emailBody);
				
				final String title = sentUser;
				final String s = subject;
				final String _emailBody = emailBody;
				
				textViewSubject.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ViewEmail(v, title, s, _emailBody);
					}
				});
				
				textViewMessage.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ViewEmail(v, title, s, _emailBody);
					}
				});
				
				linearLayoutRow.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ViewEmail(v, title, s, _emailBody);
					}
				});
				
				whenToShowSent = (ackCount == 0 && (status == 7 || status == 0));
				calculateDeliveryStatus(direction, ackCount, whenToShowSent);

			    if (status == 5)
	            {
	                progressBarSending.setVisibility(View.VISIBLE);
	            }
	            else if ((status == 4) || (status == 6))
	            {
	                linearLayoutSendMessage.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                linearLayoutSendMessage.setVisibility(View.GONE);
	            }
				
			}
			else
			{
				// Unknown types show the not-supported text with the usual send controls.
				imageButtonPicture.setVisibility(View.GONE);
				videoViewVideo.setVisibility(View.GONE);

				linearLayoutSendMessage.setVisibility(View.GONE);
				linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
				
				textViewMessage.setText(AppStrings.TEXT_NOT_SUPPORTED);

				if (status == 5)
				{
				    progressBarSending.setVisibility(View.VISIBLE);
				}
				else if ((status == 4) || (status == 6))
				{
					linearLayoutSendMessage.setVisibility(View.VISIBLE);
				}
				else
				{
					linearLayoutSendMessage.setVisibility(View.GONE);
				}
					
			}
				
			return view;
		}

		// Only outgoing messages (direction 1 or 3) show a delivery status
		private void calculateDeliveryStatus(int direction, int ackCount, boolean whenToShowSent) {
			// ackCount 1 shows Delivered and 3 shows "Delivered (3) "; 0 shows Sent when the
			// caller's condition holds; -1 shows Recalled in orange. Incoming rows, and rows
			// without the status view, are left alone.
			if (textViewDeliveryStatus != null && (direction == 1 || direction == 3)) {
				if (ackCount > 0) {
					textViewDeliveryStatus.setText(ackCount > 1 ? AppStrings.Text_Delivered + " (" + ackCount + ") "
							: AppStrings.Text_Delivered);
				} else if (whenToShowSent) {
					textViewDeliveryStatus.setText(AppStrings.Text_Status_Sent);
				} else if (ackCount == -1) {
					textViewDeliveryStatus.setText(AppStrings.Text_Recalled);
					textViewDeliveryStatus.setTextColor(MessagesActivity.ColourOrange);
				}
			}
		}

		/**
		 * Fills an advert row from the Adverts row with the highest CurrentBalance for this
		 * message, then sets voicemail-style controls from status. It reads appDb, which
		 * PopulateList sets. Balances are divided by 100, so 250 and 1000 give "2.5/10.0".
		 */
		@SuppressLint("NewApi")
		protected void DisplayAdvert(View convertView, final int id, final String number, final String message, final int type,
				final int status, final int direction, final boolean isNew, final String reference, final String reference2,
				Spannable stringBuilder) {

			// Get the correct advert from the Advert table or if voicemail do
			// the old thing
			SQLiteDatabase adb = appDb.getWritableDatabase();

			Cursor c = null;
			String getadverts = null;

			// Get only the highest advert content
			try {
				getadverts = "SELECT * FROM Adverts WHERE fMessageID=" + id + " ORDER BY CurrentBalance DESC";
				c = adb.rawQuery(getadverts, null);

				if (c != null) {
					if (c.moveToFirst()) {
						View view = convertView;
						TextView textViewAdvertMessage = (TextView) view.findViewById(R.id.textViewAdvertMessage);
						TextView textViewSponsor = (TextView) view.findViewById(R.id.textViewSponsor);
						TextView textViewUnitsValue = (TextView) view.findViewById(R.id.textViewUnitsValue);
						TextView textViewExpirationDate = (TextView) view.findViewById(R.id.textViewExpirationDate);
						ImageView imageViewBanner = (ImageView) view.findViewById(R.id.imageViewBanner);

						// Get the column indexes
						int colAdvertID = c.getColumnIndex("AdvertID");
						int colDuration = c.getColumnIndex("Duration");
						int colTotalBalance = c.getColumnIndex("TotalBalance");
						int colCurrentBalance = c.getColumnIndex("CurrentBalance");
						int colBanner = c.getColumnIndex("AdvertBanner");
						int colExpirationDate = c.getColumnIndex("ExpirationDate");

						// Get the column contents
						c.getLong(colAdvertID);
						c.getInt(colDuration);
						int totalBalance = c.getInt(colTotalBalance);
						int currentBalance = c.getInt(colCurrentBalance);
						String banner = c.getString(colBanner);
						String expirationDate = c.getString(colExpirationDate);

						float creditRemaining = currentBalance / 100F;
						float creditStarting = totalBalance / 100F;
						String credits = creditRemaining + "/" + creditStarting;

						File imgFile = new File(banner);
						if (imgFile.exists()) {
							Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
							imageViewBanner.setImageBitmap(myBitmap);
						}

						// Set the values on the view
						// Must tell the text view to make the links clickable
						// !!!
						textViewAdvertMessage.setVisibility(View.VISIBLE);
						textViewAdvertMessage.setMovementMethod(LinkMovementMethod.getInstance());
						textViewAdvertMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
						// hide the textViewMessage
						textViewMessage.setVisibility(View.GONE);
						textViewSponsor.setText("");
						textViewUnitsValue.setText(credits);

						textViewAdvertMessage.setText(stringBuilder);

						// Only the part before the first space of the expiration date is shown.
						String expDate = expirationDate.split(" ")[0];

						textViewExpirationDate.setText(expDate);

						// Listen to click just on the advert message
						textViewAdvertMessage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OnRowClick(convertView, id, number, type, status, direction, isNew);
							}
						});
						
						// Listen to click just on the banner
						imageViewBanner.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OnRowClick(convertView, id, number, type, status, direction, isNew);
							}
						});
						
						// Listen to long click just on the advert message
						textViewAdvertMessage.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ShowMessageOptions(id, message, isNew, type, direction, "");
								return false;
							}
						});
						
						// Listen to long click just on the banner
						imageViewBanner.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ShowMessageOptions(id, message, isNew, type, direction, "");
								return false;
							}
						});
					}
				}
			} catch (Exception e) {
				Session.logMessage(logTag, "Error getting advert information", e);
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

			// The recording layout may be absent from the advert layout, so its listener is set
			// only when it is found.
			LinearLayout linearLayoutRecording = (LinearLayout) convertView.findViewById(R.id.linearLayoutRecording);
			if (linearLayoutRecording != null) {
				linearLayoutRecording.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnButtonClick(v, id, number, message, type, status, direction, isNew, reference2);
					}
				});
			}

			VoicemailType vt = VoicemailType.OUTBOUND;
			if (direction == 0) {
				vt = VoicemailType.INBOUND;
			}

			String fName = Session.GetMessageReference(id);
			int duration = 0;

			// Get the voicemail information
			if (fName != null) {
				VoicemailEntry ve = new VoicemailEntry(fName, vt);
				duration = ve.getDuration();
			}

			// Set some visibilities for playback mode
			textViewMessage.setVisibility(View.VISIBLE);
			textViewPlayTime.setText(MessagesActivity.DisplayDuration(duration));
			
			buttonLoudspeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (player != null) {
                		if (player.ToggleLoudspeaker()) {
                			if (v != null)
                				v.setBackgroundResource(R.drawable.message_loudspeaker_on);
                			if (audioManager != null)
                				audioManager.setSpeakerphoneOn(true);
                		} else {
                			if (v != null)
                				v.setBackgroundResource(R.drawable.message_loudspeaker_off);
                			if (audioManager != null)
                				audioManager.setSpeakerphoneOn(false);
                		}
                	}
                }
            });

			// Work out what to show in each "cell"
            // Based on the status as this determines whether the message can be played or sent
			if (status == 0) {
				// We can play this
				linearLayoutRecording.setVisibility(View.GONE);
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(MessagesActivity.DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
                buttonLoudspeaker.setVisibility(View.GONE);
			} else if (status == 4 || status == 6) {
				// We can send this
				linearLayoutRecording.setVisibility(View.GONE);
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(MessagesActivity.DisplayDuration(duration));
				linearLayoutPlayMessage.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);

				linearLayoutSendMessage.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				progressBarPlayback.setVisibility(View.VISIBLE);
                buttonLoudspeaker.setVisibility(View.GONE);
			}
		}

		/**
		 * Opens the attached file with a matching viewer, chosen by its file extension.
		 */
		protected void OpenAttachment(String reference) {
			try {
				File file = new File(reference);
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				String type = map.getMimeTypeFromExtension(ext);

				if (type == null)
					type = "*/*";

				Intent intent = new Intent(Intent.ACTION_VIEW);

				Uri data = Uri.fromFile(file);
				intent.setDataAndType(data, type);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException activityNotFoundException) {
				Session.logMessage(logTag, "No activity to open the file.", activityNotFoundException);
			}
		}

		/**
		 * Opens the email view with the conversation address, the subject and the body as extras.
		 */
		protected void ViewEmail(final View view, String from, String subject, String body) {

			Intent callIntent = new Intent(view.getContext(),ViewEmailActivity.class);
			callIntent.putExtra("ExtraTitle", from);
			callIntent.putExtra("ExtraSubject", subject);
			callIntent.putExtra("ExtraBody", body);
			activity.startActivity(callIntent);
		}

		/**
		 * Shows the delete dialog for a message; text and SMS messages also get a copy option.
		 */
		protected void ShowMessageOptions(final DialogInterface.OnClickListener deleteMessageClickListener,
				final int itype) {
			// Delete dialog; text and SMS rows also get a copy button, and one listener handles
			// all buttons.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			byte type = (byte) itype;

			builder.setMessage(Text_Delete_Message)
                    .setPositiveButton(Text_Delete, deleteMessageClickListener)
                    .setNegativeButton(Text_Cancel, deleteMessageClickListener);

			if (type == DataMessageSegmentType.Sms.getProtocolValue() || type == DataMessageSegmentType.Text.getProtocolValue()) {
				builder.setNeutralButton(Text_Copy_Text, deleteMessageClickListener);
			}

			builder.show();
		}
		
		/**
		 * Puts an ImageSpan with the given resource over each regex match; the flags are 0 because
		 * the matcher is not a span.
		 */
		protected SpannableStringBuilder PatternReplace(SpannableStringBuilder text, String regex, int resource) {

			// Smileys
			Pattern pattern = Pattern.compile(regex);

			Matcher matcher = pattern.matcher(text);

			// Check all occurrences
			while (matcher.find()) {

				int start = matcher.start();
				int end = matcher.end();

				int flags = text.getSpanFlags(matcher);
				ImageSpan span = new ImageSpan((activity), resource);

				text.setSpan(span, start, end, flags);
			}
			
			return text;
		}

		/**
		 * Row tap for voicemail and advert rows, ignored if it stopped a playback or a call runs.
		 * Outgoing status 4 or 6 rows are sent instead of played; incoming new rows lower the
		 * voicemail counter by one before playing.
		 */
		protected void OnRowClick(View view, final int id, final String number, final int itype, final int status, final int direction, final boolean isNew) {
			byte type = (byte) itype;

			if (!MessagesActivity.CancelCurrentOnTouch()) {
				if (!Session.IsCallInProgress()) {

					String fName = Session.GetMessageReference(id);
					VoicemailType vt = VoicemailType.OUTBOUND;

					// Play voicemail or advert
					if (type == DataMessageSegmentType.VoiceMail.getProtocolValue() || type == DataMessageSegmentType.Advert.getProtocolValue()) {
						String filepath = "";
						if (direction == 1) {
							filepath = FileSystem.GetUserVoicemailOutboxDir();
							if (status == 4 || status == 6) {
								// An unsent outgoing voicemail is sent instead of played
								VoicemailEntry voicemailToSend = new VoicemailEntry(fName, vt);
								long messageID = Session.GetMessageIdFromRowId(id);
								SendVoicemail(id, fName, voicemailToSend, messageID);
								return;
							}
						} else if (direction == 0) { // Inbox
							filepath = FileSystem.GetUserVoicemailInboxDir();
							if (isNew) {
								Session.UpdateChatNewVoicemails(MessagesActivity.ConversationId, -1);
							}
						}
						PlayVoicemail(activity, id, direction, isNew, status, filepath + fName);
                    }
				}
			}

		}
		
		/**
		 * Send-control tap: retries a status 4 row with the uploader for its type. A tap that
		 * stops a playback ends there, except for voicemail rows, which wait a second, stop the
		 * playback and send outgoing status 4 recordings.
		 */
		private void OnButtonClick(View view, final int id, final String number, final String message, final int type, final int status, final int direction, final boolean isNew, String reference) {
			if (!Session.IsCallInProgress()) {
				if (MessagesActivity.CancelCurrentOnTouch() && type != DataMessageSegmentType.VoiceMail.getProtocolValue()) {
					// A current action was cancelled; nothing more to do
				} else if (type == DataMessageSegmentType.Text.getProtocolValue() || type == DataMessageSegmentType.EmailTo.getProtocolValue()) {
					// then it must be a text				
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						long messageID = Session.GetMessageIdFromRowId(id);
						// Spin up the message uploader task
						final MessageUploaderMessaging uploader = new MessageUploaderMessaging(activity, listViewMessages, id, number, message, "", messageID);
						if (isGroupMessage) {
							// An empty group id is sent as -1.
							uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId) ? Long.parseLong(groupId) : -1);
							uploader.setPrettyName(groupPrettyName);
						} else if (ViewContactActivity.isAnEmailAddress(ContactUserext)) {
							uploader.setEmailTo(ContactUserext);
							// Email retries use the first line of the text as subject.
							String subject = message.split("\n")[0];
							uploader.setEmailSubject(subject);
						}
						// Send the message
						uploader.Execute();
					}
				} else if (type == DataMessageSegmentType.Sms.getProtocolValue()) {
					// then must be an sms
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						V2_SMSUploaderMessaging uploader = new V2_SMSUploaderMessaging(activity, listViewMessages, id, number, message, "");
						// Send the sms message
						uploader.Execute();
					}
				} else if (type == DataMessageSegmentType.VoiceMail.getProtocolValue()) {
					// hold up the thread for a moment before finishing the current action
					try {
						// An interrupted wait restores the thread's interrupt flag.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					MessagesActivity.CancelCurrentOnTouch();
					if (direction == 1 && status == 4) {
						// will need to send this voicemail
						String fName = Session.GetMessageReference(id);
						long messageID = Session.GetMessageIdFromRowId(id);
						VoicemailEntry voicemailToSend = new VoicemailEntry(fName, VoicemailType.OUTBOUND);
						SendVoicemail(id, fName, voicemailToSend, messageID);
					}
				} else if (type == DataMessageSegmentType.Sticker.getProtocolValue()) {
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						long messageID = Session.GetMessageIdFromRowId(id);
						AbstractUploader<Void, String, Integer> uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) type, reference, "", messageID); // Spin up the message uploader task
						if (isGroupMessage) {
							((V2_DataMessageUploader) uploader).setGroupId(Strings.isNotNullAndNotEmpty(groupId) ? Long.parseLong(groupId) : -1);
							((V2_DataMessageUploader) uploader).setPrettyName(groupPrettyName);
						}
						// The shop id joins the last two path parts, pack then sticker:
						// ".../P1/S7" gives "P1S7".
						String[] divided = reference.split("/");
						String stickerID = divided[divided.length - 1];
						String packID = divided[divided.length - 2];
						String shopID = packID + stickerID;
						Sticker s = new Sticker(shopID);
						((V2_DataMessageUploader) uploader).AddSticker(s);
						// Send the message
						uploader.Execute();
					}
				} else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() || type == DataMessageSegmentType.Png.getProtocolValue() || type == DataMessageSegmentType.Mp4.getProtocolValue() || type == DataMessageSegmentType.Binary.getProtocolValue() || type == DataMessageSegmentType.GpsCoords.getProtocolValue()) {
					if (status == 4) {
						MessagesActivity.UpdateScreen();
						long messageID = Session.GetMessageIdFromRowId(id);
						AbstractUploader<Void, String, Integer> uploader = new DataMessageUploaderMessaging(activity, listViewMessages, id, number, message, (byte) type, reference, "", messageID); // Spin up the message uploader task
						if (isGroupMessage) {
							((V2_DataMessageUploader) uploader).setGroupId(Strings.isNotNullAndNotEmpty(groupId) ? Long.parseLong(groupId) : -1);
							((V2_DataMessageUploader) uploader).setPrettyName(groupPrettyName);
						}
						// Send the message
						uploader.Execute();
					}
				}
			}
		}
		
		protected void AcceptGroupInvite(final long id) {
			try {
				new GroupMessageInvite((byte) 2, (byte) 1);
				new DbMessage(ContactUserext, 1, "", DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255, false, null, null, DataMessageId.createToken(), 0, false);
				// Also need to set IsNew status of DbMessage
				Session.UpdateMessageIsNew(id, false);
				MessagesActivity.UpdateScreen();
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}
		
		protected void RejectGroupInvite(final long id) {
			try {
				new GroupMessageInvite((byte) 2, (byte) 0); // reject
				new DbMessage(ContactUserext, 1, "", DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255, false, null, null, DataMessageId.createToken(), 0, false);
				// Also need to set IsNew status of DbMessage
				Session.UpdateMessageIsNew(id, false);
				MessagesActivity.UpdateScreen();
			} catch (Exception e) {
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		/**
		 * Send-control background by status: 0 play, 1 delete, 2 and 3 recording, 4 and 6 send,
		 * and anything else 0 for none.
		 */
		public int SetIcon(int status, boolean isNew) {
			int icon = 0;
			if (status == 0) {
				icon = R.drawable.play;
			} else if (status == 1) {
				icon = R.drawable.delete;
			} else if (status == 2) {
				icon = R.drawable.recording;
			} else if (status == 3) {
				icon = R.drawable.recording;
			} else if (status == 4 || status == 6) {
				icon = R.drawable.send;
			}

			return icon;
		}
			
		
	             
			class BitmapLoaderTask extends AbstractAsyncTask<String, Void, Bitmap> 
			{
			   private final ImageButton imageButtonPicture;
			   private final String imageButtonId;

			   public BitmapLoaderTask(ImageButton imageButtonPicture) 
			   {
			        this.imageButtonPicture = imageButtonPicture;
			        imageButtonId = imageButtonPicture.getTag().toString();
			   }

			   // Decode image in background.
			   @Override
			   protected Bitmap doInBackground(String... params) 
			   {
			        Bitmap image = V2_DataMessageUploader.DecodeBitmap(params[0],320);
			        
			        return image;
			    }
	             
			   // Once complete, see if the button is still showing the same item and set bitmap.
			   @Override
			   protected void onPostExecute(Bitmap bitmap)
			   {
			        if (imageButtonPicture != null && imageButtonPicture.getTag().toString().equalsIgnoreCase(imageButtonId)) 
			        {
			            if (isCancelled()) 
			            {
			            	bitmap = null;
			            }
			             
			            if (bitmap != null) 
			            {
			            	imageButtonPicture.setImageBitmap(bitmap);   
			            			            	
			            }
			        }
			    }
			   
			   protected long GetContactIdFromPhoneNumber(String phone) 
				{
					Cursor cursor= null;
					 
					
					try
					{
		   		        cursor = activity.getContentResolver().query(
		   		        		 Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
		   			             new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
		   			             null,
		   			             null,
		   			             null);
		   		
		   		        if (cursor != null && cursor.moveToFirst())
		   		        {		   		  
		   		        	long contactId =  cursor.getLong(cursor.getColumnIndexOrThrow(PhoneLookup._ID));	
		   		        	return contactId;
		   		        }
					}
					finally
					{
						if (cursor != null && !cursor.isClosed())
						{
							cursor.close();
						}
					}
					
	   		        // Try and look up contact using email address.
					
	   		        try
					{
		   		     	cursor = activity.getContentResolver().query(
		   			             Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(phone)),
		   			             new String[] { Email.ADDRESS,Email._ID },
		   			             null,
		   			             null,
		   			             null);
		   			
		   		        if (cursor != null && cursor.moveToFirst())
		   		        {		   		  
		   		        	int contactId = cursor.getInt(cursor.getColumnIndexOrThrow(Email._ID));		   		        	
		   		        	return contactId;
		   		        }	
					}
					finally
					{
						if (cursor != null && !cursor.isClosed())
						{
							cursor.close();
						}
					}
	   		     
					return -1;
				}
			   
			   protected Bitmap  LoadContactPhoto(long contactId) {
				     
				   Bitmap photo = null;
					
					if (contactId != -1)
					{
	   		        try
	   		        {
	   	 	   		  Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	   			        InputStream input = Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
	   			        if (input != null)
	   			             photo = BitmapFactory.decodeStream(input);
	   		        }
	   		        catch (Exception ex)
	   		        {
	   		        	Session.logMessage(logTag,"Exception loading profile picture.",ex);
	   		        }
					}
					return photo;
			  }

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

			if (!Strings.isNullOrEmpty(number)) {
				AddMember(number);
				HideKeyboard();
				super.Confirm();
			}
		}

		@Override
		public void Cancel() {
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

		protected void AddMember(String number) {

			try {
				List<Long> list = new ArrayList<Long>();
				String userExt = ServerHub.callDetails.ApplyDiallingRules(number);
				list.add(Long.valueOf(userExt));
				final GroupAdminNodeRequest createGroup = new GroupAdminNodeRequest(
						GroupAdminSubInstruction.AddMember, groupId, list);

				ExecutorService executor = Executors.newSingleThreadExecutor();

				Callable<GroupAdminNodeRequest> callable = new Callable<GroupAdminNodeRequest>() {
					private final GroupAdminNodeRequest request = createGroup;

					@Override
					public GroupAdminNodeRequest call() throws Exception {
						try {
							request.setStatus(request.SendRequest());
						} catch (Exception e) {
							request.setStatus(NodeStatus.Error);
						}
						return request;
					}
				};

				Future<?> future = executor.submit(callable);
				executor.shutdown();

				GroupAdminNodeRequest addMemberResult = (GroupAdminNodeRequest) future
						.get();

				NodeStatus status = addMemberResult.getStatus();

				if (status == NodeStatus.OK
						|| status == NodeStatus.KeepOpen
						|| status == NodeStatus.CloseSocket) {
					String now = Convert.GetGMTString(Calendar.getInstance());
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

				for (int i = 0; i < groupMembers.size(); i++){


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

			buttonGroupOptions.performClick();

			final ProgressDialog dialog = ProgressDialog.show(MessagesActivity.activity, "",
					Text_Please_Wait);
			dialog.setCancelable(true);
			final Message msg = Message.obtain();
			msg.obj = dialog;
			removeHandler.sendMessage(msg);
			super.Confirm();
			MessagesActivity.close();
		}

	}
		
		
			
			
			
		public class StickersAdapter extends CursorAdapter
		{
			protected final static int StickerPreviewSize = 230;
			
			public StickersAdapter(Context context, Cursor c) {
				super(context, c, 0);
			}
			
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(StickerPreviewSize,StickerPreviewSize));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(4, 4, 4, 4);
				return imageView;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) 
			{
				int iDColumn = cursor.getColumnIndex("StickerIDinSet");
				int jsonColumn = cursor.getColumnIndex("JSON");
				int setColumn = cursor.getColumnIndex("fStickerSetID");
				
				final String stickerPicture = cursor.getString(iDColumn);
				String jsonSticker = cursor.getString(jsonColumn);
				final String setID = cursor.getString(setColumn);
					
				try
				{
					// If the JSON fails to parse, the view's image and click listener are cleared.
					final Sticker sticker = new Sticker(setID,jsonSticker);
					String path = FileSystem.GetStickerDir(setID,stickerPicture); 						
				 	Drawable d= Drawable.createFromPath(path);
				 	
					((ImageView)view).setImageDrawable(d);
														
					view.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v) {
							SendSticker(sticker);
						}
						
					});
				}
				catch (JSONException ex)
				{
					Session.logMessage(logTag, "StickersAdapter", ex);
					((ImageView)view).setImageDrawable(null);
					view.setOnClickListener(null);
				}
}
		protected void SendSticker(final Sticker sticker)
		{
			UploadSticker(sticker);
		}		
	}

}
