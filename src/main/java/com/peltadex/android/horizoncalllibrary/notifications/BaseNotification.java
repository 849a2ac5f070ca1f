package com.peltadex.android.horizoncalllibrary.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds one platform notification at construction time; each subclass supplies its ID through
 * GetNotificationID.
 */
@SuppressWarnings("unused")
public abstract class BaseNotification {

	//Curently using a 6 digit id scheme.
	protected String notifyMessage;
	protected String phoneNumber;
	protected String tickerText;
	protected Intent intent;
	protected Notification notification;

	protected String action;
	protected int notificationIdNumber;

	protected static final int LedARGB = Color.GREEN;	//ARGB value of LED display
	protected static final int LedOnMS = 300;			//LED On time in ms.
	protected static final int LedOffMS = 1000;			//LED Off time in ms.
	protected static final long[] VibratePattern = {0, 400, 400, 200, 200, 200, 200}; //Vibrate pattern start delay, on time delay, off time delay repeat for notification duration.
	protected static final int IdLength = 6; //Length of substring used to id notification by user.

	@SuppressLint("NewApi")
	public BaseNotification(Context context, String destinationExt, String ticker, String message, String action, int notificationCount, HashMap<String, String> additionalData) {
		this.notifyMessage = message;
		this.phoneNumber = destinationExt;
		this.action = action;
		// This calls the subclass override before the subclass constructor body runs, so an ID
		// rule may read only fields assigned above it, such as phoneNumber.
		this.notificationIdNumber = GetNotificationID();
		String className = Session.MainClassName;

		Notification.Builder builder = new Notification.Builder(context);

		intent = new Intent("intent.my.action");
		intent.setComponent(new ComponentName(Session.PackageName, className));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Null or empty extras are allowed; each entry is copied into the intent as a string
		// extra.
		if(null != additionalData && additionalData.size() > 0)
		{
			for(Map.Entry<String, String> data : additionalData.entrySet())
			{
				String name = data.getKey();
				String val = data.getValue();

				intent.putExtra(name, val);
			}
		}

		// This replaces the placeholder action set above with the caller's action, one of the
		// UserNotification type constants.
		intent.setAction(action);

		// Every notification uses its own ID as the request code. With FLAG_CANCEL_CURRENT, a new
		// notification with the same ID whose intent has the same action and component cancels
		// the earlier PendingIntent and replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationIdNumber, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		int statusIconResId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_statusbar_lollipop : R.drawable.icon_statusbar;

		builder.setContentIntent(contentIntent)
				.setContentTitle(Session.AppName)
				.setContentText(message)
				.setAutoCancel(false)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setVibrate(VibratePattern)
				.setLights(LedARGB, LedOnMS, LedOffMS)
				.setNumber(notificationCount)
				.setSmallIcon(statusIconResId)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app))
				.setTicker(ticker)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		notification = builder.build();
	}

	/**
	 * This leaves notification null and the ID at 0, so GetNotification returns null.
	 */
	public BaseNotification() {
	}

	public Notification GetNotification()
	{
		return notification;
	}

	public String GetAction()
	{
		return action;
	}

	public String GetTickerText()
	{
		return tickerText;
	}

	public abstract int GetNotificationID();

	//Notification ID Scheme is n...nnn
	//Where the leading digits are the type of notification
	//And the following 6 digits are the calling user's id
	public static int GetType(int type)
	{
		// Shifts the type past the six user digits, e.g. type 20 gives 20,000,000. The int range
		// limits the type to 2147.
		double fact = Math.pow(10, IdLength);
		return (int)fact * type;
	}

	/**
	 * Returns the last six characters as an int, e.g. "447700123456" gives 123456 and "0012" gives
	 * 12. Email addresses and non-numeric input give 0; a null number throws.
	 */
	public static int GetNumberId(String PhoneNumber) throws IllegalArgumentException
	{
		try{
			if(PhoneNumber == null)
				throw new IllegalArgumentException("Phone Number cannot be null");

			if(ViewContactActivity.isAnEmailAddress(PhoneNumber)){
				return 0;
			}else{
				int start = PhoneNumber.length() - IdLength;

				if(start < 0)
					start = 0;

				return Integer.parseInt(PhoneNumber.substring(start, PhoneNumber.length()));
			}
		}catch(NumberFormatException nfe){
			Session.logMessage("BaseNotification", "Not an integer", nfe);
		}

		return 0;
	}
}
