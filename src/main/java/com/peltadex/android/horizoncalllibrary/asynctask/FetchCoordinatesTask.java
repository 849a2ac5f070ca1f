/*
 * Picks the GPS provider, or the network provider when GPS is off, asks it for updates on the main
 * looper and blocks the background thread on a one-count latch until the first position arrives,
 * Cancel is called, or 30 seconds pass. Without a fresh position it falls back to the provider's
 * last known location. The listener and the worker share the latch and the volatile fix field, and
 * Cancel runs in finally so the updates are removed on every return path.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds the device's location. Result: 1 when a position was found (latitude, longitude, zoom and
 * Label are then set and the position is stored in the GPS preferences), -1 when no location
 * provider is switched on, 0 when no position could be had in time.
 */
public class FetchCoordinatesTask extends AbstractWeakReferenceAsyncTask<Void, Void, Integer>
{
	private static final String logTag = FetchCoordinatesTask.class.getName();

	/** How long to wait for a fresh fix before giving up. */
	protected static final long FixTimeoutMillis = 30000;
	protected static final int DefaultZoom = 15;

	protected double latitude;
	protected double longitude;
	protected int zoom = DefaultZoom;
	protected String Label = AppStrings.Text_My_Location;

	protected LocationManager locationManager;
	/**
	 * Count of one: the first onLocationChanged or any Cancel opens it; further countDown calls on
	 * a latch already at zero do nothing, so Cancel can run more than once.
	 */
	protected final CountDownLatch fixLatch = new CountDownLatch(1);
	/**
	 * Written by the listener on the main thread and read by the background thread after the latch
	 * opens, hence volatile.
	 */
	protected volatile Location fix;

	protected final LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			fix = location;
			fixLatch.countDown();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	public FetchCoordinatesTask(Activity activity)
	{
		super(activity, false);
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	@SuppressLint("MissingPermission")
	@Override
	protected Integer doInBackground(Void... params)
	{
		try
		{
			if (locationManager == null)
			{
				return 0;
			}
			String provider = null;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				provider = LocationManager.GPS_PROVIDER;
			}
			else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				provider = LocationManager.NETWORK_PROVIDER;
			}
			if (provider == null)
			{
				return -1;
			}

			// Zero time and distance limits ask for updates as often as the provider gives them;
			// the main looper is passed because the AsyncTask worker thread has no looper of its
			// own and blocks in await right after.
			locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
			// await returns true whenever the latch opens, so a Cancel from another thread also
			// lands here with fix still null and the last known location is used instead; false
			// means the 30000 ms passed with no update.
			Location location = fixLatch.await(FixTimeoutMillis, TimeUnit.MILLISECONDS) ? fix : null;
			if (location == null)
			{
				location = locationManager.getLastKnownLocation(provider);
			}
			if (location == null)
			{
				return 0;
			}

			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// Stored as floats, so the preferences hold less precise coordinates than the latitude
			// and longitude fields, which keep the double values.
			Preferences.setFloat(Preference.GPSLatitude, (float) latitude);
			Preferences.setFloat(Preference.GPSLongitude, (float) longitude);
			Preferences.setFloat(Preference.GPSAccuracy, location.getAccuracy());
			Preferences.setFloat(Preference.GPSAltitude, (float) location.getAltitude());
			Preferences.setFloat(Preference.GPSBearing, location.getBearing());
			Preferences.setFloat(Preference.GPSSpeed, location.getSpeed());
			return 1;
		}
		catch (SecurityException ex)
		{
			Session.logMessage(logTag, "No permission to read the location", ex);
			return 0;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Could not fetch the location", ex);
			return 0;
		}
		finally
		{
			Cancel();
		}
	}

	/**
	 * Stops listening for location updates and lets a waiting fetch end at once.
	 */
	public void Cancel()
	{
		if (locationManager != null)
		{
			locationManager.removeUpdates(locationListener);
		}
		fixLatch.countDown();
	}
}
