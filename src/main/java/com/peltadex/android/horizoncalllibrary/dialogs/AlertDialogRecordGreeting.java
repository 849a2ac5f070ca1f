/*
 * Records a short audio clip in a dialog, either a voicemail greeting that is uploaded or a
 * progress media clip that is moved into the inbox directory. Each constructor first deletes old
 * matching files from the outbox, creates a recorder with a fixed file name and wires the OK
 * button to handleClick. handleClick drives three states: a countdown via countDown, recording
 * with a pulsing message and a ten-second automatic stop, then a confirm step that uploads or
 * moves the file and calls Confirm. The cancel button stops the recorder and also ends through
 * Confirm.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AlertDialogRecordGreeting extends AlertDialogConfirmCancel {

	private static final String logTag = AlertDialogRecordGreeting.class.getName();
	private static final String GREETING_SPEEX_FILE = "greeting.spx";
	private static final String PROGRESS_MEDIA_SPEEX_FILE = "progress_media.spx";
	/**
	 * Selects the confirm-step behaviour: true moves the recording into the inbox, false uploads
	 * it as a greeting.
	 */
	private boolean isRecordingProgressMedia = false;
	private final Activity settingsActivity;
	private final VoicemailRecorder voicemailRecorder;
	/**
	 * countDown moves PreRecord to Recording and handleClick moves Recording to Confirming;
	 * Confirming is the last state.
	 */
	private RecordGreetingState recordGreetingState = RecordGreetingState.PreRecord;
	
	public AlertDialogRecordGreeting(Activity activity, String title, String message) {
		super(activity, title, message, true);
		
		this.settingsActivity = activity; 
		// Clears earlier greeting_*.spx files from the outbox before a new recording; a file that
		// cannot be removed is only logged.
		FilenameFilter filenameFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.matches("greeting_.*\\.spx");
			}
		};
    	File deleteDir = new File(FileSystem.GetUserVoicemailOutboxDir());
    	File [] deleteFiles = deleteDir.listFiles(filenameFilter);
    	// listFiles returns null when the directory is missing or unreadable, and then nothing is
    	// deleted.
    	if (deleteFiles != null)
    	{
    		for (File deleteFile : deleteFiles)
    		{
    			if (!deleteFile.delete())
    			{
    				Session.logMessage(logTag, "Cannot remove " + deleteFile);
    			}
    		}
    	}
		
		voicemailRecorder = new VoicemailRecorder(-1,GREETING_SPEEX_FILE);
		
		alertDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,   
                R.drawable.record_greeting_icon);
		
		buttonOk.setText(AppStrings.Text_Record);
		
		final Activity settingsActivity = activity;
		final AlertDialogRecordGreeting greeting = this;
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			final AlertDialogRecordGreeting dialog = greeting;
			
			@Override
			public void onClick(View v) {
				dialog.handleClick(settingsActivity);
			}
			
		});
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cancels the recorder task so recording stops before the dialog ends through
				// Confirm.
				voicemailRecorder.cancel(true);
				Confirm();
			}
		});
	}
	
	/**
	 * Same setup as the other constructor, but it sets the progress media mode, clears
	 * progress_media_*.spx files and records to progress_media.spx.
	 */
	public AlertDialogRecordGreeting(Activity activity, String title, String message, boolean isRecordingProgressMedia) {
		super(activity, title, message, true);
		
		this.isRecordingProgressMedia = isRecordingProgressMedia;
		this.settingsActivity = activity; 
		FilenameFilter filenameFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.matches("progress_media_.*\\.spx");
			}
		};
    	File deleteDir = new File(FileSystem.GetUserVoicemailOutboxDir());
    	File [] deleteFiles = deleteDir.listFiles(filenameFilter);
    	if (deleteFiles != null)
    	{
    		for (File deleteFile : deleteFiles)
    		{
    			if (!deleteFile.delete())
    			{
    				Session.logMessage(logTag, "Cannot remove " + deleteFile);
    			}
    		}
    	}
		
		voicemailRecorder = new VoicemailRecorder(-1,PROGRESS_MEDIA_SPEEX_FILE);
		
		alertDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,   
                R.drawable.record_greeting_icon);
		
		buttonOk.setText(AppStrings.Text_Record);
		
		final Activity settingsActivity = activity;
		final AlertDialogRecordGreeting greeting = this;
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			final AlertDialogRecordGreeting dialog = greeting;
			
			@Override
			public void onClick(View v) {
				dialog.handleClick(settingsActivity);
			}
			
		});
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				voicemailRecorder.cancel(true);
				Confirm();
			}
		});
	}
	
	/**
	 * Called from the OK button and from the auto-stop timer; each call acts on the current state
	 * and advances it at most one step.
	 */
	public void handleClick(Activity settingsActivity)
	{
		if (recordGreetingState == RecordGreetingState.PreRecord)
		{
			// Starts a countdown from 3; the state stays PreRecord until countDown reaches zero.
			countDown(buttonOk, 3);
		}
		else if (recordGreetingState == RecordGreetingState.Recording)
		{
			recordGreetingState = RecordGreetingState.Confirming;
			// Stopping here lets the confirm step use the finished file; recordPulse sees the new
			// state at the end of its current fade and stops pulsing.
			voicemailRecorder.Stop();
			if (isRecordingProgressMedia)
			{
				buttonOk.setText(AppStrings.Text_OK);
			}
			else
			{
				buttonOk.setText(AppStrings.Text_Upload);
			}
			textViewMessage.setText(AppStrings.Text_Please_Confirm);
		}
		else if (recordGreetingState == RecordGreetingState.Confirming)
		{
			textViewMessage.setText(AppStrings.Text_Uploading);
			buttonOk.setText(AppStrings.Text_OK);
			buttonCancel.setEnabled(false);
			if (isRecordingProgressMedia)
			{
				// Moves the outbox recording into the inbox as progress_media.spx; nothing is
				// uploaded in this mode.
				File recordedFile = new File(FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
				recordedFile.renameTo(new File(FileSystem.GetUserVoicemailInboxDir() + PROGRESS_MEDIA_SPEEX_FILE));
			}
			else
			{
				try  
				{ 
					// Each sleep blocks the calling thread for one second, and both callers shown
					// run on the UI thread, so this step takes at least two seconds before
					// Confirm.
					Thread.sleep( 1000 );
				} 
				catch (InterruptedException e) 
				{
					// Restores the interrupt flag so code further up can still see the
					// interruption.
					Thread.currentThread().interrupt();
				}
				// Uploads the outbox file as a voicemail greeting segment with a fresh token,
				// adding the recorded duration before Execute.
				V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(settingsActivity, null, 0, String.valueOf(0), AppStrings.Text_Voicemail, DataMessageSegmentType.VoiceMailGreeting.getProtocolValue(), FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName(), "", DataMessageId.createToken());
        		dataMessageUploader.AddDuration(voicemailRecorder.getDuration());
        		dataMessageUploader.Execute();
        		
        		try  
				{ 
					Thread.sleep( 1000 );
				} 
				catch (InterruptedException e) 
				{
					Thread.currentThread().interrupt();
				}
			}
			Confirm();
		}
	}
	
	/**
	 * Fades the message out over one second and calls itself when the fade ends, repeating until
	 * the state leaves Recording, then shows the confirm prompt.
	 */
	private void recordPulse(final TextView textViewMessage)
	{
		if( recordGreetingState == RecordGreetingState.Recording)
		{
			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
			alphaAnim.setDuration(1000);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					recordPulse( textViewMessage);
				}
			});
			textViewMessage.startAnimation(alphaAnim);
		}
		else
		{
			textViewMessage.setText(AppStrings.Text_Please_Confirm);
		}
	}
	
	/**
	 * Shows count on the button, fades it over one second, then recurses with count minus one;
	 * from 3 it shows 3, 2 and 1 over about three seconds and starts recording at 0.
	 */
	private void countDown(final Button buttonOk, final int count)
	{
		if(count == 0)
		{
			recordGreetingState = RecordGreetingState.Recording;
			buttonOk.setText(AppStrings.Text_Stop_Recording);
			textViewMessage.setText(AppStrings.Text_Recording);
			voicemailRecorder.Execute();
			
			// stop the recording automatically after 10 seconds
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			final AlertDialogRecordGreeting greeting = this;
			// The task re-checks the state on the UI thread, so a recording the user already
			// stopped is not advanced again.
			executor.schedule(new Runnable()
			{
			    public void run()
			    {
			    	settingsActivity.runOnUiThread(new Runnable()
			    	{
			    		public void run()
			    		{
			    			if( greeting.recordGreetingState == RecordGreetingState.Recording)
			    			{
			    				greeting.handleClick(settingsActivity);
			    			}
			    		}
			    	});
			    }
			}, 10, TimeUnit.SECONDS);
			// A scheduled executor still runs pending delayed tasks after shutdown by default, so
			// the auto-stop fires and the thread then ends.
			executor.shutdown();
			
			// Started after the state becomes Recording, since recordPulse shows the confirm text
			// in any other state.
			recordPulse(textViewMessage);
		}
		else
		{
			buttonOk.setText(String.valueOf(count));
		
			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
			alphaAnim.setDuration(1000);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					countDown(buttonOk, count-1);
				}
			});
			
			buttonOk.startAnimation(alphaAnim);
		}
		
		return;
	}
	
	@Override
	protected int GetLayout() {
		return R.layout.abbey_dialog_record_greeting;
	}
}
