package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.stickers.ReadOneTask;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

public class MessagesActivity extends HorizonActivity implements  LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	public static MessagesActivity activity;	

	private static final String logTag;
	
	
		public static class MessagesAdapter extends CursorAdapter implements Filterable
		{	
			ImageButton imageButtonPicture;
			protected MessagesActivity activity = null;
			
		
	             
			class BitmapLoaderTask extends AbstractAsyncTask<String, Void, Bitmap> 
			{
			   private final ImageButton imageButtonPicture;
			   private final String imageButtonId;

			   public BitmapLoaderTask(ImageButton imageButtonPicture) 
			   {
			        this.imageButtonPicture = imageButtonPicture;
			        // Capture the tag now so onPostExecute can tell whether this button was
			        // rebound to another row meanwhile. The button must already carry a non-null
			        // tag, or this line throws.
			        imageButtonId = imageButtonPicture.getTag().toString();
			   }

			   // Decode image in background.
			   @Override
			   protected Bitmap doInBackground(String... params) 
			   {
			        Bitmap image = V2_DataMessageUploader.DecodeBitmap(params[0],320);
			        
			        return image;
			    }
	             
			   // Once complete, see if the button is still showing the same item and set bitmap.
			   @Override
			   protected void onPostExecute(Bitmap bitmap)
			   {
			        // List rows recycle their buttons, so a late result is dropped unless the tag
			        // still matches, ignoring case. Otherwise an old image could appear on the
			        // wrong row.
			        if (imageButtonPicture != null && imageButtonPicture.getTag().toString().equalsIgnoreCase(imageButtonId)) 
			        {
			            // A cancelled task's bitmap is discarded even when the row still matches.
			            if (isCancelled()) 
			            {
			            	bitmap = null;
			            }
			             
			            if (bitmap != null) 
			            {
			            	imageButtonPicture.setImageBitmap(bitmap);   
			            			            	
			            }
			        }
			    }
			   
			   /**
			    * Tries a phone-number lookup first, then treats the same string as an email
			    * address. Returns -1 when neither matches; LoadContactPhoto relies on that value.
			    */
			   protected long GetContactIdFromPhoneNumber(String phone) 
				{
					Cursor cursor= null;
					 
					
					try
					{
		   		        cursor = activity.getContentResolver().query(
		   		        		 Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
		   			             new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID },
		   			             null,
		   			             null,
		   			             null);
		   		
		   		        if (cursor != null && cursor.moveToFirst())
		   		        {		   		  
		   		        	long contactId =  cursor.getLong(cursor.getColumnIndexOrThrow(PhoneLookup._ID));	
		   		        	return contactId;
		   		        }
					}
					finally
					{
						// The finally block also runs on the early return, so the cursor is closed
						// on every path before the variable is reused for the email query.
						if (cursor != null && !cursor.isClosed())
						{
							cursor.close();
						}
					}
					
	   		        // Try and look up contact using email address.
					
	   		        try
					{
		   		     	cursor = activity.getContentResolver().query(
		   			             Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(phone)),
		   			             new String[] { Email.ADDRESS,Email._ID },
		   			             null,
		   			             null,
		   			             null);
		   			
		   		        if (cursor != null && cursor.moveToFirst())
		   		        {		   		  
		   		        	// Read as int and widened to long on return.
		   		        	int contactId = cursor.getInt(cursor.getColumnIndexOrThrow(Email._ID));		   		        	
		   		        	return contactId;
		   		        }	
					}
					finally
					{
						if (cursor != null && !cursor.isClosed())
						{
							cursor.close();
						}
					}
	   		     
					return -1;
				}
			   
			   protected Bitmap  LoadContactPhoto(long contactId) {
				     
				   Bitmap photo = null;
					
					// -1 is the "not found" value and skips the provider call. The result is null
					// when there is no contact, no photo stream, or any exception.
					if (contactId != -1)
					{
	   		        try
	   		        {
	   	 	   		  Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	   			        InputStream input = Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);
	   			        if (input != null)
	   			             photo = BitmapFactory.decodeStream(input);
	   		        }
	   		        catch (Exception ex)
	   		        {
	   		        	Session.logMessage(logTag,"Exception loading profile picture.",ex);
	   		        }
					}
					return photo;
			  }

			}
			
			
			protected static class AlertDialogMenuMessaging extends AlertDialogMenu
			{
				public AlertDialogMenuMessaging(Activity context, String title, ArrayList<ButtonMenuItem> menuOptions) {
					super(context, title, menuOptions);
				}				
			}
			
			
			protected class MessagesActivityReadOneTask extends ReadOneTask
			{
				protected ProgressBar progressBar;
				
				public MessagesActivityReadOneTask(Activity activity, String stickerSetId, ProgressBar progressBar, boolean async) 
				{
					super(activity, stickerSetId, async);				
					this.progressBar = progressBar;
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					progressBar.setVisibility(View.GONE);
				}
			}
			
			
		}
		
		
			
			
			
		public class StickersAdapter extends CursorAdapter
		{
			protected final static int StickerPreviewSize = 230;
			
			public StickersAdapter(Context context, Cursor c) {
				// Flags 0 means no auto-requery and no content observer, so the owner must swap in
				// a fresh cursor to refresh.
				super(context, c, 0);
			}
			
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				
				ImageView imageView = new ImageView(context);
				// Each cell is a fixed 230×230 pixels. The 4-pixel padding on each side leaves
				// 222×222 for the drawable.
				imageView.setLayoutParams(new AbsListView.LayoutParams(StickerPreviewSize,StickerPreviewSize));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setPadding(4, 4, 4, 4);
				return imageView;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) 
			{
				// getColumnIndex returns -1 for a missing column, and getString would then throw,
				// so the cursor must include all three columns.
				int iDColumn = cursor.getColumnIndex("StickerIDinSet");
				int jsonColumn = cursor.getColumnIndex("JSON");
				int setColumn = cursor.getColumnIndex("fStickerSetID");
				
				final String stickerPicture = cursor.getString(iDColumn);
				String jsonSticker = cursor.getString(jsonColumn);
				final String setID = cursor.getString(setColumn);
					
				try
				{
					// If the JSON fails to parse, nothing is set. A recycled view then keeps its
					// previous image and click listener.
					final Sticker sticker = new Sticker(setID,jsonSticker);
					String path = FileSystem.GetStickerDir(setID,stickerPicture); 						
				 	// Returns null when the file is missing, which leaves the cell blank while a
				 	// click still sends the sticker.
				 	Drawable d= Drawable.createFromPath(path);
				 	
					((ImageView)view).setImageDrawable(d);
														
					// Replaced on every bind, so a click always sends the sticker from the latest
					// bind.
					view.setOnClickListener(new View.OnClickListener(){
						
						@Override
						public void onClick(View v) {
							SendSticker(sticker);
						}
						
					});
				}
				catch (JSONException ex)
				{
					Session.logMessage(logTag, "StickersAdapter", ex);
				}
}
		protected void SendSticker(final Sticker sticker)
		{
			UploadSticker(sticker);
		}		
	}
	
	
}
