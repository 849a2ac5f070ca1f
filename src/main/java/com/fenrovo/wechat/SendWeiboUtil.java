/*
 * Subclasses WebRequest, passing an activity and destination URI up to its constructor and
 * overriding its Send and HandleResponse methods.
 */
package com.fenrovo.wechat;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.network_v2.WebRequest;

import java.net.URI;
import java.util.Map;

public class SendWeiboUtil extends WebRequest
{

	/**
	 * Both arguments go straight to WebRequest; this class keeps no fields of its own.
	 */
	public SendWeiboUtil(Activity activity, URI DestinationURI) {
		super(activity, DestinationURI);

	}

	@Override
	public void Send(Map<String, String> additionalHeaders)
	{

		
	}
	

	@Override
	protected void HandleResponse(String response) {

	}

}
