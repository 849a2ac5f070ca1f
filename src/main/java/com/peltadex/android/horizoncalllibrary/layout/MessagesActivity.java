package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;
import com.peltadex.android.horizoncalllibrary.support.GroupMembersAdapter;
import com.peltadex.android.horizoncalllibrary.support.PatchedExpandableListView;
import com.peltadex.android.horizoncalllibrary.support.StartType;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * This is the messaging screen. It takes Cursor results through loader callbacks and receives
 * sensor events, with the sensor held in proximitySensor.
 */
public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		SensorEventListener {

    /**
     * Runs on the main looper, so both the decode and the view updates happen on the UI thread.
     * The sender must put the file path in the message data under the key "path".
     */
    final Handler imagePreviewHandler = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		//gets the path from the bundle and decodes the image
    		Session.logMessage(logTag, "Thread starting to set image view preview");
    		final String path = msg.getData().getString("path");
    		// The preview is decoded at the send-preview width of 220, not the 320 used by
    		// MAX_IMAGE_PIXEL_WIDTH.
    		final Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(path, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH);
    		
    		imageViewSendPicture.setVisibility(View.VISIBLE);
    		imageViewSendPicture.setImageBitmap(bitmap);
    		// The tag keeps the file path with the preview, so the shown picture and its source
    		// file travel together on the view.
    		imageViewSendPicture.setTag(path);
    		Session.logMessage(logTag, "Thread set image view preview");
    	}
    };
    
    /**
     * Same contract as the image handler: main looper, and the path comes from the "path" key of
     * the message data.
     */
    final Handler videoPreviewHandler = new Handler(Looper.getMainLooper()) {
    	@Override
        public void handleMessage(Message msg) {
    		//gets the path from the bundle and creates a video thumbnail
    		String path = msg.getData().getString("path");
    		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    		// Both sides are scaled to 220, so the thumbnail always becomes a 220 by 220 square
    		// whatever its original shape. Passing false turns off filtering during the scale.
    		imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH, false));
    		imageViewSendVideo.setVisibility(View.VISIBLE);
    		// As with pictures, the path stays on the view as its tag.
    		imageViewSendVideo.setTag(path);
    	}
    };
    
    protected static final String ANONYMOUS_CONVERSATION = "00";
    /**
     * This width is separate from the 220 used for send previews, so changing one leaves the other
     * alone.
     */
    protected static final int MAX_IMAGE_PIXEL_WIDTH = 320;
    protected static final int MAX_SEND_PREVIEW_IMAGE_PIXEL_WIDTH = 220;
    
    //the following are language variables
	//Translatable!
	protected static String Text_Delete;
	protected static String Text_Undelivered;
	protected static String Text_Send_Credit_To;
	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Turn_Loudspeaker_Off;
	protected static String Text_Image;
	protected static String Text_Video;
	protected static String Text_Units;
	protected static String Text_No_Reply;
	protected static String Text_Please_Wait;
	protected static String Text_Delete_All_Messages;
	protected static String Text_Delete_Message;
	protected static String Text_Delete_Messages;
	protected static String Error_Not_Found;
	protected static String Text_Cancel;
	
	protected static String Text_Hint_SMS;
	
	protected static String Text_Copy_Text;
	protected static String Text_Forward;
	protected static String Menu_Messaging_Disable_Notifications;
	protected static String Menu_Messaging_Enable_Notifications;
	protected static String Text_Select_Picture;
	protected static String Text_Select_Video;
	protected static String Text_Select_File;
	protected static String Text_Screenshot_Taken;
	public static String PreString;
	protected static String Menu_Add_Edit_Contact;
	public static String PreString2;
	public static String PreString3;
	public static String PreString4;
	
	protected static Drawable drawableNotificationsOn;
	protected static Drawable drawableNotificationsOff;
	//non-Translatable
	protected static Bitmap appIcon;
	protected static int ColourOrange;
	protected static int ColourBlack;
	protected static int ColourLightGrey;
	protected static int ColourWhite;
	protected static int ColourBlue;
	protected static int ColourStatusGreen;
	protected static int ColourStatusGreyDark;
	protected static int ColourStatusGrey;
	protected static int ColourStatusGreenDark;
	protected static int ColourLightBlue;
	
	public static Bitmap defaultAvatar;
	protected static Bitmap defaultGroupAvatar;
	protected static GroupMembersAdapter groupMembersAdapter;
	protected static LinearLayout linearLayoutSeenBar;
	protected static LinearLayout linearLayoutStickerTabs;
	protected static Drawable buttonShowStickers;
	protected static Drawable buttonHideStickers;
	protected static GridView gridViewStickers;
	protected static PatchedExpandableListView expandableListGroupMembers;
	public static String groupPrettyName;
	public static String groupId;
	public static boolean IsHidden;
	protected static Drawable DrawableNoSticker;
	protected static EditText editTextFilterContact;
	
	//vars
	protected static AppDb db;
	public static MessagesActivity activity;
	protected static String constraint;
	protected static StartType startType;
	protected static String SavedMessage;
	
	
	private String lastSentText;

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
	protected static TextView textViewSendAttachment;
	
	protected static MessagesAdapter messagesAdapter;
	protected static StickersAdapter stickersAdapter;
	protected static Cursor messagesCursor;
	protected static Cursor stickersCursor;
	private static final String logTag;

	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;
	
	public static boolean isGroupMessage;
	protected static List<GroupMember> groupMembers;
	public static long ConversationId;
	protected static boolean isAutoSend;
	protected static String ContactUserext;
	protected static AbbeyContactFilter abbeyContactFilter;
	private static boolean justPaused;
	protected static AppDb appDb;
	protected static SQLiteDatabase sqlDb;
	public static int unplayedVoicemails;
	public static int newTextMessages;
	protected static VoicemailPlayerMessaging player;
	protected static long newVoicemailRowId;
	protected static String newVoicemailFilename;
	protected static boolean isPopupShown;
	protected static final String ScreenshotDir;
	
	protected static FileObserver fileObserver1;
	protected static FileObserver fileObserver2;
	
	public static final String ARG_FILENAME = "ARG_FILENAME";
	
	protected static final String from = "";
	protected static final SimpleDateFormat longFormat;
	protected static final SimpleDateFormat shortFormat;
	
	protected static AbstractUploader<Void, String, Integer> uploader;
	
	protected static final Handler messageHandler;
	public static final Handler typingHandler;
	public static final Handler seenHandler;
	
	static public final String ARG_MESSAGE = "ARG_MESSAGE";
	
	static public final String ARG_SEARCH_STRING = "ARG_SEARCH_STRING";
	
	static public final String ARG_USEREXT = "ARG_USEREXT";
	/**
	 * These two keys are separate from the ARG_ keys above, so saved values and incoming arguments
	 * stay apart.
	 */
	static protected final String SAVE_USEREXT = "SAVE_USEREXT";
	static protected final String SAVE_FILENAME = "SAVE_FILENAME";
	
	protected static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	
    String newImageSaveFileName = null;
	/**
	 * These action codes run from 11001 to 11009 and are all distinct. A new code must not reuse
	 * one of these values, or two actions become indistinguishable.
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
	private boolean canSendTyping = false; 
	
	protected float ROTATE_FROM = 0.0F;
	/**
	 * 1800 degrees is five full turns, for example over the 1000 ms held in ANIMATION_DURATION.
	 */
	protected float ROTATE_TO = 1800.0F;
	protected long ANIMATION_DURATION = 1000L;
	/**
	 * The animation is built once, when the field is initialised, from the values above. Changing
	 * ROTATE_FROM, ROTATE_TO or ANIMATION_DURATION later does not alter this instance. The pivot
	 * is the centre of the view, at 0.5 on both axes relative to itself. The duration is not
	 * passed in here.
	 */
	protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
			Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
	
	protected String selectedTab = "";
	
	protected Sensor proximitySensor;
    protected SensorManager sensorManager;	
	
	/**
	 * Only the positive button does anything. Any other button closes the dialog and leaves the
	 * data untouched.
	 */
	DialogInterface.OnClickListener clearLogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){		
			case DialogInterface.BUTTON_POSITIVE:
				// This assigns the shared static appDb field, so every user of that field now sees
				// this instance.
				appDb = AppDb.getInstance();
				// This local sqlDb hides the static field of the same name, so the static sqlDb is
				// not changed here.
				SQLiteDatabase sqlDb = appDb.getWritableDatabase();
				// With a null where clause, SQLite deletes every row in Recent_Calls, not only the
				// rows of this conversation.
				sqlDb.delete("Recent_Calls", null, null);
				// The list is rebuilt with the current filter constraint, so the cleared rows
				// vanish from view at once.
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);		    
			    break;
			}
		}
	};

}
