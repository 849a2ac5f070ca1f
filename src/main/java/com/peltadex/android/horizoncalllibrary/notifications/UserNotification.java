/*
 * Posts and clears status-bar notifications for ongoing calls, missed calls, voicemail, text, data
 * and advert messages. Each Notify method bumps a per-sender counter, builds a message from it,
 * creates the matching notification object, posts it under that object's id, and records the id in
 * currentNotifications. The clear methods read ids back from that set and split them into a
 * two-digit type prefix and a trailing user part. Missed calls have their own counter map, while
 * voicemail, text, data and advert notifications share newMessagesCount, so the Reset methods
 * decide where the next count starts.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class UserNotification {

	//Action strings for each type of intent we will serve notifications for.
	public static final String OngoingCallNotification = "IOngoingCallNotify";
	public static final String MissedCallNotification = "IMissedCallNotify";
	public static final String NewVoicemailNotification = "INewVoicemailNotify";
	public static final String NewTextMessageNotification = "INewTextMessageNotify";
	public static final String NewPictureMessageNotification = "INewPictureNotify";
	public static final String NewAdvertNotification = "INewAdvertNotify";
	/**
	 * 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	protected static final long dayInMillis = 1000 * 60 * 60 * 24;

	/**
	 * Each of these statics holds only the most recent notification of its kind; every Notify call
	 * overwrites it, and ClearOngiongCallNotification reads this one's id.
	 */
	private static OngoingNotification ongoingCallNotification;

	private static MissedCallNotification missedCallNotification;
	private static NewVoicemailNotification voicemailNotification;
	private static NewTextMessageNotification textMessageNotification;
	private static NewDataMessageNotification pictureMessageNotification;
	private static NewAdvertNotification advertNotification;
	/**
	 * Ids posted through NotifyUser or OngoingNotifyUser; because it is a Set, reposting the same
	 * type and sender keeps a single entry.
	 */
	private static Set<Integer> currentNotifications = new HashSet<Integer>();

	private static HashMap<String, Integer> missedCallCount = new HashMap<String, Integer>();
	/**
	 * Keyed by extension string and shared by four notification kinds, so a voicemail followed by
	 * a text from the same extension yields a count of 2.
	 */
	private static HashMap<String, Integer> newMessagesCount = new HashMap<String, Integer>();

	/**
	 * Posting under an id that is already showing replaces that entry, so repeated events from one
	 * sender update one notification; if the manager is null nothing is posted or recorded.
	 */
	private static void NotifyUser(Context context, BaseNotification userNotification, String destinationExt)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.notify(userNotification.notificationIdNumber, userNotification.notification);

			try
			{
				currentNotifications.add(userNotification.notificationIdNumber);
			}
			catch(Exception x)
			{
				Session.logMessage("Notifications", "Could not add notification to list.", x);
			}
		}
	}

	/**
	 * Same steps as NotifyUser, typed for OngoingNotification.
	 */
	private static void OngoingNotifyUser(Context context, OngoingNotification userNotification, String destinationExt)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.notify(userNotification.notificationIdNumber, userNotification.notification);

			try
			{
				currentNotifications.add(userNotification.notificationIdNumber);
			}
			catch(Exception x)
			{
				Session.logMessage("Notifications", "Could not add notification to list.", x);
			}
		}
	}

	/**
	 * Cancels only the system notification; ids stay in currentNotifications unless the caller
	 * removes them, as the ByType methods do.
	 */
	protected static void ClearNotification(Context context, int notificationID) throws IllegalArgumentException
	{
		if(context == null)
			throw new IllegalArgumentException("Context cannot be null");

		final String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		mNotificationManager.cancel(notificationID);
	}

	public static void ClearNotificationsByType(Context context, int notificationType)
	{
		try
		{
			// Matches are gathered and removed after the loop because removing from a HashSet
			// while iterating it throws ConcurrentModificationException.
			Set<Integer> removables = new HashSet<Integer>();
			for(int currentNotify : currentNotifications)
			{
				String notify = String.valueOf(currentNotify);
				// Takes the first two decimal digits as the type; for example, GetType(20) is
				// 20,000,000, plus sender id 123456 gives 20123456, and "20" is the prefix. This
				// split assumes a two-digit type.
				int top = Integer.parseInt(notify.substring(0, 2));

				if(notificationType == top)
				{
					removables.add(currentNotify);
					UserNotification.ClearNotification(context, currentNotify);
				}
			}

			currentNotifications.removeAll(removables);
		}
		catch(Exception x)
		{
			Session.logMessage("Notifications", "Could not remove notification of type " + notificationType + " from the list.", x);
		}
	}

	public static void ClearNotificationsByTypeAndExtension(Context context, int notificationType, int userID)
	{
		try
		{
			Set<Integer> removables = new HashSet<Integer>();
			for(int currentNotify : currentNotifications)
			{
				String notify = String.valueOf(currentNotify);
				int top = Integer.parseInt(notify.substring(0, 2));
				// The rest is the user part: 20123456 gives 123456, and 20001234 gives "001234",
				// which parses to 1234, the same value GetNumberId returns for a number ending in
				// 001234.
				int bottom = Integer.parseInt(notify.substring(2, notify.length()));

				if(notificationType == top && userID == bottom)
				{
					removables.add(currentNotify);
					UserNotification.ClearNotification(context, currentNotify);
				}

			}

			currentNotifications.removeAll(removables);

		}
		catch(Exception x)
		{
			Session.logMessage("Notifications", "Could not remove notifications of " + notificationType + " for user " + userID, x);
		}
	}

	/**
	 * Cancels only the latest ongoing notification and leaves its id in currentNotifications.
	 */
	public static void ClearOngiongCallNotification(Context context)
	{
		if(context != null && ongoingCallNotification != null)
			ClearNotification(context, ongoingCallNotification.GetNotificationID());
	}

	/**
	 * Returns the stored count plus one and writes it back; an absent key yields 1, and a stored 2
	 * yields 3.
	 */
	public static int GetCount(String username, HashMap<String, Integer> count)
	{
		int length = 1;
		if(count.containsKey(username))
		{
			length = count.get(username);
			length++;
		}

		count.put(username, length);

		return length;
	}

	public static void NotifyOngoingCall(Context context, String destinationExt) {
		if (context != null) {
			String fmt = AppStrings.Text_Ongoing_Call_Notification;
			String message = String.format(fmt, Session.GetNameFromPhoneNumber(destinationExt, false));
			ongoingCallNotification = new OngoingNotification(context, destinationExt, message, AppStrings.Text_Return_To_App, UserNotification.OngoingCallNotification);
			OngoingNotifyUser(context, ongoingCallNotification, destinationExt);
		}
	}

	/**
	 * The extension goes into the intent extras under EXTRA_CONTACT_USEREXT; a third missed call
	 * from one sender reads as "3", then the missed-calls text, then the name.
	 */
	public static void NotifyMissedCall(Context context, String destinationExt)
	{
		HashMap<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("EXTRA_CONTACT_USEREXT", ""+destinationExt);

		int count = GetCount(destinationExt, missedCallCount);
		String message;

		if(count > 1)
		{
			message = count + " " + AppStrings.Text_Missed_Calls_Text + " " + Session.GetNameFromPhoneNumber(destinationExt, false);
		}
		else
		{
			message = AppStrings.Text_Missed_Call_Text + " " + Session.GetNameFromPhoneNumber(destinationExt, false);
		}

		missedCallNotification = new MissedCallNotification(context, destinationExt, count, message, additionalData);
		NotifyUser(context, missedCallNotification, destinationExt);
		MainActivity.UpdateMissedCallsBadge();
	}

	/**
	 * Sums every sender's count; {A:2, B:1} gives 3.
	 */
	public static int GetMissedCallCount()
	{
		int count = 0;
		for(Map.Entry<String, Integer> missedCall : missedCallCount.entrySet())
		{
			count += missedCall.getValue();
		}

		return count;
	}

	public static void NotifyNewVoicemail(Context context, String destinationExt)
	{
		HashMap<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("EXTRA_CONTACT_USEREXT", ""+destinationExt);

		int count = GetCount(destinationExt, newMessagesCount);
		String message;

		if(count > 1)
		{
			message = Session.GetNameFromPhoneNumber("" + destinationExt, false) + ": " + count + " " + AppStrings.Text_New_Messages;
		}
		else
		{
			message = Session.GetNameFromPhoneNumber("" + destinationExt, false) + " " + AppStrings.Text_New_Message_Text;
		}

		voicemailNotification = new NewVoicemailNotification(context, destinationExt, count, message, additionalData);
		NotifyUser(context, voicemailNotification, destinationExt);
	}

	public static void NotifyTextMessage(Context context, String destinationExt, String message)
	{
		// Numeric extensions may be aliases; map them to the real user extension
		try {
			// A non-numeric extension throws here and is kept unchanged; otherwise the mapped
			// extension is used for the counter, the extra and the id, so an alias and its user
			// share one count.
			Long l = Long.parseLong(destinationExt);
			destinationExt = String.valueOf(Session.getAliasMappedToUserExt(l));
		}
		catch (NumberFormatException e) {

		}

		HashMap<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("EXTRA_CONTACT_USEREXT", ""+destinationExt);

		int count = GetCount(destinationExt, newMessagesCount);
		String messageText;

		// From the second message on, the body becomes a count summary; NewTextMessageNotification
		// still prefixes "name: " unless the extension starts with 999 or 00999.
		if(count > 1)
		{
			messageText = count + " " + AppStrings.Text_New_Messages;
		}
		else
		{
			messageText = message;
		}

		textMessageNotification = new NewTextMessageNotification(context, destinationExt, messageText, count, additionalData);
		NotifyUser(context, textMessageNotification, destinationExt);
	}

	public static void NotifyNewDataMessage(Context context, String destinationExt)
	{
		HashMap<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("EXTRA_CONTACT_USEREXT", "" + destinationExt);

		int count = GetCount(destinationExt, newMessagesCount);
		String message;

		if(count > 1)
		{
			// Extensions starting with 999 or 00999 get no name prefix, the same rule
			// NewTextMessageNotification applies.
			message = (String.valueOf(destinationExt).startsWith("999") || String.valueOf(destinationExt).startsWith("00999") ? "" : Session.GetNameFromPhoneNumber(destinationExt, true) + ": ") + count + " " + AppStrings.Text_New_Messages;
		}
		else
		{
			message = (String.valueOf(destinationExt).startsWith("999") || String.valueOf(destinationExt).startsWith("00999") ? "" : Session.GetNameFromPhoneNumber(String.valueOf(destinationExt), true)) + " " + AppStrings.Text_New_Message_Text;
		}

		pictureMessageNotification = new NewDataMessageNotification(context, destinationExt, count, message, additionalData);
		NotifyUser(context, pictureMessageNotification, destinationExt);
	}

	public static void NotifyAdvertMessage(Context context, String destinationExt)
	{
		HashMap<String, String> additionalData = new HashMap<String, String>();
		additionalData.put("EXTRA_CONTACT_USEREXT", ""+destinationExt);

		int count = GetCount(destinationExt, newMessagesCount);
		String message;

		if(count > 1)
		{
			message = (String.valueOf(destinationExt).startsWith("999") || String.valueOf(destinationExt).startsWith("00999") ? "" : Session.GetNameFromPhoneNumber(destinationExt, true) + ": ") + count + " " + AppStrings.Text_New_Advert;
		}
		else
		{
			message = (String.valueOf(destinationExt).startsWith("999") || String.valueOf(destinationExt).startsWith("00999") ? "" : Session.GetNameFromPhoneNumber(String.valueOf(destinationExt), true)) + " " + AppStrings.Text_New_Advert;
		}

		advertNotification = new NewAdvertNotification(context, destinationExt, count, message, additionalData);

		// The gift preference, the badge and the advert pop-up flag are set before posting, so
		// they change even when no NotificationManager is available.
		Preferences.setBoolean(Preference.HasUnseenGifts, true);
		MainActivity.UpdateNewGiftsBadge();

		Session.SetShouldPopUpAdvert();

		NotifyUser(context, advertNotification, destinationExt);
	}

	/**
	 * Clearing the map makes the next missed call from anyone count from 1 again; the badge is
	 * refreshed to match.
	 */
	public static void ResetMissedCalls()
	{
		missedCallCount.clear();
		MainActivity.UpdateMissedCallsBadge();
	}

	public static void ResetMissedCalls(String phoneNumber)
	{
		missedCallCount.remove(phoneNumber);
		MainActivity.UpdateMissedCallsBadge();
	}

	/**
	 * Clears the shared map, resetting voicemail, text, data and advert counts together.
	 */
	public static void ResetNewMessages()
	{
		newMessagesCount.clear();
	}

	public static void ResetNewMessages(String username)
	{
		newMessagesCount.remove(username);
	}
}
