package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;

/**
 * How one view of a list row should look: the view's id, its visibility, and what the subclass
 * sets in ApplyAttributes. ConfigureView applies a list of these to a row.
 */
public abstract class BaseViewProfile
{
	protected final int resourceId;
	protected final int visibility;

	/**
	 * @throws IllegalArgumentException when visibility is not View.VISIBLE, View.INVISIBLE or
	 * View.GONE
	 */
	public BaseViewProfile(int resourceId, int visibility) throws IllegalArgumentException
	{
		if (visibility != View.VISIBLE && visibility != View.INVISIBLE && visibility != View.GONE)
		{
			throw new IllegalArgumentException("Invalid visibility " + visibility);
		}
		this.resourceId = resourceId;
		this.visibility = visibility;
	}

	public int GetResourceId()
	{
		return resourceId;
	}

	public int GetVisibility()
	{
		return visibility;
	}

	public abstract void ApplyAttributes(View view);
}
