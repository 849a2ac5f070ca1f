/*
 * Builds or decodes a 53-byte little-endian routing message that names a peer by IPv4 address or
 * by terminal id, and turns a terminal id into an address through DNS. One constructor builds an
 * outgoing request from the caller's values. The other reads the fields in wire order from
 * received bytes. Its generic JSON data is not part of the fixed bytes and is supplied later
 * through parseGenericData, which hands it to the inherited parseJson.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PollingSocketRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ServerRouting extends PollingSocketRequest {

	private static final String logTag = ServerRouting.class.getName();

	/**
	 * Sum of the fields the byte constructor reads: 6 mini header + 8 userId + 19 address field +
	 * 8 conversationId + 8 numberDialled + 2 tcpPort + 2 genericDataSize = 53.
	 */
	public static final int Length = 53;

	final private long numberDialled;
	final private byte[] miniHeaderBytes = new byte[6];
	private final MiniHeader miniHeader;
	private final long userId;
	private InetAddress ipAddress;
	private final long conversationId;
	private final byte routingType;
	private final short tcpPort;
	private String terminalId;
	private final short genericDataSize;
	private String genericData;

	/**
	 * Outgoing form: userId and genericDataSize are fixed at 0, and the instruction also serves as
	 * routingType. terminalId stays null here. If the DNS lookup fails, ipAddress stays null and
	 * the failure is only logged.
	 */
	public ServerRouting(byte instruction, String destTerminalId,
			long conversationId, long numberDialled, short tcpPort) {
		userId = 0;
		miniHeader = new MiniHeader(instruction);
		genericDataSize = 0;
		this.conversationId = conversationId;
		this.numberDialled = numberDialled;
		this.tcpPort = tcpPort;
		this.routingType = instruction;
		try {
			ipAddress = InetAddress.getByName(destTerminalId
					+ DNSHelper.domainSuffix);
		} catch (Exception e) {
			Session.logMessage(logTag,
					"Error while converting terminal id of reserve request");
		}
	}

	/**
	 * Reads in strict order, so every get advances the shared buffer position. The array needs at
	 * least 53 bytes, or a BufferUnderflowException escapes the constructor.
	 */
	public ServerRouting(byte[] bytes) {

		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.get(miniHeaderBytes);
		miniHeader = new MiniHeader(miniHeaderBytes);

		userId = bb.getLong();

		// This field is always 19 bytes wide, whatever length its first byte declares, so the
		// reads that follow stay aligned.
		byte[] ipOrTerminalIDBytes = new byte[19];
		bb.get(ipOrTerminalIDBytes);

		// the first byte holds the length of the address or terminal id that follows
		if (ipOrTerminalIDBytes[0] == 4) {
			try {
				ipAddress = InetAddress.getByAddress(Arrays.copyOfRange(ipOrTerminalIDBytes, 1, 5));
			} catch (UnknownHostException e) {
				Session.logMessage(logTag, "Error getting inet address from ip bytes");
				ipAddress = null;
			}
			terminalId = "";
		} else if (ipOrTerminalIDBytes[0] > 6) {
			try {
				// The declared length is copied as-is. A length above 18 reads past the 19-byte
				// field, arraycopy throws, and the catch below logs it with terminalId left null.
				byte[] terminalIdBytes = new byte[ipOrTerminalIDBytes[0]];
				System.arraycopy(ipOrTerminalIDBytes, 1, terminalIdBytes, 0,
						ipOrTerminalIDBytes[0]);
				terminalId = new String(terminalIdBytes, "UTF-8");
				// The address is found by a DNS lookup of the terminal id plus the shared domain
				// suffix, so this constructor can block on the network.
				ipAddress = InetAddress.getByName(terminalId
						+ DNSHelper.domainSuffix);

			} catch (Exception e) {
				Session.logMessage(logTag,
						"Error while converting terminal id of reserve request");
			}
		}

		conversationId = bb.getLong();
		Session.logMessage(logTag, "conversationId: " + conversationId);
		numberDialled = bb.getLong();

		tcpPort = bb.getShort();

		// Only the size is carried in the fixed bytes. genericData stays null until one of the
		// parseGenericData methods is called.
		genericDataSize = bb.getShort();
		// routingType always mirrors the parsed mini header's instruction, just as the other
		// constructor reuses its instruction argument.
		routingType = miniHeader.instruction;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getGenericData() {
		return genericData;
	}

	/**
	 * Stores the text before parsing, so getGenericData returns it even if parseJson then hits a
	 * JSON error.
	 */
	public void parseGenericData(String genericData, boolean overwriteCredit) {
		this.genericData = genericData;
		parseJson(this.genericData, overwriteCredit);
	}

	/**
	 * Defaults to letting a creditBalance value in the JSON replace the user's current credit.
	 */
	public void parseGenericData(String genericData) {
		this.genericData = genericData;
		parseGenericData(this.genericData, true);
	}

	public short getGenericDataSize() {
		return genericDataSize;
	}

	public long getNumberDialled() {
		return numberDialled;
	}

	/**
	 * Returns the internal array itself, so changes made by a caller alter this object's state,
	 * including its hashCode and equals results.
	 */
	public byte[] getMiniHeaderBytes() {
		return miniHeaderBytes;
	}

	public MiniHeader getMiniHeader() {
		return miniHeader;
	}

	public long getUserId() {
		return userId;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public long getConversationId() {
		return conversationId;
	}

	public byte getRoutingType() {
		return routingType;
	}

	public short getTcpPort() {
		return tcpPort;
	}

	/**
	 * Covers every field, including genericData. A later parseGenericData call therefore changes
	 * the hash of an instance already stored in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (int) (conversationId ^ (conversationId >>> 32));
		result = prime * result
				+ ((genericData == null) ? 0 : genericData.hashCode());
		result = prime * result + genericDataSize;
		result = prime * result
				+ ((ipAddress == null) ? 0 : ipAddress.hashCode());
		result = prime * result
				+ ((miniHeader == null) ? 0 : miniHeader.hashCode());
		result = prime * result + Arrays.hashCode(miniHeaderBytes);
		result = prime * result + (int) (numberDialled ^ (numberDialled >>> 32));
		result = prime * result + routingType;
		result = prime * result + tcpPort;
		result = prime * result
				+ ((terminalId == null) ? 0 : terminalId.hashCode());
		result = prime * result + (int) (userId ^ (userId >>> 32));
		return result;
	}

	/**
	 * Compares exactly the fields hashCode uses, with matching null handling, so equal objects
	 * always hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServerRouting other = (ServerRouting) obj;
		if (conversationId != other.conversationId)
			return false;
		if (genericData == null) {
			if (other.genericData != null)
				return false;
		} else if (!genericData.equals(other.genericData))
			return false;
		if (genericDataSize != other.genericDataSize)
			return false;
		if (ipAddress == null) {
			if (other.ipAddress != null)
				return false;
		} else if (!ipAddress.equals(other.ipAddress))
			return false;
		if (miniHeader == null) {
			if (other.miniHeader != null)
				return false;
		} else if (!miniHeader.equals(other.miniHeader))
			return false;
		if (!Arrays.equals(miniHeaderBytes, other.miniHeaderBytes))
			return false;
		if (numberDialled != other.numberDialled)
			return false;
		if (routingType != other.routingType)
			return false;
		if (tcpPort != other.tcpPort)
			return false;
		if (terminalId == null) {
			if (other.terminalId != null)
				return false;
		} else if (!terminalId.equals(other.terminalId))
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ServerRouting [numberDialled=" + numberDialled
				+ ", miniHeaderBytes=" + Arrays.toString(miniHeaderBytes)
				+ ", miniHeader=" + miniHeader + ", userId=" + userId
				+ ", ipAddress=" + ipAddress + ", conversationId="
				+ conversationId + ", routingType=" + routingType
				+ ", tcpPort=" + tcpPort + ", terminalId=" + terminalId
				+ ", genericDataSize=" + genericDataSize + ", genericData="
				+ genericData + "]";
	}

}
