/*
 * Keeps a delete icon in the right compound-drawable slot in step with the field's text and
 * enabled state, and clears the text when a touch is released over that slot. Init loads the icon
 * once and hooks a text watcher. UpdateDeleteIcon runs after every text change and every enable
 * change, and keeps the other three drawables. The touch handler finds the icon by reading the
 * right slot.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * EditText that shows a delete icon at its right end while it is enabled and holds text. A tap on
 * the icon clears the text.
 */
public class EditTextWithDelete extends EditText
{
	protected Drawable deleteIcon;

	public EditTextWithDelete(Context context)
	{
		super(context);
		Init();
	}

	public EditTextWithDelete(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public EditTextWithDelete(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	protected void Init()
	{
		deleteIcon = getContext().getResources().getDrawable(R.drawable.delete);
		// setCompoundDrawables draws with the drawable's own bounds, so without this the icon
		// would have no size and the hit test below would measure a width of 0.
		deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());

		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				UpdateDeleteIcon();
			}
		});
		UpdateDeleteIcon();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		UpdateDeleteIcon();
	}

	protected void UpdateDeleteIcon()
	{
		// Returns early while the icon has not been loaded, because setEnabled can reach here
		// before Init has run.
		if (deleteIcon == null)
		{
			return;
		}
		Drawable[] drawables = getCompoundDrawables();
		boolean show = isEnabled() && getText().length() > 0;
		setCompoundDrawables(drawables[0], drawables[1], show ? deleteIcon : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Drawable right = getCompoundDrawables()[2];
		if (right != null && event.getAction() == MotionEvent.ACTION_UP)
		{
			Rect bounds = right.getBounds();
			// The hit area runs from the icon's left edge to the view's right edge. For example, a
			// width of 400, right padding of 16 and an icon 48 wide give iconLeft 336, so a
			// release at x 336 or more clears the text.
			int iconLeft = getWidth() - getPaddingRight() - bounds.width();
			if (event.getX() >= iconLeft)
			{
				// Clearing fires afterTextChanged, which hides the icon again. Only the release is
				// consumed, so the earlier down and move events have already gone to the
				// superclass.
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
