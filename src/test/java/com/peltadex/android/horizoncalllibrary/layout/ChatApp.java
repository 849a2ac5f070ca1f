package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Account;
import standin.Peer;
import standin.StandIn;

/**
 * Two users on the stand-in server: the app (user A, with the credentials the stand-in issued in its
 * preferences, as a finished activation leaves them) and user B, a raw node client.
 */
public final class ChatApp implements AutoCloseable
{
	public static final long A = 447700900001L, B = 447700900002L;
	public final StandIn server;
	public final Account account;
	public final Peer peer;
	public IshuoMainActivity main;
	private org.robolectric.android.controller.ActivityController<IshuoMainActivity> launcher;
	public final Application app = RuntimeEnvironment.getApplication();

	/** The node port of this test's stand-in; the app reaches it through its BasePort setting. */
	static final int NodePort = 3410;

	/** The stand-in's settings with ports of their own, so other test runs on this machine do not clash. */
	static java.util.Properties Settings(String permissionsAdded) throws java.io.IOException
	{
		java.util.Properties settings = new java.util.Properties();
		try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("standin.settings", StandIn.SettingsFile)))
		{
			settings.load(in);
		}
		for (String port : new String[] { "node.port", "legacy.port", "broker.port", "relay.port" })
			settings.setProperty(port, String.valueOf(Integer.parseInt(settings.getProperty(port)) + NodePort - 3010));
		settings.setProperty("https.port", "8843");
		settings.setProperty("http.port", "8480");
		settings.setProperty("account.segmentPermissions", settings.getProperty("account.segmentPermissions") + permissionsAdded);
		return settings;
	}

	public ChatApp() throws Exception
	{
		this("");
	}

	/** permissionsAdded: ",0x02" etc., segment types the operator lets accounts send beyond the stand-in's defaults. */
	public ChatApp(String permissionsAdded) throws Exception
	{
		this(permissionsAdded, 10);
	}

	/** credit: what the operator tops A's prepaid account up with before the app starts. */
	public ChatApp(String permissionsAdded, double credit) throws Exception
	{
		// A new process: statics an earlier test in this sandbox left (the database singleton on that
		// test's files, the tab last shown) start over.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.peltadex.android.horizoncalllibrary.database.AppDb.class, "instance", null);
		MainActivity.currentTab = MainActivity.TabDialpad;
		server = StandIn.start(Settings(permissionsAdded));
		account = server.Activate(A);
		account.AddCredit(credit);
		peer = new Peer(server, B);
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.HasSeenMainTutorial, true);
		Preferences.setInt(Preference.CountryCode, 44);
		Preferences.setLong(Preference.NodeID, 1);
		Preferences.setInt(Preference.BasePort, NodePort);
		Preferences.setBoolean(Preference.IsV2, true);
		com.peltadex.android.horizoncalllibrary.CallsJobStart.SeedCredentials(account);
		Preferences.setString(Preference.FriendlyName, "Ann");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone with SMS: the platform's SMS service answers (SmsManager.divideMessage asks it for the subscription).
		org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class,
				(com.android.internal.telephony.ISms) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { com.android.internal.telephony.ISms.class }, (proxy, method, args) -> method.getName().equals("asBinder") ? new android.os.Binder() : method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : null));
	}

	/** Opens the launcher, runs the registration service it starts and waits for the push channel. */
	public IshuoMainActivity Start()
	{
		launcher = Robolectric.buildActivity(IshuoMainActivity.class).setup();
		main = launcher.get();
		Idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null)
			if (service.getComponent().getClassName().equals(CallManager.class.getName()) && CallManager.registrationThread == null)
				Robolectric.buildService(CallManager.class, service).create();
		Await("registered", () -> server.IsRegistered(A));
		Clear();
		return main;
	}

	/** The user comes back to the launcher from a screen it started (it was stopped meanwhile). */
	public void BackToMain()
	{
		launcher.pause().stop().restart().start().resume();
		Idle();
	}

	/** Opens the app, lets B write first, and opens that chat from the conversations tab. */
	public MessagesActivity OpenChat() throws Exception
	{
		Start();
		peer.Send(A, System.nanoTime(), 0x00, "hello from B");
		Await("B's text stored", () -> Row("hello from B") != null);
		main.findViewById(com.selvonix.R.id.buttonTabMessages).performClick();
		Idle();
		android.widget.ExpandableListView conversations = (android.widget.ExpandableListView) main.findViewById(android.R.id.list);
		Await("chat listed", () -> conversations.getExpandableListAdapter().getGroupCount() == 1);
		conversations.getExpandableListAdapter().getGroupView(0, false, null, conversations).performClick();
		return Follow(MessagesActivity.class);
	}

	/** Taps the chat's Send button. */
	public static void Send(MessagesActivity chat)
	{
		((android.view.ViewGroup) chat.findViewById(com.selvonix.R.id.linearLayoutSendButton)).getChildAt(0).performClick();
		Idle();
	}

	/** A camera, a video camera, a file picker and a contacts app on the phone (activities answering these intents). */
	public void InstallPickers() throws Exception
	{
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
		String[] actions = { android.provider.MediaStore.ACTION_IMAGE_CAPTURE, android.provider.MediaStore.ACTION_VIDEO_CAPTURE, Intent.ACTION_GET_CONTENT, Intent.ACTION_INSERT };
		for (int i = 0; i < actions.length; i++)
		{
			android.content.ComponentName picker = new android.content.ComponentName("test.pickers", "Picker" + i);
			pm.addActivityIfNotPresent(picker);
			android.content.IntentFilter filter = new android.content.IntentFilter(actions[i]);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addCategory(Intent.CATEGORY_OPENABLE);
			if (i >= 2)
				filter.addDataType("*/*");
			pm.addIntentFilterForActivity(picker, filter);
		}
	}

	/** The app the screen last asked for a result does its work on the request and answers RESULT_OK with what it returns. */
	public static void Answer(Activity activity, java.util.function.Function<Intent, Intent> picker)
	{
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no request for a result", request);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picker.apply(request.intent));
		Idle();
	}

	/** Writes a file of the given bytes (the camera, a gallery or a file manager left it there). */
	public static java.io.File WriteFile(java.io.File file, byte[] bytes)
	{
		file.getParentFile().mkdirs();
		try
		{
			java.nio.file.Files.write(file.toPath(), bytes);
		}
		catch (java.io.IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
		return file;
	}

	/** A video file with one frame the platform's media retriever reads for its thumbnail. */
	public static java.io.File Video(java.io.File file, byte[] bytes)
	{
		WriteFile(file, bytes);
		String path = file.getAbsolutePath();
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "16");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
		for (long time : new long[] { 0, 1000 })
			org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(path, time, android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888));
		return file;
	}

	/** A microphone that hears a tone in real time (a phone's read blocks until the samples are there). */
	public static void Microphone()
	{
		org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking)
			{
				for (int i = offset; i < offset + size; i++)
					buffer[i] = (byte) (i % 16 * 8);
				try
				{
					Thread.sleep(size / 16); // 16 bytes a millisecond at 8 kHz, 16-bit
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	public static byte[] Jpeg()
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The message B got with a segment of this type. */
	public Peer.Received Got(int type)
	{
		return Got(peer, type);
	}

	/** The message a user got with a segment of this type. */
	public Peer.Received Got(Peer peer, int type)
	{
		Await("B got segment " + type, () -> peer.received.stream().anyMatch(m -> m.segments.containsKey(type)));
		return peer.received.stream().filter(m -> m.segments.containsKey(type)).findFirst().get();
	}

	/** Long-presses the chat row showing this text and taps the menu entry of that label. */
	public static void MessageMenu(String text, String entry)
	{
		android.widget.ListView list = MessagesActivity.listViewMessages;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			android.view.View row = list.getAdapter().getView(i, null, list);
			android.widget.TextView message = (android.widget.TextView) row.findViewById(com.selvonix.R.id.textViewMessage);
			if (message != null && message.getText().toString().equals(text))
			{
				message.performLongClick();
				Tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the view under root whose text is this label. */
	public static void Tap(android.view.View root, String label)
	{
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
		root.findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no " + label, !found.isEmpty());
		found.get(0).performClick();
		Idle();
	}

	/** The test phone book, whose phone rows also carry their type (Phone.TYPE, read when picking group members). */
	public static class PhoneBook extends com.selvonix.tabs.TestContacts
	{
		public static void Install()
		{
			Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			if (projection == null && uri.getPath().startsWith("/data"))
				projection = new String[] { "_id", "contact_id", "data1", "display_name", "'2' AS data2" };
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}

	public static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds (work on other threads posts back to it), at most 10 s. */
	public static void Await(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			Idle();
		}
	}

	public void Clear()
	{
		while (shadowOf(app).getNextStartedActivity() != null)
		{
		}
	}

	/** Builds the next started screen, which must be of the class given. */
	public <T extends Activity> T Follow(Class<T> type)
	{
		return Following(type).get();
	}

	/** Follow, keeping the screen's controller to take it through its lifecycle. */
	public <T extends Activity> ActivityController<T> Following(Class<T> type)
	{
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		Idle();
		return screen;
	}

	/** "Direction Type Status AckCount" of the last Messages row with this text, or null. */
	public static String Row(String message)
	{
		try (android.database.Cursor c = com.peltadex.android.horizoncalllibrary.database.AppDb.getInstance().getReadableDatabase()
				.rawQuery("SELECT Direction, Type, Status, AckCount FROM Messages WHERE Message = ? ORDER BY _id DESC", new String[] { message }))
		{
			return c.moveToFirst() ? c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3) : null;
		}
	}

	/** The rows the chat screen shows: message text, then the delivery status text if the row has one. */
	public static java.util.List<String> Shown()
	{
		java.util.List<String> rows = new java.util.ArrayList<String>();
		android.widget.ListView list = MessagesActivity.listViewMessages;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			android.view.View row = list.getAdapter().getView(i, null, list);
			android.widget.TextView text = (android.widget.TextView) row.findViewById(com.selvonix.R.id.textViewMessage);
			android.widget.TextView status = (android.widget.TextView) row.findViewById(com.selvonix.R.id.textViewDeliveryStatus);
			rows.add((text == null ? "" : text.getText().toString()) + (status == null || status.getText().length() == 0 ? "" : " | " + status.getText()));
		}
		return rows;
	}

	@Override
	public void close() throws Exception
	{
		if (CallManager.registrationThread != null)
			CallManager.registrationThread.Shutdown();
		CallManager.registrationThread = null;
		peer.close();
		server.close();
	}
}
