package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

import java.util.List;

/**
 * Applies view profiles to the views of one row: each profile's view is found by id in the row,
 * given the profile's visibility, then its attributes.
 */
public class ConfigureView
{
	protected final View rowView;
	protected final List<BaseViewProfile> viewProfiles;

	/**
	 * @throws IllegalArgumentException when rowView or viewProfiles is null
	 */
	public ConfigureView(View rowView, List<BaseViewProfile> viewProfiles) throws IllegalArgumentException
	{
		if (rowView == null || viewProfiles == null)
		{
			throw new IllegalArgumentException("No row view or profiles to configure");
		}
		this.rowView = rowView;
		this.viewProfiles = viewProfiles;
	}

	/**
	 * Must run on the UI thread.
	 *
	 * @throws IllegalArgumentException when the row has no view with a profile's id
	 */
	public void Run() throws IllegalArgumentException
	{
		for (BaseViewProfile profile : viewProfiles)
		{
			View view = rowView.findViewById(profile.GetResourceId());
			if (view == null)
			{
				throw new IllegalArgumentException("Row has no view with id " + profile.GetResourceId());
			}
			view.setVisibility(profile.GetVisibility());
			profile.ApplyAttributes(view);
		}
	}
}
