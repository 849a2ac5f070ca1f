package com.peltadex.android.horizoncalllibrary.asynctask;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;

/**
 * Asks the node which of the given user exts are registered right now. The result lists the
 * registered exts, or is null when offline or when the node did not answer OK.
 */
public class CheckIfRegisteredTask_v2 extends AbstractAsyncTask<Void, Void, long[]>
{
	private static final String logTag = CheckIfRegisteredTask_v2.class.getName();

	protected final Long[] contactNumbers;

	public CheckIfRegisteredTask_v2(Long... contactNumbers)
	{
		this.contactNumbers = contactNumbers;
	}

	@Override
	protected long[] doInBackground(Void... params)
	{
		if (contactNumbers == null || contactNumbers.length == 0 || !Session.IsOnline())
		{
			return null;
		}
		try
		{
			return ServerHub_v2.V2_CheckIfRegistered(contactNumbers);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "CheckIfRegistered failed", ex);
			return null;
		}
	}
}
