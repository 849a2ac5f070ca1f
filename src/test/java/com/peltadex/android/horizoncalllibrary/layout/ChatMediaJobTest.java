package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.selvonix.R;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: media and other content sent in a chat reach user B. */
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
				ChatApp.WriteFile(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), ChatApp.Jpeg());
				return null;
			});
			ChatApp.Await("picture preview", () -> MessagesActivity.imageViewSendPicture.getTag() != null);
			ChatApp.Send(messages);
			assertEquals((byte) 0xFF, chat.Got(0x03).segments.get(0x03)[0]);

			byte[] video = "video bytes".getBytes(StandardCharsets.UTF_8);
			File clip = ChatApp.Video(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4"), video);
			messages.findViewById(R.id.buttonOptionVideoGallery).performClick();
			ChatApp.Answer(messages, gallery -> new Intent().setData(Uri.fromFile(clip)));
			ChatApp.Await("video preview", () -> MessagesActivity.imageViewSendVideo.getTag() != null);
			ChatApp.Send(messages);
			assertArrayEquals(video, chat.Got(0x05).segments.get(0x05));

			byte[] notes = "some notes".getBytes(StandardCharsets.UTF_8);
			File file = ChatApp.WriteFile(new File(Environment.getExternalStorageDirectory(), "notes.txt"), notes);
			messages.findViewById(R.id.buttonOptionSendFile).performClick();
			ChatApp.Answer(messages, files -> new Intent().setData(Uri.fromFile(file)));
			ChatApp.Send(messages);
			assertArrayEquals(notes, chat.Got(0x09).segments.get(0x09));
			assertEquals("notes.txt", chat.Got(0x09).Text(0x08));
			System.out.println("SHOWN " + ChatApp.Shown());
		}
	}
}
