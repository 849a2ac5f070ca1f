/*
 * Base activity that records page statistics over its lifecycle and triggers a re-registration the
 * first time it is resumed on a new day. onCreate and onResume start a page record, and onDestroy
 * and onPause end it. The pause/resume pair passes true and the create/destroy pair passes false.
 * Statistics are sent only when both the resource flag and the GatherStatistics preference are
 * true.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;
import com.peltadex.android.horizoncalllibrary.statistics.MainStatistical;

import java.util.Calendar;

public class HorizonActivity extends Activity {
	/**
	 * Each screen's own statistics code, set by its subclass's instance initializer.
	 */
	protected String activityType = "WRONG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This check runs before super.onCreate, so a subclass that never set activityType fails
		// at once while the placeholder is still in place. Any empty code is rejected as well.
		if (activityType.equals("WRONG")|| Strings.isNullOrEmpty(activityType)) {
			throw new RuntimeException("activityType must be set on every HorizonActivity class.  Add a short code value of your choosing to StatisticsConstants and set activityType to that value.");
		}
		
		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageStart(activityType, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageEnd(activityType, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageEnd(activityType, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageStart(activityType, true);
		}

		// Only the day of month is compared. Example: if 4 is stored and today is 5, the steps run
		// once and store 5, and later resumes on the 5th skip them. The day is stored last, so if
		// an earlier step throws, the next resume tries again.
		int lastDay = Preferences.getInt(Preference.DayLastBroughtToFront);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		if (lastDay != today) {
			Preferences.setBoolean(Preference.RegisterRefreshCompleted, false);
			RegistrationThread_v2.setRegistrationContext(RegistrationContext.BroughtToFront);
			MainActivity.triggerReregistration();
			Preferences.setInt(Preference.DayLastBroughtToFront, today);
		}
	}
}
