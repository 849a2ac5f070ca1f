/*
 * Lists the stored adverts that still have a positive balance, and lets the user sort them, play
 * an advert's audio inside its row, open the advert in a dialog or a full screen, or skip straight
 * to a call. onCreate wires the buttons. onResume copies the call extras into
 * ServerHub.callDetails and CallActivity.allowTransmutation, deletes expired adverts, registers
 * the proximity listener and calls PopulateList, which hands a joined Messages/Adverts cursor to
 * AdvertisementAdapter. Playback runs through the single static player, which redraws only its own
 * row; the proximity sensor blanks the screen while it runs. Static views and audioManager are set
 * in onCreate and onResume, so both must run before PlayVoicemail.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogPlayAdvert;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.io.File;
import java.util.ArrayList;

public class AdvertActivity extends HorizonListActivity implements SensorEventListener{
	private static final String logTag = AdvertActivity.class.getName();
	public static final String ExtraPhoneNumber = "PhoneNumber";
	public static final String ExtraAllowTransmutation = "AllowTransmutation";
	/**
	 * Static so the nested player class can find the list; each new instance overwrites these in
	 * onCreate.
	 */
	protected static ListView listView;
	protected static Button buttonBack;
	protected static Button buttonSkip;
	protected static Button buttonSort;
	protected static LinearLayout linearLayoutScreen;
	/**
	 * Assigned in onResume and read by PlayVoicemail to capture the loudspeaker state, so playback
	 * started before onResume fails and goes to PlayVoicemail's catch.
	 */
	protected static AudioManager audioManager;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	/**
	 * Cursor behind the current adapter, kept so PopulateList can close it once a new one replaces
	 * it.
	 */
	private Cursor advertsCursor;
	/**
	 * Both flags are per instance, so each automatic advert opens at most once per activity.
	 */
	private boolean zeroCreditAdvertShown = false;
	private boolean singleAdvertShown = false;
	/**
	 * Matches text that starts with one or more plus, digit or hash characters, then has at least
	 * three digits, parentheses, spaces, hashes or dashes, and ends in digits, so the shortest
	 * match is five characters.
	 */
	protected static String regexPhoneNumber = "[\\+\\d#]+[\\d() #-]{3,}[\\d]+";

	/**
	 * Static, so the chosen order lasts across activity instances in the same process.
	 */
	public static AdvertSorting sortOrder = AdvertSorting.Credit;

	static {
		activityType = "W";
	}

	public static enum AdvertSorting {
		Credit() {},
		Expiry(){},
		/**
		 * Received overrides next to wrap back to Credit; the default would ask for values()[3]
		 * and throw ArrayIndexOutOfBoundsException.
		 */
		Received(){
			public AdvertSorting next() {
			      return Credit;
			    }
		};

	    public AdvertSorting next() {
	      // Steps to the following constant, giving the cycle Credit, Expiry, Received, Credit.
	      return values()[(ordinal()+1)];
	    }

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adverts);

		linearLayoutScreen = (LinearLayout)findViewById(R.id.linearLayoutScreen);
		listView = (ListView)findViewById(android.R.id.list);
		buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonSkip = (Button)findViewById(R.id.buttonSkip);
		buttonSort = (Button)findViewById(R.id.buttonSort);

		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Leaves without stopping playback here; onPause stops the player as the activity
				// goes away.
				finish();
			}
		});

		buttonSkip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				StartCall();
			}
		});

		buttonSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cycles the order and re-queries at once, so each tap re-sorts the list.
				sortOrder = sortOrder.next();
				PopulateList(sortOrder);
			}
		});
	}

	/**
	 * Passes on the phone number that onResume stored and the current transmutation flag, and sets
	 * CallActivity.createCall before starting the call screen. It then finishes, so going back
	 * from the call does not land on this list.
	 */
	public void StartCall() {
		Intent callIntent = new Intent(AdvertActivity.this, CallActivity.class);
		callIntent.putExtra(AdvertActivity.ExtraPhoneNumber, ServerHub.callDetails.GetPhoneNumber());
		callIntent.putExtra(AdvertActivity.ExtraAllowTransmutation, CallActivity.allowTransmutation);
		CallActivity.createCall = true;
		startActivity(callIntent);
		finish();
	}

	/**
	 * Takes effect at the next PopulateList, from onResume or a sort tap.
	 */
	public static void SetSortOrder(AdvertSorting newSortOrder) {
		sortOrder = newSortOrder;
	}

	@Override
	protected void onResume(){
		super.onResume();
		// When no extras are present, the values already in ServerHub.callDetails and
		// CallActivity.allowTransmutation are kept.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(getIntent().hasExtra(ExtraPhoneNumber)) {
				String phoneNumber = extras.getString(ExtraPhoneNumber);
				ServerHub.callDetails.SetPhoneNumber(phoneNumber);
			}
			if(getIntent().hasExtra(ExtraAllowTransmutation)) {
				CallActivity.allowTransmutation = extras.getBoolean(ExtraAllowTransmutation);
			}
			else {
				// Extras without the flag default it to true.
				CallActivity.allowTransmutation = true;
			}
		}

		// Runs before the query so that expired adverts are not listed.
		Session.DeleteExpiredAdsFromDb();

		// Handle Proximity Sensor
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// While this screen is shown, the volume keys change the voice call stream that playback
		// uses.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		proximitySensor  = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			if (sensorManager != null){
				sensorManager.registerListener(this, 
						sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_UI);
			}

			// PopulateList below sets this button again from HasZeroCredit; this value stays only
			// if PopulateList fails before that point.
			if(!ServerHub.userInfo.IsOutOfCallCredit()) {
				buttonSkip.setVisibility(View.VISIBLE);
			}
			else {
				buttonSkip.setVisibility(View.GONE);
			}
			
			PopulateList(sortOrder);
	}

	@Override
	public void onBackPressed() {
		// Stops playback before the default back handling finishes the activity.
		StopPlayer();
		super.onBackPressed();
	}

	@Override
	protected void onPause(){
		// Stops playback, drops the sensor listener and turns the speaker off, so none of them
		// outlive the visible screen.
		StopPlayer();
		if (sensorManager != null){
			sensorManager.unregisterListener(this);
		}
		if (audioManager != null){
			audioManager.setSpeakerphoneOn(false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (audioManager != null){
			audioManager.setSpeakerphoneOn(false);
		}
		super.onDestroy();
	};

	/**
	 * Every order is descending; for example Expiry gives " ORDER BY ExpirationDate DESC".
	 */
	public void PopulateList(AdvertSorting sortOrder) {
		try {
			SQLiteDatabase sqlDb;
			String getMessages;
			String sorting = " ORDER BY ";
			if(sortOrder == AdvertSorting.Credit) {
				sorting += "CurrentBalance" + " DESC";
			}
			else if(sortOrder == AdvertSorting.Expiry){
				sorting += "ExpirationDate" + " DESC";
			}
			else {
				sorting += "Date" + " DESC";
			}

			// Always empty, so the LIKE clause becomes '%%' and matches any non-null Message; rows
			// whose Message is NULL are left out.
			String message = "";

			sqlDb = AppDb.getInstance().getWritableDatabase();

			int messages = DataMessageSegmentType.Advert.getProtocolValue();
			// Joins each advert to its message row through fMessageID and keeps only adverts whose
			// CurrentBalance is above zero.
			getMessages = 	"SELECT * FROM Messages, Adverts WHERE " +
					AppDb.GetTableColumn("Messages", "Type") + "=" + messages + " AND " +
					AppDb.GetTableColumn("Messages", "_id") + "=" + 
					AppDb.GetTableColumn("Adverts", "fMessageID") + " AND " +
					AppDb.GetTableColumn("Adverts", "CurrentBalance") + " > 0 "+
					" AND lower(" + "Message" + ") LIKE lower('%" + message + "%')" + sorting;

			Cursor mAdverts = sqlDb.rawQuery(getMessages, null);

			if(HasZeroCredit()) {
				buttonSkip.setVisibility(View.GONE);
			}
			else {
				buttonSkip.setVisibility(View.VISIBLE);
			}
			
			// The new adapter is set before the old cursor is closed, so the list is never left on
			// a closed cursor.
			AdvertisementAdapter advertsAdapter = new AdvertisementAdapter(this, mAdverts);
			setListAdapter(advertsAdapter);
			if(advertsCursor != null) {
				advertsCursor.close();
			}
			advertsCursor = mAdverts;

		}
		catch(Exception ex) {
			// On any failure the list keeps its previous adapter and cursor.
			Session.logMessage(logTag, "Error getting Adverts from Db", ex);
		}
	}
	
	/**
	 * Negative balances also count as zero credit.
	 */
	public static boolean HasZeroCredit() {
		// Treat balances within float rounding of zero as empty
		return ServerHub.userInfo.GetCreditBalance() <= 1e-08F;
	}

	/**
	 * Opens the full-screen advert with the call option enabled; this does not finish the
	 * activity, so callers finish it themselves.
	 */
	public static void ShowVoicemailNew(AdvertActivity advertActivity, int rowId, long advertId,
			int totalUnits, int currentUnits, String imageFile, String expirationDate) {
		Intent advertPlayerIntent = new Intent(advertActivity, ShowAdvertActivity.class);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_STARTING_UNITS, totalUnits);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_CURRENT_UNITS, currentUnits);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_IMAGE_FILE, imageFile);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_EXPIRATION, expirationDate);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_MESSAGE_ID, rowId);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_ADVERT_ID, advertId);
		advertPlayerIntent.putExtra(ShowAdvertActivity.EXTRA_SHOW_CALL, true);
		advertActivity.startActivity(advertPlayerIntent);		
	}
	
	public static void ShowVoicemail(AdvertActivity advertActivity, int rowId, long advertID,
			int direction, boolean isNew, int status, String reference, String refrerence2, 
			String advertText, int duration, int totalUnits, int currentUnits, String bannerImageFile, String expirationDate) {

		// The dialog takes arguments in its own order: reference2 follows status and reference
		// follows duration. Keep this mapping if either signature changes.
		AlertDialogPlayAdvert showAdvert = new AlertDialogPlayAdvert(
				advertActivity,
				rowId, advertID, direction, isNew, status, refrerence2, 
				advertText, duration, reference, totalUnits, currentUnits, bannerImageFile, expirationDate
				);
		showAdvert.Show();
	}

	/**
	 * A tap while a clip is playing is ignored. Direction 0 reads from the inbox directory and 1
	 * from the outbox; any other value leaves the directory empty, so filepath is used as given.
	 * The loudspeaker state is captured at the start for the row's icon.
	 */
	public static void PlayVoicemail(AdvertActivity activity, int rowId, int direction, boolean isNew, int status, String filepath) {
		try {
			// Disable if player already playing
			if(player == null || !player.IsRunning()) {
				// Only when an activity is given
				if(activity != null) {

					// Initialise current speaker value
					boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
					String voicemailDirectory = "";
					if(direction == 0) {
						voicemailDirectory = FileSystem.GetUserVoicemailInboxDir();
					}
					else if(direction == 1) {
						voicemailDirectory = FileSystem.GetUserVoicemailOutboxDir();
					}
					// Replaces the static player, so at most one clip plays at a time across all
					// instances.
					player = new VoicemailPlayerMessaging(rowId, direction, isNew, status, voicemailDirectory + filepath, loudspeakerOn);
					player.Execute(new VoicemailStatus[0]);
				}
			}
		}
		catch(Exception ex) {
			// Any failure, such as a missing audioManager, is logged and shown as a playback
			// error.
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}

	/**
	 * Player whose progress and completion callbacks redraw only the list row for rowId through
	 * ListViewHelper.
	 */
	protected static class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater{
		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		protected int firstVisibleIndex;
		protected int lastVisibileIndex;
		protected String textValue;

		public VoicemailPlayerMessaging(int rowId, int direction, boolean isNew, int status, String filepath, boolean loudspeakerOn){
			super(rowId, direction, isNew, status, filepath);
			// The visible range is captured once here and reused for every redraw of this
			// playback.
			firstVisibleIndex = listView.getFirstVisiblePosition();
			lastVisibileIndex = listView.getLastVisiblePosition();
			// textValue stays null when the row is not on screen, and is empty when the row has no
			// message view.
			View rowView = ListViewHelper.GetRowView(rowId, listView, firstVisibleIndex, lastVisibileIndex);
			if (rowView != null){
				TextView textView = (TextView)rowView.findViewById(R.id.textViewMessage);
				textValue = (textView == null ? "" : textView.getText().toString());
			}
			this.loudspeakerOn = loudspeakerOn;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On completion, a new incoming message is first marked read, then its row returns to
			// the idle layout.
			UpdateMessage();
			ResetRowView();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the first progress value is used; it drives the progress bar at the next
			// redraw.
			progress = values[0];
			UpdateRowView();
		}

		/**
		 * Playing layout: elapsed time, pause icon, progress bar, stop button and a loudspeaker
		 * icon that matches the state captured at the start. The send control is hidden.
		 */
		public void UpdateRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 
				View.VISIBLE, GetPlayTime()));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.pause));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE, progress));
			viewProfiles.add(new ButtonProfile(R.id.buttonStop, View.VISIBLE, R.drawable.cancel));
			if (loudspeakerOn){
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_on));
			}
			else{
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.VISIBLE, R.drawable.message_loudspeaker_off));
			}
			ListViewHelper.DrawRow(rowId, listView, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		/**
		 * Range-based redraw from ListViewUpdater; this player redraws through the no-argument
		 * version only.
		 */
		public void UpdateRowView(int firstVisibleIndex, int lastVisibleIndex) {
			// Nothing to redraw here
		}

		/**
		 * Idle layout: the clip duration, the play icon, the loudspeaker hidden and stop
		 * INVISIBLE, which keeps its space in the row. Status 0 hides the send control and
		 * statuses 3 and 4 show it; any other status leaves it as it was.
		 */
		public void ResetRowView() {
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 
					View.VISIBLE, DisplayDuration(duration)));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, View.VISIBLE, R.drawable.play));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, View.VISIBLE));
			viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.GONE));
			viewProfiles.add(new ButtonProfile(R.id.buttonStop, View.INVISIBLE));

			if(status == 0){
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			}
			else if (status == 4 || status == 3){
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.VISIBLE, R.drawable.send));
			}
			ListViewHelper.DrawRow(rowId, listView, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		/**
		 * Only incoming messages (direction 0) that are still new are updated.
		 */
		public void UpdateMessage() {
			if(direction == 0 && isNew) { 
				Session.UpdateMessageIsNew(rowId, false);
			}
		}

		/**
		 * Elapsed time since startTime. For example 125000 ms gives 2 minutes and 5 seconds,
		 * "02:05"; minutes wrap at 60, so 3725000 ms also shows "02:05".
		 */
		protected String GetPlayTime() {
			long span = System.currentTimeMillis() - startTime;
			int seconds = (int) (span / 1000) % 60;
			int minutes = (int) ((span / (1000 * 60)) % 60);
			return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		}	
	}

	protected static VoicemailPlayerMessaging player = null;

	/**
	 * Safe to call with no player or a finished one; only a running player is stopped.
	 */
	protected static void StopPlayer() {
		if (player != null && player.IsRunning()){
			player.Stop();
		}
	}

	/**
	 * For example 30 gives "30 " plus Text_Secs; zero or negative durations give an empty label.
	 */
	protected static String DisplayDuration(int duration) {
		if(duration > 0){
			return (duration + " " + AppStrings.Text_Secs);
		}
		return "";
	}


	/**
	 * true leaves full screen and shows the content; false goes full screen and hides it with
	 * INVISIBLE, which keeps the layout in place.
	 */
	public void ScreenOn(boolean value){
		if (value == true){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutScreen.setVisibility(View.VISIBLE);
			if (player != null && player.IsRunning()){
			}
		}
		else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutScreen.setVisibility(View.INVISIBLE);
			if (player != null && player.IsRunning()){
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The screen blanks only while a clip plays, the device is not flagged by
	 * PhoneModel.IgnoreSensor, and the proximity reading is exactly 0. Every other case shows it.
	 */
	public void onSensorChanged(SensorEvent event) {
		try{
			if (PhoneModel.IgnoreSensor() == true){
				ScreenOn(true);
			}
			else{
				boolean playerIsRunning = (player != null && player.IsRunning());
				if (playerIsRunning == false){
					ScreenOn(true);
				}
				else{
					float currentValue = event.values[0];

					if (currentValue == 0){
						ScreenOn(false);
					}
					else{
						ScreenOn(true);
					}
				}
			}
		}
		catch (Exception ex){
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}

	/**
	 * Builds each row itself in getView and DrawView, always inflating advert_listitem. The view
	 * fields hold the views of the most recently drawn row.
	 */
	public static class AdvertisementAdapter extends CursorAdapter implements Filterable {
		TextView textViewSponsor;
		TextView textViewUnitsValue;
		TextView textViewMessage;
		TextView textViewExpirationDate;
		RelativeLayout relativeLayoutHeader;
		ImageView imageViewBanner;

		protected LayoutInflater inflater = null;
		protected AdvertActivity activity;

		public AdvertisementAdapter(AdvertActivity activity, Cursor mAdverts) {
			super(activity, mAdverts, 0);  
			this.activity = activity;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// getView below never calls this, so the null is never used as a row.
			return null;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// No parent is available here, so DrawView inflates the row without one.
			DrawView(cursor, view, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView = null;
			Cursor cursor = super.getCursor();
			boolean indexExists;
			// A position the cursor cannot reach gets a blank inflated row instead of an
			// exception.
			indexExists = cursor.moveToPosition(position);
			if (indexExists){
				newView = DrawView(cursor, convertView, parent);
			}
			else{
				Session.logMessage(logTag, "The requested index in the message cursor wasn't found. Returning an empty message...");           
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				newView = inflater.inflate(R.layout.advert_listitem, parent, false);
			}
			return newView;
		}
		
		protected View.OnClickListener PlayVoicemailOnClickListener = new View.OnClickListener()
		{
			public void onClick(View view) 
			{
				
			}
		};

		/**
		 * Reads the joined row by column name and inflates a fresh row each time; convertView is
		 * ignored. Besides filling the row, drawing can open an advert automatically, as described
		 * at the two checks below.
		 */
		protected View DrawView(Cursor cursor, View convertView, ViewGroup parent){
			// Get Column values
			int idColumn = cursor.getColumnIndex("_id");
			int directionColumn = cursor.getColumnIndex("Direction");
			int messageColumn = cursor.getColumnIndex("Message");
			int typeColumn = cursor.getColumnIndex("Type");

			int dateColumn = cursor.getColumnIndex("Date");
			int data2Column = cursor.getColumnIndex("Data2");
			int statusColumn = cursor.getColumnIndex("Status");
			int isNewColumn = cursor.getColumnIndex("Is_New");
			int referenceColumn = cursor.getColumnIndex("Reference");
			int advertIDColumn = cursor.getColumnIndex("AdvertID");
			int durationColumn = cursor.getColumnIndex("Duration");
			int startingUnitsColumn = cursor.getColumnIndex("TotalBalance");
			int currentUnitsColumn = cursor.getColumnIndex("CurrentBalance");
			int bannerImageColumn = cursor.getColumnIndex("AdvertBanner");
			int expirationDateColumn = cursor.getColumnIndex("ExpirationDate");
			int largeAdvertImageColumn = cursor.getColumnIndex("LargeAdvertImage");
			// Stays -1 when the cursor has no Reference2 column, since getColumnIndexOrThrow
			// throws IllegalArgumentException; the sponsor text is then empty.
			int reference2Column = -1;
			try {
				reference2Column = cursor.getColumnIndexOrThrow("Reference2");
			}
			catch(IllegalArgumentException ie) {
				// Reference 2 is optional
			}
			

			final int messageId = cursor.getInt(idColumn);
			final int direction = cursor.getInt(directionColumn);
			final String message = cursor.getString(messageColumn);
			cursor.getInt(typeColumn);
			cursor.getString(dateColumn);
			cursor.getString(data2Column);
			final int status = cursor.getInt(statusColumn);
			final boolean isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
			final String reference = cursor.getString(referenceColumn);
			final long advertID = cursor.getLong(advertIDColumn);
			final int duration = cursor.getInt(durationColumn);
			final int totalUnits = cursor.getInt(startingUnitsColumn);
			final int currentUnits = cursor.getInt(currentUnitsColumn);
			final String bannerImageFilePath = cursor.getString(bannerImageColumn);
			final String expirationDate = cursor.getString(expirationDateColumn);
			final String largeImageFilePath = cursor.getString(largeAdvertImageColumn);
			String reference2 = "";
			if(reference2Column > -1) {
				reference2 = cursor.getString(reference2Column);
			}
			// A final copy, so the listeners created below can capture it.
			final String finalReference2 = reference2;

			View rowView; 
			
			rowView = inflater.inflate(R.layout.advert_listitem, parent, false);
			
			// Show Advert
			if(AdvertActivity.HasZeroCredit()) {
				// With zero credit, row 0 opens its advert the first time it is drawn in this
				// activity, before the user taps anything. Rows with a large image go to
				// ShowAdvertActivity; the others get the dialog.
				if(cursor.getPosition() == 0 && !activity.zeroCreditAdvertShown) {
					// Set before the advert opens, so later redraws of row 0 do not reopen it.
					activity.zeroCreditAdvertShown = true;
					if(largeImageFilePath == null) {
						ShowVoicemail(activity, messageId, advertID, direction, isNew, status, reference, finalReference2, message,
								duration, totalUnits, currentUnits, bannerImageFilePath, expirationDate );
					}
					else {
						// Leaves this list once the full-screen advert starts.
						ShowVoicemailNew(activity, messageId, advertID, totalUnits, currentUnits, largeImageFilePath, expirationDate);	
						if(activity != null && !activity.isFinishing()) {
							activity.finish();
						}
					}
				}
			}
			
			relativeLayoutHeader = (RelativeLayout)rowView.findViewById(R.id.relativeLayoutHeader);
			textViewSponsor = (TextView)rowView.findViewById(R.id.textViewSponsor);
			textViewUnitsValue = (TextView)rowView.findViewById(R.id.textViewUnitsValue);
			textViewMessage = (TextView)rowView.findViewById(R.id.textViewMessage);
			textViewExpirationDate = (TextView)rowView.findViewById(R.id.textViewExpirationDate);

			imageViewBanner = (ImageView)rowView.findViewById(R.id.imageViewBanner);

			relativeLayoutHeader.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Header tap plays the clip, with Reference as the file path inside the inbox
					// or outbox directory.
					AdvertActivity.PlayVoicemail(activity, messageId, direction, isNew, status, reference);
				}
			});

			imageViewBanner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Banner tap uses the same choice as the zero-credit case: the dialog when
					// there is no large image, otherwise the full-screen advert, after which this
					// activity finishes.
					if(largeImageFilePath == null) {
						ShowVoicemail(activity, messageId, advertID, direction, isNew, status, reference, finalReference2, message,
								duration, totalUnits, currentUnits, bannerImageFilePath, expirationDate );
					}
					else {
						ShowVoicemailNew(activity, messageId, advertID, totalUnits, currentUnits, largeImageFilePath, expirationDate);	
						if(activity != null && !activity.isFinishing()) {
							activity.finish();
						}
					}
				}
			});

			relativeLayoutHeader.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Deletes the advert row only; the list is not re-queried, so the row stays
					// visible until the next PopulateList. Returning false leaves the event
					// unconsumed.
					Session.DeleteAdvertFromDb(messageId);
					return false;
				}
			});
			
			// Balances are stored in hundredths, so 250 of 1000 shows as "2.5/10.0".
			float currentUnitsDecimal = (float)currentUnits / 100;
			float totalUnitsDecimal = (float)totalUnits / 100;
			// Display Units
			String unitsDisplay = currentUnitsDecimal + "/" + totalUnitsDecimal;
			// Display expiration date
			String expirationDateDisplay = expirationDate.split(" ")[0];

			textViewSponsor.setText(reference2);
			textViewUnitsValue.setText(unitsDisplay);
			textViewExpirationDate.setText(expirationDateDisplay);

			// The banner is decoded again on every draw; when the file is missing, the layout's
			// own image stays.
			File imageFile = new File(bannerImageFilePath);

			if(imageFile.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				imageViewBanner.setImageBitmap(myBitmap);
			}

			// Checked on every draw of every row. With no outgoing message credit and exactly one
			// active advert, it opens the dialog once per activity, for the row being drawn.
			if(!activity.singleAdvertShown && ServerHub.userInfo.IsOutOfMessageCreditOutgoing(0f) && Session.GetActiveAdverts() == 1) {
				// Set before the dialog opens, so later row draws do not open it again.
				activity.singleAdvertShown = true;
				ShowVoicemail(activity, messageId, advertID, direction, isNew, status, reference, finalReference2, message,
						duration, totalUnits, currentUnits, bannerImageFilePath, expirationDate );
			}

			// The caller receives the new row, whatever advert it may have opened.
			return rowView;
		}
	}
}
