package com.peltadex.android.horizoncalllibrary.layout;

import android.view.View;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

/**
 * Applies the user's data-message permissions from the node to the quick actions.
 */
public class MessagingMenuHelper
{
	/**
	 * Each quick action is shown only when the node allows its message type (text, voicemail,
	 * video, picture), and can be pressed only when enabled is true.
	 */
	public static void EnactQuickPermissions(View view, QuickFloatingMenu floatingMenu, boolean enabled)
	{
		Apply(floatingMenu.getButtonOptionQuickMessage(), DataMessageSegmentType.Text.getProtocolValue(), enabled);
		Apply(floatingMenu.getButtonOptionQuickVoicemail(), DataMessageSegmentType.VoiceMail.getProtocolValue(), enabled);
		Apply(floatingMenu.getButtonOptionQuickVideo(), DataMessageSegmentType.Mp4.getProtocolValue(), enabled);
		Apply(floatingMenu.getButtonOptionQuickCamera(), DataMessageSegmentType.Jpeg.getProtocolValue(), enabled);
	}

	protected static void Apply(Button button, byte segmentType, boolean enabled)
	{
		if (!ServerHub.userInfo.HasDataSegmentPermission(segmentType))
		{
			button.setVisibility(View.GONE);
		}
		button.setEnabled(enabled);
	}
}
