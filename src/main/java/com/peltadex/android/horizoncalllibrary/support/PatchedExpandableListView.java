package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.peltadex.android.horizoncalllibrary.Session;

/**
 * ExpandableListView that survives the IndexOutOfBoundsException the platform list can throw
 * while drawing when its adapter's data shrinks between a change and the next layout (for example
 * with footer views). The frame is skipped and drawn again on the next layout.
 */
public class PatchedExpandableListView extends ExpandableListView
{
	private static final String logTag = PatchedExpandableListView.class.getName();

	public PatchedExpandableListView(Context context)
	{
		super(context);
	}

	public PatchedExpandableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PatchedExpandableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		try
		{
			super.dispatchDraw(canvas);
		}
		catch (IndexOutOfBoundsException e)
		{
			Session.logMessage(logTag, "Skipped drawing a stale list", e);
		}
	}
}
