package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Shows one e-mail message of a conversation in full, from the extras "ExtraTitle" (the address it
 * is from or to), "ExtraSubject" and "ExtraBody". Line breaks in the body are kept and its links
 * can be tapped.
 */
public class ViewEmailActivity extends HorizonActivity
{
	{
		activityType = "R";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_email);

		String title = getIntent().getStringExtra("ExtraTitle");
		String subject = getIntent().getStringExtra("ExtraSubject");
		String body = getIntent().getStringExtra("ExtraBody");

		((TextView) findViewById(R.id.textViewTitle)).setText(title);
		((TextView) findViewById(R.id.textViewSubject)).setText(subject);

		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
		textViewMessage.setText(body == null ? "" : body);

		((Button) findViewById(R.id.buttonBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
