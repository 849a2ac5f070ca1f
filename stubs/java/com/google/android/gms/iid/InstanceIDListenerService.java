// Stand-in for com.google.android.gms.iid.InstanceIDListenerService from Google Play services,
// which no registry serves. Without Google's servers nothing refreshes tokens by itself: starting
// the service with action com.google.android.gms.iid.InstanceID is the token-refresh signal.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that calls onTokenRefresh when it receives the token-refresh signal.
 */
public abstract class InstanceIDListenerService extends Service
{
	public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction()))
		{
			onTokenRefresh();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * The tokens of this instance must be fetched again and passed on to the app's server.
	 */
	public abstract void onTokenRefresh();
}
