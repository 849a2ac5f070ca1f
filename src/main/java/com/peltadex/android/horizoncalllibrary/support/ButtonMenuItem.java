package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.widget.Button;

/**
 * A button showing one option of a pop-up menu (AlertDialogMenu).
 */
public class ButtonMenuItem extends Button
{
	public ButtonMenuItem(Context context, String text)
	{
		super(context);
		setText(text);
	}
}
