package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.layout.CountryCodeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry dialog for the user's own country code and area code, prefilled from the preferences.
 * Confirm accepts only a country code listed in the raw country list; it then stores both codes
 * (an empty area code stores 0) and leaves them in countryCode and areaCode for the caller.
 * Any other entry shows the invalid country code text and keeps the dialog open.
 */
public class AlertDialogEntrySetCountryCode extends AlertDialogEntry
{
	protected EditText editTextAreaCode;
	protected int countryCode = 0;
	protected int areaCode = 0;

	public AlertDialogEntrySetCountryCode(Activity activity, String title, String message)
	{
		super(activity, title, message);
	}

	@Override
	protected View BuildDialog()
	{
		View view = super.BuildDialog();

		if (view != null)
		{
			editTextAreaCode = (EditText)view.findViewById(R.id.editTextAreaCode);

			editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER);
			editTextValue.setHint(AppStrings.Text_Country_Code);
			int storedCountryCode = Preferences.getInt(Preference.CountryCode);
			if (storedCountryCode != 0)
			{
				editTextValue.setText(String.valueOf(storedCountryCode));
			}

			editTextAreaCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			editTextAreaCode.setHint(AppStrings.Text_Area_Code);
			int storedAreaCode = Preferences.getInt(Preference.AreaCode);
			if (storedAreaCode != 0)
			{
				editTextAreaCode.setText(String.valueOf(storedAreaCode));
			}
		}
		return view;
	}

	@Override
	public void Confirm()
	{
		countryCode = 0;
		areaCode = 0;

		int enteredCountryCode = ParseCode(editTextValue.getText().toString());
		if (!IsKnownCountryCode(enteredCountryCode))
		{
			textViewMessage.setText(AppStrings.Error_Invalid_Country_Code);
			return;
		}

		countryCode = enteredCountryCode;
		areaCode = ParseCode(editTextAreaCode.getText().toString());
		Preferences.setInt(Preference.CountryCode, countryCode);
		Preferences.setInt(Preference.AreaCode, areaCode);
		super.Confirm();
	}

	/**
	 * Digits only, with an optional leading "+" or "00" dropped. Anything else gives 0.
	 */
	protected static int ParseCode(String text)
	{
		String code = text.trim();
		if (code.startsWith("+"))
		{
			code = code.substring(1);
		}
		else if (code.startsWith("00"))
		{
			code = code.substring(2);
		}
		try
		{
			return Integer.parseInt(code);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	protected boolean IsKnownCountryCode(int code)
	{
		Activity activity = weakActivity.get();
		if (code <= 0 || activity == null)
		{
			return false;
		}
		List<String> countryCodes = new ArrayList<String>();
		new CountryCodeHelper().ReadCountryCodes(activity, countryCodes, new ArrayList<String>(), new ArrayList<String>());
		return countryCodes.contains(String.valueOf(code));
	}

	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_entry_country_code;
	}
}
