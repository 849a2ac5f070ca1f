/*
 * Holds a voicemail list position and type, with a display message chosen once from the type when
 * the object is built.
 */
package com.peltadex.android.horizoncalllibrary.voicemail;

public class VoicemailStatus {
	
	public int position;
	public VoicemailType type;
	public String message;
	
	public static final String Prefix_Unplayed = "unpl";
	
	public VoicemailStatus(int position, VoicemailType type)
	{
		this.position = position;
		this.type = type;
		// The message is fixed here, so assigning type later does not change it.
		message = GetMessage();
	}
	
	private String GetMessage()
	{
		String result;
		
		// Only OUTBOUND, PAUSED and RECORDING give non-empty text, and every other type gives an
		// empty string.
		switch(type)
		{
			case INBOUND:
			{
				result = "";
				break;
			}
			
			case OUTBOUND:
			{
				result = "Sending...";
				break;
			}
			
			case PLAY:
			{
				result = "";
				break;
			}
			
			case PAUSED:
			{
				result = "Playing...";
				break;
			}
			
			case RECORD:
			{
				result = "";
				break;
			}
			
			case RECORDING:
			{
				result = "Recording...";
				break;
			}
			
			case SEND:
			{
				result = "";
				break;
			}

			default:
			{
				result = "";
				break;
			}
		}
		
		return result;
	}

}
