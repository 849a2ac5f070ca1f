/*
 * Builds the header bytes of a route request to a destination user extension. The constructor
 * stores the surf URL and builds five generic text fields: routing mode, collect-call flag, phone
 * data, caller id and advert id. It also builds a registration block from the stored friendly name
 * and a fresh data-message token, then passes both to Header_v2 with the Route instruction. The
 * finished header is copied into the inherited headerBytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

public class ReserveNodeRequestData extends NodeRequestData { 
	private static final String logTag = ReserveNodeRequestData.class.getName();
	/**
	 * Fixed prefix of the registration block, two 8-byte longs, which comes before the length byte
	 * and the name bytes.
	 */
	private static final int ReserveRequestRegistrationDataSize = 16;
	protected static final String ClientRouting = "ClientRouting";
	protected static final String Line = "Line";
	protected static final String Phone = "Phone";
	protected static final String Surf = "Surf";
	protected static final String Only = "Only";
	protected static final String CollectCall = "CollectCall";
	/**
	 * Number of generic fields; GetGenericData fills exactly this many rows and Header_v2 is given
	 * the same count.
	 */
	protected static final byte GenericCount = 5;
	protected static final int FileSize = 0;
	protected final String surfUrl;

	/**
	 * Builds a route request header for the given destination.
	 * @param saltBytes The salt bytes for the header.
	 * @param destinationUserext The destination user extension.
	 * @param allowLine True to allow a line call.
	 * @param isRerouted True if the request is rerouted.
	 * @param isForcedCollectCall True to force a collect call.
	 * @param advertId The advert id, may be empty.
	 * @param surfUrl The surf url, may be empty.
	 * @param lineCallOnly True to restrict to a line call.
	 */
	public ReserveNodeRequestData(byte[] saltBytes, long destinationUserext, boolean allowLine, boolean isRerouted
			, boolean isForcedCollectCall, String advertId, String surfUrl, boolean lineCallOnly) {
		super();
		// Must be assigned before GetGenericData runs, because that method reads surfUrl to choose
		// the routing tag.
		this.surfUrl = surfUrl;
		byte[][] genericData = GetGenericData(allowLine, destinationUserext, isForcedCollectCall, advertId, lineCallOnly);
		byte[] registrationData = GetRegistrationData();
		Header_v2 header = new Header_v2(saltBytes, InstructionsNode.Route, destinationUserext, FileSize, GenericCount, genericData, registrationData, isRerouted);
		// The header's bytes are copied as they are into a headerBytes array of the same length.
		headerBytes = new byte[header.getData().length];
		ByteBuffer bytes = ByteBuffer.wrap(headerBytes);
		bytes.order(ByteOrder.LITTLE_ENDIAN);
		bytes.put(header.getData());
	}

	protected byte[][] GetGenericData(boolean allowLine, long destinationUserext, boolean isForcedCollectCall, String advertId, boolean lineCallOnly) {
		NodeRequestHelper nrh = new NodeRequestHelper();
		String phoneData;
		String callerId;
		String addId;
		phoneData = NodeRequestHelper.GetPhoneData();
		callerId = nrh.GetCallerId(destinationUserext);
		addId = GetAddId();
		String callExtra = "";
		String[] genericParts = new String[]{
			ClientRouting,
			(isForcedCollectCall? CollectCall:callExtra),
			phoneData, 
			callerId,
			addId
		};
		// Routing tag precedence: a non-empty surf URL wins, then allowLine, otherwise Phone;
		// lineCallOnly only matters in the Line case. With allowLine and lineCallOnly and no URL
		// the tag is "ClientRoutingLineOnly", while a URL "x" gives "ClientRoutingSurf:x" whatever
		// the flags.
		if (Strings.isNotNullAndNotEmpty(surfUrl)) {
			genericParts[0] = genericParts[0] + Surf + ":"+ surfUrl;
		}
		else if (allowLine)
		{
			genericParts[0] = genericParts[0] + Line;
			if(lineCallOnly)
				genericParts[0] += Only;
		}
		else
		{
			genericParts[0] = genericParts[0] + Phone;
		}
		int maxGenericLength = Collections.max(
				Arrays.asList(
						genericParts[0].getBytes().length, 
						phoneData.getBytes().length, 
						addId.getBytes().length));
		byte[][] genericData = new byte[GenericCount][maxGenericLength];
		// Each row is replaced by its string's own bytes in the platform default charset, so each
		// row's length follows its content.
		genericData[0] = genericParts[0].getBytes();
		genericData[1] = genericParts[1].getBytes();
		genericData[2] = genericParts[2].getBytes();
		genericData[3] = genericParts[3].getBytes();
		// The fifth row carries advertId rather than the addId part; a null or whitespace-only
		// advertId becomes zero bytes.
		genericData[4] = Strings.isNullOrWhitespace(advertId) ? "".getBytes() : advertId.getBytes();
		return genericData;
	}

	private String GetAddId() {	    
        return "";
	}

	protected byte[] GetRegistrationData() {
		String friendlyName = Preferences.getString(Preference.FriendlyName);
		// Names over 15 characters are cut to 11 plus " ...", 15 in all: "Living Room Tablet" (18)
		// becomes "Living Room ...".
		if(friendlyName.length() > 15)
			friendlyName = friendlyName.substring(0, 11) + " ...";
		byte[] friendlyNameBytes = new byte[0];
		if (friendlyName.length() > 0) {
			try {
				friendlyNameBytes = friendlyName.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				Session.logMessage(logTag, "Error getting bytes from friendly name");
			}
		}
		// Layout, little-endian: 8 zero bytes, the 8-byte token, one length byte, then the UTF-8
		// name; a 6-byte name gives 16 + 1 + 6 = 23 bytes, an empty or unencodable one 17.
		ByteBuffer bb = ByteBuffer.allocate(ReserveRequestRegistrationDataSize + 1 + friendlyNameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong((long)0);
		bb.putLong((long)DataMessageId.createToken()); // Extra data token
		bb.put((byte)friendlyNameBytes.length);
		bb.put(friendlyNameBytes);
		byte[] array = bb.array();
		return array;
	}
}
