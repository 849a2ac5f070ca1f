package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base of uploads that may carry a file: holds the message's segment type, its reference and the
 * path of the file to send, and reads that file within the upload size limit.
 */
public abstract class AbstractFileUploader<Params, Progress, Result> extends AbstractUploader<Params, Progress, Result>
{
	protected byte type;
	protected String reference;
	protected String filePath;

	public AbstractFileUploader(Activity activity, long rowId, String destinationExt, String message, byte type, String reference, String from, long messageId)
	{
		super(activity, rowId, destinationExt, message, from, messageId);
		this.type = type;
		this.reference = reference;
		this.filePath = reference;
	}

	/**
	 * The largest number of bytes one upload may carry: the MaxUploadMessageBytes preference, or
	 * MAX_UPLOAD_MESSAGE_BYTES while that is not set.
	 */
	protected static int GetMaxUploadBytes()
	{
		int max = Preferences.getInt(Preference.MaxUploadMessageBytes);
		return max > 0 ? max : MAX_UPLOAD_MESSAGE_BYTES;
	}

	/**
	 * Reads the whole file at path.
	 */
	protected static byte[] ReadFile(String path) throws IOException
	{
		File file = new File(path);
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream input = new FileInputStream(file);
		try
		{
			int offset = 0;
			while (offset < bytes.length)
			{
				int read = input.read(bytes, offset, bytes.length - offset);
				if (read < 0)
				{
					throw new IOException("File ended early: " + path);
				}
				offset += read;
			}
		}
		finally
		{
			input.close();
		}
		return bytes;
	}
}
