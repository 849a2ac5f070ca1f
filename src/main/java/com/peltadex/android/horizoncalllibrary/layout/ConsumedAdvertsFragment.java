package com.peltadex.android.horizoncalllibrary.layout;

/**
 * The gift centre's "completed" tab: the adverts (gifts) whose credit is used up, listed like the
 * active ones but only for reading. They stay until they expire.
 */
public class ConsumedAdvertsFragment extends ActiveAdvertsFragment
{
	@Override
	protected boolean IsActiveList()
	{
		return false;
	}

	@Override
	protected String GetEmptyText()
	{
		return "You have no completed gifts.";
	}
}
