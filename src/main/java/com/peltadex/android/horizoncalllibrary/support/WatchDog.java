package com.peltadex.android.horizoncalllibrary.support;

import android.os.SystemClock;

/**
 * Times a silence. The first Update starts the clock, later ones leave it running; IsTimedOut
 * reports whether the timeout has passed since then, and Stop clears it for the next silence.
 */
public class WatchDog
{
	protected final long timeout;
	protected long startTime;
	protected boolean started;

	/**
	 * @param timeout milliseconds of silence before IsTimedOut turns true
	 */
	public WatchDog(long timeout)
	{
		this.timeout = timeout;
		this.started = false;
	}

	public synchronized void Update()
	{
		if (!started)
		{
			startTime = SystemClock.elapsedRealtime();
			started = true;
		}
	}

	public synchronized boolean IsStarted()
	{
		return started;
	}

	public synchronized boolean IsTimedOut()
	{
		return started && SystemClock.elapsedRealtime() - startTime >= timeout;
	}

	public synchronized void Stop()
	{
		started = false;
	}
}
