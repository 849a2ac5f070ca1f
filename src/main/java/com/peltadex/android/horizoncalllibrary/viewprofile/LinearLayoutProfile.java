/*
 * Applies the stored drawable resource id as a layout's background; the two-argument constructor
 * leaves icon at 0, which clears any background.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

public class LinearLayoutProfile extends BaseViewProfile
{
	protected int icon;

	public LinearLayoutProfile(int resourceId, int visibility) throws IllegalArgumentException
	{
		super(resourceId, visibility);
	}

	public LinearLayoutProfile(int resourceId, int visibility, int icon) throws IllegalArgumentException
	{
		super(resourceId, visibility);
		this.icon = icon;
	}

	@Override
	public void ApplyAttributes(View view)
	{
		view.setBackgroundResource(icon);

	}
}
