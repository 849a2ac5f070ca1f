/*
 * Keeps the screen ringing until the user answers, the user declines, or a poll finds the call
 * cancelled. onCreate marks the session as ringing, starts a looping ringtone and schedules
 * checkCancelled. Each check asks the server on a worker thread and posts the answer back to the
 * main looper, where it either records a missed call or schedules the next check.
 * ReplyToVoiceServer sets answered, which stops a check already in flight from acting. onDestroy
 * removes pending checks, releases the ringtone and clears the ringing flag.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;

import java.io.IOException;

/**
 * The incoming-call screen, started with the caller's number in the extra "PhoneNumber" once the
 * callee has answered Ringing to the voice server. Answer tells the voice server the callee is
 * talking and opens CallActivity to accept the call; Decline answers busy. A call the caller
 * cancels while it rings is recorded as missed.
 */
public class RingingActivity extends HorizonActivity
{
	{
		activityType = "K";
	}

	private static final String logTag = RingingActivity.class.getName();
	/**
	 * Delay between cancel polls; the next check is scheduled only after the previous server
	 * answer arrives, so polls never overlap and the real gap is this plus the server round trip.
	 */
	private static final long CancelCheckIntervalMillis = 500;

	private String phoneNumber;
	private MediaPlayer ringtone;
	private boolean answered = false;
	/**
	 * Bound to the main looper, so checks and their results run on the UI thread, where answered
	 * and isFinishing are read.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ringing);

		phoneNumber = getIntent().getStringExtra(CallActivity.ExtraPhoneNumber);
		Session.SetIsRinging(true);

		((TextView) findViewById(R.id.textViewCallerName)).setText(Session.GetNameFromPhoneNumber(phoneNumber, true));
		((TextView) findViewById(R.id.textViewCallerNumber)).setText(phoneNumber);

		((Button) findViewById(R.id.buttonAnswer)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Answer();
			}
		});
		((Button) findViewById(R.id.buttonDecline)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Decline();
			}
		});

		// MediaPlayer.create returns null when the sound cannot be prepared; the screen then rings
		// silently.
		ringtone = MediaPlayer.create(this, R.raw.ringing1);
		if (ringtone != null) {
			ringtone.setLooping(true);
			ringtone.start();
		}

		handler.postDelayed(checkCancelled, CancelCheckIntervalMillis);
	}

	private final Runnable checkCancelled = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The server call runs off the main thread so the UI is not blocked while
					// waiting.
					final boolean cancelled = Session.Server.IsCallCancelled();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The state is checked again here because the user may have answered
							// or declined while the server call was running.
							if (answered || isFinishing())
								return;
							if (cancelled) {
								// Stored as a missed call with zeros for the other three values,
								// then notified, then the screen closes.
								Session.SaveNumberToDb(new RecentCall(CallType.MISSED, phoneNumber, 0, 0, 0));
								UserNotification.NotifyMissedCall(Session.getContext(), phoneNumber);
								finish();
							} else {
								handler.postDelayed(checkCancelled, CancelCheckIntervalMillis);
							}
						}
					});
				}
			}).start();
		}
	};

	protected void Answer()
	{
		ReplyToVoiceServer(true);

		CallActivity.createCall = false;
		Intent callIntent = new Intent(this, CallActivity.class);
		callIntent.putExtra(CallActivity.ExtraPhoneNumber, phoneNumber);
		startActivity(callIntent);
		finish();
	}

	protected void Decline()
	{
		ReplyToVoiceServer(false);
		finish();
	}

	/**
	 * Stops ringing and tells the voice server, off the main thread, that the callee talks or is busy.
	 */
	private void ReplyToVoiceServer(final boolean talking)
	{
		// Set first, so a poll result arriving later returns without recording a missed call.
		answered = true;
		StopRingtone();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (talking)
						Session.Server.SendTalking();
					else
						Session.Server.SendBusy();
				} catch (IOException e) {
					// A failure to reach the server is only logged; the screen is already closing
					// or has moved on to CallActivity.
					Session.logMessage(logTag, talking ? "SendTalking" : "SendBusy", e);
				}
			}
		}).start();
	}

	private void StopRingtone()
	{
		if (ringtone != null) {
			// The field is nulled after release, so a second call, as from Answer and then
			// onDestroy, does nothing.
			ringtone.release();
			ringtone = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Drops a check that has not started yet.
		handler.removeCallbacks(checkCancelled);
		StopRingtone();
		Session.SetIsRinging(false);
		super.onDestroy();
	}
}
