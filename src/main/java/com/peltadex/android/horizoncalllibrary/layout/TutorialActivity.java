/*
 * Runs a five-step coach-mark walkthrough. onCreate looks up the five panels and their buttons,
 * puts the app name into the welcome text, starts the welcome and first-text animations and
 * registers this activity as the click listener for every panel and button. onClick maps the
 * clicked view's ID to a step: a panel or its Next button hides that panel, shows the following
 * one and fades in that panel's button. Any Skip button, the fifth panel or Finish closes the
 * activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.support.TextViewTutorial;

public class TutorialActivity extends HorizonActivity implements View.OnClickListener
{
	{ activityType = "P"; }

	// Visual
	protected TextViewTutorial textViewWelcome;
	protected TextViewTutorial textView1;
	protected RelativeLayout coachMark1;
	protected RelativeLayout coachMark2;
	protected RelativeLayout coachMark3;
	protected RelativeLayout coachMark4;
	protected RelativeLayout coachMark5;
	protected Button buttonNext1;
	protected Button buttonNext2;
	protected Button buttonNext3;
	protected Button buttonNext4;
	protected Button buttonFinish;
	protected Button buttonSkip1;
	protected Button buttonSkip2;
	protected Button buttonSkip3;
	protected Button buttonSkip4;
	
	// Animation
	protected Animation animSlideDown;
	protected Animation animSlideInRight;
	protected Animation animSlideInLeft;
	protected Animation animFadeIn;
	protected Animation animFadeOut;
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.coach_marks );

		coachMark1 = (RelativeLayout)findViewById( R.id.coachMark1);
		coachMark2 = (RelativeLayout)findViewById( R.id.coachMark2 );
		coachMark3 = (RelativeLayout)findViewById( R.id.coachMark3 );
		coachMark4 = (RelativeLayout)findViewById( R.id.coachMark4 );
		coachMark5 = (RelativeLayout)findViewById( R.id.coachMark5 );
		buttonSkip1 = (Button)findViewById( R.id.buttonSkip1 );
		buttonSkip2 = (Button)findViewById( R.id.buttonSkip2 );
		buttonSkip3 = (Button)findViewById( R.id.buttonSkip3 );
		buttonSkip4 = (Button)findViewById( R.id.buttonSkip4 );
		textViewWelcome = (TextViewTutorial)findViewById( R.id.textViewWelcome );
		textView1 = (TextViewTutorial)findViewById( R.id.textView1 );
		buttonNext1 = (Button)findViewById( R.id.buttonNext1 );
		buttonNext2 = (Button)findViewById( R.id.buttonNext2 );
		buttonNext3 = (Button)findViewById( R.id.buttonNext3 );
		buttonNext4 = (Button)findViewById( R.id.buttonNext4 );
		buttonFinish = (Button)findViewById( R.id.buttonFinish );
		
		// Each animation is loaded once and shared, so a start offset set on one stays for every
		// later use of that instance.
		animSlideDown = AnimationUtils.loadAnimation( this, R.anim.tutorial_slide_down );
		animSlideInLeft = AnimationUtils.loadAnimation( this, R.anim.tutorial_slide_in_left );
		animSlideInRight = AnimationUtils.loadAnimation( this, R.anim.tutorial_slide_in_right );
		animFadeIn = AnimationUtils.loadAnimation( this, R.anim.tutorial_fade_in );
		animFadeOut = AnimationUtils.loadAnimation( this, R.anim.tutorial_fade_out );
		
		// The welcome text comes from the layout and is passed through Session.ReplaceAppName
		// before being shown again.
		String appName = textViewWelcome.getText().toString();
		textViewWelcome.setText( Session.ReplaceAppName( appName ) );
		
		// The delays become start offsets: the welcome text slides down after 1,000 ms and the
		// first text slides in from the right after 4,000 ms.
		SlideDown( textViewWelcome, 1000 );
		SlideInRight( textView1, 4000 );

		buttonSkip1.setOnClickListener( this );
		buttonSkip2.setOnClickListener( this );
		buttonSkip3.setOnClickListener( this );
		buttonSkip4.setOnClickListener( this );

		coachMark1.setOnClickListener( this );
		buttonNext1.setOnClickListener( this );
		coachMark2.setOnClickListener( this );
		buttonNext2.setOnClickListener( this );
		coachMark3.setOnClickListener( this );
		buttonNext3.setOnClickListener( this );
		coachMark4.setOnClickListener( this );
		buttonNext4.setOnClickListener( this );
		coachMark5.setOnClickListener( this );
		buttonFinish.setOnClickListener( this );
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onClick( View v ) 
	{
		int id = v.getId();

		// Tapping a panel or its Next button moves one step, for example panel 2 or Next 2 hides
		// panel 2, shows panel 3 and fades in Next 3.
		if ( ( id == R.id.coachMark1 ) || ( id == R.id.buttonNext1 ) )
		{
			NextSlide( coachMark1, coachMark2 );
			FadeIn( buttonNext2 );
		}
		else if ( ( id == R.id.coachMark2 ) || ( id == R.id.buttonNext2 ) )
		{
			NextSlide( coachMark2, coachMark3 );
			FadeIn( buttonNext3 );
		}
		else if ( ( id == R.id.coachMark3 ) || ( id == R.id.buttonNext3 ) )
		{
			NextSlide( coachMark3, coachMark4 );
			FadeIn( buttonNext4 );
		}
		else if ( ( id == R.id.coachMark4 ) || ( id == R.id.buttonNext4 ) )
		{
			NextSlide( coachMark4, coachMark5 );
			FadeIn( buttonFinish );
		}
		else if ( ( id == R.id.buttonSkip1 ) || ( id == R.id.buttonSkip2 ) || 
				  ( id == R.id.buttonSkip3 ) || ( id == R.id.buttonSkip4 ) 
			)
		{
			// Skipping and finishing both only close the activity; nothing is stored about how far
			// the user got.
			finish();
		}
		else if ( ( id == R.id.coachMark5) || ( id == R.id.buttonFinish ) )
		{
			finish();
		}
	} 

	/**
	 * The animation is attached to the view, and the start delay is applied as the animation's
	 * start offset.
	 */
	protected void SlideDown( View view, long delay )
	{
		// The offset is stored on the shared animation, so it also applies to any later SlideDown
		// call that does not set a new one.
		animSlideDown.setStartOffset( delay );
		view.startAnimation( animSlideDown );
	}
	
	protected void SlideInLeft( View view, long delay )
	{
		animSlideInLeft.setStartOffset( delay );
		view.startAnimation( animSlideInLeft );
	}
	
	protected void SlideInRight( View view, long delay )
	{
		animSlideInRight.setStartOffset( delay );
		view.startAnimation( animSlideInRight );
	}
	
	protected void FadeIn( View view )
	{
		// No offset is set here, so the fade uses whatever offset the shared animation holds,
		// which is 0 unless something changed it.
		view.startAnimation( animFadeIn );
	}

	protected void FadeOut( View view )
	{
		view.startAnimation( animFadeOut );
	}
	
	protected void NextSlide( View a, View b )
	{
		// GONE removes the old panel from layout and from clicks, so only the newly shown panel
		// can start the next step.
		a.setVisibility( View.GONE );
		b.setVisibility( View.VISIBLE );
	}
}
