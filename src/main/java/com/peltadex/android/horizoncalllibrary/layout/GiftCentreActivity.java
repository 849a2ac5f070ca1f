/*
 * Shows a gift screen with three tabs (active, consumed and help adverts), each of which swaps a
 * fragment into one container. Each time the screen resumes, it clears the unseen-gifts flag,
 * deletes expired adverts, may show a tutorial once, and syncs the sponsor-offers toggle with its
 * preference. While the screen is visible, speakerphone is on and proximity readings switch it off
 * when something is near. Views, colours and tab texts live in static fields set in onCreate, so
 * onResume and the tab handlers depend on onCreate having run first.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;

public class GiftCentreActivity extends HorizonActivity implements SensorEventListener {

	public static GiftCentreActivity instance;
	private static final String ActiveAdvertsTag = "ActiveAdvertsTag";
	private static final String ConsumedAdvertsTag = "ConsumedAdvertsTag";
	private static final String AdvertsHowTag = "AdvertsHowTag";
	private static final String logTag = GiftCentreActivity.class.getName();
	protected static LinearLayout tabAdvertsActive;
	protected static LinearLayout tabAdvertsCompleted;
	protected static LinearLayout tabAdvertsHow;
	protected static TextView textViewActive;
	protected static TextView textViewCompleted;
	protected static TextView textViewHow;
	/**
	 * Static, so the Show*Fragment methods reach it; while it is null they do nothing.
	 */
	protected static FragmentManager fragmentManager = null;
	/**
	 * Used only by ShowHighlightedText and UnHighlightedText to mark the selected tab.
	 */
	protected static int ColourBlack;
	protected static int ColourRed;
	protected static String Text_Active;
	protected static String Text_Consumed;
	protected static String Text_How;
	protected static Button buttonBack;
	protected static ToggleButton toggleButtonShowSponsors;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	protected static AudioManager audioManager;

	{
		// Runs for each instance, before onCreate; each screen keeps its own activityType.
		activityType = "C1";
	}
	public static GiftCentreActivity getInstance(){
		return instance;
	}

    /**
     * Called from onResume only under the tutorial conditions there.
     */
    public void ShowGiftCentreTutorial(){
	    Intent giftCentreTutorialIntent = new Intent(this,
		    GiftCentreTutorialActivity.class);
		startActivity(giftCentreTutorialIntent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.gift_centre);
		// Must be set before onResume calls ShowActiveFragment, or every fragment swap is skipped.
		fragmentManager = this.getFragmentManager();
		ColourBlack = this.getResources().getColor(R.color.Black);
		ColourRed   = this.getResources().getColor(R.color.Red);

		GiftCentreActivity.buttonBack = (Button) findViewById(R.id.buttonBack);
		GiftCentreActivity.toggleButtonShowSponsors =
            (ToggleButton) findViewById(R.id.toggleButtonShowSponsors);
		GiftCentreActivity.tabAdvertsActive = (LinearLayout) findViewById(R.id.tabAdvertsActive);
		GiftCentreActivity.tabAdvertsCompleted = (LinearLayout) findViewById(R.id.tabAdvertsCompleted);
		GiftCentreActivity.tabAdvertsHow = (LinearLayout) findViewById(R.id.tabAdvertsHow);
		GiftCentreActivity.textViewActive = (TextView) findViewById(R.id.textViewActive);
		GiftCentreActivity.textViewCompleted = (TextView) findViewById(R.id.textViewCompleted);
		GiftCentreActivity.textViewHow = (TextView) findViewById(R.id.textViewHow);

		GiftCentreActivity.Text_Active     = this.getResources().getString(R.string.Text_Adverts_Active);
		GiftCentreActivity.Text_Consumed   = this.getResources().getString(R.string.Text_Adverts_Completed);
		GiftCentreActivity.Text_How        = this.getResources().getString(R.string.Text_Adverts_How);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing the preference before updating the main screen's badge lets the badge reflect
		// that gifts have now been seen.
		Preferences.setBoolean(Preference.HasUnseenGifts, false);
		MainActivity.UpdateNewGiftsBadge();

		// get rid of any expired adverts
		Session.DeleteExpiredAdsFromDb();
		// Expired adverts are deleted first, so the count includes only adverts still valid.
		int advertCount   = Session.GetActiveAdverts();
		boolean showTutorial =
				this.getResources().getBoolean(R.bool.Preference_Should_Show_Tutorial);
		boolean seenTutorial =
				Preferences.getBoolean(Preference.HasSeenGiftCentreTutorial);
		// All three must hold: for example, with advertCount 0 the tutorial is deferred and the
		// seen flag stays false, so a later resume with adverts can still show it; once shown, the
		// flag stops it repeating.
		if ((advertCount > 0) && showTutorial && !seenTutorial) {
			ShowGiftCentreTutorial();
			Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, true);
		}

		boolean showSponsors =
				Preferences.getBoolean(Preference.ShowSponsorOffers);
		// The click handler flips the stored value rather than reading isChecked, so button and
		// preference stay aligned because the button is reset from the preference on each resume.
		toggleButtonShowSponsors.setChecked(showSponsors);

		// Make it possible to use phone speaker mode
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Volume keys adjust the voice-call stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Speaker starts on; onSensorChanged turns it off on a near reading and onPause turns it
		// off on leaving.
		audioManager.setSpeakerphoneOn(true);

		ShowActiveFragment();
		textViewActive.setText(Text_Active);
		textViewCompleted.setText(Text_Consumed);
		textViewHow.setText(Text_How);

		//------------------------------------------------
		// Control the tab behaviour
		tabAdvertsActive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowActiveFragment();
				ShowHighlightedText(textViewActive);
				UnHighlightedText(textViewCompleted);
				UnHighlightedText(textViewHow);
			}
		});

		tabAdvertsCompleted.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowConsumedFragment();
				UnHighlightedText(textViewActive);
				ShowHighlightedText(textViewCompleted);
				UnHighlightedText(textViewHow);
			}
		});

		tabAdvertsHow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowHelpFragment();
				UnHighlightedText(textViewActive);
				UnHighlightedText(textViewCompleted);
				ShowHighlightedText(textViewHow);
			}
		});
		// Simulated tap runs the same path as a user tap, so each resume returns to the active tab
		// with it highlighted and the other two plain.
		tabAdvertsActive.callOnClick();
		//------------------------------------------------

		if (sensorManager != null) {
			// Registered here and unregistered in onPause, so readings arrive only while the
			// screen is resumed.
			sensorManager.registerListener(GiftCentreActivity.this,
										   sensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_UI);
		}

		GiftCentreActivity.buttonBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();    // Finish this activity
			}
		});

		GiftCentreActivity.toggleButtonShowSponsors.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the stored setting rather than copying the button state.
				boolean currentSetting =
						Preferences.getBoolean(Preference.ShowSponsorOffers);
				Preferences.setBoolean(Preference.ShowSponsorOffers, !currentSetting);
			}
		});
	}

	protected void ShowHighlightedText(TextView textView) {
		// setPaintFlags replaces all paint flags with underline alone instead of adding to the
		// existing ones.
		textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textView.setTextColor(ColourRed);
	}

	protected void UnHighlightedText(TextView textView) {
		// Zero clears every paint flag, including underline.
		textView.setPaintFlags(0);
		textView.setTextColor(ColourBlack);
	}

	/**
	 * true forces the window out of fullscreen and false makes it fullscreen; onSensorChanged is
	 * the only shown caller, and it passes true.
	 */
	public void ScreenOn(boolean value) {
		if (value) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}


	@Override
	public void onPause() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if(audioManager!=null){
			audioManager.setSpeakerphoneOn(false);
		}
		audioManager.setSpeakerphoneOn(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared only when the static still holds this activity's manager, so destroying an older
		// instance does not wipe a newer one's value.
		if (fragmentManager == this.getFragmentManager()) {
			fragmentManager = null;
		}
		super.onDestroy();
	}

	/**
	 * Replaces the container's content with the fragment, whether or not its tag is present yet.
	 * Nothing goes on the back stack, so Back finishes the activity.
	 * commitAllowingStateLoss does not throw after state is saved, but the change can be lost on
	 * restore.
	 */
	public void ShowActiveFragment(){
		if (fragmentManager != null) {
			// Logged for diagnostics; these transactions never add to the back stack.
			Session.logMessage(logTag, "BackStack Count: " +
								fragmentManager.getBackStackEntryCount());

			FragmentTransaction fragmentTransaction =
								fragmentManager.beginTransaction();
			Fragment fragmentActiveAdverts =
								fragmentManager.findFragmentByTag(ActiveAdvertsTag);
			if (fragmentActiveAdverts == null) {
				fragmentTransaction.replace(R.id.frameLayoutController,
										new ActiveAdvertsFragment(),
										ActiveAdvertsTag);
			} else {
				fragmentTransaction.replace(R.id.frameLayoutController,
											 new ActiveAdvertsFragment(),
											 ActiveAdvertsTag);
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Same replace pattern as ShowActiveFragment, for the consumed tab.
	 */
	public void ShowConsumedFragment(){
		if (fragmentManager != null) {
			// Logs the back stack count for diagnostics, as in ShowActiveFragment.
			Session.logMessage(logTag, "BackStack Count: " +
								fragmentManager.getBackStackEntryCount());

			FragmentTransaction fragmentTransaction =
								fragmentManager.beginTransaction();
			Fragment fragmentConsumedAdverts =
								fragmentManager.findFragmentByTag(ConsumedAdvertsTag);
			if (fragmentConsumedAdverts == null) {
				fragmentTransaction.replace(R.id.frameLayoutController,
										new ConsumedAdvertsFragment(),
										ConsumedAdvertsTag);
			} else {
				fragmentTransaction.replace(R.id.frameLayoutController,
											 new ConsumedAdvertsFragment(),
											 ConsumedAdvertsTag);
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Same replace pattern as ShowActiveFragment, for the help tab.
	 */
	public void ShowHelpFragment(){
		if (fragmentManager != null) {
			// Logs the back stack count for diagnostics, as in ShowActiveFragment.
			Session.logMessage(logTag,"BackStack Count: " +
								fragmentManager.getBackStackEntryCount());

			FragmentTransaction fragmentTransaction =
								fragmentManager.beginTransaction();
			Fragment fragmentHelpAdverts =
								fragmentManager.findFragmentByTag(AdvertsHowTag);
			if (fragmentHelpAdverts == null) {
				fragmentTransaction.replace(R.id.frameLayoutController,
										new AdvertsHelpFragment(),
										AdvertsHowTag);
			} else {
				fragmentTransaction.replace(R.id.frameLayoutController,
											 new AdvertsHelpFragment(),
											 AdvertsHowTag);
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

/////////////////////////////////////////////////////////
// Only needed for phone speaker control
/////////////////////////////////////////////////////////

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			// On models where PhoneModel.IgnoreSensor is true, readings never change the speaker
			// and only clear fullscreen.
			if (PhoneModel.IgnoreSensor()) {
				ScreenOn(true);
			} else {
				float currentValue = event.values[0];
				if (currentValue == 0.0) {
					audioManager.setSpeakerphoneOn(false);
				} else {
					audioManager.setSpeakerphoneOn(true);
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}
}
