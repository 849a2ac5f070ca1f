/*
 * Builds the header for a node registration, or for a registration refresh when isRefresh is true.
 * It sends five generic text parts: two empty ones, phone data from NodeRequestHelper, the
 * registration context text and a push connection key. It also sends binary registration data,
 * which carries the push token only when push notifications are enabled and the token has been
 * sent. Both parts check the same two preferences, so they agree on whether push details are
 * included.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RegisterNodeRequestData extends NodeRequestData
{
	private static final byte GenericCount = 5;
	private static final int DISTURB = 0;
	private static final int DO_NOT_DISTURB_WITH_MESSAGES = 0x20;
	private final RegistrationContext registrationContext;
	
	public RegisterNodeRequestData(byte[] salt, long userExt, boolean isRefresh,RegistrationContext registrationContext)
	{
		// Set before GetGenericData runs, because that method reads it; a plain registration
		// always sends the empty None text.
		this.registrationContext = isRefresh ? registrationContext : RegistrationContext.None;
		byte[][] genericParts = GetGenericData();
		byte[] registrationData = GetRegistrationData();
		Header_v2 header = null;
		// DISTURB (0) fills the header's size argument for both instructions.
		if(isRefresh)
			header = new Header_v2(salt,InstructionsNode.RegisterRefresh,userExt,DISTURB,GenericCount,genericParts,registrationData,false);
		else
			header = new Header_v2(salt,InstructionsNode.Register,userExt,DISTURB,GenericCount,genericParts,registrationData,false);
			
		headerBytes = new byte[header.getData().length];
		ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(header.getData());
	}

	protected byte[][] GetGenericData()
	{
		new NodeRequestHelper();
		String phoneModelData = NodeRequestHelper.GetPhoneData();
		String empty = "";
		String connectionKey = "";
		boolean pushEnabled = Preferences.getBoolean(Preference.PushNotificationsEnabled);
		boolean pushTokenSent = Preferences.getBoolean(Preference.PushNotificationTokenSent);
		if(pushEnabled && pushTokenSent)
		{
			String pushToken =  Preferences.getString(Preference.PushNotificationToken);
			// The key text is the push token and Session.PushConnectionKey joined by ';'; without
			// active push it stays empty.
			connectionKey = pushToken + ";" + Session.PushConnectionKey;
		}
		String[] genericData = new String[]{empty,empty,phoneModelData,registrationContext.toString(),connectionKey};
		byte[][] bytes = new byte[GenericCount][phoneModelData.getBytes().length];
		bytes[0] = genericData[0].getBytes();
		bytes[1] = genericData[1].getBytes();
		bytes[2] = genericData[2].getBytes();
		bytes[3] = genericData[3].getBytes();
		bytes[4] = genericData[4].getBytes();

		return bytes;
	}
	
	/**
	 * With push active, the layout is a zero int, a token length byte, the token, a key length
	 * byte and the key; a 100-byte token and an 8-byte key give 4 + 1 + 100 + 1 + 8 = 114 bytes.
	 * Without push, only the four zero bytes are sent.
	 */
	protected byte[] GetRegistrationData()
	{
		byte[] data = null;
		boolean pushEnabled = Preferences.getBoolean(Preference.PushNotificationsEnabled);
		boolean pushTokenSent = Preferences.getBoolean(Preference.PushNotificationTokenSent);
		if(pushEnabled && pushTokenSent)
		{
			String pushToken =  Preferences.getString(Preference.PushNotificationToken);
			byte[] pushTokenBytes = pushToken.getBytes();
			int pushTokenLength = pushTokenBytes.length;
			byte[] connectionKeyBytes = Session.PushConnectionKey.getBytes();
			byte connectionKeyLength = (byte)connectionKeyBytes.length;
			
			data = new byte[4 +1 + pushTokenLength + 1 + connectionKeyLength];
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0);
			buffer.put((byte)pushTokenLength);
			buffer.put(pushTokenBytes);
			buffer.put(connectionKeyLength);
			buffer.put(connectionKeyBytes);
		}
		else
		{
			data = new byte[4];
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(0);
		}
		return data;
	}
}
