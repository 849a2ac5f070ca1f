package com.peltadex.android.horizoncalllibrary.asynctaskmessaging;

/**
 * A task that draws its progress into one row of a list (a voicemail being played or recorded, a
 * message being sent).
 */
public interface ListViewUpdater
{
	/** Draws the row's in-progress look for the rows visible between the given positions. */
	void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex);

	/** Puts the row back to its idle look. */
	void ResetRowView();

	/** Writes the task's outcome to the message's database row. */
	void UpdateMessage();
}
