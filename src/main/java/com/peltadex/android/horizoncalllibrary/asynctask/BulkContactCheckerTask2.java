package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.ContactsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds out which of the phone's contacts are app users: every contact number is turned into a
 * user ext and the node is asked, in batches, which of them are registered. Registered numbers go
 * into Horizon_Users and their contacts are flagged IsAppUser. The result is the number of app
 * users found, or -1 when the check could not be made.
 */
public class BulkContactCheckerTask2 extends AbstractWeakReferenceAsyncTask<String, Void, Integer>
{
	private static final String logTag = BulkContactCheckerTask2.class.getName();

	/** Exts asked per CheckIfRegistered request. */
	protected static final int BatchSize = 50;
	/** A number with fewer digits than this is not a complete number a user can register with. */
	protected static final int MinApplicableDigits = 7;

	protected final boolean notifyUser;
	protected final boolean allowOnlyApplicableNumbers;
	protected int result = -1;

	public BulkContactCheckerTask2(Activity activity, boolean notifyUser, boolean allowOnlyApplicableNumbers)
	{
		super(activity, false);
		this.notifyUser = notifyUser;
		this.allowOnlyApplicableNumbers = allowOnlyApplicableNumbers;
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		if (!Session.IsOnline())
		{
			return -1;
		}
		Map<Long, List<String>> numbersByExt = ReadContactNumbers();
		if (numbersByExt == null)
		{
			return -1;
		}

		List<Long> exts = new ArrayList<Long>(numbersByExt.keySet());
		int found = 0;
		for (int start = 0; start < exts.size(); start += BatchSize)
		{
			List<Long> batch = exts.subList(start, Math.min(start + BatchSize, exts.size()));
			long[] registered = ServerHub_v2.V2_CheckIfRegistered(batch.toArray(new Long[batch.size()]));
			if (registered == null)
			{
				// null means the node did not answer OK
				return -1;
			}
			for (long ext : registered)
			{
				List<String> numbers = numbersByExt.get(ext);
				if (numbers == null)
				{
					continue;
				}
				for (String number : numbers)
				{
					Session.AddNumberToAppUsers(number);
				}
				found++;
			}
		}
		return found;
	}

	/**
	 * Reads every phone number of the address book, keyed by the user ext it dials.
	 */
	protected Map<Long, List<String>> ReadContactNumbers()
	{
		Activity activity = GetActivity();
		Cursor phones = null;
		try
		{
			android.content.ContentResolver resolver = activity != null ? activity.getContentResolver() : Session.getContext().getContentResolver();
			phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			Map<Long, List<String>> numbersByExt = new LinkedHashMap<Long, List<String>>();
			while (phones != null && phones.moveToNext())
			{
				String number = phones.getString(0);
				Long ext = ToUserExt(number);
				if (ext == null)
				{
					continue;
				}
				List<String> numbers = numbersByExt.get(ext);
				if (numbers == null)
				{
					numbers = new ArrayList<String>();
					numbersByExt.put(ext, numbers);
				}
				numbers.add(number);
			}
			return numbersByExt;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Could not read the contact numbers", ex);
			return null;
		}
		finally
		{
			if (phones != null && !phones.isClosed())
			{
				phones.close();
			}
		}
	}

	/**
	 * The user ext a contact number dials, or null when it does not give one (or, with
	 * allowOnlyApplicableNumbers, when it is too short to be a complete number).
	 */
	protected Long ToUserExt(String number)
	{
		try
		{
			if (number == null)
			{
				return null;
			}
			String dialled = ServerHub.callDetails.ApplyDiallingRules(Session.ReplaceInvalidDigits(number));
			String digits = Session.RemoveLeadingZeroes(Session.RemoveInvalidLongDigits(dialled));
			if (digits.length() == 0 || !digits.matches("[0-9]+"))
			{
				return null;
			}
			if (allowOnlyApplicableNumbers && digits.length() < MinApplicableDigits)
			{
				return null;
			}
			long ext = Long.parseLong(digits);
			return ext > 0 ? ext : null;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		this.result = result == null ? -1 : result;
		OnResult();
	}

	/**
	 * Called on the UI thread once the check is over. Refreshes the contacts list and, when asked
	 * to, tells the user the outcome.
	 */
	protected void OnResult()
	{
		ContactsFragment.RefreshContacts();
		if (!notifyUser || ActivityIsNull() || GetActivity().isFinishing())
		{
			return;
		}
		if (result < 0)
		{
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Error_Sync_Failed);
		}
		else
		{
			String text = GetActivity().getString(R.string.Text_Users_Found);
			MainActivity.ShowMessageWithOk(GetActivity(), text.contains("%") ? String.format(text, result) : result + " " + text);
		}
	}
}
