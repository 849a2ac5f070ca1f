package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;

/**
 * A one-page explanation of the gift centre, shown over it the first time it has gifts. Showing it
 * marks it as seen (Preference.HasSeenGiftCentreTutorial); the button closes it.
 */
public class GiftCentreTutorialActivity extends HorizonActivity
{
	{
		activityType = "D1";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gift_centre_tutorial);

		Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, true);

		((Button) findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
