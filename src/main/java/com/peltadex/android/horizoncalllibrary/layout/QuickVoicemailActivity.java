/*
 * Records a quick voicemail as soon as the screen opens, and on send either hands the recorded
 * file to a contact chooser or sends it straight to the current message contact. onCreate starts
 * the recorder with a timestamped temporary file name, wires the two buttons, starts a blinking
 * send button and schedules a one-second ticker. The ticker posts to a static main-looper handler,
 * which increments the shared static recordingTime and writes it to the screen held in the static
 * quickActivityInstance. The blink loop goes on only while recordingTime is zero or more. onPause
 * stops the recorder and onDestroy stops the ticker.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuickVoicemailActivity extends HorizonActivity {

	{
		activityType = "H";
	}

	/**
	 * Set in onCreate. The tick handler and the static chooser launcher reach the live screen
	 * through it, so a newer instance takes over both.
	 */
	public static QuickVoicemailActivity quickActivityInstance;

	public final static String logTag = QuickContactChooserActivity.class.getName();

	/**
	 * Read as a boolean intent extra. When the extra is absent, chooseContact stays true.
	 */
	public static String EXTRA_CHOOSE_CONTACT = "EXTRA_CHOOSE_CONTACT";
	
	protected Button buttonSendVoicemail;
	protected boolean chooseContact = true;
	protected Button buttonCancelVoicemail;
	protected RelativeLayout recordVoicemailLayout;
	protected TextView textViewRecordingTime;
	protected Animation animFadeIn;
	protected Animation animFadeOut;
	protected Animation animSlideDown;
	protected Animation animSlideDownAwayQuickMessageEditText;
	protected Animation animSlideInLeft;
	protected Animation animSlideInRight;
	/**
	 * Static so that a new instance can shut down the ticker left by the previous one before it
	 * starts its own.
	 */
	private static ScheduledExecutorService scheduled;
	/**
	 * Counts elapsed seconds and is shared across instances. Both buttons set it to -1, which
	 * makes countDown stop starting new fades.
	 */
	private static int recordingTime = 0;
	private String voicemailFile;
	private VoicemailRecorder voicemailRecorder;
	
	/**
	 * Runs on the main thread, so it may update views. Each message it receives counts as one
	 * tick.
	 */
	protected final static Handler countHandler = new  Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(Message msg) {
	    	recordingTime++;
	    	
			// For example, a recordingTime of 75 gives 1 minute and 15 seconds, which is shown as
			// "01:15".
			long seconds = recordingTime%60;
			long minutes = (long) recordingTime/60;
			
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%02d", minutes)).append(":");
			sb.append(String.format("%02d", seconds));
				
	    	quickActivityInstance.getTextViewRecordingTime().setText(AppStrings.Text_Recording+": "+sb.toString());
	    }
	};
	
	public TextView getTextViewRecordingTime() {
		return textViewRecordingTime;
	}

	public String getVoicemailFile() {
		return voicemailFile;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voicemailFile = "";
        
        quickActivityInstance = this;
        recordingTime = 0;
        
        // Shuts down any ticker from an earlier instance, which would otherwise keep adding to the
        // shared counter.
        if(scheduled != null) {
        	scheduled.shutdownNow();
        }
		
		Bundle extras = getIntent().getExtras();  
		if(extras !=null && getIntent().hasExtra(EXTRA_CHOOSE_CONTACT))
		{
			Boolean showContactChooser = extras.getBoolean(EXTRA_CHOOSE_CONTACT);
			chooseContact = showContactChooser;
		}
		
		setContentView(R.layout.quick_voicemails);
		
		animSlideDown = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down);
		animSlideDownAwayQuickMessageEditText = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down_away);
		animSlideInLeft = AnimationUtils.loadAnimation(this,R.anim.quick_message_slide_in_left);
		animSlideInRight = AnimationUtils.loadAnimation(this,R.anim.quick_message_slide_in_right);
		animFadeIn = AnimationUtils.loadAnimation(this,R.anim.quick_message_fade_in);
		animFadeOut = AnimationUtils.loadAnimation(this,R.anim.quick_message_fade_out);
		
		recordVoicemailLayout = (RelativeLayout)findViewById(R.id.recordVoicemailLayout);

	    // The millisecond timestamp gives each temporary recording a distinct name.
	    voicemailFile = "QUICK_TEMP_" + String.valueOf(new Date().getTime()) + ".spx";
		 
		voicemailRecorder = new VoicemailRecorder(-1L, voicemailFile);

        buttonSendVoicemail = (Button)findViewById(R.id.buttonSendVoicemail);
		// Recording begins here, before either button is wired.
		voicemailRecorder.Execute();
		// These final copies let the anonymous click listener capture the recorder and the file
		// name.
		final VoicemailRecorder localVoicemailRecorder = voicemailRecorder;
		final String localVoicemailFile = voicemailFile;
		buttonSendVoicemail.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Stops the blink loop before the recorder is stopped.
				recordingTime = -1;
				localVoicemailRecorder.Stop();
				try {
					// The file size and duration are read only after this one-second pause on the
					// main thread.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
				
				 File recordedFile = new File(FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
				    Session.logMessage(logTag, "Voicemailfile: " + localVoicemailFile + ", recordedFile: " + recordedFile.getName() + ", recordedFile Size:" + recordedFile.length() + ", Duration: " + localVoicemailRecorder.getDuration());

				 
				// The file is passed on only when it has a name and a positive recorded duration.
				// Otherwise the screen closes without sending anything.
				if(Strings.isNotNullAndNotWhitespace(localVoicemailFile) && localVoicemailRecorder.getDuration() > 0)
				{
		
					if(chooseContact){
						ShowQuickContactChooserActivity( FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
					}else{
						SendTheMessage(MessagesActivity.ContactUserext, FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
					}
					finish();
				}
				else	
				{
					voicemailFile = "";
					finish();
				}
			}
		});
		
		textViewRecordingTime = (TextView)findViewById(R.id.textViewRecordingTime);
		textViewRecordingTime.setText(AppStrings.Text_Recording+": 00:00");
		
		buttonCancelVoicemail = (Button)findViewById(R.id.buttonCancelVoicemail);
		buttonCancelVoicemail.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Only halts the blink loop here. The recorder itself is stopped by onPause when
				// the screen leaves.
				recordingTime = -1;
				finish();
			}
		});

		// The first fade runs on the UI thread; later fades are chained from each animation's
		// end callback.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				countDown();
			}
		});
		
		scheduled = Executors
                .newSingleThreadScheduledExecutor();
        // The first tick comes after one second and then every second after that, on the
        // executor's thread. Sending each tick through countHandler moves the view update onto the
        // main thread.
        scheduled.scheduleAtFixedRate(new Runnable() {
            public void run() {
            	countHandler.sendMessage(countHandler.obtainMessage());
            }
        }, 1, 1, TimeUnit.SECONDS);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The ticker stops with this screen, unless a newer one has already replaced it.
        if (quickActivityInstance == this) {
        	scheduled.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the recorder whenever the screen leaves the foreground, including after send,
        // after cancel or after any other finish.
        if (voicemailRecorder != null)
        {
        	if ( voicemailRecorder.IsRunning())
        	{
        		voicemailRecorder.Stop();
        	}
        }
        super.onPause();
    }
    
    /**
     * Plays the fade-out animation loaded in onCreate on the given view.
     */
    protected void FadeOut(View v){
		
		v.startAnimation(animFadeOut);
	}
    
	// Fades the send button out once per second, repeating while recording is active
	private void countDown() {
		
		if(recordingTime >= 0){
		
			// Each pass fades the button from fully opaque to transparent over 1000 ms. The end
			// callback then starts the next pass, so the blink repeats.
			AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
			animation1.setDuration(1000);

			
			animation1.setAnimationListener(new Animation.AnimationListener() {
	
				public void onAnimationEnd(Animation animation1) {
					countDown();
				}
	
				public void onAnimationRepeat(Animation animation1) {}
	
				public void onAnimationStart(Animation animation1) {}
			});

	
	        buttonSendVoicemail.startAnimation(animation1);
		}
	}

	/**
	 * Static method. It builds the intent with MainActivity.instance as its context, passes the
	 * full file path under the "voicemailFile" key, and starts the chooser from the stored
	 * instance.
	 */
	public static void ShowQuickContactChooserActivity(String voicemailFilename )
	{
		 Intent intent = new Intent(MainActivity.instance, QuickContactChooserActivity.class);
		 Bundle extras = new Bundle();
		 extras.putString("voicemailFile", voicemailFilename);
		 intent.putExtras(extras);
		 quickActivityInstance.startActivity(intent);
	}

	/**
	 * Wraps the path in a bundle under the same "voicemailFile" key the chooser receives, then
	 * sends it to UserExt immediately through QuickMessageSender.
	 */
	private void SendTheMessage(String UserExt,String VoicemailFile)
	{
		Bundle extras = new Bundle();
		extras.putString("voicemailFile", VoicemailFile);
		QuickMessageSender quickMessageSender = new QuickMessageSender(extras, UserExt, MainActivity.instance);
    	quickMessageSender.send();
		
	}
}
