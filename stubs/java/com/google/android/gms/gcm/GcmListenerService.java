// Stand-in for com.google.android.gms.gcm.GcmListenerService from Google Play services (GCM),
// which no registry serves. There is no Google push server here: a push is delivered by starting
// the service with action com.google.android.c2dm.intent.RECEIVE and the message as extras
// ("from" = sender, every other extra is the data bundle, e.g. a "notification" Bundle).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that hands each received push to onMessageReceived on a worker thread, one at a time,
 * and stops itself when the last one is handled.
 */
public abstract class GcmListenerService extends Service
{
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_FROM = "from";

	private ExecutorService executor;

	@Override
	public void onCreate()
	{
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction()))
		{
			final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			final String from = data.getString(EXTRA_FROM);
			data.remove(EXTRA_FROM);
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						onMessageReceived(from, data);
					}
					finally
					{
						stopSelf(startId);
					}
				}
			});
		}
		else
		{
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		executor.shutdown();
		super.onDestroy();
	}

	/**
	 * @param from sender of the push
	 * @param data the message's key/value pairs
	 */
	public abstract void onMessageReceived(String from, Bundle data);
}
