/*
 * Hosts the registration steps as fragments swapped in one frame, and keeps a static handle to the
 * live instance so step code can end registration through Close() without holding a reference.
 * onCreate picks the first step from the RegisterInProgress preference. ShowRegisterOne, Two and
 * Three each build a fresh fragment and hand it to ShowFragment, where the forward flag only
 * chooses the slide direction.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;

/**
 * New-user registration in three steps: number (RegisterOneFragment), the code sent by SMS
 * (RegisterTwoFragment), then name and picture (RegisterThreeFragment). The steps pass the number
 * and codes on through the static fields. A registration in progress reopens at step two.
 */
public class NewRegisterActivity extends HorizonActivity
{
	{
		// Set in an instance initializer, so the value is in place before any lifecycle method
		// runs.
		activityType = "G1";
	}

	public static String VoucherCode;
	public static String Prefix;
	public static String PhoneNumber;
	public static String Token;

	/**
	 * Last created instance, used by Close(); onDestroy clears it only while it still points at
	 * the destroyed one, so a newer instance keeps its place.
	 */
	private static NewRegisterActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_new);

		instance = this;

		// Only on a fresh start: after recreation the fragment manager restores the shown step
		// itself, and replacing it here would lose it.
		if (savedInstanceState == null) {
			if (Preferences.getBoolean(Preference.RegisterInProgress))
				ShowRegisterTwo(false);
			else
				ShowRegisterOne(false);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (instance == this)
			instance = null;
	}

	public void ShowRegisterOne(boolean forward)
	{
		ShowFragment(new RegisterOneFragment(), forward);
	}

	public void ShowRegisterTwo(boolean forward)
	{
		ShowFragment(new RegisterTwoFragment(), forward);
	}

	public void ShowRegisterThree(boolean forward)
	{
		ShowFragment(new RegisterThreeFragment(), forward);
	}

	private void ShowFragment(Fragment fragment, boolean forward)
	{
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// forward picks the mirrored pair of slide animators, so going back slides the other way.
		if (forward)
			fragmentTransaction.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_out_right);
		else
			fragmentTransaction.setCustomAnimations(R.animator.slide_out_right, R.animator.slide_out_left);
		fragmentTransaction.replace(R.id.frameLayoutRegister, fragment);
		fragmentTransaction.commit();
	}

	public static void ShowToast(Context context, int resourceId)
	{
		Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
	}

	public static void Close()
	{
		if (instance != null)
			instance.finish();
	}

	@Override
	public void onBackPressed()
	{
		// An unregistered user cannot leave registration.
		if (Preferences.getBoolean(Preference.AlreadyConfigured))
			super.onBackPressed();
	}
}
