package com.peltadex.android.horizoncalllibrary.layout;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractWeakReferenceAsyncTask;
import com.peltadex.android.horizoncalllibrary.asynctask.CheckIfRegisteredTask_v2;
import com.peltadex.android.horizoncalllibrary.asynctask.FetchCoordinatesTask;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewHelper;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.ListViewUpdater;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogConfirmCancel;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;
import com.peltadex.android.horizoncalllibrary.viewprofile.BaseViewProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ButtonProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ConfigureView;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutAnimationProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.LinearLayoutProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.ProgressBarProfile;
import com.peltadex.android.horizoncalllibrary.viewprofile.TextViewProfile;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {

	private final static String logTag;
	public static MessagesActivity activity;
	protected static String ContactUserext;
	protected static String Text_Delete;
	protected static TextView textViewLastSeen;
	private String lastSentText;
	
	protected static void SetLastSeen(String[] stringNumbers) {
		UserLastSeen userLastSeen = Session.GetUserLastSeen(stringNumbers);
		// With no stored date the label reads "Never". If the formatted date fails to parse, the
		// error is logged and the label is left unchanged.
		if(userLastSeen.getDate() != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String date = sdf.format(userLastSeen.getDate().getTime());
			String readableDate = "";
			try {
				readableDate = Convert.GetRelativeShortTime(date);
			} catch (ParseException e) {
				Session.logMessage(logTag, "Stored date was invalid", e);
				return;
			}
			SetLastSeen(readableDate);
		} else {
			SetLastSeen(AppStrings.Text_Never);
		}
	}
	
	protected static void SetLastSeen(String value) {
		// textViewLastSeen is static and must be assigned before any SetLastSeen call.
		textViewLastSeen.setText(value);
	}

	protected static ListView listViewMessages;
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	public class MessagesActivityCheckIfRegisteredTask extends CheckIfRegisteredTask_v2
	{
		protected float ROTATE_FROM = 0.0f;
		/**
		 * Five full turns per 3000 ms, pivoting on the view's centre (0.5 relative to self).
		 */
		protected float ROTATE_TO = 5 * 360.0f;
		protected long ANIMATION_DURATION = 3000L;
		protected RotateAnimation rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		public MessagesActivityCheckIfRegisteredTask(Long... contactNumbers) 
		{
			super(contactNumbers);
			
			rotateAnimation.setDuration(ANIMATION_DURATION);
			// The animation repeats until it is cancelled.
			rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(long[] result) 
		{
			super.onPostExecute(result);
			
			boolean isOnline = false;
			long longMyNumber = Preferences.getLong(Preference.UserExt);
			String strMyNumber = String.valueOf(longMyNumber);
			
			Long longContactNumber = Long.parseLong(ServerHub.callDetails.ApplyDiallingRules(ContactUserext));
			String strContactNumber = String.valueOf(longContactNumber);
			
			try
			{
				// If this mapping throws NumberFormatException, strContactNumber keeps the value
				// from the dialling rules.
				strContactNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(Session.getUserExtMappedToAlias(longContactNumber)));
				
				if(strContactNumber != null)
				{
					if(strContactNumber.startsWith("00"))
					{
						strContactNumber.replaceFirst("00", "");
					}
				}
			}
			catch(NumberFormatException e)
			{
				
			}
			
			// A null result leaves isOnline false, so the offline layout is shown.
			if(result != null)
			{
				for(int i = 0; i < result.length; i++)
				{
					String userext = ContactUserext;
					// Returned numbers are stored in "+" form.
					String phoneNumber = "+" + String.valueOf(result[i]);
				
					// A single positive entry is enough to mark the contact online. A non-positive
					// entry only sets last-seen to 0 for numbers that are already app users; it
					// never adds new ones.
					if(result[i] > 0L)
					{
						isOnline = true;
						
						// Registered: record both the returned number and the contact as app users seen now
						Session.AddNumberToAppUsers(phoneNumber);
						Session.UpdateUserLastSeen(phoneNumber, 1);
						SetLastSeen(new String[]{phoneNumber});
						
						Session.AddNumberToAppUsers(userext);
						Session.UpdateUserLastSeen(userext, 1);
						SetLastSeen(new String[]{userext});
					}
					else
					{
						if(Session.IsAppUser(phoneNumber))
						{
							Session.UpdateUserLastSeen(phoneNumber, 0);
						}
						if(Session.IsAppUser(userext))
						{
							Session.UpdateUserLastSeen(userext, 0);
						}
					}
				}
			}
			
			SetRefreshButtonLayout(isOnline);			
		}
	}
	
	protected static void SetRefreshButtonLayout(boolean isOnline)
	{
		if(isOnline)
		{
			ShowOnline();
		}
		else
		{
			ShowOffline();
		}
	}
	
	protected static void ShowOnline()
	{
	}
	
	protected static void ShowOffline()
	{
	}
	
	public class MessagingSendMyPictureTask extends AbstractWeakReferenceAsyncTask<String, Integer, Integer>
	{
		protected final String imagePath;
		protected final boolean isGroup;
		protected long userExtRecipient;
		protected final boolean updateUi;
		protected final boolean isSendingGroupProfilePicture;
		
		public void setUserExtRecipient(long userExtRecipient)
		{
			this.userExtRecipient = userExtRecipient;
		}
		
		public MessagingSendMyPictureTask(MessagesActivity messagesActivity, String imagePath, boolean isGroup,
				boolean updateUi, boolean isSendingGroupProfilePicture)
		{
			super(messagesActivity, false);
			this.imagePath = imagePath;
			this.isGroup = isGroup;
			// -1 means no explicit recipient. Only a positive value set through
			// setUserExtRecipient selects the overload that takes a recipient.
			userExtRecipient = -1L;
			this.updateUi = updateUi;
			this.isSendingGroupProfilePicture = isSendingGroupProfilePicture;
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				// Only pass the recipient on when one has been set
				if(userExtRecipient <= 0L)
				{
					UploadSendMyPicture(imagePath, isGroup, updateUi, isSendingGroupProfilePicture);
				}
				else
				{
					UploadSendMyPicture(imagePath, isGroup, userExtRecipient, updateUi, isSendingGroupProfilePicture);
				}
			}
			catch(Exception e)
			{
				Session.logMessage(logTag, "Error sending picture", e);
			}
			// The result is always 0, whether or not the upload succeeded. Failures appear only in
			// the log.
			return 0;
		}
	}

	protected class MessagingFetchCoordinatesTask extends FetchCoordinatesTask
	{
		
		protected boolean sendNow;
		
		public MessagingFetchCoordinatesTask(MessagesActivity activity, boolean sendNow)
		{
			super(activity);
			this.sendNow = sendNow;
		}
		
		@Override
		protected void onPostExecute(Integer resultCode)
		{
			Cancel();
			// -1 asks the user to turn on GPS, 1 sends the fetched location, and 0 reports that
			// GPS is unavailable. Any other code shows nothing.
			if(resultCode == -1)
			{
				MainActivity.ShowMessageWithOk(MessagesActivity.this, AppStrings.Text_Information, AppStrings.Text_Turn_On_GPS);
			}
			else if(resultCode == 1)
			{
				UploadGPSMessage(latitude, longitude, zoom, Label, sendNow);
			}
			else if (resultCode == 0)
			{
				MainActivity.ShowMessageError(MessagesActivity.this, AppStrings.Text_GPS_Unavailable);
			}
		}
	}
	

	protected class AlertDialogDelete extends AlertDialogConfirmCancel 
	{
		public AlertDialogDelete(Activity activity, String title, String message) 
		{
			super(activity, title, message);
			// Text_Delete must be set before this dialog is built, because it replaces the OK
			// button label.
			buttonOk.setText(Text_Delete);
		}
		
		@Override
		public void Confirm()
		{
			super.Confirm();
			// The messages are cleared only after the base confirm handling has run.
			ClearMessages();
		}
	}
	
	protected class VoicemailRecorderMessaging extends VoicemailRecorder implements ListViewUpdater
	{
		protected int first = 0;
		protected int last = -1;
		
		public boolean isPushToTalk;
		
		protected String textValue;
		
		public VoicemailRecorderMessaging(long rowId, String fileName, boolean isPushToTalk)
		{
			super(rowId, fileName);
			this.isPushToTalk = isPushToTalk;
		}

		@Override
		protected void onPreExecute() {
			try
			{
				super.onPreExecute();
				View rowView = GetRowView();
				TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
				// The message text is read before UpdateRowView redraws the row.
				textValue = textViewMessage.getText().toString();
				
				UpdateRowView(first, last);
			}
			catch(Exception e)
			{
				Session.logMessage(logTag, "Exception on preexecute: ", e);
			}
		
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ResetRowView();
			
			// A recording with a positive duration is kept with status 4. An empty one is set to
			// status 8 and removed from the database before the screen refreshes.
			if(duration > 0)
			{
				Session.UpdateMessageStatus(rowId, 4);
			}
			else
			{
				Session.UpdateMessageStatus(rowId, 8);
				Session.DeleteMessageFromDb(rowId);
			}
			UpdateScreen();
		}
		
		@Override
		public void UpdateMessage()
		{
			
		}
		
		public void SetView(int first, int last)
		{
			this.first = first;
			this.last = last;
		}
		
		public void DrawRow(ArrayList<BaseViewProfile> viewProfiles)
		{
			View rowView = GetRowView();
			
			if(rowView != null)
			{
				try
				{
					ConfigureView configureViews = new ConfigureView(rowView, viewProfiles);
					configureViews.Run();
				}
				catch(IllegalArgumentException e)
				{
					// If the row cannot be configured, the error is logged and the row keeps its
					// previous look.
					Session.logMessage(logTag, "Tried to configure a null view...", e);
				}
			}
		}
		
		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex) 
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			// The 8 here and the 0 values below match View.GONE and View.VISIBLE.
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutRecording, 8));
			DrawRow(viewProfiles);
		}
		
		@Override
		public void ResetRowView() 
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new LinearLayoutAnimationProfile(R.id.linearLayoutRecording, 8));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.play));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, 0, R.drawable.send));
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0));
			DrawRow(viewProfiles);
		}
		
		protected View GetRowView()
		{
			// Cursor column 0 holds the message row id. getChildAt takes an index relative to the
			// first visible row, so position i maps to child i - first. The result is null when
			// the row is not in the range first..last; with the default last of -1 the loop never
			// runs.
			for(int i = first; i <= last; i++)
			{
				Cursor message = (Cursor)listViewMessages.getItemAtPosition(i);
				if(message != null && !message.isClosed())
				{
					long id = message.getLong(0);
					if(rowId == id)
					{
						return listViewMessages.getChildAt(i - first);
					}
				}
			}
			
			return null;
		}
	}

	protected class VoicemailPlayerMessaging extends VoicemailPlayer implements ListViewUpdater
	{
		protected int firstVisibleIndex = listViewMessages.getFirstVisiblePosition();
		protected int lastVisibileIndex = listViewMessages.getLastVisiblePosition();
		protected int progress = 0;
		protected String textValue;
		protected boolean loudspeakerOn = false;

		public VoicemailPlayerMessaging(int rowId, int direction, boolean isNew, int status,
				String filepath, boolean loudspeakerOn) 
		{
			super(rowId, direction, isNew, status, filepath);
			
			// The row view is used without a null check, so the row must be visible when this
			// player is constructed.
			View rowView = ListViewHelper.GetRowView(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex);
			TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
			textValue = textViewMessage.getText().toString();

			this.loudspeakerOn = loudspeakerOn;
		}
		
		public boolean ToggleLoudspeaker()
		{
			loudspeakerOn = !loudspeakerOn;
			
			return loudspeakerOn;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			// The new flag is cleared before the row is redrawn in its idle state.
			UpdateMessage();
			ResetRowView();
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			// values[0] is the playback progress. Each update redraws the row with the pause icon
			// and the send layout hidden.
			progress = values[0];
			UpdateRowView();		
		}

		public void UpdateRowView()
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0, GetPlayTime()));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.pause));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0, progress));
			
			if(loudspeakerOn)
			{
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, 0, R.drawable.message_loudspeaker_on));
			}
			else
			{
				viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, 0, R.drawable.message_loudspeaker_off));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void ResetRowView()
		{
			ArrayList<BaseViewProfile> viewProfiles = new ArrayList<BaseViewProfile>();
			viewProfiles.add(new TextViewProfile(R.id.textViewPlayTime, 0, MessagesActivity.DisplayDuration(duration)));
			viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutPlayMessage, 0, R.drawable.play));
			viewProfiles.add(new ProgressBarProfile(R.id.progressBarPlayback, 0));
			viewProfiles.add(new ButtonProfile(R.id.buttonLoudspeaker, View.GONE));
			
			// Status 0 hides the send layout, and statuses 3 and 4 show it with the send icon. Any
			// other status leaves that layout as it was.
			if(status == 0)
			{
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, View.GONE));
			}
			else if(status == 4 || status == 3)
			{
				viewProfiles.add(new LinearLayoutProfile(R.id.linearLayoutSendMessage, 0, R.drawable.send));
			}
			
			ListViewHelper.DrawRow(rowId, listViewMessages, firstVisibleIndex, lastVisibileIndex, viewProfiles);
		}

		@Override
		public void UpdateMessage()
		{
			// Only a message with direction 0 that is still new gets its new flag cleared after
			// playback.
			if(direction == 0 && isNew)
			{
				Session.UpdateMessageIsNew(rowId, false);
			}
		}

		@Override
		public void UpdateRowView(int firstVisibleIndex, int lastVisibileIndex) 
		{
		}
		
		protected String GetPlayTime()
		{
			long difference = System.currentTimeMillis() - startTime;
			// The elapsed time is measured from startTime. For example, 125000 ms gives minutes 2
			// and seconds 5, which shows as "02:05". Minutes wrap after 60.
			int seconds = (int) (difference / 1000) % 60 ;
			int minutes = (int) ((difference / (60 * 1000)) % 60);
			
			return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		}

	} 

	public String getLastSentText() {
		return lastSentText;
	}
	
	/**
	 * With no current activity, typing notifications are reported as not allowed.
	 */
	public static boolean isCanSendTyping()
	{
		if(activity == null)
			return false;
		else
			return activity.canSendTyping;
	}
	
	public static void setCanSendTyping(boolean canSendTyping)
	{
		// With no current activity, the flag is silently dropped.
		if(activity != null)
			activity.canSendTyping = canSendTyping;
	}
	
}
