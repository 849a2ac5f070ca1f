/*
 * Runs the last registration step: the user picks an optional profile picture and enters a name of
 * 2 to 20 characters. Tapping the picture opens an image chooser. The reply is turned into a file
 * path, checked for size, decoded, rotated from its MediaStore orientation, saved as
 * profile_picture.png in the user images directory and shown rounded. The enter button saves the
 * name and a details-entered flag to preferences, then finishes the host activity. onCreateView
 * fills the static text fields from resources before any click handler reads them.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogOk;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class RegisterThreeFragment extends Fragment {

	private static final String logTag = RegisterThreeFragment.class.getName();

	/**
	 * Request code passed to startActivityForResult, so onActivityResult can tell the chooser's
	 * reply from other results.
	 */
	protected static final int GET_PROFILE_PICTURE = 12302;

	protected Button buttonEnterApp;
	protected EditText editTextFriendlyName;
	protected ImageView imageViewProfilePicture;

	/**
	 * Static, so all instances share them; each onCreateView reloads them, and the last view
	 * created wins.
	 */
	protected static String Text_Enter_App;
	protected static String Text_Name_Too_Short;
	protected static String Text_Name_Too_Long;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.register_3, container, false);

		Text_Enter_App 			= getActivity().getResources().getString(R.string.Text_Registration_3_Enter_App);
		Text_Name_Too_Short		= getActivity().getResources().getString(R.string.Text_Name_Too_Short);
		Text_Name_Too_Long		= getActivity().getResources().getString(R.string.Text_Name_Too_Long);
		
		imageViewProfilePicture = (ImageView) view.findViewById(R.id.imageViewProfilePicture);
		buttonEnterApp = (Button) view.findViewById(R.id.buttonEnterApp);
		editTextFriendlyName = (EditText) view.findViewById(R.id.editTextFriendlyName);

		// The button label is passed through Session.ReplaceAppName before it is shown, and the
		// static field keeps the replaced text.
		Text_Enter_App = Session.ReplaceAppName(Text_Enter_App);
		buttonEnterApp.setText(Text_Enter_App);

		imageViewProfilePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GetProfilePicture(v);
			}
		});

		buttonEnterApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String friendlyName = editTextFriendlyName.getText().toString();

				// The bounds are inclusive and nothing is trimmed, so spaces count: "Al" (2)
				// passes, "A" (1) shows the too-short dialog and a 21-character name shows the
				// too-long dialog.
				if(friendlyName.length() < 2) {
					AlertDialogOk alertDialog = new AlertDialogOk(getActivity(), "", Text_Name_Too_Short);
					alertDialog.Show();
				} else if(friendlyName.length() > 20) {
					AlertDialogOk alertDialog = new AlertDialogOk(getActivity(), "", Text_Name_Too_Long);
					alertDialog.Show();
				} else {
					// Both preferences are written before finish(), so the activity closes only
					// after the name and the flag are saved.
					Preferences.setString(Preference.FriendlyName, friendlyName);
					Preferences.setBoolean(Preference.HasEnteredDetails, true);
					getActivity().finish();
				}
			}
		});

		return view;
	}

	public void GetProfilePicture(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		
		// If MainActivity.CanHandleIntent returns false, the tap does nothing at all.
		if(MainActivity.CanHandleIntent(intent))
			startActivityForResult(Intent.createChooser(intent, AppStrings.Text_Profile_Picture), GET_PROFILE_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only replies for GET_PROFILE_PICTURE that carry an Intent are handled; any other result
		// only reaches the superclass.
		if (requestCode == GET_PROFILE_PICTURE && data!=null)
		{
			Uri selectedImageUri;
			Bitmap sendPictureBig;

			selectedImageUri = data.getData();

			// Later sources take precedence: the raw URI path is the fallback, Convert's path
			// replaces it when non-null, and on API 19 and above a non-null KitKat path replaces
			// both.
			String fileManagerString = selectedImageUri.getPath();
			String selectedImagePath = Convert.GetFilePathFromURI(getActivity(), selectedImageUri);
			if (selectedImagePath==null) {
				selectedImagePath = fileManagerString;
			}

			if (Build.VERSION.SDK_INT >= 19) {
				String kkpath = Session.GetKitKatPathFromURI(getActivity(), selectedImageUri);
				if(kkpath != null) {
					selectedImagePath = kkpath;
				}
			}

			File profilePic = new File(selectedImagePath);

			// The file length is checked before decoding; on failure an error message is shown and
			// the stored picture and the image view stay unchanged.
			if(!MessagesActivity.CheckArrayFitsInMemory(profilePic.length()))
			{
				MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
				return;
			}

			sendPictureBig = V2_DataMessageUploader.DecodeBitmap(selectedImagePath, 200);

			// Only the last path segment is kept, because GetImageRotation matches it against
			// DISPLAY_NAME, e.g. "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1.jpg".
			String[] parts = selectedImagePath.split("/");
			String filename = parts[parts.length - 1];
			sendPictureBig = CorrectRotatedBitmap(sendPictureBig, filename);

			String imageFileName = "profile_picture.png";

			// Any existing profile_picture.png is deleted first, then WriteBytesToFile writes the
			// new bytes under the same name.
			File currentFile = new File(FileSystem.GetUserImagesDir(), imageFileName);
			if(currentFile.exists())
				currentFile.delete();

			try
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so Android ignores the quality argument of 100 for this format.
				sendPictureBig.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				
				FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, byteArray);
			}
			catch (Exception e) {
				// On a write failure the method returns before the view update, so the old picture
				// stays on screen.
				Session.logMessage(logTag, "Saving profile picture error", e);
				return;
			}

			// Only the on-screen copy is rounded; the saved PNG holds the square bitmap.
			Bitmap sendPictureRoundedBig = Session.createRoundedBitmap(sendPictureBig);

			imageViewProfilePicture.setImageBitmap(sendPictureRoundedBig);
		}

	}

	/**
	 * Returns the first positive ORIENTATION among MediaStore rows whose DISPLAY_NAME equals the
	 * argument, newest date_added first. It returns -2 for a null argument and -1 when no row has
	 * a positive value. The one-second sleep blocks the calling thread before the query runs.
	 */
	protected int GetImageRotation(String fileFullPath) {
		int rotation = -1;

		if (fileFullPath == null) {
			Session.logMessage(logTag, "No filename returned from the camera!");
			return -2;
		}

		try {
			Thread.sleep((long) 1000);
		}
		catch (InterruptedException e) {
			Session.logMessage(logTag, "Sleep error", e);
		}

		String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DISPLAY_NAME };

		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, orientationColumn, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] {fileFullPath}, "date_added desc");

		if ((cursor != null) && (cursor.getCount() != 0)) {
			while (cursor.moveToNext()) {
				int value = cursor.getInt(0);
				// Rows with orientation 0 are skipped, so an upright image falls through to -1,
				// just like one that is not found.
				if (value > 0) {
					cursor.close();
					return value;
				}
			}
		}
		// The early return closes the cursor itself; this close covers the paths where no positive
		// value was found.
		if (cursor != null)
			cursor.close();

		// If rotation not found 'rotation' will be '-1'
		return rotation;
	}

	// Get the rotation value and return the rotated bitmap
	protected Bitmap CorrectRotatedBitmap(Bitmap bitmap, String filename) {
		// Only a positive rotation changes anything. The rotated bitmap is also written as a JPEG
		// to DCIM under the same file name, replacing any file of that name. Write errors are only
		// logged, and the rotated bitmap is still returned.
		String destinationDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		int imageRotation = GetImageRotation(filename);

		if (imageRotation > 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(imageRotation);
			// Rotating by 90 turns a 300x200 bitmap into 200x300; the true flag filters the pixels
			// while rotating.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(destinationDirectoryPath + "/" + filename);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} 
			catch (Exception e) {
				Session.logMessage(logTag, "Saving Bitmap Error", e);
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (Exception e) {
						Session.logMessage(logTag, "Saving Bitmap Error", e);
					}
				}
			}
		}
		return bitmap;
	}
}
