package com.peltadex.android.horizoncalllibrary.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.peltadex.android.horizoncalllibrary.CallsJobStart;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Account;
import standin.CallPeer;
import standin.StandIn;

/** The registration loop keeps the push channel, takes pushed messages and acks, resends what was not sent. */
@RunWith(RobolectricTestRunner.class)
public class StayRegisteredJobTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private StandIn server;

	@After
	public void Close()
	{
		CallsJobStart.Close();
		if (server != null)
			server.close();
	}

	@Test
	public void aMessagePushedOnTheChannelIsStoredShownAndAcked() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		Account ann = server.Activate(447700900002L);
		CallsJobStart.SeedAccount(me);
		CallsJobStart.LaunchOnline(app, server, me);
		assertTrue(server.IsRegistered(me.ext));

		RawDataMessage_v2 body = new RawDataMessage_v2();
		body.AddSegment(DataMessageSegmentType.Text.getProtocolValue(), "hello".getBytes(StandardCharsets.UTF_8));
		body.AddSegment(DataMessageSegmentType.Receipt.getProtocolValue(), new byte[] { 1, 0, 0, 0 });
		CallPeer.SendMessage(server, ann, me, 260112093000000017L, new DataMessageObfuscator().obfuscateByteArray(body.GetBytes()));

		CallsJobStart.Await(() -> Session.GetUnreadMessageCount() > 0);
		assertEquals(1, Session.GetUnreadMessageCount());
		assertEquals(Arrays.asList("ack 8 260112093000000017"), CallPeer.Outbox(ann));
	}

	@Test
	public void aDroppedChannelIsRegisteredAgainAndAnAckCountsOnTheSentMessage() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		Account ann = server.Activate(447700900002L);
		CallsJobStart.SeedAccount(me);
		Session.WriteMessageToDb(new DbMessage("447700900002", 1, "hi", (byte) 0, "2026-12-17 10:00:00", 1, false, "", "", 260112093000000018L, 0L, false));
		CallsJobStart.LaunchOnline(app, server, me);

		CallPeer.DropChannel(server, me);
		assertFalse(server.IsRegistered(me.ext));
		CallsJobStart.Await(() -> server.IsRegistered(me.ext));
		assertTrue("registered again", server.IsRegistered(me.ext));

		CallPeer.Ack(server, ann, me, 260112093000000018L);
		CallsJobStart.Await(() -> Session.getAckCount(260112093000000018L) > 0);
		assertEquals(1, Session.getAckCount(260112093000000018L));
	}

	@Test
	public void aTextLeftUnsentOfflineIsSentOnceRegisteredAgain() throws Exception
	{
		server = StandIn.start();
		Account me = server.Activate(447700900001L);
		Account ann = server.Activate(447700900002L);
		CallsJobStart.SeedAccount(me);
		// as a send without a connection left it: status 4, counted unsent in its chat
		long row = Session.WriteMessageToDb(new DbMessage("447700900002", 1, "later", (byte) 0, "2026-12-17 10:00:00", 4, true, "", "", 260112093000000019L, 0L, false));
		Session.UpdateChatUnsentMessages(Session.GetConversationId("447700900002"), 1, false);
		CallsJobStart.Launch(new Intent(Intent.ACTION_MAIN));
		CallsJobStart.StartCallManager(app);

		CallsJobStart.Await(() -> CallPeer.Outbox(ann).contains("message 260112093000000019") && Status(row) != 4);
		assertEquals(Arrays.asList("message 260112093000000019"), CallPeer.Outbox(ann));
		assertEquals(0, Status(row));
	}

	private static int Status(long row)
	{
		try (Cursor c = AppDb.getInstance().getReadableDatabase().rawQuery("SELECT Status FROM Messages WHERE _id=?", new String[] { String.valueOf(row) }))
		{
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}
}
