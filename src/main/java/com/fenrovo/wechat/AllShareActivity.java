package com.fenrovo.wechat;

/**
 * Shares the invite text like ShareActivity; a share code given in the extra "code" (from a
 * share?code= link) goes on the link.
 */
public class AllShareActivity extends ShareActivity
{
	@Override
	protected String GetShareText()
	{
		String code = getIntent().getStringExtra("code");

		return code == null ? super.GetShareText() : super.GetShareText() + "?code=" + code;
	}
}
