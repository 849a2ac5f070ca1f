package com.peltadex.android.horizoncalllibrary.layout;

import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileUtils;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessagesActivity extends HorizonActivity implements
			LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	private static final String logTag;
	
	// A reference to itself for use in async tasks when it runs on a different thread
	public static MessagesActivity activity;
	
	protected static int ColourLightGrey;
	protected static String Error_Not_Found;
	public static String groupId;
	public static String groupPrettyName;
	public static boolean isGroupMessage;
	protected static String ContactUserext;
	
	protected static ImageView imageViewBackground;
	protected static ImageView imageViewSendPicture;
	protected static ImageView imageViewSendVideo;
	protected static LinearLayout linearLayoutStickersMenu;
	protected static ListView listViewMessages;
	
	/** Picking **/
	protected static TextView textViewSendAttachment;
		protected static EditTextWithDelete editTextMessage;
	
	/**
	 * Asks the camera for a video of at most 524288 bytes (512 KiB). ContactUserext is stored
	 * first so onActivityResult can restore it if the static field is null when the result comes
	 * back. Nothing is launched when no app can handle the intent.
	 */
	protected void CaptureVideo() {
		Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288);
		
		Preferences.setString(Preference.ContactUserext, ContactUserext);

		if (MainActivity.CanHandleIntent(i)) {
			startActivityForResult(i, 11004);
		}
	}
	
	/**
	 * Offers every MIME type, limited to openable content, through a chooser. The result returns
	 * as request 11006. ContactUserext is stored beforehand for the same reason as in
	 * CaptureVideo.
	 */
	protected void PickFile() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("*/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);
		
		Preferences.setString(Preference.ContactUserext, ContactUserext);
		
		if (MainActivity.CanHandleIntent(i)) {
			startActivityForResult(
					Intent.createChooser(i, "Select a file to send:"),
					11006);
		}
	}
	
	/**
	 * The type is guessed from the file name's extension only. A null path, or a name with no
	 * known type, is ignored with no message. JPEG and PNG get a 180-sized preview and MP4 a video
	 * thumbnail, both shown at once. Anything else is attached as a plain file.
	 */
	protected void HandleSharedFile(String path)
	{
		if (path == null) return;

		String contentType = URLConnection.guessContentTypeFromName(path);
		
		if (contentType != null)
		{
			if (contentType.equalsIgnoreCase("image/jpeg"))
			{
				Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(path, 180);
				
				SetUploadPicture(thumbMap, path, false);
			}
			else if (contentType.equalsIgnoreCase("image/png"))
			{
				Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(path, 180);

				SetUploadPicture(thumbMap, path, false);
			}
			else if (contentType.equalsIgnoreCase("video/mp4"))
			{
				SetUploadVideo(path, false);
			}
			else
			{
				// Upload any other file
				SetUploadFile(path);
			}
		}
	}
	
	/**
	 * Returns the MediaStore orientation for the newest image with this display name. Returns -2
	 * when no name is given and -1 when no row or no positive orientation is found. Callers treat
	 * only values above zero as a rotation.
	 */
	protected int GetImageRotation(String lastPathSegment)
	{
		int rotation = -1;
		
		if (lastPathSegment == null)
		{
			Session.logMessage(logTag, "No filename returned from the camera!");
			rotation = -2;
		}
		else
		{
			
			try
			{
				// Blocks the calling thread for one second before the MediaStore query runs. An
				// interrupt is logged and the query still runs.
				Thread.sleep(1000);
			}
			catch(InterruptedException ex)
			{
				Session.logMessage(logTag, "Sleep error", ex);
			}
			
			String [] orientationProjection = {
					MediaStore.Images.ImageColumns.ORIENTATION,
					MediaStore.Images.ImageColumns.DISPLAY_NAME
				};
		
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					orientationProjection,
					MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?",
					new String[] { lastPathSegment },
					MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
			
			if (cursor == null || cursor.getCount() == 0) {
				rotation = -1;
			}
			else
			{
				// Return the first positive orientation found
				while(cursor.moveToNext()) {
					// Index 0 is ORIENTATION only because it is listed first in the projection.
					// Reordering the projection breaks this.
					int orientationColIdx = 0;
					
					rotation = cursor.getInt(orientationColIdx);
					
					if (rotation > 0) {
						return rotation;
					}
				}
				rotation = -1;
			}
		}

		return rotation;
	}
	
	/**
	 * Leaves the bitmap untouched unless the rotation is positive. When it is, the rotated bitmap
	 * is also written as a quality-100 JPEG over DCIM/filename. A failed write is only logged, and
	 * the rotated bitmap is still returned.
	 */
	protected Bitmap CorrectRotatedBitmap(Bitmap sourceBitmap, String filename) {
		Bitmap correctedBitmap = sourceBitmap;

		int rotation = GetImageRotation(filename);
		
		Session.logMessage("MessagesActivity", "Rotation Value: " + rotation);
		
		if (rotation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			correctedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
					sourceBitmap.getHeight(), matrix,
					true);
			
			String filepath = "";
			filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
					+ "/" + filename;
			
			try {
				FileOutputStream out = new FileOutputStream(filepath);
				correctedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Saving Bitmap Error", ex);
			}
		}
		
		return correctedBitmap;
	}
	
	/**
	 * Expects the name the camera saved under in the public DCIM folder. The media scan is
	 * requested before the size check, so the file is scanned even when it is then rejected as too
	 * large.
	 */
	public void AddPictureToGallery(String lastPathSegment)
	{
		String filepath = "";
		
		filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
				+ "/" + lastPathSegment;
		
				
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(filepath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
		
		if (!CheckArrayFitsInMemory(f.length()))
		{
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Exceeded_Max_Upload_File_Size);
		}
		else
		{
			Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(filepath, 180);
			thumbMap = CorrectRotatedBitmap(thumbMap, lastPathSegment);
			
			SetUploadPicture(thumbMap, filepath, true);
		}
	}

	String newImageSaveFileName = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// ContactUserext is restored before the result code is looked at. A missing value
		// therefore shows the not-found error even for a cancelled pick. Non-OK results otherwise
		// do nothing.
		if (ContactUserext == null) {
			String str = Preferences.getString(Preference.ContactUserext);
			if (str == null) {
				MainActivity.ShowMessageError(this, Error_Not_Found);
				return;
			} else {
				ContactUserext = str;
			}
		}

		if (resultCode == RESULT_OK) {
			// Any successful result greys the message box, whichever request returned.
			editTextMessage.setBackgroundColor(ColourLightGrey);
			
			if (requestCode == 11003) {
				editTextMessage.setText("LOCA");
			}
			else if (requestCode == 11001) {
				// newImageSaveFileName must be set before the camera is started. Without it the
				// picture cannot be located.
				if (newImageSaveFileName == null)
				{
					 Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
				else
				{
					AddPictureToGallery(newImageSaveFileName);
				}
			}
			else if (requestCode == 11002) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
					
					// Gallery picks are decoded at 220, against 180 for camera and shared
					// pictures.
					Bitmap thumbMap = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 220);  
					SetUploadPicture(thumbMap, selectedImagePath, true);
				}
			}

			else if (requestCode == 11008) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
	
					 // Sends right away, without the pending-upload preview. Request 11009 differs
					 // only in the three flags.
					 MessagingSendMyPictureTask messagingSendMyPicture = new MessagingSendMyPictureTask(
							  this, selectedImagePath, false, true, false);
					 
					  messagingSendMyPicture.Execute();
					 
				}
			}

			else if (requestCode == 11009) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
	
					 MessagingSendMyPictureTask messagingSendMyPicture = new MessagingSendMyPictureTask(
							  this, selectedImagePath,  true, true, true);
					 
					  messagingSendMyPicture.Execute();
					 
				}
			}

			else if (requestCode == 11004) {
				if (data != null)
				{
					Uri selectedVideoUri = data.getData();
					String path = Convert.GetFilePathFromURI(this, selectedVideoUri);
					
					SetUploadVideo(path, true);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
			else if (requestCode == 11005) {
				if (data != null)
				{
					Uri selectedVideoUri = data.getData();
					
					// Path lookup order: the KitKat resolver wins when it returns a path, then
					// Convert's path, then the raw URI path. This matches HandleSelectedImage.
					String filemanagerstring = selectedVideoUri.getPath();
					String selectedVideoPath = Convert.GetFilePathFromURI(this, selectedVideoUri);
					
					if (selectedVideoPath == null) {
						selectedVideoPath = filemanagerstring;
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Pick the file from DownloadProvider or MediaProvider
						String url = Session.GetKitKatPathFromURI(this, selectedVideoUri);
						if (url != null) {
							selectedVideoPath = url;
						}
					}
					
					SetUploadVideo(selectedVideoPath, true);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
			else if (requestCode == 11006) { 
				if (data == null) {
					Toast.makeText(this, AppStrings.Error_Error + "1", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Get the Uri of the selected file 
					Uri uri = data.getData(); 
	
				    // Four lookups are tried in turn: FileUtils, then the KitKat resolver, then
				    // Convert, then the raw URI path. The toast shows only when all of them return
				    // null.
				    String path = FileUtils.getPath(this, uri);
				    
				    if (path != null) { 
				    	 SetUploadFile(path);
				    } else {
					    // Try to find the file in the MediaProvider 
					    String selectedFilePath = Convert.GetFilePathFromURI(this, data.getData());
	
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								// Pick the file from DownloadProvider or MediaProvider
								String url = Session.GetKitKatPathFromURI(this, data.getData());
								if (url != null) {
									selectedFilePath = url;
								}
							}
	
						if (selectedFilePath != null)
						{
							SetUploadFile(selectedFilePath);
						}
						else
						{	
					    	 String altPath = data.getData().getPath();
					    	 
					    	 Session.logMessage(logTag, "AlternateFilePath: " + altPath);
								
							 if (altPath != null) {
								 SetUploadFile(altPath);
							 } else {
								 Session.logMessage(logTag, "Bad filepath.");
								 Toast.makeText(this, "Invalid File Name", Toast.LENGTH_SHORT).show(); 
							 }	 
						}
				    }
				}	
			}
			else if (requestCode == 11007) {
				if (data != null)
				{
					Uri selectedImageUri = data.getData();
					String selectedImagePath = HandleSelectedImage(selectedImageUri);
	
					// Save the conversation background style for this contact.
					Session.AddStyle(ContactUserext, "ConversationBackground", selectedImagePath);
					ApplyBackground(selectedImagePath);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * The result can still be null if every lookup fails and the URI has no path.
	 */
	protected String HandleSelectedImage(Uri selectedImageUri)
	{
		String filemanagerstring = selectedImageUri.getPath();
		String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);
		
		if (selectedImagePath == null) {
			selectedImagePath = filemanagerstring;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Pick the file from DownloadProvider or MediaProvider
			String url = Session.GetKitKatPathFromURI(this, selectedImageUri);
			if (url != null) {
				selectedImagePath = url;
			}
		}
		return selectedImagePath;
	}
	
	protected void ApplyBackground(String selectedImagePath)
	{

		// The list is made transparent so the image view behind it shows through. The image is
		// decoded at 1440.
		listViewMessages.setBackgroundColor(Color.TRANSPARENT);
		
		Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 1440);  			
		imageViewBackground.setImageBitmap(bitmap);

	}
	
	/**
	 * Used for displaying and uploading pictures.
	 * @param thumbMap The preview shown when not running on a separate thread.
	 * @param path The location of the picture.
	 * @param runAsSeperateThread Whether the preview is loaded through the image preview handler after a delay.
	 */
	protected void SetUploadPicture(final Bitmap thumbMap, final String path, boolean runAsSeperateThread) {

		// A file that is too large is rejected before any preview is set or the button icon
		// changes.
		File f = new File(path);
		
		if (!CheckArrayFitsInMemory(f.length()))
		{
			MainActivity.ShowMessageError(MessagesActivity.this,
					AppStrings.Error_Exceeded_Max_Upload_File_Size);
			return;
		}
		
		if (runAsSeperateThread) {
			// A new single-thread executor is created on each call. After 500 ms it hands only the
			// path to imagePreviewHandler, so thumbMap is unused on this branch. SetButtonIcon
			// runs before that preview appears.
			ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
			worker.schedule(new Runnable() {
			  @Override
			  public void run() {
		    		Message message = Message.obtain();
		    		Bundle data = new Bundle();
		    		data.putString("path", path);
		    		message.setData(data);
		    		imagePreviewHandler.sendMessage(message);
			  }
			}, 500, TimeUnit.MILLISECONDS);
		}
		else
		{
			imageViewSendPicture.setVisibility(View.VISIBLE);
			imageViewSendPicture.setImageBitmap(thumbMap);
			imageViewSendPicture.setTag(path);
		}
		
		SetButtonIcon();
	}
	
	/** Used for uploading videos **/
	protected void SetUploadVideo(final String path, boolean makeAsync)
	{
		File f = new File(path);
		
		if (!CheckArrayFitsInMemory(f.length()))
		{
			MainActivity.ShowMessageError(MessagesActivity.this,
					AppStrings.Error_Exceeded_Max_Upload_File_Size);
			return;
		}
		
		if (makeAsync) {
			ScheduledExecutorService worker = 
					  Executors.newSingleThreadScheduledExecutor();
			worker.schedule(new Runnable() {
			  @Override
			  public void run() {
				  	// The thumbnail work runs on the UI thread through the static activity field,
				  	// which must be set by then. A failed or null thumbnail makes
				  	// createScaledBitmap throw, which ends in the Error_Error toast.
				  	activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
								Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
								Bitmap thumbmap = Bitmap.createScaledBitmap(thumbnail, 220, 220, false);
								
		
								if (thumbmap != null) {
									imageViewSendVideo.setImageBitmap(thumbmap);
									imageViewSendVideo.setVisibility(View.VISIBLE);
									imageViewSendVideo.setTag(path);
								}
								else
								{
									Toast.makeText(activity, AppStrings.TEXT_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
								}
						}
						catch (Exception ex)
						{
							Toast.makeText(activity, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
						}
						}
					}
				);
			  }
			}, 500, TimeUnit.MILLISECONDS);
		}
		else
		{
			// Unlike the async branch, exceptions here are not caught and reach the caller.
			Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			Bitmap thumbmap = Bitmap.createScaledBitmap(thumbnail, 220, 220, false);
			
			imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(thumbmap, 220, 220, false));
			imageViewSendVideo.setVisibility(View.VISIBLE);
			imageViewSendVideo.setTag(path);
		}
		
		SetButtonIcon();
	}

	/**
	 * No size check is made here. The tag keeps the full path, while the text shows only the file
	 * name.
	 */
	protected void SetUploadFile(String path) {
		
		File f = new File(path);
		
		textViewSendAttachment.setTag(path);
		textViewSendAttachment.setVisibility(View.VISIBLE);
		textViewSendAttachment.setText(f.getName());
		     	
		SetButtonIcon();
	}
	
	protected void UploadGPSMessage(double latitude, double longitude, int zoom, String text, boolean upload)
	{
		Calendar calendar = GregorianCalendar.getInstance();
		String formattedDateTime = Convert.GetGMTString(calendar);
		byte segmentType = DataMessageSegmentType.GpsCoords.getProtocolValue();
		String body = text;
		// Coordinates are sent as "latitude;longitude;zoom". For example, 51.5, -0.12 and zoom 15
		// give "51.5;-0.12;15".
		String coordinates = latitude + ";" + longitude + ";" + zoom;
		
		// Store only
		if (!upload)
		{
			// Store-only messages use 5 for groups and 4 for one-to-one. Uploaded messages always
			// use 5.
			if (isGroupMessage)
			{
				GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 5, true, coordinates, "",
	                          DataMessageId.createToken(), 0, false);
				Session.WriteMessageToDb(dbMessage, groupPrettyName);
			}
			else
			{
				DbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 4, true, coordinates, "",
			                 DataMessageId.createToken(), 0, false);
				Session.WriteMessageToDb(dbMessage);
			}
		}
		// Store and upload
		else
		{
			if (isGroupMessage)
			{
				GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 5, true, coordinates, "",
	                          DataMessageId.createToken(), 0, false);

				long dbId = Session.WriteMessageToDb(dbMessage, groupPrettyName);

				V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
						this, dbId, dbMessage, dbMessage.getMessageId());
				// groupId must hold a decimal number whenever isGroupMessage is set, or
				// Long.valueOf throws before the upload starts.
				uploader.setGroupId(Long.valueOf(groupId));
				uploader.setPrettyName(groupPrettyName);
				uploader.Execute();
			}
			else
			{
				IDbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
						 formattedDateTime, 5, true, coordinates, "",
			                 DataMessageId.createToken(), 0, false);

				long dbId = Session.WriteMessageToDb(dbMessage);

				V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
						this, dbId, dbMessage, dbMessage.getMessageId());
				uploader.Execute();
			}
		}
		
		// The screen refreshes after the database write. The upload itself may still be running.
		MessagesActivity.UpdateScreen();  
	}
	
	protected void UploadSticker(Sticker stickerSelected)
	{

		// Close the sticker menu.
		linearLayoutStickersMenu.setVisibility(View.GONE);
		// The sticker's file path takes the attachment slot of the message.
		String path = stickerSelected.GetImageFilePath();
		byte segmentType = DataMessageSegmentType.Sticker.getProtocolValue();
		String body = stickerSelected.GetText();
		Calendar calendar = GregorianCalendar.getInstance();
		String formattedDateTime = Convert.GetGMTString(calendar);

		if (isGroupMessage)
		{
			GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);

			long dbId = Session.WriteMessageToDb(dbMessage, groupPrettyName);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.AddSticker(stickerSelected);
			uploader.Execute();
		}
		else
		{
			IDbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);

			long dbId = Session.WriteMessageToDb(dbMessage);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.AddSticker(stickerSelected);
			uploader.Execute();
		}
		
		// Any pending picture is cleared as well, even though the sticker did not use it.
		MessagesActivity.UpdateScreen();
		
		// Clear the pending upload.
		ClearUploadImage();
	}
		
	/**
	 * Uploads pictures and videos.
	 */
	protected void UploadPicture()
	{
		// Only the path tagged on imageViewSendPicture is read, so an .mp4 placed there is sent as
		// Mp4. No tag means nothing is pending, and the method returns silently.
		if (imageViewSendPicture == null ||  imageViewSendPicture.getTag() == null) return;

		String path = (String) imageViewSendPicture.getTag();
		
		byte segmentType = DataMessageSegmentType.Unknown.getProtocolValue();
		String body = "";
		
		// Get the file type.
		int dotIndex = path.lastIndexOf('.');
		// The extension is everything after the last dot, compared without case. "/a/b.JPG" sends
		// as Jpeg. "/dir.v2/file" yields ".v2/file" and is refused, as is a path with no dot.
		String extension = dotIndex >= 0 ? path.substring(dotIndex) : "";
		
		if (extension.equalsIgnoreCase(".jpg")
			|| extension.equalsIgnoreCase(".jpeg"))
		{
			segmentType = DataMessageSegmentType.Jpeg.getProtocolValue();
			body = Convert.EncloseInSquareBrackets(
								AppStrings.TEXT_IMAGE);
		}
		else if (extension.equalsIgnoreCase(".png"))
		{
			segmentType = DataMessageSegmentType.Png.getProtocolValue();
			body = Convert.EncloseInSquareBrackets(
					AppStrings.TEXT_IMAGE);
		}
		else if (extension.equalsIgnoreCase(".mp4"))
		{
			segmentType = DataMessageSegmentType.Mp4.getProtocolValue();
			body = Convert.EncloseInSquareBrackets(
					AppStrings.TEXT_VIDEO);
		}
		else
		{
			MainActivity.ShowMessageError(this,
					AppStrings.Error_Not_Allowed);
			// A refused type keeps the pending preview, because ClearUploadImage is never reached.
			return;
		}
		Calendar calendar = GregorianCalendar.getInstance();
		String formattedDateTime = Convert.GetGMTString(calendar);

		if (isGroupMessage)
		{
			GroupTextMessage dbMessage = new GroupTextMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);

			// The database id returned here is what ties the uploader to the stored row.
			long dbId = Session.WriteMessageToDb(dbMessage, groupPrettyName);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.setGroupId(Long.valueOf(groupId));
			uploader.setPrettyName(groupPrettyName);
			uploader.Execute();
		}
		else
		{
			IDbMessage dbMessage = new DbMessage(ContactUserext, 1, body, segmentType,
					 formattedDateTime, 5, true, path, "",
                          DataMessageId.createToken(), 0, false);
			
			long dbId = Session.WriteMessageToDb(dbMessage);

			V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(
								this, dbId, dbMessage, dbMessage.getMessageId());
			uploader.Execute();
		}
		
		MessagesActivity.UpdateScreen();
		
		// Clear the pending upload.
		ClearUploadImage();
	}
}
