/*
 * Runs a settings screen that loads stored preferences into toggles and text fields on resume and
 * writes them back on pause, binding to the call service in between. It also lists the folders
 * under call_recordings in a popup; picking one mixes that folder's two 16-bit PCM files into one
 * stream and plays it on a worker thread. The two sync buttons start background tasks whose
 * completion clears the spinning animation through static handlers, which is why the buttons and
 * many views are held in static fields. Location tracking is switched through a dialog that sends
 * the user to the system location settings and rechecks the providers when that screen returns.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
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
import com.peltadex.android.horizoncalllibrary.asynctask.BulkContactCheckerTask2;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RebuildContactsTask;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntrySetCountryCode;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public class MoreActivity extends HorizonActivity implements OnItemSelectedListener
{
	/**
	 * Fallback that SaveSettings stores when the echo tail text is not an integer, such as an
	 * empty field.
	 */
	public static final int DefaultEchoTailLength = 800;
	/**
	 * Fallback for the delay buffer field, used the same way as the tail length default.
	 */
	public static final int DefaultEchoDelayBufferSize = 24;

	/**
	 * Request code passed to the location settings screen; onActivityResult matches it to resync
	 * the tracking toggle and preference.
	 */
	protected static final int LOCATION_SETTINGS_REQUEST = 12301;
	
	protected Button buttonBack;
	/**
	 * Static so the static SynchronizeTask and syncHandler can reach the button of the most
	 * recently created screen.
	 */
	protected static Button buttonSynchronize;
	protected static Button buttonSyncContacts;
	protected Button buttonAGC;
	protected ToggleButton toggleButtonAutoSync;
	protected ToggleButton toggleButtonEchoCancel;
	protected ToggleButton toggleButtonForceUnmuteMic;
	protected ToggleButton toggleButtonShowTutorial;
	protected ToggleButton toggleButtonEnableTracking;
	protected ToggleButton toggleButtonCaptureSMS;
	protected ToggleButton toggleButtonSendTypingStatus;
	protected ToggleButton toggleButtonShareOnlineStatus;
	protected ToggleButton toggleButtonHideKeyboardOnSendMessage;
	
	protected static TextView textViewRecordings;
	protected static TextView textViewShare;
	protected TextView textViewAGC;
	protected TextView textViewAbout;
	protected static EditText editTextDummy;
	protected static EditText editTextEchoTailLength;
	protected static EditText editTextEchoDelayBufferSize;
	protected static TextView textViewGPSLatitude;
	protected static TextView textViewGPSLongitude;
	protected static TextView textViewCountryCodeValue;
	protected static TextView textViewAreaCode;
	

	public static final int MY_PROFILE_PICTURE = -200;
	protected static RelativeLayout tableRowSynchronize;
	protected static RelativeLayout tableRowSyncContacts;
	protected static RelativeLayout tableRowHistory;
	protected static RelativeLayout tableRowFeedback;
	protected static RelativeLayout tableRowCaptureSMS;
	protected static RelativeLayout tableRowSendTypingStatus;
	protected static RelativeLayout tableRowShareOnlineStatus;
	protected static RelativeLayout tableRowHideKeyboardOnSendMessage;
	protected static RelativeLayout tableRowCountryCode;
	protected static RelativeLayout tableRowGPS;
	protected static RelativeLayout tableRowAbout;
	protected RelativeLayout tableRowEnableTracking;
	
	protected LinearLayout linearLayoutDummyFocus;	
	
	/**
	 * Bound to the thread that constructs the activity; ShowToast posts through it so toasts can
	 * be requested from other threads.
	 */
	protected final Handler handler = new Handler();
	protected int showMessageDuration = 2000;

	protected RelativeLayout tableRowRecordings;
	/**
	 * Guards bindService and unbindService so a bind is never repeated and an unbind only follows
	 * a bind, across onResume and onPause.
	 */
	protected boolean isBound;
	
	/**
	 * Snapshot of RealTimeVoicemail taken in LoadSettings on every resume.
	 */
	protected Boolean initialRegisterForVoicemailValue;
	
	{
		activityType = "C";
	}
	
	private static final String logTag = MoreActivity.class.getName();
	/**
	 * Replaced by the bound service instance in onServiceConnected and set to null on disconnect.
	 */
	protected static CallManager callManagerService = new CallManager();
	/**
	 * Backing list for onItemSelected and CallerIDAdapter; spinner positions index straight into
	 * it.
	 */
	protected static List<String> callerIDList = new ArrayList<String>();
	protected static Animation AnimRotate;	
	/**
	 * Set in onCreate; each newly created screen overwrites it, so the static helpers act on the
	 * newest one.
	 */
	protected static MoreActivity instance;
	

	protected static String version;
	protected static String SharePage;
	protected static String RatePage;
	protected static String HistoryPage;
	protected static String PurchaseDIDPage;
	public ListPopupWindow listPopupWindow;
	protected LinearLayout linearLayoutBack;
	protected static String Text_Country_Code;
	protected static String Text_Country_Area_Code;
	protected static String Text_App_Number;
	protected static String Error_Login;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Set before any view lookup so static helpers called during setup already see this
			// screen.
			instance = this;

			setContentView(R.layout.more);
			
			// One rotation shared by both sync buttons; it is started on each and cleared through
			// the two handlers.
			AnimRotate = AnimationUtils.loadAnimation(MoreActivity.this, R.anim.rotate);
			
			toggleButtonAutoSync = (ToggleButton) findViewById(R.id.toggleButtonAutoSync);
			toggleButtonEchoCancel = (ToggleButton) findViewById(R.id.toggleButtonEchoCancel);
			toggleButtonForceUnmuteMic = (ToggleButton) findViewById(R.id.toggleButtonForceUnmuteMic);
			toggleButtonHideKeyboardOnSendMessage = (ToggleButton) findViewById(R.id.toggleButtonHideKeyboardOnSendMessage);
			toggleButtonCaptureSMS = (ToggleButton) findViewById(R.id.toggleButtonCaptureSMS);
			toggleButtonSendTypingStatus = (ToggleButton) findViewById(R.id.toggleButtonSendTypingStatus);
			toggleButtonShareOnlineStatus = (ToggleButton) findViewById(R.id.toggleButtonShareOnlineStatus);
			toggleButtonEnableTracking = (ToggleButton) findViewById(R.id.toggleButtonEnableTracking);
			toggleButtonShowTutorial = (ToggleButton) findViewById(R.id.toggleButtonShowTutorial);
			textViewAbout = (TextView) findViewById(R.id.textViewAbout);
			editTextDummy = (EditText) findViewById(R.id.editTextDummy);
			editTextEchoTailLength = (EditText) findViewById(R.id.editTextEchoTailLength);
			editTextEchoDelayBufferSize = (EditText) findViewById(R.id.editTextEchoDelayBufferSize);
			textViewGPSLatitude = (TextView) findViewById(R.id.textViewGPSLatitude);
			textViewGPSLongitude = (TextView) findViewById(R.id.textViewGPSLongitude);
			textViewCountryCodeValue = (TextView) findViewById(R.id.textViewCountryCode);
			textViewAreaCode = (TextView) findViewById(R.id.textViewAreaCode);
			
			
			tableRowHistory = (RelativeLayout) findViewById(R.id.tableRowHistory);
			tableRowFeedback = (RelativeLayout) findViewById(R.id.tableRowFeedback);
			tableRowAbout = (RelativeLayout) findViewById(R.id.tableRowAbout);
			tableRowSynchronize = (RelativeLayout) findViewById(R.id.tableRowSynchronize);
			tableRowSyncContacts = (RelativeLayout) findViewById(R.id.tableRowSyncContacts);
			tableRowCaptureSMS = (RelativeLayout) findViewById(R.id.tableRowCaptureSMS);
			tableRowSendTypingStatus = (RelativeLayout) findViewById(R.id.tableRowSendTypingStatus);
			tableRowShareOnlineStatus = (RelativeLayout) findViewById(R.id.tableRowShareOnlineStatus);
			tableRowCountryCode = (RelativeLayout) findViewById(R.id.tableRowCountryCode);
			tableRowGPS = (RelativeLayout) findViewById(R.id.tableRowGPS);
			tableRowHideKeyboardOnSendMessage = (RelativeLayout) findViewById(R.id.tableRowHideKeyboardOnSendMessage);
			tableRowEnableTracking = (RelativeLayout) findViewById(R.id.tableRowEnableTracking);
			tableRowRecordings = (RelativeLayout) findViewById(R.id.tableRowRecordings);
			textViewRecordings = (TextView) findViewById(R.id.textViewRecordings);
			
			// The recordings row may be absent from the layout, in which case the whole popup
			// setup is skipped.
			if (tableRowRecordings != null)
			{
				
				if (Preferences.getBoolean(Preference.RecordingEnabled))
				{
					tableRowRecordings.setVisibility(View.VISIBLE);
				}
				else
				{
					tableRowRecordings.setVisibility(View.GONE);
				}
				
				String file = Environment.getExternalStorageDirectory().getPath();
				String recording_dir = file + "/call_recordings/";
				File recordingDirectory = new File(recording_dir);
				// listFiles returns null when the folder does not exist or cannot be read, and the
				// next check then builds no popup at all.
				recordings = recordingDirectory.listFiles();
				
				if (recordings != null)
				{
					// Names are copied in array order, so popup position i always refers to
					// recordings[i] in the click handler below.
					String[] recordings_list = new String[recordings.length];
					for (int i=0; i<recordings.length; i++)
					{
						recordings_list[i] = recordings[i].getName();
					}
					
					listPopupWindow = new ListPopupWindow(this);
				
					/// Declare the array adapter
					ArrayAdapter<String> adapterList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, recordings_list);
				
					listPopupWindow.setAdapter(adapterList);
					listPopupWindow.setAnchorView(textViewRecordings);
					listPopupWindow.setModal(true);
					
					listPopupWindow.setOnItemClickListener(new OnItemClickListener() 
					{
				    
					    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					    {
					    	// Each entry is treated as a folder holding record_player.pcm and
					    	// record_mic.pcm.
					    	final File recordingDir = recordings[position];
					    	
					    	AudioManager audioManager = ((AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE));
	
					    	// Routes playback to the speaker before the mixing thread starts.
					    	audioManager.setSpeakerphoneOn(true);
					    	
					    	
							// A new single-thread executor per click; the task shuts its own
							// executor down when done, so the thread ends after one playback.
							final ExecutorService executorPlayer = Executors.newSingleThreadExecutor();
							executorPlayer.execute(new Runnable()
							{
							    @Override
							    public void run()
							    {
							    	String file = Environment.getExternalStorageDirectory().getPath();
									String fileNamePlayer = file + "/call_recordings/" +  recordingDir.getName() + "/record_player.pcm";
									
									// The file length in bytes sizes the buffer; a missing file
									// has length 0 and gives an empty array.
									int recording_size = (int) new File(fileNamePlayer).length();
									
									byte[] voicePlayer = new byte[recording_size];									
																	
									String fileNameMic = file + "/call_recordings/" +  recordingDir.getName() + "/record_mic.pcm";
									
									int recording_size_mic = (int) new File(fileNameMic).length();
									
									byte[] voiceMic = new byte[recording_size_mic];									
									
									try
									{									
										InputStream is = new FileInputStream(fileNamePlayer);
										BufferedInputStream  bis = new BufferedInputStream (is);
										DataInputStream r = new DataInputStream(bis);

										// Reads one byte at a time through the buffered stream;
										// readByte throws EOFException if fewer bytes arrive than
										// the size read above, which lands in the catch below.
										for (int i = 0; i < recording_size; i++)
										{
											voicePlayer[i] = r.readByte();
										}
										
										r.close();
										
										InputStream isMic = new FileInputStream(fileNameMic);
										BufferedInputStream bisMic = new BufferedInputStream (isMic);
										DataInputStream rMic = new DataInputStream(bisMic);
										
										for (int i = 0; i < recording_size_mic; i++)
										{
											voiceMic[i] = rMic.readByte();
										}	
										
										rMic.close();										
										
										// Mix only as far as the shorter of the two recordings
										int voiceMixedLength;
										if (voicePlayer.length < voiceMic.length)
										{
											voiceMixedLength = voicePlayer.length;
										}
										else
										{
											voiceMixedLength = voiceMic.length;
										}
										
										byte[] voiceMixed = new byte[voiceMixedLength];
										
										// Steps two bytes at a time because each sample is one
										// 16-bit value.
										for (int i = 0; i < voiceMixedLength; i+=2)
										{
											// Audio input (mic) sample.
											byte[] currentShortMicAsBytes = new byte[2];
											currentShortMicAsBytes[0] = voiceMic[i];
											currentShortMicAsBytes[1] = voiceMic[i + 1];
											ByteBuffer bb = ByteBuffer.wrap(currentShortMicAsBytes);
											// order returns the same buffer set to little-endian,
											// so bytes 0x00, 0x40 read as 0x4000 = 16384 and scale
											// to 0.5.
											ByteBuffer bb2 = bb.order(ByteOrder.LITTLE_ENDIAN);
											
											float currentShortMic = bb2.getShort() / 32768.0f;
											
											// Audio output (play) sample.
											byte[] currentShortPlayerAsBytes = new byte[2];
											currentShortPlayerAsBytes[0] = voicePlayer[i];
											currentShortPlayerAsBytes[1] = voicePlayer[i + 1];
											ByteBuffer bbPlayer = ByteBuffer.wrap(currentShortPlayerAsBytes);
											ByteBuffer bb2Player = bbPlayer.order(ByteOrder.LITTLE_ENDIAN);
											
											float currentShortPlayer = bb2Player.getShort() / 32768.0f;											
											
											// Add samples and normalize (clipping and some loss of sound quality & clarity)
											
											float newShort = (float) ((currentShortMic + currentShortPlayer) * 0.8);
											
											// The mixed value is clamped to the signed 16-bit range
											// before it is converted back to 16-bit.
											if (newShort > 32767.0f / 32768.0f)
											{
												newShort = 32767.0f / 32768.0f;
											}
											
											if (newShort < -1.0f)
											{
												newShort = -1.0f;
											}
											
											// The upper bound keeps this product at most 32767;
											// for example 0.9 + 0.9 gives 1.44, is clamped, and
											// becomes 32767 instead of wrapping to a negative
											// short.
											short newShortAudio = (short) (newShort * 32768.0f);								
											
											// Low byte first, matching the little-endian order the
											// input samples were read in.
											byte ret0 = (byte) (newShortAudio & 0xff);
											byte ret1 = (byte) ((newShortAudio >> 8) & 0xff);
											
											voiceMixed[i] = ret0;
											voiceMixed[i + 1] = ret1;
										
										}
										
										int bytes_read = voiceMixed.length;
										
										// Mono, 16-bit, 8000 Hz, with a buffer as large as the
										// whole mixed stream in bytes.
										AudioTrack audioTrackPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, voiceMixedLength, AudioTrack.MODE_STREAM);
										// The marker counts frames; with two bytes per mono frame,
										// half the byte length is the last frame, so 16000 bytes
										// puts it at frame 8000, one second in.
										audioTrackPlayer.setNotificationMarkerPosition(voiceMixedLength / 2);
										audioTrackPlayer.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
										{
											@Override
											public void onMarkerReached(AudioTrack track)
											{
												// Stops and frees the track once the last frame has
												// played, since nothing else keeps a reference to
												// it.
												track.stop();
												track.release();
											}
											
											@Override
											public void onPeriodicNotification(AudioTrack track)
											{
											}
										});
										// play comes before write because in stream mode write
										// blocks this worker thread while feeding data, and
										// playback starts as data arrives.
										audioTrackPlayer.play();								
										
										audioTrackPlayer.write(voiceMixed, 0, voiceMixedLength);
									}
									catch (Exception ex)
									{
										Session.logMessage(logTag, "Error playing back mixed conversation", ex);
									}
									
									// Reached on both success and failure, letting the executor's
									// only thread exit.
									executorPlayer.shutdown();
									
							    }
							});							    	
					    }
					});
	
					textViewRecordings.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{								
							listPopupWindow.show();
						}
					});
				}
			}
			
			Resources resources = getResources();
			PurchaseDIDPage = resources.getString(R.string.purchase_did_page);
			Text_Country_Code = resources.getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = resources.getString(R.string.Text_Country_Area_Code);
			Error_Login = getString(R.string.Error_Login);
			
			// One listener shared by several toggles; it dispatches on the view id to choose which
			// preference to store.
			OnCheckedChangeListener checkListener = new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{					
					// During a call the toggle still changes on screen but nothing is stored, and
					// LoadSettings restores the stored value on the next resume.
					if (Session.IsCallInProgress() == false)
					{
						int viewId = buttonView.getId();
						
						if (viewId == R.id.toggleButtonHideKeyboardOnSendMessage)
						{
							Preferences.setBoolean(Preference.HideKeyboardOnSendMessage, isChecked);
						}
						else if (viewId == R.id.toggleButtonCaptureSMS)
						{
							Preferences.setBoolean(Preference.CaptureSMS, isChecked);
						}
						else if (viewId == R.id.toggleButtonShowSponsors)
						{
							Preferences.setBoolean(Preference.ShowSponsorOffers, isChecked);
						}
						else if (viewId == R.id.toggleButtonSendTypingStatus)
						{
							Preferences.setBoolean(Preference.SendTypingAndSeen, isChecked);
						}
						else if (viewId == R.id.toggleButtonShareOnlineStatus)
						{
							Preferences.setBoolean(Preference.ShareOnlineStatus, isChecked);
						}
						else if (viewId == R.id.toggleButtonEchoCancel)
						{
							Preferences.setBoolean(Preference.EchoCancel, isChecked);
						}
						else if (viewId == R.id.toggleButtonForceUnmuteMic)
						{
							Preferences.setBoolean(Preference.ForceUnmutedMic, isChecked);
						}
					}
				}
			};
						
			// Uses a click listener rather than a checked-change listener, so the setChecked calls
			// in onActivityResult and the dialog do not re-enter this code.
			toggleButtonEnableTracking.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					boolean isChecked = toggleButtonEnableTracking.isChecked();
					
					if (isChecked)
					{
						// Trackers are registered only when tracking is allowed and a provider is
						// on; otherwise the dialog decides the final toggle state.
						if (IsTrackingEnabled())
						{
							CallManager.RegisterTrackers();
						}
						else
						{					
							ShowEnableLocationSettings();
						}
					}
					else
					{
						// Unchecking unregisters at once; the preference itself is written by
						// SaveSettings or onActivityResult.
						CallManager.UnregisterTrackers();
					}
				}
			});
			
			toggleButtonShowTutorial.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					boolean isChecked = toggleButtonShowTutorial.isChecked();
					
					// Both tutorial flags always move together: true when checked, false when
					// unchecked.
					if (isChecked)
					{
						Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
						Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, true);
						
					}
					else
					{
						Preferences.setBoolean(Preference.HasSeenMainTutorial, false);
						Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, false);
						
					}
				}
			});			
			
			buttonBack = (Button) findViewById(R.id.buttonBack);
			buttonBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{							
					finish();
				}
			});			
			
			buttonSynchronize = (Button) findViewById(R.id.buttonSynchronize);
			buttonSynchronize.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{						
					// The synching flag, set by SynchronizeTask.onPreExecute, blocks a second sync
					// while one runs; the group membership check starts alongside it.
					if (Session.IsSynching() == false)
					{
						buttonSynchronize.startAnimation(AnimRotate);
						SynchronizeTask synchronize = new SynchronizeTask(MoreActivity.this);
						synchronize.Execute();						
						GroupMembershipsCheckerTask groupsChecker = new GroupMembershipsCheckerTask(MoreActivity.this, false);
						groupsChecker.Execute();												
					}
				}
			});
			
			buttonSyncContacts = (Button) findViewById(R.id.buttonSyncContacts);
			buttonSyncContacts.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{						
					// The same flag guards the contact rebuild; the task also starts the animation
					// in its own onPreExecute.
					if (Session.IsSynching() == false)
					{
						buttonSyncContacts.startAnimation(AnimRotate);
						MoreActivityRebuildContactsTask rebuildContacts = new MoreActivityRebuildContactsTask();
						rebuildContacts.Execute();						
					}
				}
			});			
	
			tableRowHistory.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{						
					ShowHistoryPage();						
				}
			});
			
			tableRowFeedback.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{						
					ShowFeedbackPage();						
				}
			});
			
			tableRowAbout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{						
					MainActivity.ShowAboutPage(instance);
				}
			});
			
			// Listeners are attached here, before LoadSettings runs in onResume, so the setChecked
			// calls there reach checkListener.
			toggleButtonAutoSync.setOnCheckedChangeListener(checkListener);
			toggleButtonEchoCancel.setOnCheckedChangeListener(checkListener);
			toggleButtonForceUnmuteMic.setOnCheckedChangeListener(checkListener);
			toggleButtonHideKeyboardOnSendMessage.setOnCheckedChangeListener(checkListener);
			toggleButtonCaptureSMS.setOnCheckedChangeListener(checkListener);
			toggleButtonSendTypingStatus.setOnCheckedChangeListener(checkListener);	
			toggleButtonShareOnlineStatus.setOnCheckedChangeListener(checkListener);	
			
			linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);
			linearLayoutBack = (LinearLayout) findViewById(R.id.linearLayoutBack);
			
			Text_App_Number = resources.getString(R.string.Text_App_Number);
			Text_App_Number = Session.ReplaceAppName(Text_App_Number);
			
			linearLayoutBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{						
					finish();
				}
			});		
			
			linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);
			
			// Any lookup failure here falls into the outer catch below.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch (Exception ex)
		{
			// Any setup exception is logged and swallowed, so views and listeners after the
			// failing line stay unset.
			Session.logMessage(logTag, "Error creating MoreActivity.", ex);
		}
	}
	
	/**
	 * Returns the newest screen set in onCreate, or null before any has been created.
	 */
	public static Activity getInstance()
	{
		return instance;
	}

	protected File[] recordings;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Runs when the user returns from the location settings screen; the providers are checked
	    // again and both the toggle and the stored flag follow the result.
	    if (requestCode == LOCATION_SETTINGS_REQUEST)
	    {
	    	if(!IsTrackingEnabled())
	    	{
	    		toggleButtonEnableTracking.setChecked(false);
	    		Preferences.setBoolean(Preference.EnableTracking, false);
	    	}	
	    	else
	    	{
	    		toggleButtonEnableTracking.setChecked(true);
	    		Preferences.setBoolean(Preference.EnableTracking, true);
	    	}
	    }
	}//onActivityResult	
	
	protected void ShowEnableLocationSettings() 
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message
		alertDialogBuilder
				.setMessage(AppStrings.Text_Enable_Tracking_Message)
				.setCancelable(false)
				.setPositiveButton(AppStrings.Text_Enable, 
						new DialogInterface.OnClickListener() 
				{
							public void onClick(DialogInterface dialog,
									int id) 
							{
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// The result arrives in onActivityResult under
								// LOCATION_SETTINGS_REQUEST.
								startActivityForResult(callGPSSettingIntent, LOCATION_SETTINGS_REQUEST);
							}
				});
		alertDialogBuilder.setNegativeButton(AppStrings.Text_Cancel,
				new DialogInterface.OnClickListener() 
				{
							public void onClick(DialogInterface dialog,
									int id) 
							{
								dialog.cancel();
								// Reverts the toggle the user just checked, since tracking stays
								// off.
								toggleButtonEnableTracking.setChecked(false);
							}
				});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}	
	
	protected boolean IsTrackingEnabled()
	{
		boolean retVal = false;
		
		// Check for permission
		if(Preferences.getBoolean(Preference.TrackingAllowed))
		{
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(lm != null)
			{
				boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				// True if the network or GPS provider is enabled; a null LocationManager leaves
				// the result false.
				if(!network_enabled && !gps_enabled)
				{
					// No location provider enabled
					retVal = false;
				}
				else
				{
					// At least one location provider enabled
					retVal = true;
				}
			}
		}
		return retVal;
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();
		
		// Restarts the spin for a sync that kept running while the screen was away.
		if (Session.IsSynching())
		{
			buttonSynchronize.startAnimation(AnimRotate);
		}
		
		// Binding, loading and hiding run in this order on each resume; onPause saves the fields
		// and undoes the binding.
		bindService();
		
		LoadSettings();
		
		HideSMSOnlyFeatures();
		
	}
	
	protected void HideSMSOnlyFeatures()
	{
		// Only hides rows; nothing here makes them visible again.
		if (Session.isSMSOnlyApp)
		{
			tableRowSynchronize.setVisibility(View.GONE);
			tableRowSendTypingStatus.setVisibility(View.GONE);
			tableRowShareOnlineStatus.setVisibility(View.GONE);
			tableRowCountryCode.setVisibility(View.GONE);
			tableRowGPS.setVisibility(View.GONE);
		}
		
	}
	
	protected void HideKeyboard()
	{		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The dummy edit text's window token identifies the window whose keyboard is hidden.
		imm.hideSoftInputFromWindow(editTextDummy.getWindowToken(), 0);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		try 
		{
			// Saves before unbinding; exceptions are logged so pausing still completes.
			SaveSettings();
			
			unbindService();
			
			if (Session.IsCallInProgress() == false)
			{
			}
			
			HideKeyboard();
				
			super.onPause();
		} 
		catch (Exception ex) 
		{
			Session.logMessage(logTag, "Error Pausing Settings.", ex);
		}
	}
	
	/**
	 * Runs clearAnimation on this handler's looper thread, so background tasks stop the spin by
	 * sending a message instead of touching the view.
	 */
	static final Handler syncContactsHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					if ( buttonSyncContacts != null )
					{
						buttonSyncContacts.clearAnimation();
					}					
				}
			};
	
	static final Handler syncHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (buttonSynchronize != null)
			{
				buttonSynchronize.clearAnimation();
			}			
		}
	};
	
	/**
	 * May be called from any thread; the message is only a signal and carries no data.
	 */
	public static void StopSyncContactsAnimation() 
	{
		syncContactsHandler.sendMessage(new Message());
	}
	
	public static void StopSyncingAnimation() 
	{
		syncHandler.sendMessage(new Message());
	}
	
	public void ShowHistoryPage()
	{
		MainActivity.ShowHistoryPage(instance);
	}
	
	public void ShowFeedbackPage()
	{
		MainActivity.ShowFeedbackPage(instance);
	}
	
	/**
	 * Calling handleMessage directly runs the body at once on the current thread with nothing
	 * queued; the GPS labels refresh only once user info exists.
	 */
	public static void UpdateScreenFromThread()
	{
		Handler refresh = new Handler()
		{
		    @Override
		    public void handleMessage(Message message)
		    {
		        if(ServerHub.userInfo != null)
		        {
		        	UpdateGPSCoords();		        	

		        }
		    }
		};

		refresh.handleMessage(new Message());
	}
	
	public static void UpdateGPSCoords()
	{
		if (textViewGPSLatitude != null)
		{
			// Stored floats are shown with two decimals; only the latitude view is null-checked
			// because both labels are found together in onCreate.
			textViewGPSLatitude.setText(Convert.SetFLoatPrecision("" + Preferences.getFloat(Preference.GPSLatitude), 2));
			textViewGPSLongitude.setText(Convert.SetFLoatPrecision("" + Preferences.getFloat(Preference.GPSLongitude), 2));			
		}		
	}
	
	public static void ShowMessageWithOk(String message)
	{
		// Uses the static instance as context, so the toast belongs to the newest screen.
		Toast.makeText(instance, message, Toast.LENGTH_LONG).show();			
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{				
		try
		{
			// The spinner position indexes callerIDList; an entry that is not a number leaves
			// UserCID unchanged.
			String callerIdString = callerIDList.get(position);
			Long callerId = Long.parseLong(callerIdString);
			
			Preferences.setLong(Preference.UserCID, callerId);
		}
		catch (NumberFormatException ex)
		{
			
		}		
	}
	
	@Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

	
	/**
	 * True when either the stored extension or the stored PIN is zero.
	 */
	public static boolean HasNoSettings()
	{
        long userExt = Preferences.getLong(Preference.UserExt);
        
        long userPin = Preferences.getLong(Preference.UserPIN);
        
        return userExt == 0 || userPin == 0;
    }
    
	protected void LoadSettings()
	{
		try
		{			
			// Each "Set" marker applies the default of true once; after that the user's stored
			// choice is kept on every later load.
			if (Preferences.getBoolean(Preference.CaptureSMSSet) == false)
			{
				Preferences.setBoolean(Preference.CaptureSMS, true);
				Preferences.setBoolean(Preference.CaptureSMSSet, true);
			}
			
			if (Preferences.getBoolean(Preference.SendTypingAndSeenSet) == false)
			{
				Preferences.setBoolean(Preference.SendTypingAndSeen, true);
				Preferences.setBoolean(Preference.SendTypingAndSeenSet, true);
			}
			
			if (Preferences.getBoolean(Preference.ShareOnlineStatusSet) == false)
			{
				Preferences.setBoolean(Preference.ShareOnlineStatus, true);
				Preferences.setBoolean(Preference.ShareOnlineStatusSet, true);
			}
			
			initialRegisterForVoicemailValue = Preferences.getBoolean(Preference.RealTimeVoicemail);
			
			// setChecked calls checkListener when the state changes, which writes the same value
			// back unless a call is in progress.
			toggleButtonHideKeyboardOnSendMessage.setChecked(Preferences.getBoolean(Preference.HideKeyboardOnSendMessage));			
			toggleButtonCaptureSMS.setChecked(Preferences.getBoolean(Preference.CaptureSMS));		
			toggleButtonSendTypingStatus.setChecked(Preferences.getBoolean(Preference.SendTypingAndSeen));
			toggleButtonShareOnlineStatus.setChecked(Preferences.getBoolean(Preference.ShareOnlineStatus));
			toggleButtonEnableTracking.setChecked(Preferences.getBoolean(Preference.EnableTracking));
			
			UpdateGPSCoords();
			
			editTextEchoTailLength.setText("" + Preferences.getInt(Preference.EchoTailLength));
			editTextEchoDelayBufferSize.setText("" + Preferences.getInt(Preference.EchoDelayBufferSize));
			
			int countryCode = Preferences.getInt(Preference.CountryCode);
			
			// Zero is treated as no country code and shown as empty text.
			if (countryCode != 0)
			{
				textViewCountryCodeValue.setText(countryCode + "");
			}
			else
			{
				textViewCountryCodeValue.setText("");
			}
			
			int areaCode = Preferences.getInt(Preference.AreaCode);
			
			// A zero area code hides the label instead of showing 0.
			if (areaCode != 0)
			{
				textViewAreaCode.setVisibility(View.VISIBLE);
				textViewAreaCode.setText(areaCode + "");
			}
			else
			{
				textViewAreaCode.setVisibility(View.GONE);
				textViewAreaCode.setText("");
			}
			
			// The tracking row is offered only when tracking is allowed.
			if(Preferences.getBoolean(Preference.TrackingAllowed))
			{
				tableRowEnableTracking.setVisibility(View.VISIBLE);
			}
			else
			{
				tableRowEnableTracking.setVisibility(View.GONE);
			}
			
			toggleButtonEchoCancel.setChecked(Preferences.getBoolean(Preference.EchoCancel));
			toggleButtonForceUnmuteMic.setChecked(Preferences.getBoolean(Preference.ForceUnmutedMic));
		}
		catch (Exception ex) 
		{
			Session.logMessage(logTag, "Exception loading advanced settings", ex);
		}
		
	}
	
	/**
	 * Takes a View so it can serve as a click callback; the view only supplies the context for the
	 * intent.
	 */
	public void CreditTopUp(View v) 
	{ 
		Intent topupIntent = new Intent(v.getContext(), 
							VoucherTopUpActivity.class);
		
		startActivity(topupIntent);
	}
	
	public void ShowMore(View v) 
	{ 
		Intent topupIntent = new Intent(v.getContext(), 
							MoreActivity.class);
		
		startActivity(topupIntent);
	}
	
	protected boolean IsNullOrEmpty(String string)
	{
		// equalsIgnoreCase against an empty string matches only an empty string, so this is a
		// null-or-empty test.
		return string == null || string.equalsIgnoreCase("");
	}
	
	
	public void SetCountryCode(View v) 
	{ 
		// Opened with an empty message; the subclass's Confirm and Cancel update the labels and
		// hide the keyboard.
		SettingsAlertDialogEntrySetCountryCode alertDialogEntry = new SettingsAlertDialogEntrySetCountryCode(this, Text_Country_Code, "");
		alertDialogEntry.Show();
		
		EditText et = (EditText) findViewById(R.id.editTextDummy);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}	
	
	public void GetGPS(View v)
	{
		GetGPS();
	}
	
	private void GetGPS()
	{
		// The subclass writes the coordinates to the labels in onPostExecute; they reach
		// preferences on the next SaveSettings.
		SettingsFetchCoordinatesTask fetchCoordinates = new SettingsFetchCoordinatesTask(this);
		fetchCoordinates.Execute();
	}

	private void SaveSettings()
	{
		// Nothing is saved during a call; the on-screen values stay until the next pause.
		if (Session.IsCallInProgress() == false)
		{
			try
			{
				// Label text passes through two-decimal formatting before parsing; text that does
				// not parse, such as an empty label, stores 0.
				String floatString = Convert.SetFLoatPrecision(textViewGPSLatitude.getText().toString(), 2);
				float floatValue = Float.parseFloat(floatString);
				Preferences.setFloat(Preference.GPSLatitude, floatValue);
			}
			catch (NumberFormatException ex)
			{
				Preferences.setFloat(Preference.GPSLatitude, 0);
			}
			
			try
			{
				String floatString = Convert.SetFLoatPrecision(textViewGPSLongitude.getText().toString(), 2);
				float floatValue = Float.parseFloat(floatString);
				Preferences.setFloat(Preference.GPSLongitude, floatValue);
			}
			catch (NumberFormatException ex)
			{
				Preferences.setFloat(Preference.GPSLongitude, 0);
			}
			
			try
			{
				
				// Echo fields: "1200" stores 1200, "0" or "-5" keep the old stored value, and
				// "abc" or empty text stores the default of 800 (24 for the buffer below).
				String echoTailLengthString = editTextEchoTailLength.getText().toString();
				int echoTailLength = Integer.parseInt(echoTailLengthString);
				if (echoTailLength > 0)
				{
					Preferences.setInt(Preference.EchoTailLength, echoTailLength);
				}
			}
			catch (NumberFormatException ex)
			{
				Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
			}
			
			try
			{
				String delayBufferSizeString = editTextEchoDelayBufferSize.getText().toString();
				int echoDelayBufferSize = Integer.parseInt(delayBufferSizeString);
				if (echoDelayBufferSize > 0)
				{
					Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferSize);
				}
			}
			catch (NumberFormatException ex)
			{
				Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
			}
			
			// The flag follows the toggle's current state, including changes made by the dialog or
			// onActivityResult.
			boolean enableTracking = toggleButtonEnableTracking.isChecked();
			
			Preferences.setBoolean(Preference.EnableTracking, enableTracking);
		}
	}
	
	public void SaveSettingsButtonClick(View v)
	{
		SaveSettings();
		
		Intent intent = new Intent();
		// Reports RESULT_OK to the caller, then closes; onPause saves once more as the screen
		// leaves.
		setResult(Activity.RESULT_OK,intent);
		finish();			
	}
	
	public void ShowToast(final String message)
	{		
		// Posted so the caller may be on any thread; the toast uses the application context.
		handler.post(new Runnable()
		{
			public void run()
			{
				Toast toast = Toast.makeText(
					    getApplicationContext(),
					    message,
					    Toast.LENGTH_LONG
					);
				toast.show();
			}
		});
	}	

	ServiceConnection connection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast to the service's local binder, so this works only with the in-process
			// CallManager.
			CallManager.LocalBinder binder = (CallManager.LocalBinder) service;
			callManagerService = binder.getService();
			
			Session.logMessage(logTag, "Call Service Connected");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the service's connection is lost unexpectedly, not on a normal unbind.
			callManagerService = null;
			
			Session.logMessage(logTag, "Call Service has Crashed.");
		}
	};

	void bindService() 
	{ 
		if (isBound == false)
		{			
			// BIND_AUTO_CREATE starts the service if it is not running; isBound is set right after
			// the request, before onServiceConnected arrives.
			bindService(new Intent(this, CallManager.class), connection, Context.BIND_AUTO_CREATE); 
			isBound = true;
		}
	}

	void unbindService() 
	{ 
		if (isBound)
		{
			unbindService(connection); 
			isBound = false;
		}
	} 	
	
	@Override 
	public void onDestroy()
	{ 
		super.onDestroy();	
		
	}
	
	/**
	 * An inner class so it can write to this screen's GPS labels after the fetch.
	 */
	protected class SettingsFetchCoordinatesTask extends FetchCoordinatesTask
	{

		public SettingsFetchCoordinatesTask(Activity activity)
		{
			super(activity);
		}

		@Override
		protected void onPostExecute(Integer result)
		{			
			super.onPostExecute(result);			
			
			// Only result 1 updates the labels; "#.##" rounds to at most two decimals and drops
			// trailing zeros, so 51.5074 shows as 51.51 and 3.10 as 3.1.
			if (result == 1)
			{
				double latitude = this.latitude;
				double longitude = this.longitude;
				
				DecimalFormat df = new DecimalFormat("#.##");
				
				textViewGPSLatitude.setText(df.format(latitude));
				textViewGPSLongitude.setText(df.format(longitude));
			}
		}
		
	}
	
	/**
	 * Static, so it holds no reference to the screen and reaches the button only through static
	 * fields and syncHandler.
	 */
	protected static class SynchronizeTask extends BulkContactCheckerTask2
	{

		public SynchronizeTask(Activity activity)
		{
			super(activity, false, false);
		}
		
		@Override
		protected void onPreExecute()
		{		
			super.onPreExecute();
			
			// Marks a sync as running before the background work starts; the button handlers and
			// onResume read this flag.
			Session.SetSynching(true);			
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{			
			return super.doInBackground(params);
		}
		
		@Override
		protected void OnResult() 
		{ 			
			// Clears the flag and stops the spin before the parent's result handling runs.
			Session.SetSynching(false);
			
			StopSyncingAnimation();
			
			super.OnResult(); 
		}
		
	}		
	
	protected class SettingsAlertDialogEntrySetCountryCode extends AlertDialogEntrySetCountryCode
	{
		public SettingsAlertDialogEntrySetCountryCode(Activity activity, String title, String message)
		{
			super(activity, title, message);
			
			// Cannot be dismissed without a button press, so Confirm or Cancel runs and the
			// keyboard gets hidden either way.
			SetCanCancel(false);
		}
		
		@Override
		public void Confirm()
		{
			super.Confirm();
			
			// countryCode and areaCode hold what the parent's Confirm left; a zero country code
			// keeps the old label text.
			if (countryCode != 0)
			{
				textViewCountryCodeValue.setText(String.valueOf(countryCode));
			}
			
			if (areaCode != 0)
			{
				textViewAreaCode.setVisibility(View.VISIBLE);
				textViewAreaCode.setText(String.valueOf(areaCode));
			}
			else
			{
				textViewAreaCode.setVisibility(View.GONE);
			}
			
			HideKeyboard();
		}
		
		@Override
		public void Cancel()
		{
			super.Cancel();
			
			HideKeyboard();
		}
	}
	
	protected class MoreActivityRebuildContactsTask extends RebuildContactsTask
	{
		@Override
		protected void onPreExecute()
		{		
			super.onPreExecute();
			
			if (buttonSyncContacts != null)
			{
				buttonSyncContacts.startAnimation(AnimRotate);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// The stop goes through syncContactsHandler rather than clearing the view directly.
			if (buttonSyncContacts != null)
			{
				StopSyncContactsAnimation();
			}	

			super.onPostExecute(result);
		}
	}

	public class CallerIDAdapter extends BaseAdapter implements SpinnerAdapter 
	{
		
			/**
			 * Captures the static instance when the adapter is built, used for its layout
			 * inflater.
			 */
			protected Activity activity = instance;
			
	        @Override
			public int getCount() 
	        {
	                return callerIDList.size();
	        }
	
	        @Override
	        public Object getItem(int position) 
	        {
	                return callerIDList.get(position);
	        }
	
	        @Override
	        public long getItemId(int position) 
	        {
	                return position;
	        }		
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
	                View spinner;
	
	                // Reuses a passed-in row view and inflates a new one only when none is given.
	                if (convertView == null) 
	                {
	                        LayoutInflater inflater = activity.getLayoutInflater();
	
	                        spinner = inflater.inflate(R.layout.spinner_caller_ids, parent, false);
	                } 
	                else 
	                {
	                        spinner = convertView;
	                }
	
	                TextView textViewCallerID =(TextView) spinner.findViewById(R.id.textViewCallerId);
	                String callerID = callerIDList.get(position);
	                
	                // Entries are stored without a plus sign; it is added only for display.
	                callerID = "+" + callerID;
	
	                textViewCallerID.setText(callerID);
	
	                return spinner;
	        }
	}
	
}
