/*
 * Drives the app from an online start through a received chat into the sticker store. It checks
 * that the store lists the free "Shapes" set, leaves out the "More shapes" set that is for sale,
 * and shows "FREE" as its price. It then taps the set's status icon and waits for files to appear
 * in the set's directory. Names runs the main looper first and then reads the list's current rows,
 * so each check sees the adapter as it stands at that moment.
 */
package com.selvonix.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.StickerStoreActivity;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.selvonix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sticker store lists the sets the media server offers and downloads a free set. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreJobTest extends JobTest
{
	@Test
	public void StoreListsTheServersSetsAndDownloadsAFreeSet() throws Exception
	{
		server = App.Server();
		IshuoMainActivity main = App.StartOnline(server);
		// The chats list needs this received message; the test opens group 0 below.
		ConversationsJobTest.Received("8613900000001", "hello", 1);
		App.Tap(main, R.id.buttonTabMessages);
		ExpandableListView chats = (ExpandableListView) main.findViewById(android.R.id.list);
		// A null convertView makes the adapter build a fresh row, and the click on that row is
		// what starts MessagesActivity.
		chats.getExpandableListAdapter().getGroupView(0, false, null, chats).performClick();
		MessagesActivity chat = App.Follow(MessagesActivity.class);
		App.Tap(chat, R.id.buttonStickerStore);

		StickerStoreActivity store = App.Follow(StickerStoreActivity.class);
		ListView sets = (ListView) store.findViewById(R.id.listViewStickerSets);
		// The sets come from the server asynchronously, so the test waits for "Shapes" before it
		// checks anything else in the list.
		App.Await("the free sets from the media server", () -> Names(store, sets).contains("Shapes"));
		assertFalse("a set for sale is not listed", Names(store, sets).contains("More shapes"));
		int shapes = Names(store, sets).indexOf("Shapes");
		View row = sets.getAdapter().getView(shapes, null, sets);
		assertEquals("FREE", ((TextView) row.findViewById(R.id.textViewUnitsValue)).getText().toString());

		row.findViewById(R.id.imageViewStatus).performClick();
		File set = new File(FileSystem.GetStickerSetDir("000001"));
		// set.list() is null while the directory does not exist yet. Three or more entries count
		// as the finished download.
		App.Await("the set downloaded", () -> set.list() != null && set.list().length >= 3);
		App.Settle();
		store.onBackPressed();
	}

	static List<String> Names(Activity store, ListView sets)
	{
		App.Idle();
		List<String> names = new ArrayList<String>();
		// The adapter is checked on every pass, so before the store sets one the result is an
		// empty list rather than an exception.
		for (int i = 0; sets.getAdapter() != null && i < sets.getAdapter().getCount(); i++)
			names.add(((TextView) sets.getAdapter().getView(i, null, sets).findViewById(R.id.textViewSetName)).getText().toString());
		return names;
	}
}
