/*
 * Runs the quick-message entry screen: the edit panel slides in, the soft keyboard is forced open
 * 500 ms later, and any EXTRA_TEXT extra is prefilled into the text box. Send stores the typed
 * text in messageText only when it is not blank, then hides the keyboard, animates the entry
 * layout away, starts a contact chooser from a background thread and finishes. The static
 * quickActivityInstance points at the most recently created instance, and the static chooser
 * starters read the text from it, so they depend on onCreate having run first. Cancel only hides
 * the keyboard and finishes.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuickMessageActivity extends HorizonActivity implements View.OnClickListener {
    protected Animation animFadeOut;
    protected Animation animFadeIn;
    protected Animation animSlideDown;
    /**
     * Its end listener, attached in onCreate, hides enterMessageLayout once the slide-away
     * completes.
     */
    protected Animation animSlideDownAwayQuickMessageEditText;
    protected Animation animSlideInLeft;
    protected Animation animSlideInRight;
    protected TextView buttonSendQuickMessage;
    protected Button buttonCancelQuickMessage;
    protected Button buttonNext3;
    protected Button buttonNext2;
    protected LinearLayout linearLayoutEditQuickMessage;
    protected RelativeLayout enterMessageLayout;
    protected RelativeLayout chooseContactLayout;
 
	public static final String EXTRA_TEXT = "EXTRA_TEXT";
	/**
	 * Assigned in onCreate and dereferenced by both static Show methods, which therefore fail if
	 * no instance has been created yet.
	 */
	public static QuickMessageActivity quickActivityInstance;
	protected EditText editTextQuickMessage;
	/**
	 * Empty until a send with non-blank text, and reset to empty when the text is blank.
	 */
	protected String messageText;

	{
		// Runs for each instance, before onCreate, and sets the inherited activityType.
		activityType = "G";
	}
	
	/**
	 * Read by the static chooser starters to pass the text on as the "messageText" extra.
	 */
	public String getMessageText() {
		return this.messageText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Starting empty means getMessageText returns "" until a send with non-blank text replaces
		// it.
		this.messageText = "";
		// Must be set before any path can reach ShowQuickContactChooserActivity, which reads the
		// text through this reference.
		quickActivityInstance = this;
		setContentView(R.layout.quick_messages);
		 
		// Make animations
		animSlideDown = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down);
		// Loaded before the listener below is attached to it, so the same object is later used by
		// SlideDownAway.
		animSlideDownAwayQuickMessageEditText = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down_away);
		animSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_left);
		animSlideInRight = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_right);
		animFadeIn = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_in);
		animFadeOut = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_out);
		
		final Activity activity = this;
		enterMessageLayout = (RelativeLayout) findViewById(R.id.enterMessageLayout); 
		
		// Hiding the layout at animation end removes it from the screen after the slide-away,
		// rather than leaving it visible where it was laid out.
		animSlideDownAwayQuickMessageEditText.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation){	}	
			public void onAnimationRepeat(Animation animation){}
			public void onAnimationEnd(Animation animation)
			{
				enterMessageLayout.setVisibility(View.GONE);
			}
		});
		
		editTextQuickMessage = (EditText) findViewById(R.id.editTextQuickMessage); 
				                    
		buttonSendQuickMessage = (Button) findViewById(R.id.buttonSendQuickMessage); 
    	buttonSendQuickMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Kept in the field so getMessageText can hand it to the chooser started below.
            	messageText = editTextQuickMessage.getText().toString();
            	// Whitespace-only text leaves the screen open, and the else branch clears
            	// messageText.
            	if(Strings.isNotNullAndNotWhitespace(messageText)){
            		InputMethodManager imm = (InputMethodManager) ((Activity) activity).getSystemService(INPUT_METHOD_SERVICE);
            		imm.hideSoftInputFromWindow(editTextQuickMessage.getWindowToken(), 0);
            		
            		// The 500 ms is applied as the view-animator start delay, because
            		// SlideDownAway sets no offset on the animation itself.
            		SlideDownAway(enterMessageLayout, 500);
		            
		            // The chooser is started from a new single-thread executor, and finish() below
		            // runs on the UI thread straight away without waiting for that task.
		            Executor executor = Executors.newSingleThreadExecutor();
		            executor.execute(new Runnable() {
		                @Override
		                public void run(){
		                	ShowQuickContactChooserActivity();
		                }
		            });
		            
		            finish();
            	}else{
            		// A blank attempt leaves no stale text for getMessageText to return.
            		messageText = "";
            	}
            }
        });
		               
		buttonCancelQuickMessage = (Button) findViewById(R.id.buttonCancelQuickMessage); 
		buttonCancelQuickMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	InputMethodManager imm = (InputMethodManager) ((Activity) activity).getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(editTextQuickMessage.getWindowToken(), 0);
            	finish();
            }
        });
		             
        linearLayoutEditQuickMessage = (LinearLayout) findViewById(R.id.linearLayoutEditQuickMessage);
        // Delays the panel's slide-in by 1000 ms, through both the animation offset and the
        // animator delay.
        SlideDown(linearLayoutEditQuickMessage, 1000);
        
        // Forces the keyboard open 500 ms after onCreate. It runs on the scheduler's own thread
        // and targets the edit text's application window token.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(new Runnable() {
            @Override
            public void run(){
            	InputMethodManager inputMethodManager = (InputMethodManager) ((Activity) activity).getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInputFromWindow(editTextQuickMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 500, TimeUnit.MILLISECONDS);
        // shutdown() does not cancel the pending task, because delayed tasks still run after
        // shutdown by default; afterwards the thread ends.
        executor.shutdown();
        
        Bundle extras = getIntent().getExtras();
        // Prefill only happens when the launching intent carries EXTRA_TEXT.
        if (extras != null)
        {
        	if (extras.containsKey(EXTRA_TEXT)) 
        	{
        		String text = extras.getString(EXTRA_TEXT);
        		this.editTextQuickMessage.setText(text);
        	}
        }
	}
		
	@Override
	public void onClick(View view) 
	{
		// The send id does nothing here. Only buttonNext2 finishes the activity, and only for
		// views that have this activity set as their listener.
		int viewID = view.getId();

		if (viewID == R.id.buttonSendQuickMessage)
		{
		}
		else if (viewID == R.id.buttonNext2)
		{
			finish();
		}
  	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	}
	
	/**
	 * Applies startDelay twice: as the Animation start offset and as the ViewPropertyAnimator
	 * start delay.
	 */
	protected void SlideDown(View view, long startDelay)
	{
		animSlideDown.setStartOffset(startDelay);
		view.setAnimation(animSlideDown);
		view.animate().setStartDelay(startDelay).start();
	}

	/**
	 * Unlike SlideDown, no start offset is set, so the animation's own timing comes from its
	 * resource.
	 */
	protected void SlideDownAway(View view, long startDelay)
	{
		view.setAnimation(animSlideDownAwayQuickMessageEditText);
		view.animate().setStartDelay(startDelay).start();
	}
		
	protected void SlideInLeft(View view, long startDelay)
	{
		view.setAnimation(animSlideInLeft);
		view.animate().setStartDelay(startDelay).start();
	}
		
	protected void SlideInRight(View view, long startDelay)
	{
		view.setAnimation(animSlideInRight);
		view.animate().setStartDelay(startDelay).start();
	}
		
	/**
	 * Starts at once, with no delay parameter.
	 */
	protected void FadeIn(View view)
	{
		view.startAnimation(animFadeIn);
	}
			
	protected void FadeOut(View view)
	{
		view.startAnimation(animFadeOut);
	}
		
	/**
	 * Swaps visibility immediately, with no animation.
	 */
	protected void NextSlide(View hideView, View showView)
	{
		hideView.setVisibility(View.GONE);
		showView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Chooses between the two choosers with Session.isSMSOnlyApp. Both receive the text under
	 * "messageText", the key QuickMessageSender reads from its bundle.
	 */
	public static void ShowQuickContactChooserActivity() 
	{
		if(!Session.isSMSOnlyApp){
			// The intent is built with MainActivity.instance as its context but started from
			// quickActivityInstance.
			Intent quickContactChooserIntent = new Intent(MainActivity.instance, QuickContactChooserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("messageText", QuickMessageActivity.quickActivityInstance.getMessageText());
			quickContactChooserIntent.putExtras(bundle);
			quickActivityInstance.startActivity(quickContactChooserIntent);
		}
		else{
			ShowQuickAllContactsChooserActivity();
		}
    }
	
	public static void ShowQuickAllContactsChooserActivity()
	{
		Intent quickAllContactsChooserIntent = new Intent(MainActivity.instance, QuickAllContactsChooserActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("messageText", QuickMessageActivity.quickActivityInstance.getMessageText());
		quickAllContactsChooserIntent.putExtras(bundle);
		quickAllContactsChooserIntent.putExtras(bundle);
		quickActivityInstance.startActivity(quickAllContactsChooserIntent);
	}
}
