package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the coach-mark tutorial: its text gets a dark shadow so it stays readable over the
 * dimmed screen behind the coach marks.
 */
public class TextViewTutorial extends TextView
{
	public TextViewTutorial(Context context)
	{
		super(context);
		Init();
	}

	public TextViewTutorial(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public TextViewTutorial(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	protected void Init()
	{
		setShadowLayer(4f, 2f, 2f, Color.BLACK);
	}
}
