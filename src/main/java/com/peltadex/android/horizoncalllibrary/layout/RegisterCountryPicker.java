/*
 * Reads the country list through CountryCodeHelper into parallel lists of codes and names; the
 * third list it fills is discarded. Shows one row per country, and on a tap reports the row index
 * both through RegisterOneFragment's static setter and as the activity result.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries of the raw country list for RegisterOneFragment. The picked row's index
 * becomes RegisterOneFragment's selected country and is returned in EXTRA_SELECTION.
 */
public class RegisterCountryPicker extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		List<String> countryCodes = new ArrayList<String>();
		List<String> countries = new ArrayList<String>();
		new CountryCodeHelper().ReadCountryCodes(this, countryCodes, countries, new ArrayList<String>());

		List<String> rows = new ArrayList<String>();
		// Row i pairs countries[i] with countryCodes[i], so the row position doubles as the index
		// into both lists; the two lists must have the same length and order.
		for (int i = 0; i < countries.size(); i++)
			rows.add(countries.get(i) + " (+" + countryCodes.get(i) + ")");

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Set before finishing, so RegisterOneFragment has the choice even if it does not read the
		// result extra.
		RegisterOneFragment.SetSelectedIndex(position);

		Intent result = new Intent();
		result.putExtra(RegisterOneFragment.EXTRA_SELECTION, position);
		setResult(RESULT_OK, result);
		finish();
	}
}
