/*
 * Sets the stored drawable resource as the view's background, not its image content; without an
 * icon argument the id is 0 and the background is cleared.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

public class ImageViewProfile extends BaseViewProfile
{

	protected int icon;

	public ImageViewProfile(int resourceId, int visibility) throws IllegalArgumentException
	{
		super(resourceId, visibility);
	}

	public ImageViewProfile(int resourceId, int visibility, int icon) throws IllegalArgumentException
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
