package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;

import java.util.HashMap;

public class NewTextMessageNotification extends BaseNotification {

	//Notification ID Scheme is n...nnn
	//Where the leading digits are the type of notification
	//And the following 6 digits are the calling user's id
	private static final int NotifyId = 20;

	public NewTextMessageNotification(Context context, String phoneNumber, String extraData, int notificationCount, HashMap<String, String> additionalData) {
		// Numbers starting with 999 or 00999 get no sender-name prefix. phoneNumber must not be
		// null.
		super(context,
				phoneNumber,
				AppStrings.Text_New_Message,
				(phoneNumber.startsWith("999") || phoneNumber.startsWith("00999") ? "" : Session.GetNameFromPhoneNumber(phoneNumber, false) + ": ") + extraData,
				UserNotification.NewTextMessageNotification,
				notificationCount,
				additionalData);
	}

	@Override
	public int GetNotificationID() {
		// This runs from the base constructor, e.g. "447700123456" gives 20,123,456.
		return GetType(NewTextMessageNotification.NotifyId) + GetNumberId(phoneNumber);
	}
}
