package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import java.util.HashMap;

/**
 * A new sponsored advert (gift).
 */
public class NewAdvertNotification extends BaseNotification {

	//Notification ID Scheme is n...nnn
	//Where the leading digits are the type of notification
	//And the following 6 digits are the calling user's id
	private static final int NotifyId = 50;

	public NewAdvertNotification(Context context, String phoneNumber, int notificationCount, String message, HashMap<String, String> additionalData) {
		super(context,
				phoneNumber,
				AppStrings.Text_New_Advert,
				message,
				UserNotification.NewAdvertNotification,
				notificationCount,
				additionalData);
	}

	@Override
	public int GetNotificationID() {
		return GetType(NewAdvertNotification.NotifyId) + GetNumberId(phoneNumber);
	}
}
