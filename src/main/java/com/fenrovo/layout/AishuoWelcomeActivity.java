/*
 * Runs a welcome screen whose pages are fragments placed into one frame layout. A static reference
 * to the live activity lets static methods, which the page fragments call, switch pages or close
 * the screen. onCreate sets the layout, stores that reference, passes the welcome string to
 * Session.ReplaceAppName, shows page one and records the welcome screen as seen. Closing by back
 * press or by either static close method sets the same flag again and finishes the stored
 * instance.
 */
package com.fenrovo.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.WelcomeActivity;
import com.selvonix.R;

public class AishuoWelcomeActivity extends WelcomeActivity
{
	private static final String WelcomeOneFragmentTag = "WelcomeOneFragmentTag";
	private static final String WelcomeTwoFragmentTag = "WelcomeTwoFragmentTag";
	private static final String WelcomeThreeFragmentTag = "WelcomeThreeFragmentTag";

	/**
	 * Set in onCreate and cleared in onDestroy, so every static method here does nothing while no
	 * activity is alive.
	 */
	private static WelcomeActivity instance = null;

	public static void SetPage(int index)
	{
	}
	
	public static void NextPage()
	{
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome);
		
		instance = this;
		
		String textWelcome = this.getResources().getString(R.string.Text_Welcome);
		
		Session.ReplaceAppName(textWelcome);

		ShowWelcomeOne();
		
    	Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
	}

	public static void ShowWelcomeOne()
	{
		ShowFragment(new AishuoWelcomeOneFragment(), WelcomeOneFragmentTag);
	}

	public static void ShowWelcomeTwo()
	{
		ShowFragment(new AishuoWelcomeTwoFragment(), WelcomeTwoFragmentTag);
	}

	public static void ShowWelcomeThree()
	{
		ShowFragment(new AishuoWelcomeThreeFragment(), WelcomeThreeFragmentTag);
	}

	/**
	 * Removes any fragment already holding the tag in the same transaction that adds the new one,
	 * so each tag has at most one fragment in the frame; fragments under other tags stay. Returns
	 * at once when no instance is alive.
	 */
	protected static void ShowFragment(Fragment newFragment, String fragmentTag)
	{
		if (instance == null)
			return;

		FragmentManager fragmentManager = instance.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);

		Fragment tempFragment = fragmentManager.findFragmentByTag(fragmentTag);
		if (tempFragment == null)
			fragmentTransaction.add(R.id.frameLayoutWelcome, newFragment, fragmentTag);
		else
		{
			fragmentTransaction.remove(tempFragment);
			fragmentTransaction.add(R.id.frameLayoutWelcome, newFragment, fragmentTag);
		}

		fragmentTransaction.commit();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the reference only if it still points here, so destroying an older instance
		// cannot wipe out a newer one.
		if (instance == this)
			instance = null;

		super.onDestroy();
	}

	@Override 
	public void onBackPressed() {
		// Marks the screen seen and finishes before the default back handling runs.
		CloseActivity();
		
		super.onBackPressed();
	}
	
	/**
	 * Does the same as Close below; both are static so fragments can call them without holding the
	 * activity.
	 */
	public static void CloseActivity() {

		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		
		if (instance != null)
			instance.finish();

	}
	
	/**
	 * just set hasSeenWelcomeScreen to true and close this activity
	 */
	protected static void Close() {

		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		
		if (instance != null)
			instance.finish();

	}

	
}
