/*
 * Builds the account and settings screen. onCreate inflates the layout, stores most views in
 * static fields, wires click handlers and triggers a re-registration. onResume binds the
 * CallManager service and fills the status and echo fields; onPause saves the echo fields,
 * unbinds, and flags changed profile data for sending. Static methods such as UpdateScreen and
 * LoadStatus, and the main-looper handlers, read those static views and ServerHub.userInfo, so
 * they need onCreate to have run and act on the most recent instance. Profile picture and custom
 * progress media come back from system pickers in onActivityResult and are kept in files and
 * Preferences.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntrySetFriendlyName;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogError;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogRecordGreeting;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.DbAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SettingsActivity extends HorizonActivity implements AdapterView.OnItemSelectedListener
{
	/**
	 * Tag passed to every Session.logMessage call in this class.
	 */
	private static final String logTag = SettingsActivity.class.getName();
	
	{
		// Instance initializer, so the value is set for each instance before onCreate runs.
		activityType = "N";
	}
	
    /**
     * Stored by SaveSettings when the echo tail length field does not parse as an integer.
     */
    public static final int DefaultEchoTailLength = 800;
    /**
     * Stored by SaveSettings when the echo delay buffer size field does not parse as an integer.
     */
    public static final int DefaultEchoDelayBufferSize = 24;
    
    /**
     * Static, so shared by all instances. It holds a directly constructed CallManager until
     * onServiceConnected replaces it with the bound service, and it becomes null after a
     * disconnect.
     */
    protected static CallManager callManagerService = new CallManager();
	
	/**
	 * Request codes for startActivityForResult; onActivityResult handles GET_CUSTOM_PROGRESS_MEDIA
	 * and GET_PROFILE_PICTURE.
	 */
	protected static final int LOCATION_SETTINGS_REQUEST = 12301;
	protected static final int GET_PROFILE_PICTURE = 12302;
	protected static final int GET_CUSTOM_PROGRESS_MEDIA = 12303;
	
	/**
	 * Guards bindService and unbindService so each bind is matched by exactly one unbind.
	 */
	protected boolean isBound;
		
	/**
	 * Many views are static so the static refresh methods and handlers can reach them; each
	 * onCreate overwrites them with the newest instance's views.
	 */
	protected static RelativeLayout relativeLayoutOptions;
	protected ToggleButton toggleButtonOptions;

	protected static ToggleButton toggleButtonShowSponsors;
	protected static ToggleButton toggleButtonCustomProgressMedia;
	protected static ToggleButton toggleButtonVoicemailBox;
	protected static RelativeLayout relativeLayoutFriendlyName;
	protected RelativeLayout relativeLayoutProfilePicture;
	protected static RelativeLayout relativeLayoutRecordVoicemail;
	protected static RelativeLayout relativeLayoutListenToVoicemail;
	protected static RelativeLayout relativeLayoutRecordRingBackTune;
	protected static RelativeLayout relativeLayoutListenToRingBackTune;
	protected static TextView textViewShare;
	
	protected ImageView imageViewProfilePicture;
	protected ImageView imageViewProfilePictureBackground;
	protected TextView textViewChosenFriendlyName;
	protected static TextView textViewNewMessages;
	protected static TextView textViewCreditBalance;
	protected static TextView textViewGiftBalance;
	protected static ImageView imageViewNewGift;
	protected static TextView textViewVersion;
	
	protected static Spinner spinnerCallerIDs;
	protected static TextView textViewUserExtension;
	protected static TextView textViewUserExtensionLabel;
	protected static TextView textViewUserStatus;
	protected static EditText editTextEchoTailLength;
	protected static EditText editTextEchoDelayBufferSize;

	protected static TextView editTextServerIP;
	protected static int colourRegisteredGreen;
	protected static int colourRegisteredOrange;
	protected static int colourRegisteredRed;
	protected static int colourSettingsRow;
	protected static int colourNewGiftHighlight;
	protected static TextView textViewLink;	
	protected static String LinkPageDisplay;
	protected static String LinkPageUrl;
	protected static String AccountPage;
	protected static String Text_Country_Code;
	protected static String Text_Country_Area_Code;
	protected static String Text_Name_Too_Short;
	protected static String Error_Login;

	protected static String Text_App_Number;
	
	/**
	 * Name of the recorded progress media file in the voicemail inbox dir;
	 * customProgressMediaPathDisplay shows a recorded label instead of this name.
	 */
	public static final String PROGRESS_MEDIA_SPX = "progress_media.spx";

	protected static TextView textViewCountryCodeLabel;
	protected static RelativeLayout tableRowMe;
	protected static RelativeLayout tableRowTopUp;
	protected static RelativeLayout tableRowRentNumber;
	protected static RelativeLayout tableRowRates;
	protected static RelativeLayout tableRowInvite;
	protected static RelativeLayout tableRowSettings;
	protected static RelativeLayout tableRowShare;
	protected static RelativeLayout tableRowGiftCentre;
	protected static RelativeLayout tableRowVoicemailBox;
	protected static RelativeLayout tableRowCustomProgressMedia;
	
	protected static String version;

	/**
	 * Key passed to Session.LoadProfilePhoto to load the user's own picture.
	 */
	public static final int MY_PROFILE_PICTURE = -200;
	protected static TextView textViewChosenCustomProgressMedia;

	/**
	 * Rebuilt by LoadStatus and read by CallerIDAdapter and onItemSelected, so spinner positions
	 * are indexes into this list.
	 */
	protected static List<String> callerIDList = new ArrayList<String>();
	
	/**
	 * Sets the status text from a String in message.obj. UpdateStatus calls handleMessage
	 * directly, so the text is set on the calling thread rather than through the queue.
	 */
	protected static final Handler statusHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			try
			{
				String newStatus = (String)message.obj;
				textViewUserStatus.setText(newStatus);
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "UpdateScreen from handler failed.", ex);
			}
		}
	};

	/**
	 * The shown text is rebuilt from the ChosenCustomProgressMedia preference, not from
	 * message.obj, so callers must update the preference first.
	 */
	protected static final Handler chosenCustomProgressMediaHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message message)
		{
			try
			{
				String newCustomProgressMedia = (String)message.obj;
				textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(Preferences.getString(Preference.ChosenCustomProgressMedia)));
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Update chosen custom progress media from text field from handler failed.", ex);
			}
		}
	};

	/**
	 * Assigned in onCreate. Static methods use it as the Context and as the outer object for
	 * CallerIDAdapter, so they fail with a null reference before the first onCreate.
	 */
	protected static SettingsActivity instance;

	/**
	 * Limits LoadStatus to one run per UPDATE_PERIOD. On the first message nextUpdateTime is 0, so
	 * it is set to now minus 1 and that message refreshes at once. After a refresh at t=10000,
	 * messages up to t=15000 are dropped. While a NodeRequest is in progress the refresh is
	 * skipped and nextUpdateTime stays put, so the next message tries again.
	 */
	static final Handler updateHandler = new Handler(Looper.getMainLooper())
	{
	    private static final long UPDATE_PERIOD = 5000;
		private long nextUpdateTime = 0;
		public void handleMessage(Message msg)
		{
	    	if (nextUpdateTime == 0)
	    	{
	    		nextUpdateTime = new Date().getTime() - 1;
	    	}
	    	long currentTime = new Date().getTime(); 
	    	if (currentTime > nextUpdateTime)
	    	{
	    		if (NodeRequest.requestIsNotInProgress())
	    		{
		    		SettingsActivity.LoadStatus();
	    			nextUpdateTime = currentTime + UPDATE_PERIOD;
	    		}
	    	}
		}
	};
	
	protected Button buttonBack;
	protected Button buttonSetFriendlyName;
	protected Button buttonFindUsers;
	protected Button buttonSync;

	protected LinearLayout linearLayoutBack;
	
	protected final Handler handler = new Handler(Looper.getMainLooper());

	protected int showMessageDuration = 2000;
	/**
	 * Records which profile fields changed since the last pause. onPause uses it to decide on
	 * Session.markMetaDataNeedsToBeSent and then clears it. It is created in onCreate, which the
	 * picker results and the friendly name dialog rely on.
	 */
	private EnumSet<ProfileInfo> changedProfileInfo;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);       
		if (requestCode == GET_CUSTOM_PROGRESS_MEDIA) 
		{
			// A null data intent turns the toggle off. setChecked does not fire the toggle's click
			// listener, so the stored preference and any recorded file stay as they are.
			if (data != null)
			{
				Uri selectedMp3Uri = data.getData();
				String fileManagerString = selectedMp3Uri.getPath();
				String selectedMp3Path = Convert.GetFilePathFromURI(this, selectedMp3Uri);
				if(selectedMp3Path == null)
		        {
					// Sometimes the URI lookup returns null,
					// so fall back to the path held in the URI itself.
					selectedMp3Path = fileManagerString;
				}
				// Android 4.4 (SDK 19) changed how file URIs are accessed, so on
				// SDK 19 or greater try to get the local file path using the new URI scheme.
				if (Build.VERSION.SDK_INT >= 19)
				{
					// A non-null SDK 19+ result overrides both the Convert lookup and the URI's
					// own path.
					String newPath = Session.GetKitKatPathFromURI(this, selectedMp3Uri);
					if (newPath != null)
					{
						selectedMp3Path = newPath;
					}
				}

				// If the resolved path names no existing file, nothing is stored and the toggle
				// keeps its current state.
				File selectedMp3 = new File(selectedMp3Path);
				if (selectedMp3.exists())
				{
					// The extension check is case-sensitive on the absolute path: "/music/a.mp3"
					// passes, while "/music/a.MP3" is rejected with the format dialog and the
					// toggle is switched off.
					if (!(selectedMp3.getAbsolutePath().endsWith(".mp3") || selectedMp3.getAbsolutePath().endsWith(".spx")))
					{
						toggleButtonCustomProgressMedia.setChecked(false);
						AlertDialogError alertDialogError = new AlertDialogError(this, AppStrings.Error_Wrong_File_Format, AppStrings.Text_Allowed_File_Formats_Custom_Progress);
						alertDialogError.Show();
					}
					else
					{
						// The full path is stored; the label shows only the short form from
						// customProgressMediaPathDisplay.
						Preferences.setString(Preference.ChosenCustomProgressMedia, selectedMp3Path);
						//Now just display the path to the selected file, not the whole path.
						textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(selectedMp3Path));
					}
				}
			}
			else
			{
				toggleButtonCustomProgressMedia.setChecked(false);
			}
		}	
		else if (requestCode == GET_PROFILE_PICTURE) 
		{
			// A null result leaves the current picture and the saved file untouched.
			if (data != null)
			{
				Uri selectedImageUri = data.getData();
				String fileManagerString = selectedImageUri.getPath();
				String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);
				if(selectedImagePath == null)
				{
					selectedImagePath = fileManagerString;
				}
				// Same resolution order as the progress media branch: the Convert lookup, the URI
				// path as fallback, then the SDK 19+ lookup when it is non-null.
				if (Build.VERSION.SDK_INT >= 19)
				{
					String newPath = Session.GetKitKatPathFromURI(this, selectedImageUri);
					if (newPath != null)
					{
						selectedImagePath = newPath;
					}
				}
				// The decoded bitmap fills the foreground view and a blurred copy fills the
				// background, both before anything is written to disk.
				Bitmap sendPicture = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 50);			
				imageViewProfilePicture.setImageBitmap(sendPicture);
				imageViewProfilePictureBackground.setImageBitmap(Session.BlurRenderScript(this, sendPicture));

				String fileName = "profile_picture.png";
				
				// Any existing profile_picture.png in the user images dir is deleted before the
				// new bytes are written under the same name.
				File currentFile = new File(FileSystem.GetUserImagesDir(), fileName);
				if(currentFile.exists())
				{
					currentFile.delete();
				}
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality of 100 has no effect. The whole encoded image is
				// held in memory before the write.
				sendPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();

				// A failed write is logged and ProfilePicture is not marked as changed.
				try
				{
					FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), fileName, byteArray);
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "Unable to save profile picture.", ex);
					return;
				}
				//Now mark that this profile information has changed during this session,
				//and so we should send this information to the server.
				if (!changedProfileInfo.contains(ProfileInfo.ProfilePicture))
				{
					changedProfileInfo.add(ProfileInfo.ProfilePicture);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The whole body is in one try. An exception part way through is logged, and later views
		// stay unwired while their static fields keep whatever an earlier instance set.
		try
		{
			super.onCreate(savedInstanceState);
			// Created first, so the picker results and the dialog always have a set to add to.
			changedProfileInfo = EnumSet.noneOf(ProfileInfo.class);
			
			// Clears RegisterRefreshCompleted and sets the More context before triggering
			// re-registration; buttonSync repeats these three steps.
			Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
			RegistrationThread_v2.setRegistrationContext(RegistrationContext.More);
			MainActivity.triggerReregistration();
			
			// Set before any listener or static helper can run, since those reach the activity
			// through instance.
			instance = this;
			setContentView(R.layout.settings);
			
			{
				tableRowMe = (RelativeLayout) findViewById(R.id.tableRowMe);
				tableRowVoicemailBox = (RelativeLayout) findViewById(R.id.tableRowVoicemailBox);
				tableRowCustomProgressMedia = (RelativeLayout) findViewById(R.id.tableRowCustomProgressMedia);
				tableRowTopUp = (RelativeLayout) findViewById(R.id.tableRowTopUp);
				
				boolean showContent = Preferences.getBoolean(Preference.AllowVoicemailBoxFeature); 
				// The voicemail and custom progress rows are hidden only when their Allow
				// preferences are false.
				if (!showContent)
				{
					tableRowVoicemailBox.setVisibility(LinearLayout.GONE);
				}
				
				boolean showCustomProgressMediaContent = Preferences.getBoolean(Preference.AllowCustomProgressMedia); 
				if (!showCustomProgressMediaContent)
				{
					tableRowCustomProgressMedia.setVisibility(LinearLayout.GONE);
				}
				
				tableRowRentNumber = (RelativeLayout) findViewById(R.id.tableRowRentNumber);
				tableRowRates = (RelativeLayout) findViewById(R.id.tableRowRates);
				tableRowInvite = (RelativeLayout) findViewById(R.id.tableRowInvite);
				tableRowSettings = (RelativeLayout) findViewById(R.id.tableRowSettings);
				tableRowShare = (RelativeLayout) findViewById(R.id.tableRowShare);
				tableRowGiftCentre = (RelativeLayout) findViewById(R.id.tableRowGiftCentre);
				
				textViewShare = (TextView) findViewById(R.id.textViewShare);
				
				toggleButtonOptions = (ToggleButton)findViewById(R.id.toggleButtonOptions);
				relativeLayoutOptions = (RelativeLayout)findViewById(R.id.relativeLayoutOptions);

				relativeLayoutFriendlyName = (RelativeLayout) findViewById(R.id.relativeLayoutFriendlyName); 
				relativeLayoutRecordVoicemail = (RelativeLayout) findViewById(R.id.relativeLayoutRecordVoicemail); 
				relativeLayoutListenToVoicemail = (RelativeLayout) findViewById(R.id.relativeLayoutListenToVoicemail); 
				relativeLayoutRecordRingBackTune = (RelativeLayout) findViewById(R.id.relativeLayoutRecordRingBackTune); 
				relativeLayoutListenToRingBackTune = (RelativeLayout) findViewById(R.id.relativeLayoutListenToRingBackTune); 
				
				
				toggleButtonOptions.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ToggleShowOptions();
					}
				});
				
				relativeLayoutOptions.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{ 
						//Intercept the click and swallow it up, so it doesn't 
						//trigger anything else in the view underneath this one.
					}
				});

				
				relativeLayoutFriendlyName.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{ 
						GetFriendlyName(v);
					}
				});				
				// toggle() changes only the checked state and does not fire the button's click
				// listener, so neither the preference flip nor the server request runs from this
				// row.
				relativeLayoutRecordVoicemail.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{ 
						toggleButtonVoicemailBox.toggle();
					}
				});				
				relativeLayoutListenToVoicemail.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{ 
						PlayVoicemail();
					}
				});				
				// Same for the ring back row: the delete-and-clear logic in the button's click
				// listener does not run.
				relativeLayoutRecordRingBackTune.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{ 
						toggleButtonCustomProgressMedia.toggle();
					}
				});
				relativeLayoutListenToRingBackTune.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{ 
						PlayRingBackTune();
					}
				});

				relativeLayoutProfilePicture = (RelativeLayout) findViewById(R.id.relativeLayoutProfilePicture);
				
				imageViewProfilePicture = (ImageView) findViewById(R.id.imageViewProfilePicture);
				imageViewProfilePictureBackground = (ImageView) findViewById(R.id.imageViewProfilePictureBackground);
				textViewChosenFriendlyName = (TextView) findViewById(R.id.textViewChosenFriendlyName);
				
				String friendlyName = Preferences.getString(Preference.FriendlyName);
				// A null or empty saved name shows as an empty string.
				textViewChosenFriendlyName.setText(Strings.isNotNullAndNotEmpty(friendlyName)? friendlyName : "");
				
				Bitmap myProfilePicture = Session.LoadProfilePhoto(this, MY_PROFILE_PICTURE);
				
				// When no saved picture loads, the layout's default images stay.
				if (myProfilePicture != null)
				{
					imageViewProfilePicture.setImageBitmap(myProfilePicture);
					imageViewProfilePictureBackground.setImageBitmap(Session.BlurRenderScript(this, myProfilePicture));
				}
			}
			
			{
				// The top up and gift centre rows show only for prepaid users; a null
				// ServerHub.userInfo here would end in the outer catch.
				boolean isPrePaid = ServerHub.userInfo.isPrepaid;
				if (!isPrePaid)
				{
					tableRowTopUp.setVisibility(LinearLayout.GONE);
					tableRowGiftCentre.setVisibility(LinearLayout.GONE);
				}
			}
			{
				String text = textViewShare.getText().toString();
				// Session.ReplaceAppName rewrites the layout's share text before it is shown;
				// Text_App_Number goes through the same step below.
				text = Session.ReplaceAppName(text);
				textViewShare.setText(text);

				tableRowMe.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clicks go through the static instance, which is this activity while it
						// is the latest one created.
						MainActivity.ShowMyAccount(instance);				
					}
				});
				tableRowTopUp.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CreditTopUp(v);				
					}
				});
				tableRowRentNumber.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowRentNumberPage();				
					}
				});
				tableRowRates.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowRatesPage();				
					}
				});
				tableRowInvite.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowInvitePage();				
					}
				});
				tableRowSettings.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowMore(v);				
					}
				});
				tableRowShare.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowSharePage();				
					}
				});
				tableRowGiftCentre.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowSponsors();				
					}
				});
			}
			buttonSync = (Button) findViewById(R.id.buttonSync);
			textViewCountryCodeLabel = (TextView) findViewById(R.id.textViewCountryCodeLabel);
			editTextServerIP = (TextView) findViewById(R.id.editTextServerIp);
			editTextEchoTailLength = (EditText) findViewById(R.id.editTextEchoTailLength);
			editTextEchoDelayBufferSize = (EditText) findViewById(R.id.editTextEchoDelayBufferSize);
			textViewUserExtension = (TextView) findViewById(R.id.textViewUserExtension);
			textViewUserStatus = (TextView) findViewById(R.id.textViewUserStatus);
			spinnerCallerIDs = (Spinner) findViewById(R.id.spinnerCallerIDs);
			textViewNewMessages = (TextView) findViewById(R.id.textViewNewMessages);
			textViewCreditBalance = (TextView) findViewById(R.id.textViewCreditBalance);
			textViewGiftBalance = (TextView) findViewById(R.id.textViewGiftBalance);
			imageViewNewGift = (ImageView) findViewById(R.id.imageViewNewGift);
			
			Resources resources = getResources();
			colourRegisteredGreen = resources.getColor(R.color.RegisteredGreen);
			colourRegisteredOrange = resources.getColor(R.color.RegisteredOrange);
			colourRegisteredRed = resources.getColor(R.color.RegisteredRed);
			colourSettingsRow = resources.getColor(R.color.SettingsRow);
			colourNewGiftHighlight = resources.getColor(R.color.NewGiftHighlight);
			LinkPageDisplay = resources.getString(R.string.link_page_display);
			LinkPageUrl = resources.getString(R.string.link_page_url);
			AccountPage = resources.getString(R.string.account_page);
			
			Text_Country_Code = resources.getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = resources.getString(R.string.Text_Country_Area_Code); 
			Error_Login =  getString(R.string.Error_Login);
			Text_Name_Too_Short = resources.getString(R.string.Text_Name_Too_Short);

			buttonSync.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
					RegistrationThread_v2.setRegistrationContext(RegistrationContext.More);
					MainActivity.triggerReregistration();
				}
			});
			
			buttonBack = (Button) findViewById(R.id.buttonBack);
			buttonBack.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});
			
			buttonSetFriendlyName = (Button) findViewById(R.id.buttonSetFriendlyName);
			buttonSetFriendlyName.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					GetFriendlyName(v);
				}
			});
			

			buttonFindUsers = (Button) findViewById(R.id.buttonFindUsers);
			buttonFindUsers.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Runs the contact checker with both flags true, whereas FindFriends passes
					// false as the first flag.
					BulkContactCheckerTask2 bulkChecker = new BulkContactCheckerTask2(SettingsActivity.this, true, true);
					bulkChecker.Execute(new String[0]);
				}
			});

			// The server address field is for display only.
			editTextServerIP.setEnabled(false);
			
			linearLayoutBack = (LinearLayout) findViewById(R.id.linearLayoutBack);
			textViewVersion = (TextView) findViewById(R.id.textViewVersion);
 
			Text_App_Number = resources.getString( R.string.Text_App_Number);
			Text_App_Number = Session.ReplaceAppName(Text_App_Number);

			textViewLink = (TextView) findViewById(R.id.textViewLink);
			textViewUserExtensionLabel = (TextView) findViewById(R.id.textViewUserExtensionLabel);
			
			textViewUserExtensionLabel.setText(Text_App_Number);
			
			linearLayoutBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});

			textViewLink.setText(LinkPageDisplay);	
			textViewLink.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Replaces the settings layout with a WebView inside this same activity; see
					// OpenBrowser.
					OpenBrowser(LinkPageUrl);
				}
			});
			
			//Toggle button to toggle whether we show sponsors dialogs or not.
			toggleButtonShowSponsors = (ToggleButton)findViewById(R.id.toggleButtonShowSponsors);
			toggleButtonShowSponsors.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Flips the stored preference without reading the button's checked state;
					// LoadSettings re-syncs the button on each resume.
					boolean showSponsors = Preferences.getBoolean(Preference.ShowSponsorOffers);
					Preferences.setBoolean(Preference.ShowSponsorOffers, !showSponsors);
				}
			});
			
			//Custom progress media toggle button.
			textViewChosenCustomProgressMedia = (TextView) findViewById(R.id.textViewChosenCustomProgressMedia);
			toggleButtonCustomProgressMedia = (ToggleButton)findViewById(R.id.toggleButtonCustomProgressMedia);
			toggleButtonCustomProgressMedia.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Only the unchecked case acts here: it deletes the recorded
					// progress_media.spx, clears the preference and empties the label. Checking
					// the button does nothing in this listener.
					boolean isChecked = toggleButtonCustomProgressMedia.isChecked();
					
					String customProgressMediaSpeex = FileSystem.GetUserVoicemailInboxDir() + "/" + PROGRESS_MEDIA_SPX; 
					
					String customProgressMediaMp3  = FileSystem.GetUserVoicemailInboxDir() + "/" + "progress_media.mp3";

				if (!isChecked)
				{ 
					File ringBackTune = new File(customProgressMediaSpeex);
					if (ringBackTune.exists())
					{
						ringBackTune.delete();
					}
					
					Preferences.setString(Preference.ChosenCustomProgressMedia, "");
					
					textViewChosenCustomProgressMedia.setText("");

				}
				}
			});
			
			String chosenCustomProgressMedia = Preferences.getString(Preference.ChosenCustomProgressMedia);
			
			//So if the user's chosen ringback tune exists then we set the textview,
			//otherwise clear out the defective Preference ChosenCustomProgressMedia
			//and don't set the textview.
			if (Strings.isNotNullAndNotEmpty(chosenCustomProgressMedia))
			{
				//Now just display the path to the selected file, not the whole path.
				//Check if the file exists, if it does then fine.
				File chosenCustomProgressMediaFile = new File(chosenCustomProgressMedia);
				
				//If the file exists then hook up the file path
				if (chosenCustomProgressMediaFile.exists())
				{
					// For example, a stored "/sdcard/tunes/x.mp3" that still exists shows "
					// [x.mp3]" with the toggle on.
					textViewChosenCustomProgressMedia.setText(customProgressMediaPathDisplay(chosenCustomProgressMedia));
					toggleButtonCustomProgressMedia.setChecked(true);
				}
				//If the file doesn't exist, then even though we had this ringback tune
				//preference string set, we'll clear out the preference
				//value and leave the text field blank.
				else
				{
					textViewChosenCustomProgressMedia.setText("");
					Preferences.setString(Preference.ChosenCustomProgressMedia, "");
					toggleButtonCustomProgressMedia.setChecked(false);
				}
			}
			//Finally, if the original preference string which holds the chosen ringback tune
			//is blank/null then we leave the text view blank.
			else
			{
				textViewChosenCustomProgressMedia.setText("");
				Preferences.setString(Preference.ChosenCustomProgressMedia, "");
				toggleButtonCustomProgressMedia.setChecked(false);
			}
			
			
			toggleButtonVoicemailBox = (ToggleButton)findViewById(R.id.toggleButtonVoicemailBox);
			toggleButtonVoicemailBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					boolean showVoicemailBox = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
					// The preference flips at once, before the server answers.
					Preferences.setBoolean(Preference.VoicemailBoxFeatureEnabled, !showVoicemailBox);

					// A one-thread executor runs the request. shutdown right after submit lets
					// that task finish but accepts no more work.
					ExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
					final Future<NodeStatus> future = executorService.submit(new Callable <NodeStatus> () 
					{
						public NodeStatus call() throws Exception 
						{
							DbAdminNodeRequest dbAdminNodeRequest = new DbAdminNodeRequest(DbAdminSubInstruction.ToggleVoicemailBoxEnabled);
							dbAdminNodeRequest.SendRequest();
							
							NodeStatus result;
							
							// A null response or an Error status flips the preference back to its
							// value before the click.
							if (dbAdminNodeRequest.getNodeResponse() == null || dbAdminNodeRequest.getNodeResponse().getStatus() == NodeStatus.Error)
							{
								//The request failed, so revert the setting.
								boolean showVoicemailBox = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
								Preferences.setBoolean(Preference.VoicemailBoxFeatureEnabled, !showVoicemailBox);
								result = NodeStatus.Error;
							}
							else
							{
								result = NodeStatus.OK;
							}
	    						
							return result;
						}
					});
					executorService.shutdown();
					// A separate thread waits on the future, so the click handler returns at once
					// and the UI thread never blocks.
					new Thread(new Runnable()
					{
					public void run()
					{
					try 
					{

						// Waits on a background thread for up to TCPSocket.ConnectionTimeout
						// milliseconds. On timeout or failure, get throws, the exception is
						// logged, and the toggle is not re-synced from the preference.
						final NodeStatus result = future.get(TCPSocket.ConnectionTimeout, TimeUnit.MILLISECONDS);
						
						// On timeout the submitted task keeps running. If it later reverts the
						// preference, the button is not updated until the next onCreate syncs it.
						if (result != null)
						{		
							// UI work is posted to the main looper handler because this runs on a
							// plain thread.
							handler.post(new Runnable()
							{
							public void run()
							{
							if (result != NodeStatus.Error)
							{
								// On success the user status becomes 200, which
								// SetHumanReadableStatus shows as empty green text.
								ServerHub.userInfo.setUserStatus(200);
							}
							
							// The button is re-read from the preference, so after a failed request
							// it shows the reverted value.
							boolean showVoicemailBox = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
							toggleButtonVoicemailBox.setChecked(showVoicemailBox);
							//If we've just enabled the voicemail box, then call up the
							//record your greeting dialog.
							if (showVoicemailBox && !SettingsActivity.this.isFinishing())
							{	
								AlertDialogRecordGreeting recordGreetingDialog = new AlertDialogRecordGreeting(instance, AppStrings.Text_Record_Greeting, AppStrings.Text_Record_New_Greeting);
								recordGreetingDialog.Show();
							}
							}
							});
						}				
					} 
					catch (Exception ex)
					{
						Session.logMessage(logTag, "Exception enabling voicemail box. ", ex);
					}
					}
					}).start();
				}
			});
			
			boolean showVoicemailBox = Preferences.getBoolean(Preference.VoicemailBoxFeatureEnabled);
			toggleButtonVoicemailBox.setChecked(showVoicemailBox);

			// The version name is read once here and shown by LoadStatus. A missing package throws
			// NameNotFoundException into the catch.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
			// LoadDetails only queues an update message; the first one refreshes at once (see
			// updateHandler).
			LoadDetails();
		}
		
		
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Error creating SettingsActivity.", ex);
		}
	}

	protected void PlayVoicemail()
	{
	}


	protected void PlayRingBackTune() 
	{
	}

	protected void ToggleShowOptions()
	{
		// Uses the options layout's GONE state as the flag: GONE leads to ShowOptions, while
		// VISIBLE or INVISIBLE leads to HideOptions.
		if (relativeLayoutOptions.getVisibility() == LinearLayout.GONE)
		{
			ShowOptions();
		}
		else // so the view is visible
		{
			HideOptions();
		}
	}
	
	protected void ShowOptions() 
	{
		{
			// Each of ShowOptions and HideOptions shows one of the options and profile picture
			// areas and hides the other.
			relativeLayoutOptions.setVisibility(LinearLayout.VISIBLE);
			relativeLayoutProfilePicture.setVisibility(LinearLayout.GONE);
		}
	}

	protected void HideOptions() 
	{
		{
			relativeLayoutOptions.setVisibility(LinearLayout.GONE);
			relativeLayoutProfilePicture.setVisibility(LinearLayout.VISIBLE);
		}
	}



	public void GetProfilePicture(View view)
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Uses MainActivity.CanHandleIntent, while GetCustomProgressMedia uses this class's own;
		// the picked image returns in onActivityResult.
		if (MainActivity.CanHandleIntent(intent))
		{
			startActivityForResult(Intent.createChooser(intent, AppStrings.Text_Profile_Picture), GET_PROFILE_PICTURE);
		}
	}
	
	public void GetCustomProgressMedia()
	{
		Intent intent = new Intent();
		// Requests "audio/mpeg3" content, yet onActivityResult also accepts a path ending in .spx.
		intent.setType("audio/mpeg3");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if (CanHandleIntent(intent))
		{
			startActivityForResult(Intent.createChooser(intent, AppStrings.Text_CustomProgressMedia), GET_CUSTOM_PROGRESS_MEDIA);
		}
	}

	public static boolean CanHandleIntent(Intent intent)
	{
        // Static, but it uses instance for the PackageManager. When nothing resolves the intent it
        // shows MainActivity's error message and returns false, so the callers never start the
        // chooser.
        PackageManager packageManager = instance.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean canHandleIntent;
        if (resolveInfo != null)
        {
        	canHandleIntent = true;
        }
        else 
        {
        	MainActivity.ShowMessageWithOk(AppStrings.Error_Not_Available);
        	canHandleIntent = false;
        }
        return canHandleIntent;
	}
	
	public void GetFriendlyName(View view)
	{
		// Opens with an empty message; the subclass's Confirm stores the name.
		SettingsAlertDialogEntrySetFriendlyName alertDialogEntry = new SettingsAlertDialogEntrySetFriendlyName(this, AppStrings.Text_Friendly_Name, "");
		alertDialogEntry.Show();
	}
	
	protected boolean IsTrackingEnabled()
	{
		// True only when TrackingAllowed is set and the network or GPS provider is on; a null
		// LocationManager yields false.
		boolean isTrackingEnabled = false;
		
		if (Preferences.getBoolean(Preference.TrackingAllowed))
		{
	    	LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    	if (locationManager != null)
	    	{
		        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        
		        isTrackingEnabled = isNetworkEnabled || isGPSEnabled;	    	
	    	}
		}
		
    	return isTrackingEnabled;
	}
		
	@Override
	protected void onResume() 
	{  
		super.onResume();

		// Binds first, then refreshes the status directly, bypassing the updateHandler throttle,
		// and reloads the echo fields.
		bindService();
				
		LoadStatus();
		LoadSettings();
	}
	
	@Override
	protected void onPause() 
	{
		try
		{
			// Settings are saved before unbinding. The change set is cleared on every pause, so a
			// later session flags only fields changed after this point. Exceptions are logged and
			// swallowed.
			SaveSettings();

			unbindService();

			boolean changedMetadata = (changedProfileInfo.size() > 0);
			if (changedMetadata)
			{
				Session.markMetaDataNeedsToBeSent();
			}
			changedProfileInfo.clear();
			super.onPause();
		}
		catch (Exception ex) 
		{
			Session.logMessage(logTag, "Error Pausing Settings.", ex);
		}
	}

	protected class SettingsAlertDialogEntrySetFriendlyName extends AlertDialogEntrySetFriendlyName
	{
		public SettingsAlertDialogEntrySetFriendlyName(Activity activity, String title, String message)
		{
			super(activity, title, message);
		}
		
		
		@Override
		public void Confirm()
		{
			// Reads friendlyName from the base dialog. An empty name skips saving but still calls
			// super.Confirm. A one-letter name such as "A" shows a toast and returns before
			// super.Confirm, while "Al" is saved.
			if (Strings.isNotNullAndNotEmpty(friendlyName))
			{
				if (friendlyName.length() < 2)
				{	
					ShowToast(Text_Name_Too_Short);
					return;
				}
				textViewChosenFriendlyName.setText(friendlyName + "");
				Preferences.setString(Preference.FriendlyName, friendlyName);
				
				//Now mark that this profile information has changed during this session,
				//and so we should send this information to the server.
				
				if (!changedProfileInfo.contains(ProfileInfo.FriendlyName))
				{
					changedProfileInfo.add(ProfileInfo.FriendlyName);
				}			
			}
			
			super.Confirm();
		}
	}

	private static void UpdateStatus(String text)
	{
		try
		{
			Message message = new Message();
			message.obj = text;
			
			// Skips silently until onCreate has found the status view.
			if (textViewUserStatus != null)
			{
				statusHandler.handleMessage(message);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
		}
	}
	
	public static void UpdateChosenCustomProgressMedia()
	{
		try
		{
			Message message = new Message();
			// The obj is empty because the handler reads the preference itself; callers set
			// ChosenCustomProgressMedia first.
			message.obj = "";
			
			if (textViewChosenCustomProgressMedia != null)
			{
				chosenCustomProgressMediaHandler.handleMessage(message);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
		}
	}	

	public static void UpdateScreen()
	{
		try
		{
			// Only queues a message, and updateHandler decides whether LoadStatus runs. The null
			// check avoids queuing before onCreate has found the views.
			if (textViewUserStatus != null && updateHandler != null)
			{
				Message message = new Message();
				updateHandler.sendMessage(message);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception updating screen.", ex);
		}
    	
	}
	
	public static void ShowMessageWithOk(String message)
	{
        // Uses instance as the context, so onCreate must have run.
        Toast toast = Toast.makeText(instance, message, Toast.LENGTH_LONG);
        toast.show();
	}
	
	private static void LoadStatus()
	{
		try
		{
			// SetHumanReadableStatus also sets the status text colour as a side effect.
			textViewUserStatus.setText(SetHumanReadableStatus());
			
			
			// The gift row's background colour marks unseen gifts; the new gift icon is set to
			// GONE in either branch.
			if (Preferences.getBoolean(Preference.HasUnseenGifts))
			{
				imageViewNewGift.setVisibility(ImageView.GONE);
				tableRowGiftCentre.setBackgroundColor(colourNewGiftHighlight);
			}
			else
			{
				imageViewNewGift.setVisibility(ImageView.GONE);
				tableRowGiftCentre.setBackgroundColor(colourSettingsRow);
			}
			
			// For status -99 the account details are not refreshed, and the status colour set to
			// green by SetHumanReadableStatus is then set to red.
			if (ServerHub.userInfo.GetUserStatus() != -99)
			{
				textViewUserExtension.setText("+" + ServerHub.userInfo.GetUserExt());
		
				// Rebuilt from empty on each refresh, so entries from earlier runs never pile up.
				callerIDList.clear();
				long currentCID = Preferences.getLong(Preference.UserCID);
				String currentCIDStringValue = String.valueOf(currentCID);

				java.util.List<String> DIDs = NodeUserInfo.GetUserDIDList();
				// Stays 0 when no DID equals UserCID as text, so the first DID is selected. With
				// DIDs ["111","123"] and UserCID 123 the index is 1; "0123" would not match 123.
				int selectedIndex = 0;
				if (DIDs.size() > 0)
				{
					for(int i = 0; i < DIDs.size(); i++)
					{
						String did = DIDs.get(i);
						callerIDList.add(did);
						
						if (currentCIDStringValue.equalsIgnoreCase(did))
						{
							selectedIndex = i;
						}
					}
				}
				else
				{
					// With no DIDs the list holds just the extension, so the spinner always has at
					// least one entry.
					String ext = String.valueOf(Preferences.getLong(Preference.UserExt));
					callerIDList.add(ext);
				}
				
				// A new adapter is attached on each refresh, and instance is registered so choices
				// reach onItemSelected.
				CallerIDAdapter callerIDAdapter = instance.new CallerIDAdapter();
				
				spinnerCallerIDs.setAdapter(callerIDAdapter);
				spinnerCallerIDs.setSelection(selectedIndex);
				spinnerCallerIDs.setOnItemSelectedListener(instance);
				
				textViewNewMessages.setText("" + (ServerHub.userInfo.GetMessageCount()));
				String creditDisplay = ServerHub.userInfo.GetCreditDisplay();
				textViewCreditBalance.setText(creditDisplay);
				int advertsBalanceInt = Session.GetAdvertsBalance();
				// The balance is held in hundredths: 1234 becomes 12.34 and is shown with
				// precision 2.
				float advertsBalance = advertsBalanceInt / (float) 100;
				textViewGiftBalance.setText(Convert.SetFLoatPrecision((advertsBalance + ""), 2));
				textViewVersion.setText(version);
			}
			else
			{
	    		textViewUserStatus.setTextColor(colourRegisteredRed);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Unable to update screen.", ex);
		}
	}

    /**
     * Reads the static callerIDList on every call, so it reflects the latest LoadStatus rebuild.
     */
    public class CallerIDAdapter extends BaseAdapter implements SpinnerAdapter
    {
        protected Activity activity;
      	
        public CallerIDAdapter() 
        {
            super();
            this.activity = instance;
        }
 
        public int getCount() 
        {
        	return callerIDList.size();
        }
 
        public Object getItem(int i) 
        {
            return callerIDList.get(i);
        }
 
        public long getItemId(int i) 
        {
            // The id is simply the position.
            return (long) i;
        }
 
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when one is given and inflates spinner_caller_ids otherwise.
            if (convertView == null) 
            {
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.spinner_caller_ids, null);
            }
            
            TextView textViewCallerID = (TextView) convertView.findViewById(R.id.textViewCallerId);
            String chosenCallerIDString = callerIDList.get(position);
            textViewCallerID.setText(chosenCallerIDString);
            
            return convertView;
        }

    }

	public static boolean HasNoSettings()
	{
		 long userExt = Preferences.getLong(Preference.UserExt);
		 long userPin = Preferences.getLong(Preference.UserPIN);
		 
		 // True when either value is 0; for example extension 100 with PIN 0 gives true.
		 return (userExt == 0 || userPin == 0);
	}
	
	public void EnterToken(View v)
	{
	}
	
	protected void LoadSettings()
	{
		try
		{
			// Runs on each resume, so unsaved edits to these fields are replaced by the stored
			// values.
			editTextEchoTailLength.setText("" + Preferences.getInt(Preference.EchoTailLength));
			editTextEchoDelayBufferSize.setText("" + Preferences.getInt(Preference.EchoDelayBufferSize));
			
			boolean showSponsors = Preferences.getBoolean(Preference.ShowSponsorOffers);
			toggleButtonShowSponsors.setChecked(showSponsors);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception loading advanced settings", ex);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    public void OpenBrowser (String url)
    {
		// The WebView becomes the activity's content view, so the settings layout stays hidden
		// until the activity is recreated. JavaScript is enabled for the loaded page.
		final Activity activity = this;
		
		final WebView webview = new WebView(this);
		setContentView(webview);
		webview.getSettings().setJavaScriptEnabled(true);
		
	    // Activities and WebViews measure progress with different scales.
	    // The progress meter will automatically disappear when we reach 100%
		webview.setWebChromeClient
		(
			new WebChromeClient (){
				@Override
				public void onProgressChanged(WebView view, int progress)
				{
					activity.setProgress(progress * 1000);
				}}
		);
		
		webview.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
	                // A load error only shows a short toast with the code and description; the
	                // WebView stays on screen.
	                Toast.makeText(activity, "Error " + errorCode + " : " + description, Toast.LENGTH_SHORT).show();
				}
			}
		);
		
		webview.loadUrl(url);
    }
    
    public static String customProgressMediaPathDisplay(String selectedMp3Path)
    {
        // For example, "/sdcard/Music/song.mp3" becomes "  [song.mp3]", and a file named
        // progress_media.spx becomes the recorded label. A name over 20 characters keeps its first
        // 19, while a 20-character name is kept whole. The backslash is tried only when there is
        // no slash; with neither, the input is returned unchanged. Null input throws.
        int lastOccuranceOfPathSeparator = selectedMp3Path.lastIndexOf("/");
        if (lastOccuranceOfPathSeparator == -1)
        {
        	lastOccuranceOfPathSeparator = selectedMp3Path.lastIndexOf("\\");
        }
        
        if (lastOccuranceOfPathSeparator != -1)
        {
        	String selectedMp3FileName = selectedMp3Path.substring(lastOccuranceOfPathSeparator + 1, selectedMp3Path.length());
        	if (selectedMp3FileName.equals(PROGRESS_MEDIA_SPX))
        	{
        		selectedMp3Path = "  [ " + AppStrings.Text_Recorded + " ]";
        	}
        	else
        	{
            	selectedMp3Path = "  ["+ ((selectedMp3FileName.length() > 20)? selectedMp3FileName.substring(0, 19) : selectedMp3FileName) + "]";
        	}
        }
        return selectedMp3Path;
    }
    
    public static String customProgressMediaPathFile(String selectedMp3Path)
    {
        // Splits the same way as customProgressMediaPathDisplay, without truncation or the
        // recorded label: "C:\a\b.mp3" becomes "  [b.mp3]".
        int lastOccuranceOfPathSeparator = selectedMp3Path.lastIndexOf("/");
        if (lastOccuranceOfPathSeparator == -1)
        {
        	lastOccuranceOfPathSeparator = selectedMp3Path.lastIndexOf("\\");
        }
        
        if (lastOccuranceOfPathSeparator != -1)
        {
        	String selectedMp3FileName = selectedMp3Path.substring(lastOccuranceOfPathSeparator + 1, selectedMp3Path.length());
        	selectedMp3Path = "  ["+ selectedMp3FileName + "]";
        }
        return selectedMp3Path;
    }    
    
    
    
	public static void LoadDetails()
	{
		try
		{
			// Only forwards to UpdateScreen, which catches its own exceptions.
			UpdateScreen();
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "LoadDetails", ex);
		}
	}
	
	public void CreditTopUp(View view)
	{
		// Builds the intent from the clicked view's context; ShowMore does the same.
		Intent intent = new Intent(view.getContext(), SelectTopUpActivity.class);
		startActivity(intent);
	}

	public void ShowMore(View view)
	{
		Intent intent = new Intent(view.getContext(), MoreActivity.class);
		startActivity(intent);
	}

	public void ShowRentNumberPage()
	{
		// These four page methods delegate to MainActivity with the static instance.
		MainActivity.ShowRentNumberPage(instance);
	}

	public void ShowRatesPage()
	{
		MainActivity.ShowRatesPage(instance);
	}

	public void ShowInvitePage()
	{
		MainActivity.ShowInvitePage(instance);
	}

	public void ShowSharePage()
	{
		MainActivity.ShowSharePage(instance);
	}

	public void ShowSponsors()
	{
		// Reached from the gift centre row, which is visible only to prepaid users.
		Intent intent = new Intent(this, GiftCentreActivity.class);
		startActivity(intent);
	}
	
	
	protected boolean IsNullOrEmpty(String string)
	{
		return Strings.isNullOrEmpty(string);
	}
	
	private static String SetHumanReadableStatus()
	{
		String textUserStatus = "";
	
		// Maps the ServerHub.userInfo status code to a label and sets the status colour; it needs
		// textViewUserStatus to be set. An unlisted code shows as its number, e.g. 404 gives
		// "404", and keeps the previous colour.
		int connectionStatus = ServerHub.userInfo.GetUserStatus();
		
		switch (connectionStatus)
		{
			case -99:
				textUserStatus = AppStrings.Text_Registered;
				textViewUserStatus.setTextColor(colourRegisteredGreen);
				break;
			// 200 and -56 show empty text in green.
			case 200:
			case -56:
				textUserStatus = "";
				textViewUserStatus.setTextColor(colourRegisteredGreen);
				break;
			case -1:
				textUserStatus = AppStrings.Text_Not_Registered;
				textViewUserStatus.setTextColor(colourRegisteredRed);
				break; 
			case -2:
				textUserStatus = AppStrings.Text_Not_Registered;
				textViewUserStatus.setTextColor(colourRegisteredRed);
				break; 
			case -3:
				textUserStatus = AppStrings.Text_Not_Registered;
				textViewUserStatus.setTextColor(colourRegisteredRed);
				break; 
			case -6:
				textUserStatus = AppStrings.Text_No_DNS;
				textViewUserStatus.setTextColor(colourRegisteredRed);
				break; 
			case 0:
				textUserStatus = AppStrings.Text_Not_Registered;
				textViewUserStatus.setTextColor(colourRegisteredRed);
				break; 
			// 1 shows Text_Active but in red, like the unregistered cases.
			case 1:
				textUserStatus = AppStrings.Text_Active;
				textViewUserStatus.setTextColor(colourRegisteredRed);     		
				break; 
			case 2:
				textUserStatus = AppStrings.Text_Not_Registered;
				textViewUserStatus.setTextColor(colourRegisteredRed);     		
				break; 
			case 3:
				textUserStatus = AppStrings.Text_Not_Registered;
				textViewUserStatus.setTextColor(colourRegisteredRed);     		
				break; 
			case 255:
				textUserStatus = AppStrings.Text_Not_Registered;
				textViewUserStatus.setTextColor(colourRegisteredRed);     		
				break; 
			default:
				textUserStatus = "" + connectionStatus;
				break; 
		}
		
		return textUserStatus;
	}
	
	public void FindFriends(View view)
	{
		// Same checker as buttonFindUsers, but with the first flag false.
		BulkContactCheckerTask2 bulkContactCheckerTask = new BulkContactCheckerTask2(this, false, true);
		bulkContactCheckerTask.Execute(new String[0]);
	}
	
	private void SaveSettings() 
	{
		// Skipped entirely while a call is in progress. For each field, a positive number is
		// saved, while zero or a negative number such as "-5" keeps the stored value. Text that
		// does not parse, such as "" or "abc", stores the default of 800 or 24.
		if (!Session.IsCallInProgress())
		{
			try
			{	
				String echoTailLengthString = editTextEchoTailLength.getText().toString();
				int echoTailLength = Integer.parseInt(echoTailLengthString);
				if (echoTailLength > 0)
				{
					Preferences.setInt(Preference.EchoTailLength, echoTailLength);
				}
			}
			catch (NumberFormatException nfe)
			{
				Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
			}
			
			try
			{		
				int echoDelayBufferSize = Integer.parseInt(editTextEchoDelayBufferSize.getText().toString());
				if(echoDelayBufferSize > 0)
				{
					Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
				}
			}
			catch (NumberFormatException nfe)
			{
				Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
			}
		}
	}

	public void SaveSettingsButtonClick(View v) 
	{
		// Saves, then finishes with RESULT_OK and an empty intent; onPause then calls SaveSettings
		// again.
		SaveSettings();
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);	        
		finish();
	}
	
	public void ShowToast(String message)
    {
		// Posts to the main looper so callers on any thread can show the toast.
		handler.post(new Runnable()
		{
	         @Override
	         public void run() 
	         {
	         	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	         }
		});
	}

	/**
	 * Publishes the bound service through the static callManagerService field.
	 */
	ServiceConnection connection  = 
			new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The cast requires the service to return its CallManager.LocalBinder, as a local
			// in-process binding does.
			callManagerService = ((CallManager.LocalBinder)service).getService();

			Session.logMessage(logTag, "Call Service Connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// The system calls this when the service's process goes away, not on a normal unbind.
			callManagerService = null;
			Session.logMessage(logTag, "Call Service has Crashed.");
		}
	};
	
	void bindService() 
	{
		if(!isBound)
		{
			bindService(new Intent(this, CallManager.class), connection, Context.BIND_AUTO_CREATE);
			// The flag is set right after the request, so a second onResume without a pause does
			// not bind again.
			isBound = true;
		}
	}
	
	// Unbinds from the call service
	void unbindService() 
	{
		if (isBound) 
		{
			// Unbinding a connection that is not bound throws IllegalArgumentException, which the
			// flag prevents.
			unbindService(connection);
			isBound = false;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
        try
        {
			// Stores the chosen entry as UserCID; an entry that is not a number is ignored and
			// UserCID keeps its value.
			String selectedValueString = callerIDList.get(position);
			Long selectedValue = Long.parseLong(selectedValueString);
			
			Preferences.setLong(Preference.UserCID, selectedValue);
        }
        catch (NumberFormatException nfe)
        {
        }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}


	public void turnOffCustomProgressMedia() 
	{
		// setChecked does not fire the toggle's click listener, so the stored path and any
		// recorded file stay in place; only the button changes.
		toggleButtonCustomProgressMedia.setChecked(false);
	}


}
