package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * The gift centre's "how it works" tab: a fixed explanation of gifts.
 */
public class AdvertsHelpFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.adverts_help, container, false);
	}
}
