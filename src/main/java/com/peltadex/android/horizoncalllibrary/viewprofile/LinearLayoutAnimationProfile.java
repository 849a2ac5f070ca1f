/*
 * Installs an AnimationDrawable as a view's background and starts it; the two-argument constructor
 * leaves the animation null, so ApplyAttributes then does nothing.
 */
package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;

public class LinearLayoutAnimationProfile extends BaseViewProfile
{
	AnimationDrawable animation;

	public LinearLayoutAnimationProfile(int resourceId, int visibility) throws IllegalArgumentException
	{
		super(resourceId, visibility);
	}

	public LinearLayoutAnimationProfile(int resourceId, int visibility, AnimationDrawable animation) throws IllegalArgumentException
	{
		super(resourceId, visibility);
		this.animation = animation;

	}

	@Override
	public void ApplyAttributes(View view)
	{
		if (animation != null)
		{
			// setBackground exists only from Jelly Bean (API 16), so older devices use
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				view.setBackgroundDrawable(animation);
			else
				view.setBackground(animation);
			// Started after it is attached, so the animation plays on the view's background.
			animation.start();
		}
	}
}
