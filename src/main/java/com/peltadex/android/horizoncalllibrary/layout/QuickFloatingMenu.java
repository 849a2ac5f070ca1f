package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Floating menu of quick actions (message, voice message, video, picture) in the given container.
 * Its buttons are built once per container and found again by tag when the menu is created
 * anew, so listeners set earlier stay on them.
 */
public class QuickFloatingMenu
{
	protected static final String TAG_MESSAGE = "quickMessage";
	protected static final String TAG_VOICEMAIL = "quickVoicemail";
	protected static final String TAG_VIDEO = "quickVideo";
	protected static final String TAG_CAMERA = "quickCamera";

	protected final Activity activity;
	protected final LinearLayout linearLayoutMenu;
	protected Button buttonOptionQuickMessage;
	protected Button buttonOptionQuickVoicemail;
	protected Button buttonOptionQuickVideo;
	protected Button buttonOptionQuickCamera;

	/**
	 * linearLayoutMenu may be null; the container is then looked up in view by
	 * R.id.linearLayoutQuickFloatingMenu.
	 */
	public QuickFloatingMenu(Activity activity, View view, LinearLayout linearLayoutMenu)
	{
		this.activity = activity;
		this.linearLayoutMenu = (linearLayoutMenu != null) ? linearLayoutMenu
				: (LinearLayout)view.findViewById(R.id.linearLayoutQuickFloatingMenu);

		buttonOptionQuickMessage = GetOrAddButton(TAG_MESSAGE, R.string.Text_Message);
		buttonOptionQuickVoicemail = GetOrAddButton(TAG_VOICEMAIL, R.string.Text_Voicemail);
		buttonOptionQuickVideo = GetOrAddButton(TAG_VIDEO, R.string.Text_Video);
		buttonOptionQuickCamera = GetOrAddButton(TAG_CAMERA, R.string.Text_Take_Picture);
	}

	protected Button GetOrAddButton(String tag, int textId)
	{
		Button button = (Button)linearLayoutMenu.findViewWithTag(tag);
		if (button == null)
		{
			button = new Button(activity);
			button.setTag(tag);
			button.setText(activity.getString(textId));
			linearLayoutMenu.addView(button, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return button;
	}

	/**
	 * Shows the chosen quick actions and hides the others; the menu itself is shown when any is.
	 */
	public void ConfigureMenu(boolean showMessage, boolean showVoicemail, boolean showVideo, boolean showCamera)
	{
		buttonOptionQuickMessage.setVisibility(showMessage ? View.VISIBLE : View.GONE);
		buttonOptionQuickVoicemail.setVisibility(showVoicemail ? View.VISIBLE : View.GONE);
		buttonOptionQuickVideo.setVisibility(showVideo ? View.VISIBLE : View.GONE);
		buttonOptionQuickCamera.setVisibility(showCamera ? View.VISIBLE : View.GONE);
		boolean any = showMessage || showVoicemail || showVideo || showCamera;
		linearLayoutMenu.setVisibility(any ? View.VISIBLE : View.GONE);
	}

	public Button getButtonOptionQuickMessage()
	{
		return buttonOptionQuickMessage;
	}

	public Button getButtonOptionQuickVoicemail()
	{
		return buttonOptionQuickVoicemail;
	}

	public Button getButtonOptionQuickVideo()
	{
		return buttonOptionQuickVideo;
	}

	public Button getButtonOptionQuickCamera()
	{
		return buttonOptionQuickCamera;
	}
}
