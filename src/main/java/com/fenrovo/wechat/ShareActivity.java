package com.fenrovo.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvonix.R;

/**
 * Shares the app's invite text, with the link to the share page, through Android's share intent,
 * then closes.
 */
public class ShareActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, GetShareText());
		startActivity(Intent.createChooser(sendIntent, getString(R.string.title_activity_share)));

		finish();
	}

	protected String GetShareText()
	{
		return getString(R.string.Text_shareAishuo) + " " + getString(R.string.share_page);
	}
}
