/*
 * ListActivity counterpart of HorizonActivity, with the same statistics calls and daily
 * re-registration check. onCreate and onResume start a page record, and onPause and onDestroy end
 * it, each only when the resource flag and the GatherStatistics preference are both true. Here
 * activityType is static, so one value is shared by every subclass of this class.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ListActivity;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;
import com.peltadex.android.horizoncalllibrary.statistics.MainStatistical;

import java.util.Calendar;

public class HorizonListActivity extends ListActivity {
	protected static String activityType = "WRONG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The check runs before super.onCreate and rejects the placeholder or an empty code.
		// Because the field is static, it holds whatever value was assigned to it last.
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

		// Example: a stored 12 and a current 13 differ, so the refresh flag is cleared,
		// re-registration is requested and 13 is stored. Storing the day last means a failure
		// before it repeats the attempt on the next resume.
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
