package com.peltadex.android.horizoncalllibrary.viewprofile;

import android.view.View;
import android.widget.TextView;

/**
 * Profile for a TextView: sets its text. Without a text the current text is kept.
 */
public class TextViewProfile extends BaseViewProfile
{
	protected String text;

	public TextViewProfile(int resourceId, int visibility) throws IllegalArgumentException
	{
		super(resourceId, visibility);
	}

	public TextViewProfile(int resourceId, int visibility, String text) throws IllegalArgumentException
	{
		super(resourceId, visibility);
		this.text = text;
	}

	@Override
	public void ApplyAttributes(View view)
	{
		if (text != null)
		{
			((TextView)view).setText(text);
		}
	}
}
