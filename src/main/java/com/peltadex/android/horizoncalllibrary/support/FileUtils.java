package com.peltadex.android.horizoncalllibrary.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked file's Uri into a file system path.
 */
public final class FileUtils
{
	private FileUtils()
	{
	}

	/**
	 * A file Uri gives its path; a content Uri gives the provider's data column when it has one.
	 * @return the path, or null when it cannot be found
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
		{
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = null;
			try
			{
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (column >= 0)
						return cursor.getString(column);
				}
			}
			catch (Exception ex)
			{
				// Providers without a data column throw; the caller then tries its other lookups.
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		return null;
	}
}
