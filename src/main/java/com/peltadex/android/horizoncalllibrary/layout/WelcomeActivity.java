package com.peltadex.android.horizoncalllibrary.layout;

/**
 * Base of the app's welcome pages, shown by MainActivity.ShowWelcome on the first start.
 */
public class WelcomeActivity extends HorizonActivity
{
	{
		activityType = "V";
	}
}
