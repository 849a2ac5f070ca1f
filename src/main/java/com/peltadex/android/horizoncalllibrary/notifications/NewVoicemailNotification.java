package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import java.util.HashMap;

/**
 * A new voicemail from one number.
 */
public class NewVoicemailNotification extends BaseNotification {

	//Notification ID Scheme is n...nnn
	//Where the leading digits are the type of notification
	//And the following 6 digits are the calling user's id
	private static final int NotifyId = 30;

	public NewVoicemailNotification(Context context, String phoneNumber, int notificationCount, String message, HashMap<String, String> additionalData) {
		super(context,
				phoneNumber,
				AppStrings.Text_Voicemail,
				message,
				UserNotification.NewVoicemailNotification,
				notificationCount,
				additionalData);
	}

	@Override
	public int GetNotificationID() {
		return GetType(NewVoicemailNotification.NotifyId) + GetNumberId(phoneNumber);
	}
}
