/*
 * Fills the list on each resume from a join of Messages and Adverts. After the first load, the new
 * cursor is swapped into the existing adapter instead of building a new adapter. Subclasses pick
 * the balance side through IsActiveList and the empty text through GetEmptyText. All instances
 * share one VoicemailPlayer held in a static field. Pausing stops the player, and destroying the
 * fragment drops the adapter's cursor.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.io.File;

/**
 * The gift centre's "active" tab: the adverts (gifts) that still have credit, newest first, in
 * advert_listitem rows. Tapping a row's header plays the advert's voice message (through the
 * speaker the gift centre controls); tapping its banner shows the advert's large image, if it
 * has one, in ShowAdvertActivity without a call button.
 */
public class ActiveAdvertsFragment extends ListFragment
{
	private static final String logTag = ActiveAdvertsFragment.class.getName();

	/**
	 * Static, so onPause in any instance stops the player another started, and PlayAdvert refuses
	 * to start a second one while it runs.
	 */
	private static VoicemailPlayer player = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Set here because the ListFragment's list view exists by this point.
		setEmptyText(GetEmptyText());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Queried again on every resume, so balance changes made while the tab was hidden show up.
		Populate();
	}

	@Override
	public void onPause()
	{
		StopPlayer();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Changing to a null cursor closes the current one.
		if (getListAdapter() != null)
			((CursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroy();
	}

	/**
	 * True for the adverts that still have credit, false for those whose credit is used up.
	 */
	protected boolean IsActiveList()
	{
		// Also decides whether rows get tap handlers in bindView.
		return true;
	}

	protected String GetEmptyText()
	{
		return "You have no active gifts.";
	}

	private void Populate()
	{
		try {
			// The active list uses "CurrentBalance > 0" and the other list uses "<= 0", so a
			// balance of exactly 0 counts as used up.
			String balanceCondition = IsActiveList() ? " > 0" : " <= 0";
			// The _id alias is the column CursorAdapter needs for row ids.
			String getAdverts = "SELECT Messages._id AS _id, Messages.Message, Messages.Direction, Messages.Status,"
					+ " Messages.Is_New, Messages.Reference, Messages.Reference2, Adverts.AdvertID,"
					+ " Adverts.TotalBalance, Adverts.CurrentBalance, Adverts.AdvertBanner,"
					+ " Adverts.ExpirationDate, Adverts.LargeAdvertImage"
					+ " FROM Messages, Adverts WHERE Messages.Type=? AND Messages._id=Adverts.fMessageID"
					+ " AND Adverts.CurrentBalance" + balanceCondition
					+ " ORDER BY Messages.Date DESC";
			// The message type is a bound argument. The balance condition is concatenated, but it
			// is only ever one of the two fixed strings above.
			Cursor cursor = AppDb.getInstance().getWritableDatabase().rawQuery(getAdverts,
					new String[] { String.valueOf(DataMessageSegmentType.Advert.getProtocolValue()) });

			// changeCursor also closes the previous cursor, so repeated resumes don't leave
			// cursors open.
			if (getListAdapter() == null)
				setListAdapter(new AdvertsAdapter(getActivity(), cursor));
			else
				((CursorAdapter) getListAdapter()).changeCursor(cursor);
		} catch (Exception ex) {
			// On failure the list keeps what it showed before.
			Session.logMessage(logTag, "Error getting adverts from Db", ex);
		}
	}

	private void PlayAdvert(int rowId, int direction, boolean isNew, int status, String reference)
	{
		// A tap while a message plays is ignored, not restarted.
		if (player != null && player.IsRunning())
			return;

		String directory = "";
		// Direction 0 plays from the inbox folder and 1 from the outbox folder. Any other
		// direction leaves the folder empty, so the reference is used as the whole path.
		if (direction == 0)
			directory = FileSystem.GetUserVoicemailInboxDir();
		else if (direction == 1)
			directory = FileSystem.GetUserVoicemailOutboxDir();

		player = new VoicemailPlayer(rowId, direction, isNew, status, directory + reference);
		player.Execute(new VoicemailStatus[0]);
	}

	private static void StopPlayer()
	{
		if (player != null && player.IsRunning())
			player.Stop();
	}

	private class AdvertsAdapter extends CursorAdapter
	{
		private final LayoutInflater inflater;

		AdvertsAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, 0);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return inflater.inflate(R.layout.advert_listitem, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Columns are found by the names and aliases in the query from Populate.
			final int messageId = cursor.getInt(cursor.getColumnIndex("_id"));
			final String message = cursor.getString(cursor.getColumnIndex("Message"));
			final int direction = cursor.getInt(cursor.getColumnIndex("Direction"));
			final int status = cursor.getInt(cursor.getColumnIndex("Status"));
			final boolean isNew = cursor.getInt(cursor.getColumnIndex("Is_New")) != 0;
			final String reference = cursor.getString(cursor.getColumnIndex("Reference"));
			final String sponsor = cursor.getString(cursor.getColumnIndex("Reference2"));
			final long advertId = cursor.getLong(cursor.getColumnIndex("AdvertID"));
			// Both balances are stored in hundredths of a unit.
			final int totalUnits = cursor.getInt(cursor.getColumnIndex("TotalBalance"));
			final int currentUnits = cursor.getInt(cursor.getColumnIndex("CurrentBalance"));
			final String banner = cursor.getString(cursor.getColumnIndex("AdvertBanner"));
			// Only the text before the first space is shown, e.g. the day part of a day-and-time
			// value.
			final String expirationDate = cursor.getString(cursor.getColumnIndex("ExpirationDate"));
			final String largeImage = cursor.getString(cursor.getColumnIndex("LargeAdvertImage"));

			((TextView) view.findViewById(R.id.textViewSponsor)).setText(sponsor == null ? "" : sponsor);
			// Units are stored in hundredths: 1250 of 2000 shows as "12.5/20.0".
			((TextView) view.findViewById(R.id.textViewUnitsValue)).setText(
					((float) currentUnits / 100) + "/" + ((float) totalUnits / 100));
			((TextView) view.findViewById(R.id.textViewMessage)).setText(message);
			((TextView) view.findViewById(R.id.textViewExpirationDate)).setText(
					expirationDate == null ? "" : expirationDate.split(" ")[0]);

			ImageView imageViewBanner = (ImageView) view.findViewById(R.id.imageViewBanner);
			// The banner column holds a file path; a missing path or file falls back to the app
			// icon.
			if (banner != null && new File(banner).exists())
				imageViewBanner.setImageBitmap(BitmapFactory.decodeFile(banner));
			else
				imageViewBanner.setImageResource(R.drawable.icon_app);

			// Rows in the used-up list get no tap handlers, so they can only be read.
			if (!IsActiveList())
				return;

			view.findViewById(R.id.relativeLayoutHeader).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayAdvert(messageId, direction, isNew, status, reference);
				}
			});
			imageViewBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adverts with no large image ignore taps on the banner.
					if (largeImage == null)
						return;
					Intent intent = new Intent(getActivity(), ShowAdvertActivity.class);
					// Units go to the next screen still in hundredths, exactly as stored.
					intent.putExtra(ShowAdvertActivity.EXTRA_STARTING_UNITS, totalUnits);
					intent.putExtra(ShowAdvertActivity.EXTRA_CURRENT_UNITS, currentUnits);
					intent.putExtra(ShowAdvertActivity.EXTRA_IMAGE_FILE, largeImage);
					intent.putExtra(ShowAdvertActivity.EXTRA_EXPIRATION, expirationDate);
					intent.putExtra(ShowAdvertActivity.EXTRA_MESSAGE_ID, messageId);
					intent.putExtra(ShowAdvertActivity.EXTRA_ADVERT_ID, advertId);
					intent.putExtra(ShowAdvertActivity.EXTRA_SHOW_CALL, false);
					startActivity(intent);
				}
			});
		}
	}
}
