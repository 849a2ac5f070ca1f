/*
 * Drives the in-call screen: onCreate binds the dialpad, control buttons and fading labels, and
 * onResume rebuilds the tone SoundPool, reads the intent extras and, when Session reports the last
 * call ended and none is in progress, starts an outgoing call or accepts an incoming one through
 * an IpPhone_v2. Views, strings, the sound pool, the phone object and flags such as createCall are
 * static, so static methods and the Handler fields can update the screen without a reference to
 * the activity. Session's call-in-progress and call-ended flags tie the lifecycle together:
 * onPause, onDestroy, EndCall and the sensor callback each read or change them. Ending a call
 * finishes the screen and schedules re-registration ten seconds later on a background executor.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.CallReservationDetails;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.MetaCommand;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is the in-call screen, which will be visible the whole time 
 * a call is in progress.
 */
public class CallActivity extends HorizonActivity implements SensorEventListener {
	
	/**
	 * Intent extra keys read in onResume: the number is copied into both the phone and dialled
	 * number of ServerHub.callDetails, CreateCall chooses MakeCall over AcceptCall, and
	 * AllowTransmutation is passed to IpPhone_v2 and CallReservationDetails.
	 */
	public static final String ExtraPhoneNumber = "PhoneNumber";
	public static final String ExtraCreateCall = "CreateCall";
	public static final String ExtraAllowTransmutation = "AllowTransmutation";
	
	{
		// Instance initializer that runs before onCreate and sets the inherited field on every new
		// instance of this screen.
		activityType = "Y";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);
		// Keeps the latest instance for static callers such as PromptToTopUp and for Close.
		instance = this;
		
		Session.logMessage(logTag, "!!! IN A CALL !!!");

		// FadeIn and FadeOut are shared static animations whose end listeners start each other on
		// the two labels, so once ShowSecureCall attaches them the charge type and secure call
		// labels keep swapping. Each half-cycle waits 500 ms and then fades over 1000 ms, so one
		// label is fully shown about every 1.5 s.
		FadeIn.setDuration(1000);
		FadeIn.setStartOffset(500);
		FadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// FadeIn has just finished, so the charge type fades out while the secure call
				// label fades in; the FadeOut listener below does the reverse, which keeps the
				// cycle going.
				textViewChargeType.startAnimation(FadeOut);
				textViewSecureCall.startAnimation(FadeIn);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		
		FadeOut.setDuration(1000);
		FadeOut.setStartOffset(500);
		FadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				textViewChargeType.startAnimation(FadeIn);
				textViewSecureCall.startAnimation(FadeOut);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		
		Button keypad1 = (Button)findViewById(R.id.button1);
		Button keypad2 = (Button)findViewById(R.id.button2);
		Button keypad3 = (Button)findViewById(R.id.button3);
		Button keypad4 = (Button)findViewById(R.id.button4);
		Button keypad5 = (Button)findViewById(R.id.button5);
		Button keypad6 = (Button)findViewById(R.id.button6);
		Button keypad7 = (Button)findViewById(R.id.button7);
		Button keypad8 = (Button)findViewById(R.id.button8);
		Button keypad9 = (Button)findViewById(R.id.button9);
		Button keypadAsterisk = (Button)findViewById(R.id.buttonAsterisk);
		Button keypad0 = (Button)findViewById(R.id.button0);
		Button keypadHash = (Button)findViewById(R.id.buttonHash);
		Button keypadCloseDialpad = (Button)findViewById(R.id.buttonCloseDialpad);
		Button keypadErase = (Button)findViewById(R.id.buttonErase);
		Button keypadExitCall = (Button)findViewById(R.id.buttonExitCall);
		
		// Each digit key plays its tone sample and then goes through KeypadPress, which sends the
		// DTMF digit (only while a call is in progress) and appends the character to the dialpad
		// display.
		keypad1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf1);
				KeypadPress('1');
			}
		});
		keypad2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf2);
				KeypadPress('2');
			}
		});
		keypad3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf3);
				KeypadPress('3');
			}
		});
		keypad4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf4);
				KeypadPress('4');
			}
		});
		keypad5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf5);
				KeypadPress('5');
			}
		});
		keypad6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf6);
				KeypadPress('6');
			}
		});
		keypad7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf7);
				KeypadPress('7');
			}
		});
		keypad8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf8);
				KeypadPress('8');
			}
		});
		keypad9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf9);
				KeypadPress('9');
			}
		});
		keypadAsterisk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf10);
				KeypadPress('*');
			}
		});
		// A long press on the asterisk behaves like a short press and returns true so the click
		// listener does not fire as well.
		keypadAsterisk.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				PlaySound(dtmf10);
				KeypadPress('*');
				return true;
			}
		});
		keypad0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PlaySound(dtmf0);
				KeypadPress('0');
			}
		});
		keypadHash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The hash key is ignored completely, tone included, when no call is in progress,
				// unlike the other keys, which always play and display.
				if (Session.IsCallInProgress()) {
					PlaySound(dtmf11);
					KeypadPress('#');
				}
			}
		});
		keypadCloseDialpad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				linearLayoutKeypad.setVisibility(View.GONE);
			}
		});
		keypadExitCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Marks the close as the user's choice so onPause, seeing finish() with this flag
				// set, leaves the Session call flags alone and the call carries on behind a
				// notification.
				userClosedScreen = true; 
				finish();
			}
		});
		keypadErase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				KeypadErase();
			}
		});
		// The '+' is only added to the display: HandleDTMF skips sending it, and no tone plays.
		keypad0.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				// Longer press to get a '+'
				KeypadPress('+');
				return true;
			}
		});

		if (this.getResources().getBoolean(R.bool.portrait_only)) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		textViewNumber = (TextView)findViewById(R.id.numberTextView);
		imageViewContact = (ImageView)findViewById(R.id.imageViewContact);
		imageViewContactBackground = (ImageView)findViewById(R.id.imageViewContactBackground);
		imageViewSecureCall = (ImageView)findViewById(R.id.imageViewSecureCall);
		
		// Views loaded onto the same layout cannot share the same image bitmap,
		// so each view gets a unique tag.
		imageViewContact.setTag("R" + new Random(System.currentTimeMillis()));
		// Both tags are taken with the same millisecond seed, so only the "R" and "B" prefixes are
		// sure to differ.
		imageViewContactBackground.setTag("B" + new Random(System.currentTimeMillis()));
		
		// The rounded default avatar is built once per process and reused by every later screen,
		// since the field is static.
		if (defaultContactImage == null) {
			defaultContactImage = Session.createRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar));
		}
		
		durationValue = (TextView)findViewById(R.id.textViewDurationValue);
		textViewCharges = (TextView)findViewById(R.id.textViewCharges);
		textViewChargeType = (TextView)findViewById(R.id.textViewChargeType);
		textViewUnitsLabel = (TextView)findViewById(R.id.textViewUnitsLabel);
		textViewUnitsValue = (TextView)findViewById(R.id.textViewUnits);
		textViewStatus = (TextView)findViewById(R.id.textViewStatus);
		textViewDialpadNumber = (TextView)findViewById(R.id.textViewDialpadNumber);
		textViewSecureCall = (TextView)findViewById(R.id.textViewSecureCall);
		linearLayoutKeypad = (LinearLayout)findViewById(R.id.linearLayoutKeypad);
		
		// Prevent touches on the keypad from falling through and clicking a button
		linearLayoutKeypad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Do nothing
			}
		});
		layoutManager = (FrameLayout)findViewById(R.id.layoutManager);
		
		buttonLoudspeaker = (Button)findViewById(R.id.buttonLoudspeaker);
		buttonShowDialpad = (Button)findViewById(R.id.buttonShowDialpad);
		buttonMute = (Button)findViewById(R.id.buttonMute);
		buttonRecord = (Button)findViewById(R.id.buttonRecord);
		// The record button is looked up with a null check because the loaded layout may not
		// contain it; when present its visibility follows the RecordingEnabled preference.
		if (buttonRecord != null) {
			if (Preferences.getBoolean(Preference.RecordingEnabled)) {
				buttonRecord.setVisibility(View.VISIBLE);
			} else {
				buttonRecord.setVisibility(View.GONE);
			}
		}
		buttonSetQuality = (Button)findViewById(R.id.buttonSetQuality);
		
		// Strings and the colour are copied into static fields so static methods such as
		// SetErrorMessage and UpdateChargeRate can use them; SetErrorMessage compares messages
		// against Error_Busy, so this must run before any error is reported.
		Text_Calling = getResources().getString(R.string.Text_Calling); 
		Text_Units = getResources().getString(R.string.Text_Units);
		Text_Data = getResources().getString(R.string.Text_DATA);
		Text_CHARGES = getResources().getString(R.string.Text_CHARGES);
		Text_FREE = getResources().getString(R.string.Text_FREE);
		Text_ON_NET = getResources().getString(R.string.Text_ON_NET);
		Text_OFF_NET = getResources().getString(R.string.Text_OFF_NET);
		Text_On_Hold = getString(R.string.Text_On_Hold);
		Text_Call_Ended = getString(R.string.Text_Call_Ended);
		Text_Secure_Call = getString(R.string.Text_Secure_Call);
		colourSecureCall = getResources().getColor(R.color.SecureCall);
		Error_Busy = getResources().getString(R.string.Error_Busy);
		Error_Out_Of_Credit = getResources().getString(R.string.Error_Out_Of_Credit);
		Error_Audio_Error = getResources().getString(R.string.Error_Audio_Error);
        
		buttonSetQuality.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			ChangeQuality(view);
    		}
    	});
        
		buttonShowDialpad.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			ShowKeypad();
    		}
    	});
	}

	/**
	 * Plays a keypad tone using currently loaded SoundPool
	 * 
	 * @param sound The id of a loaded sound.
	 */
	protected void PlaySound(int sound) {
		// onPause releases the pool and sets it to null, so key tones are skipped until onResume
		// builds a new one.
		if (sounds != null) {
			// play sound with same right and left volume, with a priority of 1, zero repeats
			// (i.e play once), and a playback rate of 1f
			sounds.play(sound, 1, 1, 1, 0, 1);
		}
	}
	
	/**
	 * Plays the ringtone prior to the call being accepted by the remote party. 
	 */
	public static void PlayPreRingtone() {
		// Only sets a load-complete listener: the pre-ringtone plays when a sample whose id equals
		// preringtone finishes loading in the current pool. onResume requests that load just
		// before MakeCall calls this, and the null check covers the pool being released by onPause
		// before loading ends.
		sounds.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				if (sounds != null) {
					if (sampleId == preringtone) {
						int result = sounds.play(preringtone, 1, 1, 1, 0, 1);
						Session.logMessage(logTag, "Playing pre-ringtone with result: " + result);
					}
				}
			}
		});
	}
	
	/**
	 * Handles an individual keypad press and appends it to the dialpad display
	 * 
	 * @param key The key pressed
	 */
	protected void KeypadPress(char key) {
		// DTMF goes out before the display changes; the digit is appended whether or not it was
		// sent, so the display also records presses made when no call is running.
		HandleDTMF(key);
		
		String displayText = textViewDialpadNumber.getText().toString();
		displayText += key;
		textViewDialpadNumber.setText(displayText);
	}
	
	/**
	 * A backspace and delete press, removes the last character from the dialpad display.
	 */
	protected void KeypadErase() {
		PlaySound(delete);

		String displayText = textViewDialpadNumber.getText().toString();
		// An empty display is left as is, so repeated erase presses only play the delete tone.
		if (displayText.length() != 0) {
			displayText = displayText.substring(0, displayText.length()-1);
			textViewDialpadNumber.setText(displayText);
		}
	}	
	
	/**
	 * When calls are in progress, dialpad presses are sent as DTMF.
	 * 
	 * @param key The key pressed
	 */
	protected void HandleDTMF(char key) {
		Integer dtmfValue;
		// Star and hash map to event codes 10 and 11; digits subtract CharNumberOffset (48, the
		// code of '0'), so '7' (55) becomes 7. '+' would give 43 - 48 = -5, which is why it is
		// excluded from sending below.
		if (key == '*') {
			dtmfValue = 10;
		} else if (key == '#') {
			dtmfValue = 11;
		} else {
			// Strip the '0' offset from char value to get actual number
			dtmfValue = key - CharNumberOffset;
		}
		
		if (Session.IsCallInProgress() && key != '+') {
			SendDTMF(dtmfValue);
		}
	}

	/**
	 * An answered call shows the timer and hides the status line; otherwise the status line
	 * replaces the timer. Does nothing until onCreate has bound textViewStatus.
	 */
	public static void SetCallStatus(boolean callAnswered, String status) {
		if (textViewStatus != null) {
			if (callAnswered) {
				if (callTimer != null) {
					callTimer.setVisibility(View.VISIBLE);
				}
				textViewStatus.setVisibility(View.GONE);
			} else {
				if (callTimer != null) {
					callTimer.setVisibility(View.GONE);
				}
				textViewStatus.setVisibility(View.VISIBLE);
			}
			// Do not replace a ringing status with a calling status
			if (!(textViewStatus.getText().equals(AppStrings.Text_Ringing) && status.equals(AppStrings.Text_Calling))) {
				textViewStatus.setText(status);
			}
		}	
	}
	
	/**
	 * Enabling shows both secure call views and attaches the shared fade animations so the labels
	 * alternate; disabling hides the secure views and leaves the charge type visible without an
	 * animation being attached.
	 */
	public static void ShowSecureCall(boolean enable) {
		if (enable) {
			imageViewSecureCall.setVisibility(View.VISIBLE);
			textViewSecureCall.setVisibility(View.VISIBLE);
			textViewChargeType.setVisibility(View.VISIBLE);
			textViewSecureCall.setAnimation(FadeIn);
			textViewChargeType.setAnimation(FadeOut);
		}
		else {
			imageViewSecureCall.setVisibility(View.GONE);
			textViewSecureCall.setVisibility(View.GONE);
			textViewChargeType.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		try {
	    	super.onResume();

	    	// Any pool left over is released and a fresh one with up to 5 streams is built,
	    	// because onPause releases it; the sample ids stored below are only valid for this new
	    	// pool.
	    	if (sounds != null) {
	    		sounds.release();
	    	}
	    	sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			busyTone = sounds.load(this, R.raw.busy, soundPriority);
			dtmf0 = sounds.load(this, R.raw.dtmf_0, soundPriority);
			dtmf1 = sounds.load(this, R.raw.dtmf_1, soundPriority);
			dtmf2 = sounds.load(this, R.raw.dtmf_2, soundPriority);
			dtmf3 = sounds.load(this, R.raw.dtmf_3, soundPriority);
			dtmf4 = sounds.load(this, R.raw.dtmf_4, soundPriority);
			dtmf5 = sounds.load(this, R.raw.dtmf_5, soundPriority);
			dtmf6 = sounds.load(this, R.raw.dtmf_6, soundPriority);
			dtmf7 = sounds.load(this, R.raw.dtmf_7, soundPriority);
			dtmf8 = sounds.load(this, R.raw.dtmf_8, soundPriority);
			dtmf9 = sounds.load(this, R.raw.dtmf_9, soundPriority);
			dtmf10 = sounds.load(this, R.raw.dtmf_10, soundPriority);
			dtmf11 = sounds.load(this, R.raw.dtmf_11, soundPriority);
			voice_quality = sounds.load(this, R.raw.voice_quality, soundPriority);
			toggle = sounds.load(this, R.raw.toggle, soundPriority);
			delete = sounds.load(this, R.raw.number_delete, soundPriority);
			preringtone = sounds.load(this, R.raw.pre_ringtone, soundPriority);

			// Prevent screen from dimming or locking whilst the call is in progress
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			Bundle extras = getIntent().getExtras();
	
			// When extras are present but AllowTransmutation is missing, the flag resets to true;
			// without any extras, allowTransmutation and createCall keep whatever the previous
			// call left in these static fields.
			if (extras != null) {
				if (getIntent().hasExtra(ExtraPhoneNumber)) {
					// Set the dialled and phone number to be the same
					String phoneExtra = extras.getString(ExtraPhoneNumber);
					ServerHub.callDetails.SetPhoneNumber(phoneExtra);
					ServerHub.callDetails.SetDialledNumber(phoneExtra);
				}
				if (getIntent().hasExtra(ExtraCreateCall)) {
					Session.logMessage(logTag, "Defunct extra was sent.");
					createCall = extras.getBoolean(ExtraCreateCall);
				}
				if (getIntent().hasExtra(ExtraAllowTransmutation)){
					allowTransmutation = extras.getBoolean(ExtraAllowTransmutation);
				} else {
					allowTransmutation = true;
				}
			}
			
			// Refreshes the charge label when returning to a call that is already running.
			if (Session.IsCallInProgress()) {
				UpdateChargeRate();
			}
			
			userClosedScreen = false;
			
			// The ongoing-call notification posted by onPause is removed now that the call screen
			// is visible again.
			UserNotification.ClearOngiongCallNotification(this);

			// A new call is started only when Session says the last call ended and none is
			// running; the flags are switched first so a later onResume takes the ResumeCall path
			// instead of dialling again.
			if (!Session.IsCallInProgress() && Session.IsCallEnded()) {
				Session.SetCallEnded(false);
				Session.SetCallInProgress(true);
				
				if (createCall) {
					Session.SetLastNumberDialled(ServerHub.callDetails.GetDialledNumber());
					boolean offline = MakeCall(allowTransmutation);
					// MakeCall returns true when offline: the flags are put back to ended and
					// onResume returns early, skipping sensor registration and display setup.
					if (offline) {
						Session.SetCallInProgress(false);
						Session.SetCallEnded(true);
						return;
					}
				} else {
					try {
						// Incoming calls use the UDP address, port and quality already held in
						// ServerHub.callDetails; a network failure is shown in a dialog and
						// logged.
						AcceptCall();
					} catch (IOException e) {
						MainActivity.ShowMessageWithOk("Network Error");
						Session.logMessage(logTag, "Exception thrown when accepting a call", e);
					}
				}
			} 
			
            // Proximity readings are delivered to onSensorChanged at UI rate until onPause
            // unregisters this listener.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);  
            if (sensorManager != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
            }
            
            // InitialiseAudio runs before InitialiseDisplay because the display reads audioManager
            // to draw the mute and loudspeaker buttons.
            StopBusyTone();
            InitialiseAudio();
			InitialiseDisplay(ServerHub.callDetails.GetDialledNumber());
			
			if (!createCall) {
				// Quality can only be changed on outgoing calls.
				buttonSetQuality.setEnabled(false);
			}
            
			// When data is counted, prepaid users still see the units label while others see the
			// data label with a zero amount; SetUnitsLabel, called later from UpdateChargeRate,
			// shows the data label in both cases.
			if (IpPhone_v2.IsCountingData(createCall)) {
				if (ServerHub.userInfo.isPrepaid) {
					textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale.getDefault()));
				} else {
					textViewUnitsLabel.setText(Text_Data);
					textViewUnitsValue.setText("0kb");
				}
			} else {
				textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale.getDefault()));
			}
			textViewCharges.setText(Text_CHARGES);
            
        	// When returning to a call that is still live and not rejected, the existing phone is
        	// pointed at this activity and resumed, and the quality button is redrawn from the
        	// phone's current quality.
        	if (!Session.CallRejected && !Session.IsCallEnded() && Session.IsCallInProgress() 
        			&& ipPhone != null) {
        		ipPhone.SetCallActivity(this);
	    		ipPhone.ResumeCall();
	    		UpdateQualityDisplay(ipPhone.GetQuality());
	    	} 
		} catch (Exception e) {
			Session.logMessage(logTag, "Exception resuming CallActivity", e);
		}
	}
	
	/**
	 * Sets the units label to data or units, depending on whether data is counted.
	 */
	protected static void SetUnitsLabel() {
		if (IpPhone_v2.IsCountingData(createCall)) {
			textViewUnitsLabel.setText(Text_Data);
		} else {
			textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale.getDefault()));
		}
	}
	
	/**
	 * Only changes the label when the active call charges from the start. Prepaid users see FREE
	 * for a zero rate or a per-minute rate, with a non-zero rate that rounds to "0.00" shown as
	 * "0.01/min"; postpaid users see OFF NET for line calls and ON NET otherwise.
	 */
	public void UpdateChargeRate() {
		if (ipPhone != null && ipPhone.getActiveCallee() != null) {
        	if (ipPhone.isStartChargingImmediately()) {
	    		SetUnitsLabel();
	    		
	    		if (ServerHub.userInfo.isPrepaid) {
	    			float chargeRate = ipPhone.getChargeRate();
	    			
	    			if (chargeRate == 0) {
	    				textViewChargeType.setText(Text_FREE);
	    			} else {
	    	    		String flatRate = Convert.RoundUpFloat(chargeRate);
	    	    		if (flatRate.equalsIgnoreCase("0.00")) {
	    	    			flatRate = "0.01";
	    	    		}
	    	    		textViewChargeType.setText(flatRate + "/min");
	    			}
	    		} else {
	       			//Postpaid accounts will always see an ON/OFF NET type notification.
		    		if (ipPhone.getActiveCallee().isLineCall()){
		    			textViewChargeType.setText(Text_OFF_NET);
		    		}
		    		else {
		    			textViewChargeType.setText(Text_ON_NET);
		    		}
	    		}
	    	}
    	}
	}

	@Override
	protected void onPause() {		
		// The busy tone is stopped before the pool is released, because afterwards there is no
		// pool left to stop it in.
		StopBusyTone();
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		
		// Releasing the pool frees the tone samples while the screen is hidden; PlayBusyTone and
		// onResume each build a new pool when they find it null.
		if (sounds != null) {
			sounds.unload(busyTone);
			sounds.release();
			sounds = null;
	}
		
		// A finish that the user did not start through the exit button or back key (for example
		// finish() from EndCall or Close) marks the call ended.
		if (isFinishing() && !userClosedScreen) {
			Session.SetCallEnded(true);
			Session.SetCallInProgress(false);
		}
		
		// If the call survives leaving the screen, an ongoing-call notification is posted for the
		// dialled number; onResume clears it.
		if (Session.IsCallInProgress()) {
			UserNotification.NotifyOngoingCall(Session.getContext(), ServerHub.callDetails.GetDialledNumber());
		}
		
	    super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Backing out keeps the call running, as with the exit button, because onPause then leaves
		// the Session flags alone.
		userClosedScreen = true;
	    super.onBackPressed();
	}
	
	/**
	 * Finishes whichever instance was created last, not necessarily this one.
	 */
	public void Close(){
		if (instance != null) {
			instance.finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {	
		StopBusyTone();
		
		// The timer is stopped and audio mode set back to normal only when no call is running, so
		// destroying the screen during a call leaves the call audio untouched.
		if (!Session.IsCallInProgress()) {
			if (callTimer != null) {
				callTimer.stop();
			}
	
			// Handle setting audio back to normal
	    	if (audioManager != null) {
	    		audioManager.setMode(AudioManager.MODE_NORMAL);
	    	}
		}
	    
	    super.onDestroy();
	}
	
	/**
	 * Clears the static setup flag; the shown code only writes isCallSetup.
	 */
	public void CallConnected() {
		isCallSetup = false;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press of the play/pause media key also ends the call, and the press is still
		// passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			EndCall();
		}
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyConsumed = false;
		
		//Call and headset keys end the call.
		switch (keyCode) {
			// Headset, call and play/pause keys end the call and are consumed; every other key is
			// handled by the base class.
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				EndCall();
				keyConsumed = true;
				break;
			default:
				keyConsumed = super.onKeyDown(keyCode, event);
				break;
		}
		
		return keyConsumed;
	}

	/**
	 * Sets up the audio manager, volume control stream and bluetooth.
	 */
	private void InitialiseAudio(){
		// Uses the Session context rather than the activity to obtain the audio service, then
		// routes the hardware volume keys to the voice call stream and hands the manager to
		// Session for Bluetooth.
		audioManager = (AudioManager)(Session.getContext().getSystemService(Context.AUDIO_SERVICE));
		
		// Ensures that any streams e.g. call streams, ringtones etc will be effected by
		// this call activities hardware volume keys
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		Session.ActivateBluetooth(audioManager);
	}
	
	/**
	 * Displays this session's current phone number, in addition converts buttons etc into
	 * the correct "on" or "off" positions.
	 */
	protected void InitialiseDisplay(String phoneNumber) {	
		SetPhoneNumber(phoneNumber);
        // The quality button first shows IpPhone_v2's static quality; onResume may redraw it
        // afterwards from the live phone.
        UpdateQualityDisplay(IpPhone_v2.quality);		
        
        long contactId = Session.GetContactIdFromPhoneNumber(phoneNumber);
		// Photos are looked up only for numbers that match a contact. The profile photo is keyed
		// by the number parsed as a long after ReplaceInvalidDigits, falling back to 0 when
		// parsing fails, as with combined numbers like "othernumber(callernumber)"; the contact
		// photo is tried next, and a blurred copy is used as the background only when a real photo
		// was found.
		if (contactId > 0) {
			long callerId;
			
			if (Strings.isNotNullAndNotEmpty(phoneNumber)) {
				callerId = 0;
				try {
					callerId = Long.parseLong(Session.ReplaceInvalidDigits(phoneNumber));
				} catch (Exception e) {
					//The phone numbers might be combined ex: othernumber(callernumber)
				}
			} else {
				callerId = 0;
			}
			Bitmap photo = Session.LoadProfilePhoto(this, callerId);
			if (photo == null) {
				photo = Session.LoadContactPhoto(this, contactId, true);
			}

			if (photo == null) {
				imageViewContact.setImageBitmap(defaultContactImage);
			} else {
				imageViewContact.setImageBitmap(photo);
				imageViewContactBackground.setImageBitmap(Session.BlurRenderScript(this, photo));
			}
		}
		
		if (ipPhone != null) {
			ShowSecureCall(ipPhone.IsSecureCall());
		}

		// Mute and loudspeaker buttons are drawn from the audio manager's current state so they
		// match after the screen is recreated; audioManager is null only if InitialiseAudio did
		// not run first.
		if (audioManager != null) {
			if (audioManager.isMicrophoneMute()) {
				buttonMute.setBackgroundResource(R.drawable.in_call_mute_on);
			} else {
				buttonMute.setBackgroundResource(R.drawable.in_call_mute_off);
			}
			
			if (audioManager.isSpeakerphoneOn()) {
		        buttonLoudspeaker.setBackgroundResource(R.drawable.in_call_loudspeaker_on);
			} else {
		        buttonLoudspeaker.setBackgroundResource(R.drawable.in_call_loudspeaker_off);
			}
	    }

		callTimer = (Chronometer)findViewById(R.id.chrono);
		// Prepaid users see their balance: for sponsored calls it is the advert credit in cents,
		// so 250 cents shows as 2.50, otherwise the account balance. Postpaid users start with a
		// zero data counter.
		if (ServerHub.userInfo.isPrepaid) {
			
			if (ServerHub.callDetails.IsSponsoredCall()) {
				int tempBalanceCents = Session.GetAdvertCredit(ServerHub.callDetails.GetAdvertID());
				float tempBalanceFloat = (float)tempBalanceCents / 100;
				UpdateUnitCounter(tempBalanceFloat, 0f, false);
			} else {
				UpdateUnitCounter(ServerHub.userInfo.GetCreditBalance(), 0f, false);
			}
		} else {
			UpdateDataCounter(0);
		}
		
		// A call whose phone already has a start time gets its chronometer started from that base
		// instead of being left at zero.
		if (ipPhone!=null && ipPhone.startTime>0){
			StartCallTimer(ipPhone.startTime);
		}
	}
	
	public void StartCallTimer(long baseTime) {
		if (callTimer != null) {
			callTimer.setVisibility(View.VISIBLE);
			// The chronometer shows the time elapsed since this base, and the status text is
			// hidden so the timer takes its place.
			callTimer.setBase(baseTime);
			callTimer.start();
		}
		if (textViewStatus != null) {
			textViewStatus.setVisibility(View.GONE);
		}
	}
	
	public void StopCallTimer() {
		if (callTimer != null) {
			callTimer.stop();
		}	
	}

	/**
	 * Displays a phone number within the GUI, after applying the dialling rules
	 * and looking up the contact name.
	 * 
	 * @param number Phone number to display
	 */
	public void SetPhoneNumber(String number) {
		// The dialling rules are applied before the contact lookup, so the name is found for the
		// formatted number rather than the raw input.
		String formattedNumber = ServerHub.callDetails.ApplyDiallingRules(number);
		textViewNumber.setText(Session.GetNameFromPhoneNumber(formattedNumber, false));
	}
	
	/**
	 * Allows a message to be displayed on the call screen.
	 * 
	 * @param message Message to display to the user
	 */
	public void ShowMessage(String message) {
		// Writes to views directly, so it must run on the UI thread; the same text fills both the
		// status and number lines.
		textViewStatus.setText(message);
		textViewNumber.setText(message);
	}
	
	public static void PromptToTopUp() {
		// Uses the static instance set in onCreate as the context for the top-up dialog.
		MainActivity.ShowMessageOutOfCredit(instance,AppStrings.Error_Out_Of_Credit);
	}
	
	/**
	 * Displays the parameter message and plays a tone to notify the user 
	 * that an error has occurred.
	 * 
	 * @param message The message to display
	 */
	public static void SetErrorMessage(String message) {
		textViewStatus.setText(message);
		textViewNumber.setText(message);
		durationValue.setText("");
		
		if (message.equals(Error_Busy)) {
			PlayBusyTone(true);
		} else {
			PlayBusyTone(false);
		}		
		
		buttonShowDialpad.setEnabled(false);
	}
	
	public static void SetErrorMessageFromOtherThread(String message) {
		SetErrorMessageFromOtherThread(message, false);
	}
	
	/**
	 * Posts each view change to its Handler, so the number line shows the message and the status
	 * and duration lines are cleared on the handlers' looper. PlayBusyTone is still called on the
	 * calling thread, and callFailed true skips the tone altogether.
	 */
	public static void SetErrorMessageFromOtherThread(String message, boolean callFailed) {
		Message msg = new Message();
		msg.obj = message;
		textViewNumberHandler.sendMessage(msg);
		
		Message msg1 = new Message();
		msg1.obj = "";
		textViewStatusHandler.sendMessage(msg1);
		
		Message msg2 = new Message();
		durationValueHandler.sendMessage(msg2);
		
		if (callFailed == false) {
			if (message.equals(Error_Busy)) {
				PlayBusyTone(true);
			} else {
				PlayBusyTone(false);
			}
		}
		
		Message msg3 = new Message();
		msg3.obj = false;
		buttonShowDialpadHandler.sendMessage(msg3);			
	}
	
	/**
	 * Plays the busy tone, looping it if requested.
	 */
	protected static void PlayBusyTone(final boolean loopSound) {
		try {
			// After onPause the pool is null, so a new pool is built and the busy sample loaded;
			// the tone then starts from the load listener once loading succeeds (status 0),
			// looping forever (-1) when requested, and this call returns without playing anything
			// itself.
			if (sounds == null) {
				// onPause released the pool: the busy sample is loaded again and plays once loaded.
				sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);				
				sounds.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						if (sampleId == busyTone && status == 0) {
							busyToneStream = soundPool.play(busyTone, 1, 1, 1, loopSound ? -1 : 0, 1);
						}
					}
				});
				busyTone = sounds.load(Session.getContext(), R.raw.busy, soundPriority);
				return;
			}
			
			// A loop count of -1 repeats until stopped, 0 plays once; the stream id is kept so
			// StopBusyTone can stop it.
			if (loopSound) {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, -1, 1);				
			} else {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, 0, 1);				
			}
		} catch (Exception e) {
			Session.logMessage(logTag, "PlayBusyTone Exception", e);
		}
	}
	
	/**
	 * Request to entirely stop playing any tone to the local caller
	 */
	public void StopBusyTone() {
		// Stops only the stream recorded by the last PlayBusyTone; key tones and the pre-ringtone
		// are left alone.
		if (sounds != null) {
			sounds.stop(busyToneStream);
		}
	}
	
	
	/**
	 * Updates the running display of data consumption within this call.
	 * 
	 * @param dataBytes Amount of data used in bytes
	 */
	public void UpdateDataCounter(int dataBytes) {
		Message msg = new Message();
		
		// Integer division truncates to whole kilobytes before formatting, so 2500 bytes shows as
		// "2kB" and 999 bytes as "0kB". The text goes through displayUnitsHandler, so this may be
		// called from any thread.
		int amountKb = dataBytes/1000;

		DecimalFormat formatter = new DecimalFormat("#");
		
		msg.obj = formatter.format(amountKb)+"kB";
		displayUnitsHandler.sendMessage(msg);
		
		displayItemsOnReturn();
	}
	
	/**
	 * Updates the running display of consumed units / prepaid credit within this call,
	 * ending the call if the balance has run out.
	 * 
	 * @param displayAmountLeft The running balance to display
	 * @param unitsLeft The last consumed amount
	 * @param updateInternalUnits Whether to check and update the stored balance
	 */
	public static void UpdateUnitCounter(double displayAmountLeft, double unitsLeft, boolean updateInternalUnits) {
		Message msg = new Message();
		// Formats the running amount with two decimals, e.g. 4.5 becomes "4.50"; the message is
		// posted only after the credit check below.
		msg.obj = String.format("%.2f", displayAmountLeft);

		// The credit check runs only when asked to and only for accounts that cannot call without
		// credit. The stored balance (advert credit in cents divided by 100 for sponsored calls)
		// is compared with the running amount: with 5.00 stored and 5.20 running, 5.00 - 5.20 =
		// -0.20 is below zero, so the call is ended for lack of credit, a top-up is offered and
		// the error is shown.
		if (!ServerHub.userInfo.CanPlaceCallWithNoCredit() && updateInternalUnits){
			double tempBalance;
			if (ServerHub.callDetails.IsSponsoredCall()) {
				int tempBalanceCents = Session.GetAdvertCredit(ServerHub.callDetails.GetAdvertID());
				tempBalance = tempBalanceCents / (double)100;
			} else {
				tempBalance = ServerHub.userInfo.GetCreditBalance();
			}
			
			Session.logMessage(logTag, "UpdateUnitCounter: currentBalance-runningBalance (" + tempBalance + "-" + displayAmountLeft + "==)" + (tempBalance - displayAmountLeft));

			if ((tempBalance - displayAmountLeft) < 0) {
				ipPhone.EndCallOutOfCredit();
				
				PromptToTopUp();
				
				// Calls SetErrorMessage, which touches views directly, so this branch expects to
				// run on the UI thread.
				SetErrorMessage(Error_Out_Of_Credit);

				//Make sure UI is correct then update unit balance variables...
				if (!ServerHub.callDetails.IsSponsoredCall()) {
	        		// For non-sponsored calls the stored balance drops by the running amount plus
	        		// the last consumed amount, e.g. 5.00 - (5.20 + 0.10) = -0.30; sponsored
	        		// credit is left unchanged here.
	        		double newBalance = tempBalance - (displayAmountLeft + unitsLeft);
	        		ServerHub.userInfo.SetCreditBalance((float)newBalance);
				}
			}
		}
		
		displayUnitsHandler.sendMessage(msg);

		displayItemsOnReturn();		
	}
	
	/**
	 * If the number line was cleared or hidden, for instance by an error message, it is restored
	 * to the caller's name, and the charges label and call timer are brought back; all changes go
	 * through Handlers so any thread may call this.
	 */
	private static void displayItemsOnReturn() {
		if (textViewNumber.getText().length() == 0 || textViewNumber.getVisibility() == View.GONE) {
			Message msg = new Message();
			msg.obj = Session.GetNameFromPhoneNumber(ServerHub.callDetails.GetDialledNumber(), false);
			textViewNumberHandler.sendMessage(msg);

			textViewChargesHandler.sendMessage(new Message());
        }		
	}
	
	/**
	 * Starts an outgoing call, playing the pre-ringtone.
	 * @return true if the call could not be made because the device is offline
	 */
	protected boolean MakeCall(boolean allowTransmutation) {
		boolean bOfflineError = false;
		
		// The saved quality is drawn and, if a phone is already talking, applied before the new
		// call starts.
		SetQuality(Preferences.getInt(Preference.CallQuality));
		
		// The pool was rebuilt in onResume just before this, so the pre-ringtone load listener is
		// set on the current pool.
		PlayPreRingtone();
		
		if (ServerHub.userInfo.isPrepaid) {
			textViewUnitsValue.setText("0.00");
		}
        SetQuality(Preferences.getInt(Preference.CallQuality));
        
		durationValue.setText(Text_Calling);
		
		// Only an online session creates and runs the phone; otherwise true is returned so
		// onResume can put the Session flags back.
		if (Session.IsOnline()) {
        	ipPhone = new IpPhone_v2(this, allowTransmutation);
        	ipPhone.setActiveCallee(new CallReservationDetails(allowTransmutation, allowTransmutation));
        	ipPhone.Execute();
		} else {
			bOfflineError = true;
		}
		return bOfflineError;
	}
	
	/**
	 * Accepts an incoming call.
	 * 
	 * @throws UnknownHostException UDP/RTP error.
	 * @throws SocketException UDP/RTP error.
	 */
	protected void AcceptCall() throws UnknownHostException, SocketException {
        // The quality button shows the quality supplied with the incoming call, not the saved
        // preference used for outgoing calls.
        UpdateQualityDisplay(ServerHub.callDetails.quality);

		ipPhone = new IpPhone_v2(this, ServerHub.callDetails.GetUDPIP(), ServerHub.callDetails.GetUDPPort(), ServerHub.callDetails.quality);
		ipPhone.setActiveCallee(new CallReservationDetails(allowTransmutation, allowTransmutation));
    	ipPhone.Execute();
	}
	
	public void EndCall(View view) {
		EndCall();
	}
	
	protected void EndCall() {
		// The phone is ended and Session marked not in progress before finish(), so the following
		// onPause posts no ongoing-call notification and onDestroy resets the audio mode.
		if (ipPhone != null) {
			ipPhone.EndCall();
		}
	
		Session.SetCallInProgress(false);
		
		IpPhone_v2.StopCallTone();
		
		StopBusyTone();
		
		// Both the older and newer server hubs are told the call is over, so neither keeps a
		// pending calling state.
		Session.Server.CancelClientCalling();
		
    	ServerHub_v2.CancelActiveCall();

		Intent intent = new Intent();

		// RESULT_OK with an empty intent tells the launching activity the call screen closed
		// normally.
		setResult( RESULT_OK, intent );
		finish();
		
		// Re-register the handset 10 seconds after the end of the call.
		final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		
		// A single-thread scheduler runs the re-registration ten seconds after the call: the
		// refresh-completed flag is cleared and the registration context set to EndCall before
		// re-registration is triggered.
		scheduler.schedule(new Runnable() {
		    public void run() {
		    	Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
				RegistrationThread_v2.setRegistrationContext(RegistrationContext.EndCall);
				MainActivity.triggerReregistration();
		    }
		}, 10, TimeUnit.SECONDS);  
		// shutdown() accepts no new tasks, but by the executor's default policy the already
		// scheduled delayed task still runs, after which the thread exits.
		scheduler.shutdown();
	}
	
	public void LoudspeakerOnOff(View view) {
		loudSpeakerOnOff();
	}
	
	private void loudSpeakerOnOff(){
		// Obtains the audio service here when InitialiseAudio has not run yet, then flips the
		// speakerphone and redraws the button to match.
		if (audioManager == null) {
			audioManager = (AudioManager)(Session.getContext().getSystemService(Context.AUDIO_SERVICE));	
		}

		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
	        buttonLoudspeaker.setBackgroundResource(R.drawable.in_call_loudspeaker_off);
		} else {  
			audioManager.setSpeakerphoneOn(true);
	        buttonLoudspeaker.setBackgroundResource(R.drawable.in_call_loudspeaker_on);
		}
	}
	
	public void ShowKeypad() {
		linearLayoutKeypad.setVisibility(View.VISIBLE);
	}
	
	public void MuteCall(View view) {
		// Expects audioManager to have been set by InitialiseAudio; the button icon follows the
		// new mute state.
		if (audioManager.isMicrophoneMute()) {
			audioManager.setMicrophoneMute(false);
			buttonMute.setBackgroundResource(R.drawable.in_call_mute_off);
		} else {
			audioManager.setMicrophoneMute(true);
			buttonMute.setBackgroundResource(R.drawable.in_call_mute_on);
		}
	}
	
	/**
	 * Toggles the IsRecording preference and the button icon; recording itself is driven by
	 * whatever reads that preference.
	 */
	public void RecordCall(View view) {
		if (Preferences.getBoolean(Preference.IsRecording)) {
			Preferences.setBoolean(Preference.IsRecording, false);
			buttonRecord.setBackgroundResource(R.drawable.in_call_record);
		} else {
			Preferences.setBoolean(Preference.IsRecording, true);
			buttonRecord.setBackgroundResource(R.drawable.in_call_record_on);
		}
	}
	
	/**
	 * This method is bound to a button on the call screen to be used in call recovery scenarios. 
	 * 
	 * @param view The button pressed
	 */
	public void Rejoin(View view) {
		IpPhone_v2.triggerRejoin();
	}
	
	/**
	 * Does nothing when no phone exists, so keypad presses before a call starts send nothing.
	 */
	public static void SendDTMF(int number) {
		if (ipPhone != null) {
			ipPhone.SendDTMF((int)number);
		}
	}
	
	/**
	 * These three handlers change quality only while a call is in progress; SetQuality then
	 * redraws the button and applies the level to a talking phone.
	 */
	public void LowQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(0);
		}
	}
	
	public void MediumQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(1);
		}		
	}
	
	public void HighQuality(View view) {
		if (Session.IsCallInProgress()) {
			SetQuality(2);
		}		
	}

	/**
	 * Sends the quality change only while the phone is talking; otherwise only the button changes,
	 * through SetQuality.
	 */
	private void SetLowQuality() {
		if (ipPhone != null) {
			if (ipPhone.IsTalking()) {
				ipPhone.SetQuality(MetaCommand.Quality_0);
			}
		}
	}
	
	private void SetMediumQuality() {
		if (ipPhone != null) {
			if (ipPhone.IsTalking()) {
				ipPhone.SetQuality(MetaCommand.Quality_1);
			}
		}
	}
	
	private void SetHighQuality() {
		if (ipPhone != null) {
			if (ipPhone.IsTalking()) {
				ipPhone.SetQuality(MetaCommand.Quality_2);
			}
		}
	}

	/**
	 * Shows the given call quality on the quality button.
	 * 0 - Low
	 * 1 - Normal
	 * 2 - High
	 * @param qualityImage
	 */
	public void UpdateQualityDisplay(int qualityImage) {
        // Levels 0, 1 and 2 map to the drawables numbered 1 to 3; any other value leaves the
        // current background unchanged.
        if (qualityImage == 0) {
        	buttonSetQuality.setBackgroundResource(R.drawable.in_call_quality_1);
        } else if (qualityImage == 1) {
        	buttonSetQuality.setBackgroundResource(R.drawable.in_call_quality_2);
        } else if (qualityImage == 2) {
        	buttonSetQuality.setBackgroundResource(R.drawable.in_call_quality_3);
        }		
	}

	/**
	 * Displays the specified quality on the active call screen and, while talking,
	 * sets it on the call.
	 * 
	 * @param qualityImage 0 -> LOW; 1 -> MEDIUM; 2 -> HIGH
	 */
	public void SetQuality(int qualityImage) {
		UpdateQualityDisplay(qualityImage);
		
        // Values outside 0 to 2 redraw nothing and change no quality.
        if (qualityImage == 0) {
        	SetLowQuality();
        } else if (qualityImage == 1) {
        	SetMediumQuality();
        } else if (qualityImage == 2) {
         	SetHighQuality();
        }
	}
	
	public void ChangeQuality(View view) {		
		// Cycles through 0, 1, 2 and back: a stored 2 becomes 3, which wraps to 0. The new level
		// is saved so later outgoing calls start with it in MakeCall.
		int i = Preferences.getInt(Preference.CallQuality);
		if (++i > 2) {
			i = 0;
		}
		SetQuality(i);
		Preferences.setInt(Preference.CallQuality, i);
	}

	/**
	 * Covering the proximity sensor hides the whole layout and goes fullscreen so the face cannot
	 * press buttons; uncovering reverses both window flags and shows the layout again.
	 */
	public void ScreenOn(boolean screenOn) {
		if (screenOn) {
			 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			 layoutManager.setVisibility(View.VISIBLE);
		} else {
			 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
			 layoutManager.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing here
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Devices flagged by PhoneModel and screens with no call in progress always keep the
		// display on.
		if (PhoneModel.IgnoreSensor()) {
			ScreenOn(true);
		}else if(!Session.IsCallInProgress()){
			ScreenOn(true);
		} else {
			float distance = event.values[0];
			Session.logMessage(logTag, "Sensor Value: " + distance);
			
			// Only an exact reading of 0.0 counts as covered; any other distance turns the screen
			// back on.
			if (distance == 0.0) {
				ScreenOn(false);
				Session.logMessage(logTag, "Value was 0.0 - turning off screen...");
			} else {
				ScreenOn(true);
				Session.logMessage(logTag, "Value greater than 0.0 - turning on screen!");
			}
		}
	}
	
	


	/**
	 * Text loaded from resources in onCreate and kept static for the static methods and Handlers;
	 * it is null before the first onCreate.
	 */
	private static String Text_Calling;
	private static String Text_OFF_NET;
	private static String Text_ON_NET;
	private static String Text_CHARGES;
	private static String Text_FREE;
	private static String Text_Data;
	private static String Text_Units;
	public static String Error_Busy;
	public static String Text_On_Hold;
	public static String Text_Call_Ended;
	public static String Text_Secure_Call;
	public static String Error_Audio_Error;
	private static String Error_Out_Of_Credit;
	
	/**
	 * Shared with other classes through the public static field; assigned in InitialiseDisplay and
	 * started by StartCallTimer or textViewChargesHandler.
	 */
	public static Chronometer callTimer;
    /**
     * Static so it lives beyond one screen: true means onResume dials out, false means it accepts
     * an incoming call; it changes only when the CreateCall extra is present.
     */
    public static boolean createCall;
    
	protected AudioManager audioManager = null;
    
	/**
	 * Sample ids returned by SoundPool.load in onResume; they are valid only for the pool that
	 * loaded them.
	 */
	protected int dtmf0;
	protected int dtmf1;
	protected int dtmf2;
	protected int dtmf3;
	protected int dtmf4;
	protected int dtmf5;
	protected int dtmf6;
	protected int dtmf7;
	protected int dtmf8;
	protected int dtmf9;
	protected int dtmf10;
	protected int dtmf11;
	/**
	 * Static because PlayBusyTone and its load listener are static; the id is replaced whenever a
	 * new pool loads the busy sample.
	 */
	protected static int busyTone;
	protected int voice_quality;
	protected int toggle;
	protected int delete;
	/**
	 * Stream id of the last busy tone played, used by StopBusyTone.
	 */
	protected static int busyToneStream;
	protected static int preringtone;
	protected static int soundPriority = 1;
	/**
	 * Built in onResume (or by PlayBusyTone) and released and set to null in onPause; every user
	 * checks it for null.
	 */
	protected static SoundPool sounds;
	
	protected static CallActivity instance; 
	
	/**
	 * Views are static so the static methods and Handlers can reach them; they point at the views
	 * of the most recent onCreate.
	 */
	protected static ImageView imageViewSecureCall;
	protected static ImageView imageViewContactBackground;
	protected static ImageView imageViewContact;
	protected static FrameLayout layoutManager;
	protected static TextView textViewChargeType;		//"FREE" or "x0/min"
	protected static TextView textViewCharges;			//CHARGES:
	protected static TextView textViewDialpadNumber;
	protected static TextView textViewNumber;
	protected static TextView textViewSecureCall;
	protected static TextView textViewStatus;
	protected static TextView textViewUnitsLabel;
	protected static TextView durationValue;
	protected static TextView textViewUnitsValue;		//Amount displayed next to the units label
	
	/**
	 * Character code of '0', subtracted in HandleDTMF to turn a digit character into its number.
	 */
	protected static final int CharNumberOffset = 48;
	protected static Bitmap defaultContactImage;
	private static final String logTag = CallActivity.class.getName();
	
	// Handlers used to update the views from other threads
	public static final Handler displayUnitsHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			String text = (String)msg.obj;
			textViewUnitsValue.setText(text);
		}
	};
	public static final Handler textViewNumberHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			String text = (String)msg.obj;
			textViewNumber.setText(text);
		}
	};
	public static final Handler textViewStatusHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			String text = (String)msg.obj;
			textViewStatus.setText(text);
		}
	};
	/**
	 * The message carries no payload; handling it just clears the duration line.
	 */
	public static final Handler durationValueHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			durationValue.setText("");
		}
	};
	/**
	 * Restores the charges label and starts and shows the call timer; posted by
	 * displayItemsOnReturn when the number line had been cleared.
	 */
	public static final Handler textViewChargesHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			textViewCharges.setText(Text_CHARGES);
			textViewCharges.setVisibility(View.VISIBLE);

			if (callTimer != null) {				
				callTimer.start();
				callTimer.setVisibility(View.VISIBLE);
			}
		}
	};
	public static final Handler buttonShowDialpadHandler = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
			// Expects a Boolean in msg.obj; SetErrorMessageFromOtherThread sends false to disable
			// the dialpad button.
			boolean enableButton = (Boolean)msg.obj;
			buttonShowDialpad.setEnabled(enableButton);
		}
	};
	
	/**
	 * Defaults to true and is reset to true in onResume when extras lack AllowTransmutation.
	 */
	public static boolean allowTransmutation = true;
	/**
	 * The phone for the current call, created by MakeCall or AcceptCall and kept static so
	 * SendDTMF and UpdateUnitCounter can reach it; onResume hands it to a recreated screen.
	 */
	private static IpPhone_v2 ipPhone;
	protected static Button buttonLoudspeaker;
	protected static Button buttonShowDialpad;
	protected static Button buttonMute;
	protected static Button buttonRecord;
	protected static Button buttonSetQuality;
	protected static LinearLayout linearLayoutKeypad;
	
	protected static final Animation FadeIn = new AlphaAnimation(0, 1);
	protected static final Animation FadeOut = new AlphaAnimation(1, 0);
	protected static boolean isCallSetup = false;
	protected static boolean isCallHeld = false;
	
	protected boolean isSecureCall;	
	
	protected static int colourSecureCall;
	
	/**
	 * Set by the exit button and back key and cleared in onResume; onPause ends the call on a
	 * finishing screen only when this is false.
	 */
	protected static boolean userClosedScreen = false;
	
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	
}
