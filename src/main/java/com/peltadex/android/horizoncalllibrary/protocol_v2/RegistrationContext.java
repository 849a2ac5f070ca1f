/*
 * Lists the reasons a registration refresh is sent, and each reason carries the text written into
 * the request.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

public enum RegistrationContext
{
	AppOpened("AppOpened"),
	IPContext("IPContext"),
	More("More"),
	Activation("Activation"),
	EndCall("EndCall"),
	Sync("Sync"),
	DoNotDisturb("DoNotDisturb"),
	BroughtToFront("BroughtToFront"),
	PushNotificationToken("PushToken"),
	None("")
;
	
	private final String contextValue;
	
	private RegistrationContext(String contextValue)
	{
		this.contextValue = contextValue;
	}
	
	/**
	 * Returns the wire text rather than the constant name, so PushNotificationToken gives
	 * "PushToken" and None gives an empty string.
	 */
	@Override
	public String toString() {
        return this.contextValue;
    }
}
