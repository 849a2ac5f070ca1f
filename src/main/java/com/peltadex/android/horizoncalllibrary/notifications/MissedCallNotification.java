package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import java.util.HashMap;

/**
 * A missed call from one number; RecentsFragment clears type 10 when the calls are seen.
 */
public class MissedCallNotification extends BaseNotification {

	//Notification ID Scheme is n...nnn
	//Where the leading digits are the type of notification
	//And the following 6 digits are the calling user's id
	private static final int NotifyId = 10;

	public MissedCallNotification(Context context, String phoneNumber, int notificationCount, String message, HashMap<String, String> additionalData) {
		super(context,
				phoneNumber,
				AppStrings.Text_Missed_Call,
				message,
				UserNotification.MissedCallNotification,
				notificationCount,
				additionalData);
	}

	@Override
	public int GetNotificationID() {
		return GetType(MissedCallNotification.NotifyId) + GetNumberId(phoneNumber);
	}
}
