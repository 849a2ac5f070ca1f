package com.peltadex.android.horizoncalllibrary.notifications;

import android.app.Notification;
import android.content.Context;

/**
 * The notification shown while a call goes on outside the call screen. It stays until the call
 * ends and UserNotification.ClearOngiongCallNotification removes it.
 */
public class OngoingNotification extends BaseNotification {

	//Notification ID Scheme is n...nnn
	//Where the leading digits are the type of notification
	//And the following 6 digits are the calling user's id
	private static final int NotifyId = 60;

	public OngoingNotification(Context context, String phoneNumber, String message, String ticker, String action) {
		super(context, phoneNumber, ticker, message, action, 0, null);

		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
	}

	@Override
	public int GetNotificationID() {
		return GetType(OngoingNotification.NotifyId) + GetNumberId(phoneNumber);
	}
}
