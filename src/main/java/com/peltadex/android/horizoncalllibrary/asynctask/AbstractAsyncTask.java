package com.peltadex.android.horizoncalllibrary.asynctask;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks. Execute runs the task on the shared thread pool, so long
 * running tasks (registration, calls, playback) do not hold up each other.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	@SafeVarargs
	public final void Execute(Params... params)
	{
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
