/*
 * Loads a contact's picture through BitmapLoaderTask, then checks in the background whether any of
 * that contact's phone numbers belongs to an app user. onPostExecute uses that result to show or
 * hide a second image view. The show field carries the result from the background step to the UI
 * step.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Session;

public class BitmapLoaderHorizonUserTask extends BitmapLoaderTask {
	private static final String logTag = BitmapLoaderHorizonUserTask.class.getName();
	
	protected ImageView imageViewUser;
	protected boolean show = false;
	
	public BitmapLoaderHorizonUserTask(Activity activity, ImageView imageView, ImageView imageViewUser, Bitmap defaultImage, long defaultContact) {
		super(activity, imageView, defaultImage, defaultContact);
		this.imageViewUser = imageViewUser;
	}
	
	@Override
	protected Void doInBackground(Long... params) {
		super.doInBackground(params);
		
		// params[0] is the contact id, the same value the base loader receives.
		show = CheckNumbers(params[0]);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(this.imageViewUser != null){
			if(show){
				if(imageViewUser.getVisibility() != View.VISIBLE){
					imageViewUser.setVisibility(View.VISIBLE);
				}			
			}else{
				// INVISIBLE keeps the view's layout space, so rows do not shift when the marker is
				// hidden.
				imageViewUser.setVisibility(View.INVISIBLE);
			}
		}
				
		return;
	}
	
	/**
	 * Reads the phone rows for the contact and returns true at the first number that
	 * Session.IsAppUser accepts. It returns false if the activity is gone, the cursor is null,
	 * nothing matches or an exception occurs.
	 */
	public boolean CheckNumbers(long id){
				
		Cursor phones = null;
		try {
			if(this.ActivityIsNull() || this.GetActivity().isFinishing()){
				return false;
			}
			
			phones = this.GetActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+ id, null, null);

			if(phones != null){
				boolean show = false;
				while(phones.moveToNext()) 
	            {
	                String numberStr = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

	                if (Session.IsAppUser(numberStr)) {	                	
	                	//If at least one is a horizon user show
	                	show = true;
	                	break;
	                }
	            }				
				return show;
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Failed to get contact numbers.", ex);
			return false;
		} finally {	
			// Runs on every path, including the early returns, so the cursor is always closed.
			if(phones != null && !phones.isClosed()){
				phones.close();
			}
		}
		
		return false;		
	}
}
