package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Background task that holds its activity weakly, so a running task does not keep a closed screen
 * alive.
 */
public abstract class AbstractWeakReferenceAsyncTask<Params, Progress, Result> extends AbstractAsyncTask<Params, Progress, Result>
{
	protected final WeakReference<Activity> weakActivity;
	protected final boolean cancelWhenActivityGone;

	/**
	 * @param cancelWhenActivityGone when true the task is cancelled before it starts if the activity
	 *            has already gone or is finishing.
	 */
	public AbstractWeakReferenceAsyncTask(Activity activity, boolean cancelWhenActivityGone)
	{
		this.weakActivity = new WeakReference<Activity>(activity);
		this.cancelWhenActivityGone = cancelWhenActivityGone;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (cancelWhenActivityGone && (ActivityIsNull() || GetActivity().isFinishing()))
		{
			cancel(false);
		}
	}

	public Activity GetActivity()
	{
		return weakActivity.get();
	}

	public boolean ActivityIsNull()
	{
		return weakActivity.get() == null;
	}

	public boolean ActivityNotNull()
	{
		return weakActivity.get() != null;
	}
}
