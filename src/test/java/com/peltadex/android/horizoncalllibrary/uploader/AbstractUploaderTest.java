/*
 * Opens a chat from the launcher, stores one unsent text in it, then hands
 * V2_SMSUploader.onPostExecute a result code directly, with the node's reply planted in
 * nodeResponse when the case needs one. Each check reads the row's Status and Is_New columns and
 * the views of the latest dialog.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeResponse;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.StartType;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What an upload's outcome does to the message row and what the user is told, in the open chat. */
@RunWith(RobolectricTestRunner.class)
public class AbstractUploaderTest
{
	/**
	 * Given with a leading 00; the invalid-number dialog is expected to show it as
	 * "+447700900123".
	 */
	private static final String Contact = "00447700900123";
	private MessagesActivity chat;
	private long rowId;

	@Before
	public void OpenChatFromTheMainScreenWithAnUnsentMessage()
	{
		// The same first three flags that App.SeedRegistered sets, set before the launcher is
		// built.
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		Robolectric.buildActivity(IshuoMainActivity.class).setup();
		MainActivity.ShowMessageActivity(Contact, StartType.MESSAGE, null, null);
		// ShowMessageActivity starts the chat; the test takes its intent and builds the activity
		// itself.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		chat = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
		// The row is written after the chat is up; its returned _id is what every uploader and
		// Row() work on.
		rowId = Session.WriteMessageToDb(new DbMessage(Contact, 1, "hi", DataMessageSegmentType.Text.getProtocolValue(),
				Convert.GetGMTString(Calendar.getInstance()), 5, true, "", "", 7L, 0, false));
	}

	@Test
	public void resultCodeSetsTheRowStatus()
	{
		// The three results run in turn on the same row, each overwriting Status; -2 comes last,
		// so its no-connection dialog is the latest one that Shown finds.
		Upload(NodeStatus.OK.getProtocolValue(), null);
		assertEquals("0,0", Row());

		Upload(-120, null);
		assertEquals("6,0", Row());

		Upload(-2, null);
		assertEquals("4,0", Row());
		assertEquals(AppStrings.Error_No_Connection, Shown(R.id.textViewMessage));
	}

	@Test
	public void invalidNumberReplyOffersToSendAsSms()
	{
		Upload(NodeStatus.Error.getProtocolValue(), AbstractUploader.Error_Invalid_Number + ";Not a user");

		// Unlike the result-code cases, this reply leaves Is_New at 1.
		assertEquals("4,1", Row());
		assertEquals("+447700900123", Shown(R.id.textViewNumber));
		assertEquals(AppStrings.Text_Invalid_Number, Shown(R.id.textViewMessage));
	}

	@Test
	public void outOfCreditReplyPromptsATopUp()
	{
		Upload(NodeStatus.NoCredit.getProtocolValue(), AbstractUploader.Error_Out_Of_Credit + ";No credit left");

		assertEquals(AppStrings.Error_Out_Of_Credit, Shown(R.id.textViewTitle));
		assertEquals("No credit left", Shown(R.id.textViewMessage));
		assertEquals(AppStrings.Text_Top_Up, Shown(R.id.buttonConfirm));
	}

	@Test
	public void wrongVersionReplyTellsTheUserWithTheNodesMessageAndLink()
	{
		// The detail carries code, message and link separated by ';', and the asserts expect the
		// last two in ServerHub.userInfo.
		Upload(NodeStatus.WrongVersion.getProtocolValue(), AppStrings.Error_WrongVersion + ";Please update;http://localhost/app");

		assertEquals("Please update", ServerHub.userInfo.getOutOfDateMessage());
		assertEquals("http://localhost/app", ServerHub.userInfo.getAppLink());
		// This dialog's text sits in android.R.id.message, not in the textViewMessage view that
		// Shown reads.
		assertEquals("Please update", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	private void Upload(int result, String errorDetails)
	{
		// A fresh uploader for each call, all bound to the same chat and row.
		V2_SMSUploader uploader = new V2_SMSUploader(chat, rowId, Contact, "hi", "");
		// Without details, nodeResponse keeps whatever the constructor set, so the outcome rests
		// on the result code.
		if (errorDetails != null)
			uploader.nodeResponse = new NodeResponse(result, "", Arrays.asList(errorDetails), true);
		// onPostExecute runs on the test thread; idling the main looper then runs whatever it
		// posted.
		uploader.onPostExecute(result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String Row()
	{
		try (Cursor row = AppDb.getInstance().getWritableDatabase().rawQuery("SELECT Status, Is_New FROM Messages WHERE _id=?", new String[] { String.valueOf(rowId) }))
		{
			// If the row is missing, moveToFirst returns false and getInt throws.
			row.moveToFirst();
			return row.getInt(0) + "," + row.getInt(1);
		}
	}

	private static String Shown(int id)
	{
		// Reads the most recent dialog; with none shown, findViewById on null throws.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
