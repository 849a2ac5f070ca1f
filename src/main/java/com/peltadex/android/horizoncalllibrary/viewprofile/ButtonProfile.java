/*
 * Gives a view the stored drawable resource as its background; with the two-argument constructor
 * icon stays 0, which removes the background.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

public class ButtonProfile extends BaseViewProfile
{
	protected int icon;

	public ButtonProfile(int resourceId, int visibility) throws IllegalArgumentException
	{
		super(resourceId, visibility);
	}

	public ButtonProfile(int resourceId, int visibility, int icon) throws IllegalArgumentException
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
