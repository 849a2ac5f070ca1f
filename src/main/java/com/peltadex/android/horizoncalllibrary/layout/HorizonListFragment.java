/*
 * ListFragment counterpart of HorizonActivity: it reports page statistics from the fragment's own
 * lifecycle callbacks and requests a re-registration on the first resume of a new day. Statistics
 * are gated by the resource flag and the GatherStatistics preference. activityType is static and
 * shared by every subclass.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ListFragment;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;
import com.peltadex.android.horizoncalllibrary.statistics.MainStatistical;

import java.util.Calendar;

public class HorizonListFragment extends ListFragment {
	protected static String activityType = "WRONG";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so a fragment subclass that left the placeholder or set an
		// empty code fails as soon as it is created.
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
	public void onDestroy() {
		super.onDestroy();
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageEnd(activityType, false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageEnd(activityType, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getResources().getBoolean(R.bool.Preference_Is_Report_To_Node)
				&& Preferences.getBoolean(Preference.GatherStatistics)) {
			MainStatistical.onPageStart(activityType, true);
		}

		// Only the day of month is compared. Any resume where it differs from the stored day runs
		// the refresh once and then stores the new day.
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
