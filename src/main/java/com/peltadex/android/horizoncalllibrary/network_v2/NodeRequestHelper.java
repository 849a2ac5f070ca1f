package com.peltadex.android.horizoncalllibrary.network_v2;

import android.os.Build;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.RegistrationThread_v2;
import com.peltadex.android.horizoncalllibrary.layout.CountryCodeHelper;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DataMessageObfuscator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NodeRequestHelper {
	
	/**
	 * Ends every field in GetPhoneData, including the last.
	 */
	protected static final String GenericSeperator = ";";
	private byte[] salt;
	private int version;

	private String nodeReply;
	private ArrayList<String> genericResponse;
	/**
	 * Signed byte from the frame header; counts above 127 read as negative.
	 */
	private byte genericCount;
	
	/**
	 * Returns "" when the user has no DIDs. Otherwise, with automatic selection on, each DID in
	 * turn gets its longest country prefix. The stored UserCID wins if it starts with that prefix;
	 * failing that, the DID wins if the destination does. Example: DID "447700", codes "4" and
	 * "44", UserCID 33123 and destination 4420 give prefix "44", so the DID is returned. With no
	 * match, the stored UserCID is used.
	 */
	public String GetCallerId(long destinationUserext) {
		String result = "";
		List<String> didlist = NodeUserInfo.GetUserDIDList();
		if (didlist!=null && didlist.size()>0) {
			CountryCodeHelper cch = new CountryCodeHelper();
			List<String> CountryCodesList = new ArrayList<String>();
			// Only the first list is kept; the other two are filled and dropped.
			cch.ReadCountryCodes(MainActivity.getInstance(), CountryCodesList,
					new ArrayList<String>(), new ArrayList<String>());
			// Orders prefixes by length, longest first, so the first match below is the longest
			// prefix. With "4" and "44", a DID "447..." matches "44".
			Collections.sort(CountryCodesList, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					// Equal lengths compare as 0, and Collections.sort is stable, so same-length
					// codes keep their read order.
					if (lhs.length() == rhs.length()) {
						return 0;
					}
					if (lhs.length() > rhs.length()) {
						return -1;
					}
					return 1;
				}
			});
			boolean usesAutomaticCallerIdSelection = MainActivity.instance.getResources().getBoolean(R.bool.Preference_Uses_Automatic_CallerId_Selection);
			if (usesAutomaticCallerIdSelection) {
				for (String did : didlist) {
					// If no code matches, the prefix stays "", and every string starts with "", so
					// this DID ends the loop with the stored UserCID.
					String didprefix = "";
					for (String prefix : CountryCodesList) {
						if (did.startsWith(prefix)) {
							didprefix = prefix;
							break;
						}
					}
					if (String.valueOf(Preferences.getLong(Preference.UserCID))
							.startsWith(didprefix)) {
						result = String.valueOf(Preferences
								.getLong(Preference.UserCID));
						break;
					}
					if (String.valueOf(destinationUserext).startsWith(
							didprefix)) {
						result = did;
						break;
					}
				}
			}
			// The == check works because result still holds the same "" literal unless a branch
			// above assigned it.
			if (result == "") {
				result = String.valueOf(Preferences.getLong(Preference.UserCID));
			}
			if (result == "") {
				result = didlist.get(0);
			}
		}
		return result;
	}
	
	
	/**
	 * Nine fields, each ended by ";", with licence status and time stamp joined by "," in the
	 * last: "maker;brand;model;release;imei;sim;version;store;status,stamp;". A null field appears
	 * as "null", and a ";" inside a value shifts the later fields.
	 */
	public static String GetPhoneData() {
		StringBuilder message = new StringBuilder();
		
		message.append(Build.MANUFACTURER).append(GenericSeperator);
		message.append(Build.BRAND).append(GenericSeperator);
		message.append(Build.MODEL).append(GenericSeperator);
		message.append(Build.VERSION.RELEASE).append(GenericSeperator);
		message.append(Session.IMEI).append(GenericSeperator);
		message.append(Session.SimNumber).append(GenericSeperator);
		message.append(Session.AppVersion).append(GenericSeperator);
		message.append(Session.StorePlatform).append(GenericSeperator);

		message.append(Session.LicenceStatus).append(",").append(Session.LicenceTimeStamp).append(GenericSeperator);
		
		return message.toString();
	}
	
	/**
	 * The 8 bytes are a little-endian int version followed by 4 salt bytes; for example, 02 00 00
	 * 00 followed by the salt sets version 2. Both are stored, and the array returned is the one
	 * stored.
	 */
	public byte[] GetVersionAndSalt(TCPSocket socket) throws IOException{
		int versionAndSaltSize = 8;
		byte[] versionAndSalt = new byte[versionAndSaltSize];
		byte[] salt = new byte[4];

		socket.Receive(versionAndSalt, versionAndSaltSize, TCPSocket.ReceiveTimeout);
		ByteBuffer genericDataBuffer = ByteBuffer.wrap(versionAndSalt);
		genericDataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		int version = genericDataBuffer.getInt();

		setVersion(version);

		genericDataBuffer.get(salt);
		this.setSalt(salt);
		return salt;
	}
	
	protected NodeStatus GetReplyCode(byte replyByte) {
		return NodeStatus.nodeStatusFromProtocolValue(replyByte);
	}
	
	/**
	 * With receiveStatusCode true, the status byte read from the socket replaces the argument.
	 * Each pass reads one frame: genericCount follows every frame, while the reply text and
	 * generic list change only when a frame carries them. KeepOpen hands the socket to
	 * RegistrationThread_v2.SwapSocket instead of closing it.
	 */
	public NodeStatus HandleFinalResponse(TCPSocket socket, boolean receiveStatusCode, NodeStatus status) throws IOException {
		byte finalResponse = 0;
		
		if (receiveStatusCode) {
			status = NodeStatus.nodeStatusFromProtocolValue(socket.ReadByte());
		}
		
		// Decided from the status before any frame is read, so later frames cannot change it.
		boolean keepOpen = status == NodeStatus.KeepOpen;
		
		byte[] responseBytes = new byte[8];
		ByteBuffer responseData = ByteBuffer.wrap(responseBytes);
		responseData.order(ByteOrder.LITTLE_ENDIAN);
		do {
			// each header is read into the same buffer, so start reading it from the beginning again
			responseData.rewind();
			socket.Receive(responseBytes, responseBytes.length, TCPSocket.ReceiveTimeout);
			int optionalDataSize = responseData.getInt();
			short nodeReplySize = responseData.getShort();
			setGenericCount(responseData.get());
			finalResponse = responseData.get();
			
			// Bounds the allocation below by what the header allows: reply size 10 and 2 generic
			// strings allow 10 + 2 × 32769 = 65548 bytes. A negative size passes this check and is
			// skipped by the next test.
			if (optionalDataSize > maxOptionalDataSize(nodeReplySize, this.getGenericCount())) {
				throw new IOException("Optional data size " + optionalDataSize + " does not match response header");
			}
			
			if (optionalDataSize > 0) {
				byte[] optionalData = new byte[optionalDataSize];
				socket.Receive(optionalData, optionalData.length, TCPSocket.ReceiveTimeout);
				
				ByteBuffer optionalDataBuffer = ByteBuffer.wrap(optionalData);
				optionalDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
				
				// Reply text comes first in the optional data, then the generic strings; both
				// decode with the platform default charset.
				if (nodeReplySize > 0) {
					byte[] replyBytes = new byte[nodeReplySize];
					optionalDataBuffer.get(replyBytes);
					DataMessageObfuscator obfusator = new DataMessageObfuscator();
			    	this.setNodeReply(new String(obfusator.deObfuscateByteArray(replyBytes)));
				}
			
				if (this.getGenericCount() > 0) {
					// A fresh list per frame with data, so only the last such frame's strings
					// remain.
					this.setGenericResponse(new ArrayList<String>());
					for (int i = 0; i < this.getGenericCount(); i++)
					{
						String genericData = "";
						// Each string is a short length followed by that many bytes; a length of
						// zero or less gives "". Parts running past the optional data throw
						// BufferUnderflowException, which is not an IOException.
						short lengthOfGenericDataPart = optionalDataBuffer.getShort();
						if (lengthOfGenericDataPart > 0) {
							byte[] valueOfGenericDataPart = new byte[lengthOfGenericDataPart];
							optionalDataBuffer.get(valueOfGenericDataPart);
							DataMessageObfuscator obfusator = new DataMessageObfuscator();
							genericData = new String(obfusator.deObfuscateByteArray(valueOfGenericDataPart));
						}
						this.getGenericResponse().add(genericData);
					}
				}
			}	
		} while (finalResponse != 1);

		if (keepOpen) {
			// SwapSocket's boolean result decides between OK and Error.
			return RegistrationThread_v2.SwapSocket(socket) ? NodeStatus.OK : NodeStatus.Error;
		}
		// tell the node to close the socket; a failure here is ignored
		try {
			socket.Send(NodeStatus.CloseSocket.getProtocolValue());
		} catch (Exception e) {
		}
		return NodeStatus.OK;
	}
	
	/**
	 * Reads one frame preceded by a reply code byte and touches none of this helper's fields,
	 * since nodeReply here is a local that shadows the field. With no optional data, the reply
	 * text is "" and the generic list is empty.
	 */
	public INodeReserveResponse ReceiveResponse(TCPSocket socket) throws IOException {
		int replyCode = socket.ReadByte();
		
		byte[] responseBytes = new byte[8];
		ByteBuffer responseData = ByteBuffer.wrap(responseBytes);
		responseData.order(ByteOrder.LITTLE_ENDIAN);
		String nodeReply = "";
		
		socket.Receive(responseBytes, responseBytes.length, TCPSocket.ReceiveTimeout);
		int optionalDataSize = responseData.getInt();
		short nodeReplySize = responseData.getShort();
		int genericCount = responseData.get();
		byte isFinal = responseData.get();
		
		if (optionalDataSize > maxOptionalDataSize(nodeReplySize, genericCount)) {
			throw new IOException("Optional data size " + optionalDataSize + " does not match response header");
		}
				
		// Negative counts clamp to 0, since ArrayList rejects a negative capacity.
		List<String> genericData = new ArrayList<String>(Math.max(genericCount, 0));
		if (optionalDataSize > 0) {
			byte[] optionalData = new byte[optionalDataSize];
			socket.Receive(optionalData, optionalData.length, TCPSocket.ReceiveTimeout);
			
			ByteBuffer optionalDataBuffer = ByteBuffer.wrap(optionalData);
			optionalDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			if (nodeReplySize > 0) {
				DataMessageObfuscator obfusator = new DataMessageObfuscator();
				byte[] replyBytes = new byte[nodeReplySize];
				optionalDataBuffer.get(replyBytes);
				
		    	nodeReply = new String(obfusator.deObfuscateByteArray(replyBytes));
			}
		
			if (genericCount > 0) {
				for (int i = 0; i < genericCount; i++)
				{
					String genericDataPart = "";
					short lengthOfGenericDataPart = optionalDataBuffer.getShort();
					if (lengthOfGenericDataPart > 0) {
						DataMessageObfuscator obfusator = new DataMessageObfuscator();
						byte[] valueOfGenericDataPart = new byte[lengthOfGenericDataPart];
						optionalDataBuffer.get(valueOfGenericDataPart);
						genericDataPart = new String(obfusator.deObfuscateByteArray(valueOfGenericDataPart));
					}
					genericData.add(genericDataPart);
				}
			}
		}
		// The response is final only when the flag is exactly 1.
		return NodeResponse.getInstance(replyCode, nodeReply, genericData, isFinal == 1);
	}
	
	/**
	 * Negative sizes count as 0. With reply size 20 and 3 generic strings the limit is 20 + 3 ×
	 * 32769 = 98327; the largest possible result, 32767 + 127 × 32769, still fits in an int.
	 */
	private static int maxOptionalDataSize(short nodeReplySize, int genericCount) {
		// reply bytes plus, per generic part, a short length and at most Short.MAX_VALUE bytes
		return Math.max(nodeReplySize, 0) + Math.max(genericCount, 0) * (2 + Short.MAX_VALUE);
	}
	
	public String getNodeReply() {
		return nodeReply;
	}
	public void setNodeReply(String nodeReply) {
		this.nodeReply = nodeReply;
	}
	public byte[] getSalt() {
		return salt;
	}
	public void setSalt(byte[] salt) {
		this.salt = salt;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	/**
	 * Null until HandleFinalResponse reads a frame with generic strings.
	 */
	public ArrayList<String> getGenericResponse() {
		return genericResponse;
	}
	public void setGenericResponse(ArrayList<String> genericResponse) {
		this.genericResponse = genericResponse;
	}
	public byte getGenericCount() {
		return genericCount;
	}
	public void setGenericCount(byte genericCount) {
		this.genericCount = genericCount;
	}
}
