/*
 * Shows the sticker sets stored in the local StickerSet table as a list, with a flipper of set
 * banners above it and a full-screen preview image over both. onCreate starts a headers task. When
 * its JSON arrives, the override adds banners already on disk to the flipper, starts single-image
 * downloads for banner, title and tab graphics not yet on disk, and rebinds the list. onResume and
 * each finished download call PopulateList again, which queries the table and swaps the cursor
 * into the one shared adapter. Each row opens the preview task when tapped and starts the
 * whole-set download from its status icon; every task override posts its view work through
 * runOnUiThread.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.stickers.PreviewStickerTask;
import com.peltadex.android.horizoncalllibrary.stickers.ReadAllTask;
import com.peltadex.android.horizoncalllibrary.stickers.ReadOneTask;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.stickers.StickerHeadersTask;
import com.peltadex.android.horizoncalllibrary.stickers.StickerSet;
import com.peltadex.android.horizoncalllibrary.stickers.StickerSetBanner;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerStoreActivity extends HorizonActivity 
{
	private static final String logTag = StickerStoreActivity.class.getName();
	
	{ activityType = "J1"; }
	
	// Table members
	protected static AppDb appDb = null;
	/**
	 * Like appDb this is static, and both are fetched again from AppDb.getInstance() before every
	 * query, so no query relies on an earlier assignment.
	 */
	protected static SQLiteDatabase sqlDb = null;

	// Visual
	protected ViewFlipper viewFlipperBanners;
	protected ListView listViewStickerSets;
	protected RelativeLayout relativeLayoutNoStickers;
	/**
	 * Created by the first query that returns rows, whether from PopulateList or the headers task,
	 * and reused after that by swapping its cursor.
	 */
	protected StickerStoreAdatper storeAdapter;
	/**
	 * Static, so a newer instance's onCreate overwrites it; the preview task looks the view up by
	 * ID in its own activity and does not read this field.
	 */
	protected static ImageView imageViewPreviewSet;
	protected Button buttonBack;
	
	protected static boolean isRunning = false;
	protected final static SimpleDateFormat longFormat = new SimpleDateFormat( "dd/MM H:mm" ,Locale.getDefault());
	protected final static SimpleDateFormat shortFormat = new SimpleDateFormat( "H:mm" ,Locale.getDefault());

	
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.sticker_store );
        
        viewFlipperBanners = (ViewFlipper)findViewById( R.id.viewFlipperBanners);
        listViewStickerSets = (ListView)findViewById( R.id.listViewStickerSets );
        relativeLayoutNoStickers = (RelativeLayout)findViewById( R.id.relativeLayoutNoStickers );
        imageViewPreviewSet = (ImageView)findViewById( R.id.imageViewPreviewSet );
        buttonBack = (Button)findViewById( R.id.buttonBack );
        buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        // The preview task makes this view visible; tapping it hides it again without touching the
        // rest of the screen.
        imageViewPreviewSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
        
        // This string goes to the task as its url argument, and true is its showAlert argument.
        String filter = "free";
        StickerStoreHeadersTask headers =  new StickerStoreHeadersTask(this,filter, true);
        // The response reaches StickerStoreHeadersTask.ParseJSONObject below, which fills the
        // banner flipper and may query the table before onResume's PopulateList does.
        headers.Execute();
    }
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every resume, so sets written to the table while the activity was in the
		// background show up when the user returns.
		PopulateList();
	}

	@Override
	protected void onDestroy()
	{
		// The field is static: it is cleared only if it still holds this instance's view, so
		// destroying an old instance after a new one has started leaves the new one's view in
		// place.
		if ( imageViewPreviewSet != null && imageViewPreviewSet.getContext() == this )
		{
			imageViewPreviewSet = null;
		}
		if ( storeAdapter != null )
		{
			// CursorAdapter.changeCursor closes the cursor it replaces, so the last query's cursor
			// is released along with the activity.
			storeAdapter.changeCursor( null );
		}
		super.onDestroy();
	}

	/**
	 * Populate the list view based on the stikerSet table.
	 */
	public void PopulateList()
	{
		try 
		{
			appDb = AppDb.getInstance();
			sqlDb = appDb.getWritableDatabase();

			String getStickerSets = "SELECT * FROM StickerSet";
			// Selects every column of every row; DrawView reads the SticketSetID, Downloaded and
			// JSON columns by name.
			Cursor stickerSetsCursor = sqlDb.rawQuery(getStickerSets, null);

			// With rows, the placeholder is hidden and the adapter is either created and attached
			// or given the new cursor, which closes the old one. With none, the placeholder is
			// shown, the fresh cursor is closed and any existing adapter keeps its previous
			// cursor.
			if ( stickerSetsCursor.getCount() > 0 ) 
			{
				relativeLayoutNoStickers.setVisibility( View.GONE );
				
				if ( storeAdapter == null )
				{
					storeAdapter = new StickerStoreAdatper( this, stickerSetsCursor );
					listViewStickerSets.setAdapter( storeAdapter );
				}
				else
				{
					storeAdapter.changeCursor( stickerSetsCursor );
				}
			}
			else
			{
				relativeLayoutNoStickers.setVisibility( View.VISIBLE );
				stickerSetsCursor.close();
			}
		}
		catch (Exception ex) 
		{
			// Any exception from the database or view calls is only logged, and the list stays as
			// it was.
			Session.logMessage( logTag, "Messages Table error!", ex);
		}
	}
	
	/**
	 * Draw the list view for one item.
	 */
	protected class StickerStoreAdatper extends CursorAdapter implements Filterable 
	{
		protected LayoutInflater inflater = null;
		/**
		 * Kept so each row's listeners can pass the activity on to ShowPreview and
		 * DownloadStickerSet.
		 */
		protected Activity activity = null;
		
		public StickerStoreAdatper( Activity a, Cursor c )
		{
			// Flags 0 set neither auto-requery nor a content observer, so table changes reach the
			// list only through the changeCursor calls in PopulateList and the task overrides.
			super( a, c, 0 );
			
			activity = a;
			inflater =( LayoutInflater )a
					.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}
		@Override
		public View newView( Context context, Cursor cursor, ViewGroup parent ) 
		{
			return null;
		}

		@Override
		public void bindView( View view, Context context, Cursor cursor ) 
		{
			DrawView( cursor, view, null );
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) 
		{
			Cursor cursor = super.getCursor();
			// Moves the shared cursor to the requested row before DrawView reads its columns.
			cursor.moveToPosition( position );
			
			return DrawView( cursor, convertView, parent );
		}

		/**
		 * Draw the list view item from the table record.
		 */
		protected View DrawView( Cursor cursor, View convertView, ViewGroup parent ) 
		{
			// getColumnIndex returns -1 for a name the query did not return.
			int stickerSetIDColumn = cursor.getColumnIndex( "SticketSetID" );
			int downloadedColumn = cursor.getColumnIndex( "Downloaded" );
			int jsonColumn = cursor.getColumnIndex( "JSON" );

			final String stickerSetID = cursor.getString( stickerSetIDColumn );
			String json = cursor.getString( jsonColumn );
			boolean isDownloaded = false;
			// Only the value 1 counts as downloaded; 0 or any other number leaves the status icon
			// without the tick.
			int downloaded = cursor.getInt( downloadedColumn );
			if ( downloaded == 1 )
			{
				isDownloaded = true;
			}
			
			// attachToRoot is false, so the parent supplies layout parameters while the ListView
			// adds the row itself.
			View view = inflater.inflate( R.layout.sticker_store_listitem, parent, false );
			LinearLayout linearLayoutStickerCount = (LinearLayout)view.findViewById( R.id.linearLayoutStickerCount );
			TextView textViewSetName = (TextView)view.findViewById( R.id.textViewSetName );
			TextView textViewStickerCount = (TextView)view.findViewById( R.id.textViewStickerCount );
			TextView textViewStickerCountValue = (TextView)view.findViewById( R.id.textViewStickerCountValue );
			TextView textViewUnits = (TextView)view.findViewById( R.id.textViewUnits );
			TextView textViewUnitsValue = (TextView)view.findViewById( R.id.textViewUnitsValue );
			TextView textViewDatePurchased = (TextView)view.findViewById( R.id.textViewDatePurchased );
			
			ImageView imageViewPreview = (ImageView)view.findViewById( R.id.imageViewPreview );
			ImageView imageViewStatus = (ImageView)view.findViewById( R.id.imageViewStatus );
			
			// Default graphic ID, kept when the JSON is empty or a JSONException is thrown before
			// the title graphic ID is read, so an image path can still be built from the set ID.
			String graphicID = "001";
			try 
			{
				// A null or empty JSON column leaves the layout's default texts, and only the
				// preview image and the listeners are set.
				if ( Strings.isNotNullAndNotEmpty( json ) )
				{
					StickerSet stickerSet = new StickerSet( new JSONObject(json) );
					
					textViewSetName.setText( stickerSet.GetName() );
					// A price of zero or below shows AppStrings.Text_Free and hides the units
					// label; for example a price of 50 shows "50" with the label visible.
					if ( stickerSet.GetPrice() <= 0 )
					{ 
						textViewUnitsValue.setText( AppStrings.Text_Free ); 
						textViewUnits.setVisibility( View.GONE );
					}
					else
					{ 
						textViewUnitsValue.setText( String.valueOf( stickerSet.GetPrice() ) );
						textViewUnits.setVisibility( View.VISIBLE );
					}
					
					// The count text is set only for a positive count, so 0 keeps the layout's
					// text, while the count container is made visible in both cases.
					int count = stickerSet.GetCount();
					if ( count > 0 )
					{
						textViewStickerCountValue.setText( String.valueOf( count ) );
					}
					linearLayoutStickerCount.setVisibility( View.VISIBLE );
					
					try
					{
						// A new formatter parses the update time in the default locale and time
						// zone; a string that does not match the pattern throws ParseException,
						// which is dropped, leaving the date view's layout text.
						Date d = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault()).parse(stickerSet.GetDateUpdated());
						String formattedDate = FormatDate( d );
						textViewDatePurchased.setText( formattedDate );
					}
					catch ( ParseException pe ) {}
					
					// Read after the name, price, count and date are set, so a JSONException from
					// any earlier step leaves the default graphic ID.
					graphicID = stickerSet.GetTitleGraphicID();
					
					if ( isDownloaded )
					{
						// Sets that are not downloaded keep the status icon's layout background.
						imageViewStatus.setBackgroundResource( R.drawable.tick );
					}
				}
			}
			catch ( JSONException je ) {}
			
			// createFromPath gives null for a missing or undecodable file, and the preview then
			// keeps its layout background. Title graphics fetched later by StickerStoreReadOneTask
			// trigger PopulateList, which redraws the row.
			Drawable graphicDrawable = Drawable.createFromPath( FileSystem.GetStickerDir( stickerSetID, graphicID ) );
			if ( graphicDrawable != null )
			{
				imageViewPreview.setBackground( graphicDrawable );
			}
			
			// The row and its preview image both open the preview, while the status icon starts
			// the set download; stickerSetID is final so each listener captures its own row's ID.
			view.setOnClickListener( new View.OnClickListener() 
					{
						@Override
						public void onClick( View v ) 
						{
							ShowPreview( activity, stickerSetID );
						}
					});

			imageViewPreview.setOnClickListener( new View.OnClickListener() 
					{
						@Override
						public void onClick( View v ) 
						{
							ShowPreview( activity, stickerSetID );
						}
					});
			
			imageViewStatus.setOnClickListener( new View.OnClickListener() 
					{
						@Override
						public void onClick( View v ) 
						{
							DownloadStickerSet( activity, stickerSetID );
						}
					});
			
			return view;
		}
	}
	
	/**
	 * Download all stickers of the set.
	 */
	protected void DownloadStickerSet( Activity activity, String stickerSetID )
	{
		// The override below rebuilds this list and refreshes MessagesActivity once the set has
		// been handled.
		StickerStoreReadAllTask readAll = new StickerStoreReadAllTask( activity, stickerSetID, true );
		readAll.Execute();
	}
	
	/**
	 * Display the preview image of the set.
	 */
	protected static void ShowPreview( Activity activity, String stickerSetID )
	{
		// Static because it uses only the passed activity, in which the preview task finds the
		// preview view by ID.
		StickerStorePreviewSetTask previewSetTask = new StickerStorePreviewSetTask( activity, stickerSetID, true );
		previewSetTask.Execute();
	}
	
	/**
	 * Download all images when the downlao button is pressed, 
	 * then update the DB and the screen display.
	 */
	protected class StickerStoreReadAllTask extends ReadAllTask
	{

		public StickerStoreReadAllTask( Activity activity, String stickerSetID, boolean showAlert ) 
		{
			super( activity, stickerSetID, showAlert );
		}

		/* (non-Javadoc)
		 * @see com.peltadex.android.horizoncalllibrary.stickers.ReadAllTask#ParseJSONObject(org.json.JSONObject)
		 */
		@Override
		protected int ParseJSONObject( JSONObject json ) throws JSONException 
		{
			// The base parse runs first; the override then returns 0 whatever the base returned.
			super.ParseJSONObject(json);
			
			// View changes are posted to the UI thread because ParseJSONObject may run off it.
			// Rebuilding the list picks up the row's new Downloaded value and its tick.
			activity.runOnUiThread(new Runnable() 
                {
                        public void run() 
                        {
                        	PopulateList();
                        	MessagesActivity.UpdateScreen();
                        }
                });
			
			return 0;
		}
	}
	
	/**
	 * Display the preview screen when the preview button is pressed. 
	 */
	protected static class StickerStorePreviewSetTask extends PreviewStickerTask
	{
		public StickerStorePreviewSetTask( Activity activity, String stickerSetID, boolean showAlert ) 
		{
			super( activity, stickerSetID, showAlert );
		}

		/* 
		 * Get all the JSON data and display it.
		 * @see com.peltadex.android.horizoncalllibrary.stickers.PreviewStickerTask#ParseJSONObject(org.json.JSONObject)
		 */
		@Override
		protected int ParseJSONObject( JSONObject json ) throws JSONException 
		{
			super.ParseJSONObject(json);

			// binaryImage is a field of the base task, filled by the super call; flag 0 is
			// Base64.DEFAULT. Decoding happens before posting, so the UI thread only shows the
			// result.
			byte[] decoded = Base64.decode( binaryImage, 0);
		    final Drawable setPreview = new BitmapDrawable(BitmapFactory.decodeByteArray(decoded, 0, decoded.length));
			
			activity.runOnUiThread(new Runnable() 
                {
                        public void run() 
                        {
                        	// The view belongs to the activity that started this task.
                        	// Tapping it hides it again.
                        	ImageView previewView = (ImageView)activity.findViewById( R.id.imageViewPreviewSet );
                        	previewView.setVisibility( View.VISIBLE );
                			previewView.setBackground( setPreview );
                        }
                });
			
			return 0;
		}
	}
	
	/**
	 * Get the banner images from each set and display them. 
	 */
	protected class StickerStoreHeadersTask extends StickerHeadersTask
	{
		public StickerStoreHeadersTask( Activity activity, String url, boolean showAlert ) 
		{
			super( activity, url, showAlert );
		}

		/* (non-Javadoc)
		 * @see com.peltadex.android.horizoncalllibrary.stickers.StickerHeadersTask#ParseJSONObject(org.json.JSONObject)
		 */
		@Override
		protected int ParseJSONObject(JSONObject json) throws JSONException 
		{
			// The super call fills the base task's fields banners, a JSON array, and
			// stickerSetArray, which the Runnable below reads.
			super.ParseJSONObject(json);
			
			activity.runOnUiThread( new Runnable() 
                {
                        public void run()
                        {
                    		// A banner whose graphic decodes from the sticker directory is added
                    		// to the flipper at once. Otherwise a download is started with the set
                    		// ID and graphic ID joined, for example "12" and "003" give "12003",
                    		// and banner is set so that task adds the image to the flipper once it
                    		// arrives.
                    		for( int i = 0; i < banners.length(); i++ )
                    		{
                    			try 
                    			{
                    				JSONObject jsonBanner = (JSONObject)banners.get( i );
                    				StickerSetBanner stickerSetBanner = new StickerSetBanner( jsonBanner );

                    				String bannerPath = FileSystem.GetStickerDir( stickerSetBanner.GetSetID(), stickerSetBanner.GetGraphicID() );
                    				Bitmap bitmap = BitmapFactory.decodeFile( bannerPath );
                    				if ( bitmap == null )
                    				{
                    					String stickerID = stickerSetBanner.GetSetID() + stickerSetBanner.GetGraphicID();
                				    	StickerStoreReadOneTask stickerTask = new StickerStoreReadOneTask( activity, stickerID, false );
                				    	stickerTask.banner = true;
                				    	stickerTask.Execute();
                    				}
                    				else
                    				{
                    					ImageView view = new ImageView( activity );  
                               	    	view.setImageBitmap( bitmap );  
                                	    viewFlipperBanners.addView( view );
                    				}
                    			}
                    			catch( JSONException je ) {}
                    		}
                    		
 	                          		// For each set, title and tab graphics missing on disk are
 	                          		// requested one at a time with banner left false, so they
 	                          		// reach the list through PopulateList and never the flipper.
 	                          		for ( int i = 0; i < stickerSetArray.size(); i++ )
                    		{
                    			StickerSet stickerSet = (StickerSet)stickerSetArray.get( i );

                        		String titleGraphicIDPath = FileSystem.GetStickerDir( stickerSet.GetID(), stickerSet.GetTitleGraphicID() );
                        		File tempFile = new File( titleGraphicIDPath );
                        		if ( !tempFile.exists() )
                        		{
                    				String stickerID = stickerSet.GetID() + stickerSet.GetTitleGraphicID();
                				    StickerStoreReadOneTask stickerTask = new StickerStoreReadOneTask( activity, stickerID, false );
                				    stickerTask.Execute();
                        		}

                        		String tabIDPath = FileSystem.GetStickerDir( stickerSet.GetID(), stickerSet.GetTabGraphicID() );
                        		tempFile = new File( tabIDPath );
                        		if ( !tempFile.exists() )
                        		{
                    				String stickerID = stickerSet.GetID() + stickerSet.GetTabGraphicID();
                				    StickerStoreReadOneTask stickerTask = new StickerStoreReadOneTask( activity, stickerID, false );
                				    stickerTask.Execute();
                        		}

                    			// Repeats PopulateList's query and adapter steps inside the loop
                    			// for each set; with an empty stickerSetArray this never runs, and
                    			// the list is left to onResume.
                    			appDb = AppDb.getInstance();
                    			sqlDb = appDb.getWritableDatabase();

                    			String getStickerSets = "SELECT * FROM StickerSet";
                    			Cursor stickerSetsCursor = sqlDb.rawQuery(getStickerSets, null);

                    			if ( stickerSetsCursor.getCount() > 0 ) 
                    			{
                    				relativeLayoutNoStickers.setVisibility( View.GONE );
                    				
                    				if ( storeAdapter == null )
                    				{
                    					storeAdapter = new StickerStoreAdatper( activity, stickerSetsCursor );
                    					listViewStickerSets.setAdapter( storeAdapter );
                    				}
                    				else
                    				{
                    					storeAdapter.changeCursor( stickerSetsCursor );
                    				}
                    			}
                    			else
                    			{
                    				relativeLayoutNoStickers.setVisibility( View.VISIBLE );
                    				stickerSetsCursor.close();
                    			}
                    		}
                        }
                });
			
			return 0;
		}
		
		@Override
		protected void onPostExecute( Integer error )
		{
			// Adds nothing to the base behaviour; all of this task's view work happens in
			// ParseJSONObject.
			super.onPostExecute( error );
		}
	}
	
	/**
	 * Download and store each individual sticker image.
	 */
	protected class StickerStoreReadOneTask extends ReadOneTask
	{
		/** Set for a banner's graphic, which goes to the banner flipper once downloaded. */
		protected boolean banner;

		public StickerStoreReadOneTask( Activity activity, String stickerID, boolean showAlert ) 
		{
			super( activity, stickerID, showAlert );
		}

		/* (non-Javadoc)
		 * @see com.peltadex.android.horizoncalllibrary.stickers.ReadOneTask#ParseJSONObject(org.json.JSONObject)
		 */
		@Override
		protected int ParseJSONObject( JSONObject json ) throws JSONException 
		{
			super.ParseJSONObject(json);
			
			// stickerID is the base task's field; copying it into a final local lets the Runnable
			// capture its value as it is now.
			final String retrievedStrikerID = stickerID;
			activity.runOnUiThread(new Runnable() 
                {
                        public void run() 
                        {
                        	// Rebuilding first lets rows whose title graphic just arrived draw it,
                        	// since DrawView reads images from disk.
                        	PopulateList();
                        
                    		// The combined ID given to the task is passed to the Sticker helpers
                    		// to get the set and graphic IDs that form the file path.
                    		String graphicID = Sticker.GetStickerIDinSet( retrievedStrikerID );
                    		String stickerSetID = Sticker.GetStickerSetID( retrievedStrikerID );
                    		
                    		String stickerPath = FileSystem.GetStickerDir( stickerSetID, graphicID );
                    		Bitmap bitmap = BitmapFactory.decodeFile( stickerPath );
                    		
                        	ImageView view = new ImageView( activity );  
                	    	view.setImageBitmap( bitmap );  
                	    	
                	    	// Only a banner's graphic that decodes is appended to the flipper; title
                	    	// and tab graphics show in the list.
                	    	if ( banner && bitmap != null )
                	    		viewFlipperBanners.addView( view );
                        }
                });
			
			return 0;
		}
		
	}
	
	
	/**
	 * Get the date display format for one item.
	 */
	public String FormatDate( Date d )
	{
		// Stays empty if formatting throws, so callers get "" rather than an exception.
		String dateString = "";
		
		 TimeZone timeZone = TimeZone.getDefault();
		 // The shared static formatters get the device's current zone on every call.
		 shortFormat.setTimeZone(timeZone);
		 longFormat.setTimeZone(timeZone);
		try
		{
			long time = d.getTime();
			int flags = 0;
			// Uses MessagesActivity.isToday, not this class's isToday. Today's dates show only the
			// time; other days show time, date and an abbreviated month.
			if ( !MessagesActivity.isToday( d ) )
			{
				flags = flags | android.text.format.DateUtils.FORMAT_SHOW_TIME;
				flags = flags | android.text.format.DateUtils.FORMAT_SHOW_DATE;
				flags = flags | android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
			}
			else
			{
				flags = flags | android.text.format.DateUtils.FORMAT_SHOW_TIME;
			}
			
			// The default zone's offset is added to the epoch time before formatting; for a zone
			// at UTC+2 that adds 7,200,000 ms.
			dateString = android.text.format.DateUtils.formatDateTime( this, time + TimeZone.getDefault().getOffset(time), flags );
		
	    	Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
	    	int timeZoneOffsetInHours = mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET);
	    	timeZoneOffsetInHours /= (3600*1000);
			
		}
		catch ( Exception e )
		{
			Session.logMessage( logTag, "Bad Date" );
		}

		return dateString;
	}

	/**
	 * Determine if the first date is more than one minute after the second.
	 */
	protected boolean isOneMinuteDiff( Date d1, Date d2 ) 
	{
	    // The gap is cut to whole seconds and must exceed 60. For example, 60,999 ms gives 60 and
	    // false, 61,000 ms gives true, and any d1 earlier than d2 gives false.
	    long diffInMillisec = d1.getTime() - d2.getTime();
	    
	    long diff = TimeUnit.MILLISECONDS.toSeconds( diffInMillisec );
	    if( diff > 60 )
	    {
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	/**
	 * Determine if date is today.
	 */
	public boolean isToday( Date date )
	{
	    // Compares era, year and day of year in the default zone and calendar: an earlier time on
	    // the same date is true, while the same day of year in another year is false.
	    final Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    Calendar today = Calendar.getInstance();

	    return    cal.get(Calendar.ERA) == today.get(Calendar.ERA)
	           && cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
	           && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	} 
}
