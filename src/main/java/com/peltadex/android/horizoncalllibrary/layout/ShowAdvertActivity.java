/*
 * Reads everything it shows from the intent extras: missing unit counts show as 0/0, and a missing
 * expiry shows blank. Units are divided by 100 as floats, so 1250 current and 5000 starting read
 * 12.5/50.0, and only the part of the expiry before its first space is shown. The call button
 * exists only when EXTRA_SHOW_CALL is true and passes the message and advert ids to
 * AlertDialogPlayAdvert.StartCall.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogPlayAdvert;

import java.io.File;

/**
 * Shows a sponsored advert's large image full screen with its credit (current/starting, stored in
 * hundredths) and expiry date. With EXTRA_SHOW_CALL, as from the pre-call advert list, a call
 * button places the pending call (ServerHub.callDetails) as a call sponsored by this advert.
 */
public class ShowAdvertActivity extends HorizonActivity
{
	{
		activityType = "O";
	}

	public static final String EXTRA_STARTING_UNITS = "EXTRA_STARTING_UNITS";
	public static final String EXTRA_CURRENT_UNITS = "EXTRA_CURRENT_UNITS";
	public static final String EXTRA_IMAGE_FILE = "EXTRA_IMAGE_FILE";
	public static final String EXTRA_EXPIRATION = "EXTRA_EXPIRATION";
	public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
	public static final String EXTRA_ADVERT_ID = "EXTRA_ADVERT_ID";
	public static final String EXTRA_SHOW_CALL = "EXTRA_SHOW_CALL";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_advert);

		int startingUnits = getIntent().getIntExtra(EXTRA_STARTING_UNITS, 0);
		int currentUnits = getIntent().getIntExtra(EXTRA_CURRENT_UNITS, 0);
		String imageFile = getIntent().getStringExtra(EXTRA_IMAGE_FILE);
		String expiration = getIntent().getStringExtra(EXTRA_EXPIRATION);
		// -1 marks a missing id; it is passed to StartCall unchanged.
		final int messageId = getIntent().getIntExtra(EXTRA_MESSAGE_ID, -1);
		final long advertId = getIntent().getLongExtra(EXTRA_ADVERT_ID, -1);
		boolean showCall = getIntent().getBooleanExtra(EXTRA_SHOW_CALL, false);

		// The file is checked first, so a missing file leaves the layout's image in place;
		// decodeFile can still return null for an unreadable file, which clears the view.
		if (imageFile != null && new File(imageFile).exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
			((ImageView) findViewById(R.id.imageViewAdvert)).setImageBitmap(bitmap);
		}

		((TextView) findViewById(R.id.textViewUnitsValue)).setText(
				((float) currentUnits / 100) + "/" + ((float) startingUnits / 100));
		((TextView) findViewById(R.id.textViewExpirationDate)).setText(
				expiration == null ? "" : expiration.split(" ")[0]);

		Button buttonCall = (Button) findViewById(R.id.buttonCall);
		if (showCall) {
			buttonCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialogPlayAdvert.StartCall(ShowAdvertActivity.this, messageId, advertId);
				}
			});
		} else {
			// Removed from the layout instead of disabled, so it takes no space and needs no
			// listener.
			buttonCall.setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
