package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Profile for a ProgressBar: sets its progress. The two-argument constructor leaves progress at
 * 0, which resets the bar.
 */
public class ProgressBarProfile extends BaseViewProfile
{
	protected int progress;

	public ProgressBarProfile(int resourceId, int visibility) throws IllegalArgumentException
	{
		super(resourceId, visibility);
	}

	public ProgressBarProfile(int resourceId, int visibility, int progress) throws IllegalArgumentException
	{
		super(resourceId, visibility);
		this.progress = progress;
	}

	@Override
	public void ApplyAttributes(View view)
	{
		((ProgressBar)view).setProgress(progress);
	}
}
