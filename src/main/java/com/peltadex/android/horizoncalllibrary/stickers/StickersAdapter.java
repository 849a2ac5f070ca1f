/*
 * Binds sticker rows from a cursor to ImageViews in an AbsListView. newView builds a padded,
 * centre-fitting ImageView. bindView parses the row's JSON into a Sticker, loads the image from
 * the path FileSystem.GetStickerDir gives for the set and sticker id, and attaches a click
 * listener. Clicking an image passes that row's Sticker to SendSticker.
 */
package com.peltadex.android.horizoncalllibrary.stickers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import org.json.JSONException;

public class StickersAdapter extends CursorAdapter 
{

	protected static final int StickerPreviewSize = 250;
	private static final String logTag = StickersAdapter.class.getName();
	
	private Context mContext;
	
	public StickersAdapter(Context context, Cursor c) {
		super(context, c, 0);
		mContext = context;
	}


	/**
	 * Views are built in code without a layout resource; the padding is 4 pixels per side, not
	 * scaled for density.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	imageView.setPadding(4, 4, 4, 4);
    	return imageView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
 
		// Columns are looked up by name on every bind, so the cursor must carry StickerIDinSet,
		// JSON and fStickerSetID.
		int iDColumn = cursor.getColumnIndex("StickerIDinSet");
		int jsonColumn = cursor.getColumnIndex("JSON");
    	int stickerSetColumn = cursor.getColumnIndex("fStickerSetID");
    	
    	final String stickerName = cursor.getString(iDColumn);
    	String json = cursor.getString(jsonColumn);
    	String stickerSet = cursor.getString(stickerSetColumn);
    	try 
    	{
    		// On a parse failure a log entry is made and the view's image and click listener
    		// are cleared.
    		final Sticker sticker = new Sticker(stickerSet, json);
        	String stickerPath = FileSystem.GetStickerDir(stickerSet, stickerName);

        	// createFromPath returns null when the file is missing or cannot be decoded, which
        	// leaves the view blank but still clickable.
        	Drawable drawable = Drawable.createFromPath(stickerPath);
        	((ImageView)view).setImageDrawable(drawable);
             
     		((ImageView)view).setOnClickListener(
     			new View.OnClickListener()
     			{
     				
     				@Override
     				public void onClick(View view)
     				{
     					SendSticker(sticker);
     						
     				}

     			});             
		} 
    	catch (JSONException e) {
			
			// Clearing matters because CursorAdapter reuses views, which would otherwise keep a
			// previous row's image and listener.
			Session.logMessage(logTag, "StickersAdapter", e);
			((ImageView)view).setImageDrawable(null);
			view.setOnClickListener(null);
		}
	}
	
	/**
	 * Receives the Sticker bound to the clicked view.
	 */
	protected void SendSticker(Sticker sticker)
	{
		
	}

}
