package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Session;

/**
 * Loads a contact's picture off the UI thread: the address book photo of the contact id, else the
 * profile picture received from the user ext defaultContact, else the default image.
 */
public class BitmapLoaderTask extends AbstractWeakReferenceAsyncTask<Long, Void, Void>
{
	private static final String logTag = BitmapLoaderTask.class.getName();

	protected final ImageView imageView;
	protected final Bitmap defaultImage;
	protected final long defaultContact;
	/**
	 * The view's tag when the task was made. List rows recycle their views, so the picture is only
	 * set while the view still carries the same tag.
	 */
	protected final Object imageViewTag;
	protected Bitmap bitmap;

	public BitmapLoaderTask(Activity activity, ImageView imageView, Bitmap defaultImage, long defaultContact)
	{
		super(activity, false);
		this.imageView = imageView;
		this.defaultImage = defaultImage;
		this.defaultContact = defaultContact;
		this.imageViewTag = imageView == null ? null : imageView.getTag();
	}

	@Override
	protected Void doInBackground(Long... params)
	{
		try
		{
			long contactId = (params != null && params.length > 0 && params[0] != null) ? params[0] : -1L;
			Activity activity = GetActivity();
			if (activity == null)
			{
				return null;
			}
			if (contactId >= 0)
			{
				bitmap = Session.LoadContactPhoto(activity, contactId, true);
			}
			if (bitmap == null && defaultContact != 0)
			{
				bitmap = Session.LoadProfilePhoto(activity, defaultContact);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Failed to load contact picture.", ex);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		if (imageView == null)
		{
			return;
		}
		Object currentTag = imageView.getTag();
		boolean sameRow = (imageViewTag == null) ? currentTag == null : imageViewTag.equals(currentTag);
		if (sameRow)
		{
			imageView.setImageBitmap(bitmap != null ? bitmap : defaultImage);
		}
	}
}
