package com.peltadex.android.horizoncalllibrary;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.layout.MoreActivity;

/**
 * Background service that keeps the app registered with its node. It owns the one
 * RegistrationThread_v2, follows network changes (telling the registration thread and, during a
 * call, asking the call to rejoin), and runs the location trackers whose fixes fill the GPS
 * settings sent to the node. Screens bind to it through LocalBinder.
 */
public class CallManager extends Service
{
	private static final String logTag = CallManager.class.getName();

	/**
	 * Milliseconds and metres between location fixes while tracking.
	 */
	private static final long TrackerInterval = 60000;
	private static final float TrackerDistance = 50;

	/**
	 * Provider codes stored in Preference.GPSProvider and sent to the node: 0 none or other, 1 GPS,
	 * 2 network.
	 */
	private static final int ProviderOther = 0;
	private static final int ProviderGPS = 1;
	private static final int ProviderNetwork = 2;

	/**
	 * The running registration thread, or null while the service is not running.
	 */
	public static RegistrationThread_v2 registrationThread = null;

	/**
	 * System time in ms of the last node traffic (message, ack, upload, call) and of the last
	 * registration attempt.
	 */
	private static volatile long lastActive = 0;
	private static volatile long reregisterTimestamp = 0;

	private static final Object trackerLock = new Object();
	private static LocationListener trackerListener = null;

	private final IBinder binder = new LocalBinder();
	private BroadcastReceiver networkReceiver;
	private Handler handler;

	public class LocalBinder extends Binder
	{
		public CallManager getService()
		{
			return CallManager.this;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		handler = new Handler(Looper.getMainLooper());

		if (registrationThread == null)
		{
			registrationThread = new RegistrationThread_v2();
			registrationThread.Execute();
		}

		networkReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				NetworkChanged(isInitialStickyBroadcast());
			}
		};
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		if (Preferences.getBoolean(Preference.EnableTracking))
		{
			RegisterTrackers();
		}

		Session.logMessage(logTag, "CallManager created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		if (networkReceiver != null)
		{
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}

		StopTrackers();

		if (registrationThread != null)
		{
			registrationThread.Shutdown();
			registrationThread = null;
		}

		Session.logMessage(logTag, "CallManager destroyed");
		super.onDestroy();
	}

	/**
	 * The sticky broadcast delivered on registering only reports the current state. A real change
	 * makes the registration thread reconnect and, during a call that may rejoin, asks the call to
	 * rejoin after Preference.RejoinPause seconds.
	 */
	protected void NetworkChanged(boolean initialState)
	{
		boolean online = Session.IsOnline();
		Session.logMessage(logTag, "Network changed, online: " + online);

		if (registrationThread != null)
		{
			registrationThread.SetNetworkAvailable(online);
			if (online && !initialState)
			{
				registrationThread.SetShouldReconnect(true);
			}
		}

		if (online && !initialState && Session.IsCallInProgress()
				&& Preferences.getBoolean(Preference.AllowCallRejoining)
				&& !IpPhone_v2.getRejoinInProgress())
		{
			IpPhone_v2.setRejoinInProgress(true);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					IpPhone_v2.triggerRejoin();
				}
			}, Preferences.getInt(Preference.RejoinPause) * 1000L);
		}
	}

	public static void UpdateLastActive()
	{
		lastActive = System.currentTimeMillis();
	}

	public static void SetReregisterTimestamp()
	{
		reregisterTimestamp = System.currentTimeMillis();
	}

	/**
	 * Turns tracking on: the choice is kept in Preference.EnableTracking and every enabled
	 * provider (GPS, network) reports fixes on the main thread.
	 */
	public static void RegisterTrackers()
	{
		Preferences.setBoolean(Preference.EnableTracking, true);

		LocationManager locationManager = (LocationManager) Session.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
		{
			return;
		}

		synchronized (trackerLock)
		{
			if (trackerListener != null)
			{
				locationManager.removeUpdates(trackerListener);
			}
			trackerListener = new TrackerListener();

			String[] providers = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
			for (String provider : providers)
			{
				try
				{
					if (locationManager.isProviderEnabled(provider))
					{
						locationManager.requestLocationUpdates(provider, TrackerInterval, TrackerDistance,
								trackerListener, Looper.getMainLooper());
					}
				}
				catch (SecurityException | IllegalArgumentException ex)
				{
					Session.logMessage(logTag, "Unable to track provider " + provider, ex);
				}
			}
		}
	}

	/**
	 * Turns tracking off and keeps that choice in Preference.EnableTracking.
	 */
	public static void UnregisterTrackers()
	{
		Preferences.setBoolean(Preference.EnableTracking, false);
		StopTrackers();
	}

	private static void StopTrackers()
	{
		synchronized (trackerLock)
		{
			if (trackerListener != null)
			{
				LocationManager locationManager = (LocationManager) Session.getContext().getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null)
				{
					locationManager.removeUpdates(trackerListener);
				}
				trackerListener = null;
			}
		}
	}

	/**
	 * Stores each fix in the GPS settings that ServerHub sends to the node and refreshes the
	 * coordinates shown on the More screen.
	 */
	private static class TrackerListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			int provider = ProviderOther;
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
			{
				provider = ProviderGPS;
			}
			else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
			{
				provider = ProviderNetwork;
			}

			Preferences.setInt(Preference.GPSProvider, provider);
			Preferences.setFloat(Preference.GPSLatitude, (float) location.getLatitude());
			Preferences.setFloat(Preference.GPSLongitude, (float) location.getLongitude());
			Preferences.setFloat(Preference.GPSAccuracy, location.getAccuracy());
			Preferences.setFloat(Preference.GPSBearing, location.getBearing());
			Preferences.setFloat(Preference.GPSSpeed, location.getSpeed());
			Preferences.setFloat(Preference.GPSAltitude, (float) location.getAltitude());

			MoreActivity.UpdateScreenFromThread();
		}
	}
}
