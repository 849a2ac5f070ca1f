/*
 * Takes a JSON string in its constructor and keeps no state from it.
 */
package com.peltadex.android.horizoncalllibrary.gcm;

public class GCMIncomingCall {

	public GCMIncomingCall(String json) {
	}
}
