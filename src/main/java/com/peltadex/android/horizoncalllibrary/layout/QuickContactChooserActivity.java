/*
 * Shows the screen for picking who gets a quick message: recent contacts, a cancel button, and an
 * entry that opens the full contact list. In picture or video mode with no file yet, onCreate
 * launches the camera at once. onActivityResult then stores the captured file's path in the launch
 * extras under IMAGE_FILE_NAME_KEY or VIDEO_FILE_NAME_KEY. Because
 * ShowQuickAllContactsChooserActivity copies those same extras through the static instance, the
 * file travels with the next screen. Pictures are scanned into the media store, checked for size,
 * and turned upright using the orientation stored there.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.io.File;
import java.io.FileOutputStream;

@SuppressWarnings("deprecation")
public class QuickContactChooserActivity extends HorizonActivity implements View.OnClickListener{
	/**
	 * Key whose value is one of the QUICK_TYPE_ strings. When it is missing, quickType stays empty
	 * and no capture starts.
	 */
	public static final String QUICK_TYPE_KEY = "quickType";
	public static final String IMAGE_FILE_NAME_KEY = "newImageSaveFileName";
	public static final String VIDEO_FILE_NAME_KEY = "newVideoSaveFileName";
	public static final String QUICK_TYPE_TAKE_PICTURE = "takePicture";
	public static final String QUICK_TYPE_CAPTURE_VIDEO = "captureVideo";
	public static final String QUICK_TYPE_NONE = "none";
	public static final String VOICEMAIL_FILE_KEY = "voicemailFile"; // File path and name are in this variable
	public static final String EXTRA_FILEPATH = "EXTRA_FILEPATH"; // The filepath for the saved picture or video
	public static final String MESSAGE_TEXT_KEY = "messageText";
	
	private static final String logTag = QuickContactChooserActivity.class.getName();
	
	/**
	 * Set in onCreate; the static ShowQuickAllContactsChooserActivity reads this instance's extras
	 * and starts the next screen from it.
	 */
	public static QuickContactChooserActivity quickContactActivityInstance;
	
	protected Animation animSlideDown;
	protected Animation animSlideDownAwayQuickMessageEditText;
	protected Animation animSlideInLeft;
	protected Animation animSlideInRight;
	protected Animation animFadeIn;
	protected Animation animFadeOut;
	
	protected Button buttonCancelContactChooser;
	
	protected QuickRecents quickRecents;
	
	protected LinearLayout linearLayoutRecentContacts;
	protected LinearLayout linearLayoutMoreContacts;

	// Extras bundle
	protected Bundle extras;
	
	// The filename where the taken picture is saved to
	protected String newImageSaveFileName;
	
	/**
	 * Returns the launch bundle itself, which onCreate and onActivityResult modify, so callers see
	 * any file names added after a capture.
	 */
	public Bundle getExtras(){
		return extras;
	}
	
	{
		activityType = "F";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String quickType;
		
		quickContactActivityInstance = this;
		// The launch intent must carry extras, because the bundle is used directly below and
		// serves as the shared store for file names.
		extras = getIntent().getExtras();
		
		newImageSaveFileName = "";
		
		// Default is there is no preset quick type so it will need to be selected
		quickType = "";
		
		if(extras.containsKey(QUICK_TYPE_KEY)){
			quickType = extras.getString(QUICK_TYPE_KEY);
		}
		
		// The filename of the picture or video that was taken
		String filepath = null;
		
		if(extras.containsKey(EXTRA_FILEPATH)){
			filepath = extras.getString(EXTRA_FILEPATH);
		}
		
		setContentView(R.layout.quick_contact_chooser);
		
		animSlideDown = AnimationUtils.loadAnimation(this,
				R.anim.quick_message_slide_down);
		animSlideDownAwayQuickMessageEditText = AnimationUtils.loadAnimation(
				this, R.anim.quick_message_slide_down_away);
		animSlideInLeft = AnimationUtils.loadAnimation(
				this, R.anim.quick_contact_slide_in_left);
		animSlideInRight = AnimationUtils.loadAnimation(
				this, R.anim.quick_contact_slide_in_right);
		animFadeIn = AnimationUtils.loadAnimation(
				this, R.anim.quick_message_fade_in);
		animFadeOut = AnimationUtils.loadAnimation(
				this, R.anim.quick_message_fade_out);
		
		quickRecents = new QuickRecents(this);
		
		linearLayoutRecentContacts = (LinearLayout) findViewById(R.id.linearLayoutRecentContacts);
		buttonCancelContactChooser = (Button) findViewById(R.id.buttonCancelContactChooser);
		
		buttonCancelContactChooser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		linearLayoutMoreContacts = (LinearLayout) findViewById(R.id.linearLayoutMoreContacts);
		
		linearLayoutMoreContacts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The extras are copied into the new intent before this screen finishes.
				ShowQuickAllContactsChooserActivity();
				finish();				
			}
		});
		
		// Both views slide in after a 200 ms delay.
		SlideInLeft(linearLayoutRecentContacts, 200);
		SlideInRight(buttonCancelContactChooser, 200);
		
		
		// With a file already captured, its path is stored under the key for the quick type.
		// Without one, the matching capture starts. Any other quick type does nothing.
		if(Strings.isNotNullAndNotEmpty(filepath)){
			// A picture or video was already captured
			if(quickType.equals(QUICK_TYPE_TAKE_PICTURE)){
				// Putting the saved filename into the extras bundle
				extras.putString(IMAGE_FILE_NAME_KEY, filepath);
			}else if(quickType.equals(QUICK_TYPE_CAPTURE_VIDEO)){
				// Putting the saved filename into the extras bundle
				extras.putString(VIDEO_FILE_NAME_KEY, filepath);
			}
		}else{
			if(quickType.equals(QUICK_TYPE_TAKE_PICTURE)){
				TakeQuickPicture();
			}else if(quickType.equals(QUICK_TYPE_CAPTURE_VIDEO)){
				CaptureQuickVideo();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Only buttonNext2 has an effect, which is to finish the activity.
		int viewID = view.getId();
		
		// Go to contact select page
		if (viewID == R.id.buttonSendQuickMessage) {
		}
		// Go to message type page
		else if (viewID == R.id.buttonNext2) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void SlideDown(View view, long startDelay) {
		view.setAnimation(animSlideDown);
		view.animate().setStartDelay(startDelay).start();
	}

	protected void SlideDownAway(View view, long startDelay) {
		view.setAnimation(animSlideDownAwayQuickMessageEditText);
		view.animate().setStartDelay(startDelay).start();
	}

	/**
	 * The start offset is set on the shared Animation object, so it applies to every view that
	 * later uses animSlideInLeft. SlideInRight works the same way.
	 */
	protected void SlideInLeft(View view, long startDelay) {
		animSlideInLeft.setStartOffset(startDelay);
		view.setAnimation(animSlideInLeft);
		view.animate().setStartDelay(startDelay).start();
	}
	
	protected void SlideInRight(View view, long startDelay) {
		animSlideInRight.setStartOffset(startDelay);
		view.setAnimation(animSlideInRight);
		view.animate().setStartDelay(startDelay).start();
	}

	protected void FadeIn(View view) {
		view.startAnimation(animFadeIn);
	}

	protected void FadeOut(View view) {
		view.startAnimation(animFadeOut);
	}

	protected void NextSlide(View hideView, View showView) {
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires MainActivity.instance and quickContactActivityInstance to be set; the extras come
	 * from the current instance.
	 */
	public static void ShowQuickAllContactsChooserActivity() {
		Intent quickAllContactsChooserIntent = new Intent(
				MainActivity.instance, QuickAllContactsChooserActivity.class);
		quickAllContactsChooserIntent.putExtras(quickContactActivityInstance.getExtras());
		quickContactActivityInstance.startActivity(quickAllContactsChooserIntent);
	}
	
	/**
	 * Send the intent to launch the photo taking page
	 */
	protected void TakeQuickPicture(){
		// Create the filepath where the image will eventually be saved
		newImageSaveFileName = RawDataMessageSegment.GenerateImageFilename(".jpeg");
		
		// Logs a null name but still continues to build the capture intent.
		if(newImageSaveFileName == null){
			Session.logMessage(logTag, "null filename when creating file name!");
		}
		
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		
		// The camera writes to DCIM/<name>. AddPictureToGallery and CorrectRotatedBitmap rebuild
		// this same path from the bare name.
		takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM), newImageSaveFileName)));
		
		// If no app can handle the capture intent, nothing is started and the screen stays open.
		if(MainActivity.CanHandleIntent(takePictureIntent)){
			startActivityForResult(takePictureIntent, 11001);
		}
	}
	
	/**
	 * Send the intent to launch the video recording page
	 */
	protected void CaptureQuickVideo(){
		Intent captureVideoIntent = new Intent(
				MediaStore.ACTION_VIDEO_CAPTURE);
		
		// The size limit is in bytes: 524288 is 512 × 1024, so 512 KiB.
		captureVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288L);
		
		if(MainActivity.CanHandleIntent(captureVideoIntent)){
			startActivityForResult(captureVideoIntent, 11004);
		}
	}
	
	/*
	 * When the user returns from the Video or Picture recording activities, the
	 * captured file is stored in the extras bundle
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result other than RESULT_OK is ignored and the extras are left unchanged.
		if(resultCode == RESULT_OK){
		 
			// Handle image capture
			if (requestCode == 11001) {
				if(newImageSaveFileName == null){
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
				}
				
				// Sets the photo so that it is on the correct orientation
				AddPictureToGallery(newImageSaveFileName);
			}
	
			// Handle video capture
			else if (requestCode == 11004)
			{
				if (data != null)
				{
					// The returned content URI is turned into a file path, which is stored for the
					// next screen. A null result shows an error and closes the screen.
					Uri vid = data.getData();
					String videoPath = Convert.GetFilePathFromURI(this, vid);

					extras.putString(VIDEO_FILE_NAME_KEY, videoPath);
				}
				else
				{
					Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
	
    public void AddPictureToGallery(String filename) {
    	String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + filename;
        // Asks the media scanner to index the file. GetImageRotation later reads that file's
        // orientation row from the media store.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri contentUri = Uri.fromFile(file);
        
        mediaScanIntent.setData(contentUri);
        
        sendBroadcast(mediaScanIntent);
        
    	// A file too large to hold in memory shows an error and finishes, and no file name is
    	// stored.
    	if(!MessagesActivity.CheckArrayFitsInMemory(file.length())){
    		
    		MainActivity.ShowMessageError(QuickContactChooserActivity.this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
    		
			// Finish the picture taking activity
    		finish();
    		
    	}else{
    		// Fix the image rotation if necessary
    		// Create the bitmap directly from the stored image data
            Bitmap bitmap = V2_DataMessageUploader.DecodeBitmap(filePath, 180);

    		CorrectRotatedBitmap(bitmap, filename);
    		
    		// Putting the saved filename into the extras bundle
			extras.putString(IMAGE_FILE_NAME_KEY, filePath);
    	}
    }
    
    /**
     * Rotates the bitmap according to the orientation stored in the media store
     * @param bitmap
     * @param fileName
     */
    protected Bitmap CorrectRotatedBitmap(Bitmap bitmap,String fileName){

    	int rotation = GetImageRotation(fileName);
    	
    	Session.logMessage("MessagesActivity", "Rotation Value: " + rotation);
    	
    	if( rotation > 0 ){
    		Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            
        	String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + fileName;
	        
        	try {
        		FileOutputStream out = new FileOutputStream(filePath);
        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        		out.close();
        	} catch (Exception ex) {
        		Session.logMessage(logTag, "Saving Bitmap Error", ex);
		    }
    	}

    	return bitmap;
    }
    
    /**
     * Returns -2 for a null name, -1 when no row has a positive orientation, and otherwise the
     * first positive value among rows with that display name, newest first. It blocks the calling
     * thread for one second before querying.
     */
    protected int GetImageRotation( String fileName ){
    	int orientation;
    	
    	if( fileName == null ){
        	Session.logMessage(logTag, "No filename returned from the camera!");
    		
        	orientation = -2;
        	
    	}else{
            try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Session.logMessage(logTag, "Sleep error", e);
			}
    		
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DISPLAY_NAME}, MediaStore.Images.Media.DISPLAY_NAME + "=?" , new String[]{ fileName } , "date_added desc");     

            // -1 when no positive orientation is found
            if (cursor == null || cursor.getCount() == 0) {
            	orientation = -1;
            	
            }else{
            	orientation = -1;
            
                while( cursor.moveToNext() ){
                	// Column 0 is ORIENTATION because of the projection order. A value of 0 is
                	// skipped, so an upright image gives -1.
                	int value = cursor.getInt(0);
                	
                	if( value > 0 ){
                		orientation = value;
                		break;
                	}
                }
            }
            
            if (cursor != null) {
            	cursor.close();
            }
    	}
        
        return orientation;
    }
}
