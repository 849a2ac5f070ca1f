package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

/**
 * The dial pad tab: the dialled number, a keypad that can be minimised, and the call button, above
 * the recent calls list (RecentsFragment, added as a child fragment). Calls are placed through
 * MainActivity.CreateCall. The views are kept in statics so IpPhone_v2 and RecentsFragment can
 * reach the shown dial pad; the last created view wins.
 */
public class DialpadFragment extends Fragment
{
	private static final String RecentsFragmentTag = "TagRecentsFragment";

	/**
	 * Answer to the country code prompt that dials the number kept on ServerHub.callDetails.
	 */
	private static final int AskForCountryCodeThenCall = 1;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	protected static TextView textViewDialNumber;
	protected static LinearLayout linearLayoutKeypad;
	protected static ToggleButton toggleButtonMinimizeDialpad;
	protected static Button buttonDialCall;
	protected static String Text_Call;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialpad, container, false);

		Text_Call = getResources().getString(R.string.Text_Call);

		textViewDialNumber = (TextView) view.findViewById(R.id.textViewDialNumber);
		linearLayoutKeypad = (LinearLayout) view.findViewById(R.id.linearLayoutKeypad);
		toggleButtonMinimizeDialpad = (ToggleButton) view.findViewById(R.id.toggleButtonMinimizeDialpad);
		buttonDialCall = (Button) view.findViewById(R.id.buttonDialCall);

		SetKey(view, R.id.buttonDial0, "0");
		SetKey(view, R.id.buttonDial1, "1");
		SetKey(view, R.id.buttonDial2, "2");
		SetKey(view, R.id.buttonDial3, "3");
		SetKey(view, R.id.buttonDial4, "4");
		SetKey(view, R.id.buttonDial5, "5");
		SetKey(view, R.id.buttonDial6, "6");
		SetKey(view, R.id.buttonDial7, "7");
		SetKey(view, R.id.buttonDial8, "8");
		SetKey(view, R.id.buttonDial9, "9");
		SetKey(view, R.id.buttonDialStar, "*");
		SetKey(view, R.id.buttonDialHash, "#");

		// A long press on 0 enters the international "+".
		view.findViewById(R.id.buttonDial0).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				textViewDialNumber.append("+");
				return true;
			}
		});

		Button buttonDialDelete = (Button) view.findViewById(R.id.buttonDialDelete);
		buttonDialDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String number = textViewDialNumber.getText().toString();
				if (number.length() > 0)
				{
					textViewDialNumber.setText(number.substring(0, number.length() - 1));
				}
			}
		});
		buttonDialDelete.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				textViewDialNumber.setText("");
				return true;
			}
		});

		toggleButtonMinimizeDialpad.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (toggleButtonMinimizeDialpad.isChecked())
				{
					MinimizeDialpad();
				}
				else
				{
					RestoreDialpad();
				}
			}
		});

		buttonDialCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CallButtonPressed();
			}
		});

		FragmentManager childFragmentManager = getChildFragmentManager();
		if (childFragmentManager.findFragmentByTag(RecentsFragmentTag) == null)
		{
			childFragmentManager.beginTransaction()
					.add(R.id.frameLayoutRecents, new RecentsFragment(), RecentsFragmentTag)
					.commit();
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (MainActivity.IsDialpadMinimzed)
		{
			MinimizeDialpad();
		}
		else
		{
			RestoreDialpad();
		}
		UpdateCallButton();
	}

	protected void SetKey(View view, int buttonId, final String key)
	{
		view.findViewById(buttonId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				textViewDialNumber.append(key);
			}
		});
	}

	/**
	 * During a call the button returns to the call screen. Otherwise it dials the shown number;
	 * with no number shown it first brings back the last number dialled.
	 */
	protected void CallButtonPressed()
	{
		if (Session.IsCallInProgress())
		{
			startActivity(new Intent(getActivity(), CallActivity.class));
			return;
		}

		String number = textViewDialNumber.getText().toString().trim();
		if (number.length() == 0)
		{
			String lastNumber = Session.GetLastNumberDialled();
			if (Strings.isNotNullAndNotEmpty(lastNumber))
			{
				textViewDialNumber.setText(lastNumber);
			}
			return;
		}

		MakeCall(number);
	}

	/**
	 * The credit check comes first, then the country code: with none stored the user is asked for
	 * it and the number waits on ServerHub.callDetails.
	 */
	protected void MakeCall(String number)
	{
		if (MainActivity.AlertNoCredit(getActivity(), this, number))
		{
			return;
		}

		if (Preferences.getInt(Preference.CountryCode) == 0)
		{
			ServerHub.callDetails.SetPhoneNumber(number);
			MainActivity.ShowMessageAskForCountryCode(getActivity(), AskForCountryCodeThenCall);
			return;
		}

		MainActivity.CreateCall(getActivity(), number, true);
		textViewDialNumber.setText("");
	}

	/**
	 * Hides the keypad so the recent calls get the room; the choice is kept in
	 * MainActivity.IsDialpadMinimzed.
	 */
	public static void MinimizeDialpad()
	{
		MainActivity.IsDialpadMinimzed = true;
		if (linearLayoutKeypad != null)
		{
			linearLayoutKeypad.setVisibility(View.GONE);
		}
		if (toggleButtonMinimizeDialpad != null)
		{
			toggleButtonMinimizeDialpad.setChecked(true);
		}
	}

	public static void RestoreDialpad()
	{
		MainActivity.IsDialpadMinimzed = false;
		if (linearLayoutKeypad != null)
		{
			linearLayoutKeypad.setVisibility(View.VISIBLE);
		}
		if (toggleButtonMinimizeDialpad != null)
		{
			toggleButtonMinimizeDialpad.setChecked(false);
		}
	}

	/**
	 * Shows "return to call" on the call button while a call is in progress and "call" otherwise.
	 * Safe to call from any thread.
	 */
	public static void UpdateCallButton()
	{
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (buttonDialCall != null)
				{
					buttonDialCall.setText(Session.IsCallInProgress() ? AppStrings.Text_Return_To_App : Text_Call);
				}
			}
		});
	}

	/**
	 * Reloads the recent calls, e.g. after a call was saved. Safe to call from any thread.
	 */
	public static void UpdateScreen()
	{
		RunOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RecentsFragment.UpdateScreen();
			}
		});
		UpdateCallButton();
	}

	private static void RunOnUiThread(Runnable runnable)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			mainHandler.post(runnable);
		}
	}
}
