/*
 * Shows a sponsored audio advert in a dialog, plays its voicemail file as soon as the dialog is
 * filled in, and starts a sponsored call when playback ends having covered most of the clip. The
 * constructor stores the message details in a Bundle, registers a proximity listener and calls
 * PopulateDisplay, which fills the views found by BuildDialog and starts playback.
 * VoicemailPlayerPopup writes progress into the shared progress bar and time label, and its
 * onPostExecute decides whether StartCall runs. Many fields are static, so they hold the values of
 * the most recently built dialog and are shared with the static helpers and the nested player.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertDialogPlayAdvert extends AlertDialogOk implements SensorEventListener {

	private static final String logTag = AlertDialogPlayAdvert.class.getName();
	/**
	 * Matches text that opens with a plus, digit or hash, has at least three digits, brackets,
	 * spaces, hashes or dashes, and ends with a digit, so the shortest match is five characters;
	 * "123-4567" splits into "123", "-456" and "7".
	 */
	protected static String regexPhoneNumber = "[\\+\\d#]+[\\d() #-]{3,}[\\d]+";
	/**
	 * One player is shared across all dialogs; PlayVoicemail replaces it only when it is null or
	 * no longer running.
	 */
	protected static VoicemailPlayerPopup player = null;
	protected static AlertDialog alertDialogPlayAdvert;
	protected static AudioManager audioManager;
	protected static Bundle bundle;
	protected static ProgressBar progressBarPlayback;
	protected static TextView textViewPlayTime;
	protected Button buttonCancel;
	protected LinearLayout linearLayoutScreen;
	protected ImageView imageViewBanner;
	protected TextView textViewSponsor;
	protected TextView textViewUnitsValue;
	protected TextView textViewMessage;
	protected TextView textViewExpirationDate;
	/**
	 * Static, so the cancel listener and onSensorChanged use the manager set by the latest
	 * constructor.
	 */
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	
	public AlertDialogPlayAdvert(Activity activity, int messageID, long advertID, int direction, boolean isNew, int status, String title, String message, 
			int duration, String reference, int startingCredit, int currentCredit, String bannerImageFile, String expirationDate) {
		super(activity, title, message);
		
		// Kept in a static field so the static StartCall can cancel this dialog once the call
		// screen is launched.
		alertDialogPlayAdvert = alertDialog;
		alertDialogPlayAdvert.setCancelable(true);
		
		final AlertDialogPlayAdvert advert = this;
		// Cancelling, whether from Cancel or StartCall, unregisters the proximity listener so
		// sensor events stop once the dialog is gone.
		alertDialogPlayAdvert.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	if(sensorManager != null){
		    		sensorManager.unregisterListener(advert);
		        }
		    }
		});

		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		
		bundle = new Bundle(
				messageID,
				advertID,
				direction,
				isNew,
				status,
				reference
				);
		
		//initialize proximity sensor
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if(sensorManager != null) {
			// Proximity changes then reach onSensorChanged at UI rate until the dialog is
			// cancelled.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),SensorManager.SENSOR_DELAY_UI);
		}

		// Runs last because it starts playback, which needs bundle and audioManager assigned
		// above.
		PopulateDisplay(messageID, advertID, direction, isNew, status, title, message, duration, reference, startingCredit, currentCredit, bannerImageFile, expirationDate);
	}

	/**
	 * Uses the view fields looked up in BuildDialog; the title and OK button are hidden so only
	 * the advert body, credit, banner and Cancel remain.
	 */
	protected void PopulateDisplay(int messageID, long advertID, int direction, boolean isNew, int status, String title, String message, 
			int duration, String reference, int startingCredit, int currentCredit, String bannerImageFilePath, String expirationDate) {
		
		textViewTitle.setVisibility(View.GONE);
		
		File imageFile = new File(bannerImageFilePath);
		// A missing banner file leaves the image view as the layout defines it.
		if (imageFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			imageViewBanner.setImageBitmap(bitmap);
		}

		textViewMessage.setText(message);
		
		// Keeps only the text before the first space, dropping any time part; a value with no
		// space is shown whole.
		String shortDate = expirationDate.split(" ")[0];
		textViewExpirationDate.setText(shortDate);
		
		buttonOk.setVisibility(View.GONE);
		
		// Make phone numbers clickable
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(message);
		// Each match found below gets a ClickableSpan that starts CallActivity with the matched
		// text as PhoneNumber and CreateCall set to true.
		Pattern pattern = Pattern.compile(regexPhoneNumber);
		Matcher matcher = pattern.matcher(message);
		
		while(matcher.find())
		{
		    int start = matcher.start();
		    int end = matcher.end();
		    int spanFlags = stringBuilder.getSpanFlags(matcher);

		    // Copied into a final local so the span's click handler still has this match's number
		    // after the loop moves on.
		    final String numberFound = message.substring(start,end);
		    ClickableSpan click_span = new ClickableSpan() {
		        @Override
		        public void onClick(View widget) {
		        	Intent callIntent = new Intent(widget.getContext(), CallActivity.class);
		    		callIntent.putExtra("PhoneNumber", numberFound);
		    		callIntent.putExtra("CreateCall", true);
		    		weakActivity.get().startActivity(callIntent);
		        }
		    };

		    stringBuilder.setSpan(click_span, start, end, spanFlags);
		}		
		
		// Needed for the ClickableSpans to receive taps; without a movement method the spans are
		// drawn but do nothing.
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
		textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		
		// Credit arrives in hundredths; current 250 and starting 1000 give the label "2.5/10.0".
		float currentFloat = (float)currentCredit / 100;
		float startingFloat = (float)startingCredit / 100;
		String unitDisplay = currentFloat +"/"+ startingFloat;
		
		// Set after the spans are attached so the view shows the clickable text rather than the
		// plain message set earlier.
		textViewMessage.setText(stringBuilder);
		textViewUnitsValue.setText(unitDisplay);

		imageViewBanner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Playback starts as soon as the dialog is filled, with no user action needed.
		PlayVoicemailWithDelay(weakActivity.get(), bundle);
	}
	
	/**
	 * Replays the same advert from the stored bundle; PlayVoicemail ignores the call while a
	 * player is still running.
	 */
	@Override
	public void Confirm() {
		PlayVoicemail(weakActivity.get(), bundle);

	}

	@Override
	protected View BuildDialog() {
		View customView = super.BuildDialog();
		
		// If the base class returns no view, every advert-specific field stays null.
		if (customView != null) { 
			textViewSponsor = (TextView)customView.findViewById(R.id.textViewSponsor);
			textViewUnitsValue = (TextView)customView.findViewById(R.id.textViewUnitsValue);
			textViewMessage = (TextView)customView.findViewById(R.id.textViewMessage);
			textViewExpirationDate = (TextView)customView.findViewById(R.id.textViewExpirationDate);
			textViewPlayTime = (TextView)customView.findViewById(R.id.textViewPlayTime);
			imageViewBanner = (ImageView)customView.findViewById(R.id.imageViewBanner);
			progressBarPlayback = (ProgressBar)customView.findViewById(R.id.progressBarPlayback);
			linearLayoutScreen = (LinearLayout)customView.findViewById(R.id.linearLayoutScreen);
			
			// The player reports percentages, so the bar spans 0 to 100.
			progressBarPlayback.setMax(100);
			
			buttonCancel = (Button) customView.findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Cancel();
				} 
			});
			
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back stops playback through Cancel; returning false still lets the dialog
					// handle the key itself.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						Cancel();
					}
					return false;
				}
			});
		}
		
		return customView;
	}
	
	@Override
	protected int GetLayout() {
		return R.layout.abbey_dialog_play_advert;
	}
	
	/**
	 * Stops the player before cancelling so audio does not outlive the dialog; the cancel listener
	 * then unregisters the sensor.
	 */
	public void Cancel() {
		StopPlayer();
		alertDialog.cancel();
	}
	
	public static void PlayVoicemailWithDelay(Activity activity, Bundle bundle) {
		PlayVoicemail(activity, bundle);
	}
	
	public static void PlayVoicemail(Activity activity, Bundle bundle) {
		try {
			// Does nothing while a player is running or with no activity, so repeated calls never
			// start overlapping playback.
			if ((player == null || !player.IsRunning()) && activity != null) {
				// The current speakerphone state becomes the player's starting loudspeaker
				// setting.
				boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
				
				String voicemailDirectory = "";
				
				// Direction 0 reads from the inbox and 1 from the outbox; any other value leaves
				// the prefix empty, so reference is used as the whole path.
				if (bundle.direction == 0) {
					voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
				}
				else if (bundle.direction == 1) {
					voicemailDirectory = FileSystem.GetUserVoicemailOutboxDir();
				}
				
				player = new VoicemailPlayerPopup(
						activity,
						bundle.messageID,
						bundle.advertID,
						bundle.direction,
						bundle.isNew,
						bundle.status,
						voicemailDirectory + bundle.reference,
						loudspeakerOn);
				player.Execute(new VoicemailStatus[] {});
			}
		} catch (Exception ex) {
			// Any failure while building or starting the player is logged and shown as the
			// playback error instead of propagating.
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}
	
	protected static void StopPlayer() {
		// Only a running player is told to stop; a finished or absent one is left alone.
		if (player != null && player.IsRunning()) {
			player.Stop();
		}
	}
	
	protected static String DisplayDuration(int duration) {
		String displayDuration = "";
		
		// Zero or negative durations give an empty string; 30 gives "30 " followed by the seconds
		// text.
		if (duration > 0) {
			displayDuration = duration +" "+ AppStrings.Text_Secs;
		}
		
		return displayDuration;
	}
	
	public static void StartCall(Activity activity, int messageID, long advertID) {
		// Marks the call as sponsored in the shared call details, then launches CallActivity with
		// the number those details report.
		ServerHub.callDetails.SetSponsoredCall(messageID, advertID);
				
		Intent callIntent = new Intent(activity, CallActivity.class);
		callIntent.putExtra("PhoneNumber", ServerHub.callDetails.GetPhoneNumber());
		callIntent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
		CallActivity.createCall = true;
		activity.startActivity(callIntent);

		// After the call screen is launched the advert dialog is closed and the calling activity
		// finished.
		if(alertDialogPlayAdvert != null && alertDialogPlayAdvert.isShowing())
		{
			alertDialogPlayAdvert.cancel();
		}
	    
		if(activity != null && !activity.isFinishing()){
			activity.finish();
		}
	}
	
	/**
	 * Plays the advert file on the base player's background task and mirrors progress into the
	 * dialog's static progress bar and time label.
	 */
	protected static class VoicemailPlayerPopup extends VoicemailPlayer {
		/**
		 * Lock and advertPlaying are static, so they guard every popup player: a task that starts
		 * while another is playing returns false without playing.
		 */
		private static Object Lock = new Object();
		private static boolean advertPlaying = false;

		protected long advertID;
		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		protected String textValue;
		protected Activity activity;
		protected int messageID;
		
		public VoicemailPlayerPopup(Activity activity, int messageID, long advertID, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn) {
			super(messageID, direction, isNew, status, filepath);

			this.activity = activity;
			this.messageID = messageID;
			this.advertID = advertID;
			this.loudspeakerOn = loudspeakerOn;
		}

		@Override
		protected Boolean doInBackground(VoicemailStatus... params) {
			synchronized(Lock) { 
				if (advertPlaying) {
					Session.logMessage(logTag, "Player already started. Exiting.");
					return false;
				}

				Session.logMessage(logTag, "Starting VoicemailPlayer...");
				advertPlaying = true;
			}
			
			// The lock covers only the check and flag update; playback itself runs outside it.
			return super.doInBackground(params);
		}
		
		@Override
		protected void onCancelled(Boolean unused) {
			// Clears advertPlaying through Stop so a cancelled task does not block the next
			// playback.
			Stop();
		}

		public boolean ToggleLoudspeaker() {
			loudspeakerOn = !loudspeakerOn;
			return loudspeakerOn;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			long endTime = System.currentTimeMillis();
			long durationTime = endTime - startTime;
			
			// Counts the advert as heard at 90 percent progress or once elapsed time passes the
			// duration in seconds; with duration 15, 16000 ms elapsed qualifies even at 80
			// percent.
			if (progress >= 90 || durationTime > (duration * 1000)) {
				StartCall(activity, messageID, advertID);
			}
			
			// Cleared after every run, heard or not, so a later PlayVoicemail can start again.
			advertPlaying = false;
			progress = 0;
			
			ResetRowView();
		}

		@Override
		public void Stop() {
			advertPlaying = false;
			
			super.Stop();
		}		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progress = values[0];
			
			UpdateRowView();
		}

		public void UpdateRowView() {
			progressBarPlayback.setProgress(progress);
			
			textViewPlayTime.setText(GetPlayTime());
		}

		public void ResetRowView() {
			// progress was reset to 0 just before, so this empties the bar.
			progressBarPlayback.setProgress(progress);
			textViewPlayTime.setText("00:00");
		}
		
		/**
		 * Elapsed time since startTime as mm:ss; 75500 ms is 75 seconds, giving "01:15", and
		 * minutes wrap at 60.
		 */
		protected String GetPlayTime() {
			long endTime = System.currentTimeMillis();
			long durationTime = endTime - startTime;
			
			int second = (int) (durationTime / 1000) % 60;
			int minute = (int) ((durationTime / (1000*60)) % 60);
			
			String minuteString = String.format("%02d", minute);
			String secondString = String.format("%02d", second);
			
			String timeString = minuteString + ":"+ secondString;
			
			return timeString;
		}
	}
	

	/**
	 * Holds the message details from the constructor so Confirm and PlayVoicemail can build a new
	 * player for the same file.
	 */
	protected class Bundle {
		public int messageID;
		public long advertID;
		public int direction;
		public boolean isNew;
		public int status;
		public String reference;
		
		public Bundle(int messageID, long advertID, int direction, boolean isNew, int status, String reference) {
			this.messageID = messageID;
			this.advertID = advertID;
			this.direction = direction;
			this.isNew = isNew;
			this.status = status;
			this.reference = reference;
		}
	}
	
	/**
	 * true shows the layout, leaves fullscreen and turns the speakerphone on; false hides the
	 * layout, goes fullscreen and turns the speakerphone off.
	 */
	public void ScreenOn( boolean value ){
		
		if(value){
			weakActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			weakActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			linearLayoutScreen.setVisibility(View.VISIBLE);
			audioManager.setSpeakerphoneOn( true );
			
			if(player != null && player.IsRunning() ){
			}
			
		}else{
			weakActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			weakActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			linearLayoutScreen.setVisibility(View.INVISIBLE);
			audioManager.setSpeakerphoneOn( false );
			
			if(player != null && player.IsRunning() ){
			}
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		try {
			
			// On phone models flagged to ignore the sensor, the screen and speaker stay on
			// whatever the reading.
			if ( PhoneModel.IgnoreSensor() ) {
				// if ignore sensor then set the audio output to speaker
				ScreenOn(true);

			}else{
			
				
				boolean isActive = player != null && player.IsRunning();
				
				// With no playback running the screen stays on, so the reading matters only during
				// playback.
				if( ! isActive) {
					ScreenOn(true);
				}else {			
					
					// values[0] is the proximity distance; exactly 0 counts as near and switches
					// to fullscreen with the speaker off.
					float currentValue = event.values[0];
					
					// check if the sensor detected something close
					if( currentValue == 0.0){
						ScreenOn(false);
					}else{
						ScreenOn(true);
					}
				}
			}
		}
		catch (Exception ex) {
			// Errors while handling an event are logged and the event dropped, so later events are
			// still processed.
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
