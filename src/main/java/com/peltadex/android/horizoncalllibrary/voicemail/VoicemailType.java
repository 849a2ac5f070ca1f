/*
 * Lists the voicemail states, and each one carries a display word that getText returns.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

public enum VoicemailType {
	
	OUTBOUND("Outbound"),
	INBOUND("Inbound"),
	RECORD("Record"),
	RECORDING("Recording"),
	PLAY("Play"),
	PAUSED("Paused"),
	SEND("Send");
	
	private String name;
	
	VoicemailType(String name)
	{
		this.name = name;
	}
	
	
	public String getText()
	{
		return this.name;
	}
}
