/*
 * Checks that each kind of attachment in the chat reaches user B with the right payload. A tap on
 * an option button starts a picker or a dialog, and ChatApp.Answer supplies that activity's
 * result. The screen then previews or sends, and the test reads the payload back from what B
 * received under a segment key. Camera, video gallery, file, profile picture, GPS location, credit
 * transfer, a recorded voice note and a sticker are covered. The location and recording tests
 * grant their permissions through Robolectric shadows before tapping, and steps whose effect is
 * not immediate are polled with Await.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.TextView;

import com.selvonix.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGPSCoords;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentMetaData;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media and other content sent in a chat reach user B. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobTest
{
	@Test
	public void cameraPictureGalleryVideoAndFileReachB() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			chat.InstallPickers();
			MessagesActivity messages = chat.OpenChat();

			messages.findViewById(R.id.buttonOptionCamera).performClick();
			ChatApp.Answer(messages, camera -> { // the camera writes its picture where the app asked
				// The app passes its target file in EXTRA_OUTPUT, and writing a JPEG there is the
				// camera's whole answer, so the lambda returns no data intent.
				ChatApp.WriteFile(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), ChatApp.Jpeg());
				return null;
			});
			// Waits until the preview holds the picture before pressing send.
			ChatApp.Await("picture preview", () -> MessagesActivity.imageViewSendPicture.getTag() != null);
			ChatApp.Send(messages);
			// Every JPEG starts with the byte 0xFF, so this checks that B got image data rather
			// than an empty segment.
			assertEquals((byte) 0xFF, chat.Got(0x03).segments.get(0x03)[0]);

			byte[] video = "video bytes".getBytes(StandardCharsets.UTF_8);
			File clip = ChatApp.Video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4"), video);
			messages.findViewById(R.id.buttonOptionVideoGallery).performClick();
			ChatApp.Answer(messages, gallery -> new Intent().setData(Uri.fromFile(clip)));
			ChatApp.Await("video preview", () -> MessagesActivity.imageViewSendVideo.getTag() != null);
			ChatApp.Send(messages);
			// The video segment must carry the file's bytes unchanged.
			assertArrayEquals(video, chat.Got(0x05).segments.get(0x05));

			byte[] notes = "some notes".getBytes(StandardCharsets.UTF_8);
			File file = ChatApp.WriteFile(new File(Environment.getExternalStorageDirectory(), "notes.txt"), notes);
			messages.findViewById(R.id.buttonOptionSendFile).performClick();
			ChatApp.Answer(messages, files -> new Intent().setData(Uri.fromFile(file)));
			ChatApp.Send(messages);
			assertArrayEquals(notes, chat.Got(0x09).segments.get(0x09));
			// The file's name travels beside its content in the same message, as the text under
			// key 0x08.
			assertEquals("notes.txt", chat.Got(0x09).Text(0x08));

			// "Send my picture": B reads the profile (ext, name, picture) as the app reads a received one.
			File me = ChatApp.WriteFile(new File(Environment.getExternalStorageDirectory(), "me.jpg"), ChatApp.Jpeg());
			messages.findViewById(R.id.linearLayoutOptionSendMyPicture).performClick();
			ChatApp.Answer(messages, gallery -> new Intent().setData(Uri.fromFile(me)));
			DataMessageSegmentMetaData profile = new DataMessageSegmentMetaData(chat.Got(0x16).segments.get(0x16));
			assertEquals(ChatApp.A, profile.getUserExt());
			assertEquals("Ann", profile.getFriendlyName());
			assertEquals(DataMessageSegmentType.Jpeg.getProtocolValue(), profile.getPictureType());
			// The profile picture must match the chosen file byte for byte.
			assertArrayEquals(Files.readAllBytes(me.toPath()), profile.getPicture());
		}
	}

	@Test
	public void locationAndCreditTransferReachB() throws Exception
	{
		try (ChatApp chat = new ChatApp(",0x0C"))
		{
			MessagesActivity messages = chat.OpenChat();
			// The permission and the enabled GPS provider are set up before the tap, so the
			// location option can ask for a fix.
			shadowOf(chat.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			LocationManager locations = (LocationManager) chat.app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(51.5);
			here.setLongitude(-0.25);

			messages.findViewById(R.id.buttonOptionLocation).performClick();
			// The fix is simulated inside the poll, so every attempt offers it again until a 0x13
			// segment reaches B.
			ChatApp.Await("location sent", () -> {
				shadowOf(locations).simulateLocation(here); // the GPS finds a fix
				return chat.peer.received.stream().anyMatch(m -> m.segments.containsKey(0x13));
			});
			DataMessageSegmentGPSCoords gps = new DataMessageSegmentGPSCoords(chat.Got(0x13).segments.get(0x13));
			// The check uses zero tolerance: 51.5 and -0.25 are exact in binary floating point, so
			// the round trip through the segment loses nothing.
			assertEquals(51.5f, gps.getGpsX(), 0);
			assertEquals(-0.25f, gps.getGpsY(), 0);

			messages.findViewById(R.id.linearLayoutOptionTransfer).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((TextView) dialog.findViewById(R.id.editTextValue)).setText("3");
			dialog.findViewById(R.id.buttonConfirm).performClick();
			// The transfer segment is little-endian: a long holding ChatApp.B, then an int amount,
			// so an entry of 3 reads back as B then 3.
			ByteBuffer credit = ByteBuffer.wrap(chat.Got(0x0C).segments.get(0x0C)).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(ChatApp.B, credit.getLong());
			assertEquals(3, credit.getInt());
		}
	}

	@Test
	public void voiceNoteRecordedInTheChatReachesB() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			MessagesActivity messages = chat.OpenChat();
			shadowOf(chat.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
			ChatApp.Microphone();
			messages.findViewById(R.id.buttonOptionVoicemail).performClick();
			ChatApp.Idle();
			ShadowChoreographer.setPaused(true); // the send button fades over and over while recording: frames wait for the clock
			QuickVoicemailActivity recorder = chat.Follow(QuickVoicemailActivity.class);
			Thread.sleep(1500); // the user speaks
			ChatApp.Idle();
			recorder.findViewById(R.id.buttonSendVoicemail).performClick();
			// B gets the recorded Speex file
			byte[] voice = chat.Got(0x01).segments.get(0x01);
			boolean found = false;
			// The outbox may hold several files, so a match with any of them counts.
			for (File recorded : new File(FileSystem.GetUserVoicemailOutboxDir()).listFiles())
				found |= Arrays.equals(Files.readAllBytes(recorded.toPath()), voice);
			// The length check keeps an empty segment from passing by matching an empty file.
			assertTrue(voice.length > 0 && found);
		}
	}

	@Test
	public void stickerFromTheDefaultSetReachesB() throws Exception
	{
		try (ChatApp chat = new ChatApp())
		{
			MessagesActivity messages = chat.OpenChat();
			// the default set the app stored on its fresh database
			messages.findViewById(R.id.buttonShowStickersMenu).performClick();
			GridView stickers = MessagesActivity.gridViewStickers;
			stickers.getAdapter().getView(0, null, stickers).performClick();
			// The first sticker of the default set must reach B as its identifier text under key
			// 0x23.
			assertEquals("a00001001", chat.Got(0x23).Text(0x23));
		}
	}
}
