/*
 * Turns one node reply into a read-only response holding a protocol status code, the raw reply
 * text, a list of generic data strings and a final-response flag. The constructor maps the status
 * to a NodeStatus. When the reply text contains at least one comma, it splits the text into
 * call-reservation fields such as conversation id, callee terminal id, coefficient sets, credit,
 * TCP port and caller id. Every field is final and set once in the constructor, and the getters
 * return them as stored. A reply without a comma yields zeros, empty strings and default
 * coefficients.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.Strings;

import java.util.ArrayList;
import java.util.List;

public class NodeResponse implements INodeReserveResponse {
	/**
	 * Shared instance built from status 0 (which maps to VlaMode), an empty reply and an empty
	 * list, so every parsed field takes its default; it is marked final.
	 */
	public static final INodeReserveResponse NO_SURF_RESPONSE = getInstance (0, "", new ArrayList<String> (), true);
	public static final INodeReserveResponse getInstance (int status, String nodeReply, List<String> genericData, boolean finalResponse) {
		return new NodeResponse(status, nodeReply, genericData, finalResponse);
		}

	private final NodeStatus status;
	private final String nodeReply;
	private final List<String> genericData;
	private final boolean isFinalResponse;
	private final long conversationId, numberToReserve, callerId;
	private final String terminalIdOfCallee;
	private final VoipCoefficients localCoefs, localMtCoefs;
	private final int creditBalance, tcpPort;
	private final boolean prematureRing;
	
	
	public NodeResponse(int status, String nodeReply, List<String> genericData, boolean finalResponse) {
		super();
		// Only the low byte of status is kept, so 200 and 456 both become the byte that OK
		// matches; a byte that matches no constant becomes Unknown.
		this.status = NodeStatus.nodeStatusFromProtocolValue((byte) status);
		this.nodeReply = nodeReply;
		this.genericData = genericData;
		this.isFinalResponse = finalResponse;
		if(Strings.isNotNullAndNotEmpty(nodeReply)) {
			// The fields come in this order: conversation id, callee terminal id, three local
			// coefficient strings, credit balance, number to reserve, TCP port and caller id, then
			// optionally three MT coefficient strings and a ring flag.
			String [] reservedCallInfo = nodeReply.split(",");
			if (reservedCallInfo.length > 1) {

				int index = 0;
				// Numeric fields go through parseLong or parseInt, so a non-numeric field throws
				// NumberFormatException out of the constructor.
				conversationId = Long.parseLong(reservedCallInfo[index++]);
				terminalIdOfCallee = reservedCallInfo[index++];
				localCoefs = new VoipCoefficients(reservedCallInfo[index++], reservedCallInfo[index++], reservedCallInfo[index++]);
				creditBalance = Integer.parseInt(reservedCallInfo[index++]);
				numberToReserve = Long.parseLong(reservedCallInfo[index++]);
				tcpPort = Integer.parseInt(reservedCallInfo[index++]);
				callerId = Long.parseLong(reservedCallInfo[index++]);
				// More than 11 parts means parts 9 to 11 carry the MT coefficients; with 10 or 11
				// parts they stay at defaults and index stays at 9.
				if(reservedCallInfo.length > 11)
					localMtCoefs = new VoipCoefficients(reservedCallInfo[index++], reservedCallInfo[index++], reservedCallInfo[index++]);
				else
					localMtCoefs = new VoipCoefficients();
				// The ring flag is the part after the consumed fields: with 10 parts it is part 9,
				// with 12 parts nothing is left and the flag is false, and with 13 parts it is
				// part 12.
				if(index >= reservedCallInfo.length) {
					prematureRing = false;
				}
				else{
					String ring = reservedCallInfo[index++];
					// Any value other than the exact string "0" counts as a premature ring.
					prematureRing = !ring.equals("0") ? true : false;
				}
			}
			else {
				// A reply with no comma carries no reservation data, so it gets the same defaults
				// as an empty reply.
				conversationId = 0;
				terminalIdOfCallee = "";
				localCoefs = new VoipCoefficients();
				localMtCoefs = new VoipCoefficients();
				creditBalance = 0;
				numberToReserve = 0;
				tcpPort = 0;
				callerId = 0;
				prematureRing = false;
			}
		}
		else {
			conversationId = 0;
			terminalIdOfCallee = "";
			localCoefs = new VoipCoefficients();
			localMtCoefs = new VoipCoefficients();
			creditBalance = 0;
			numberToReserve = 0;
			tcpPort = 0;
			callerId = 0;
			prematureRing = false;
		}
	}

	@Override
	public boolean IsPrematureRing() {
		return prematureRing;
	}
	
	@Override
	public long getConversationId() {
		return conversationId;
	}


	@Override
	public String getTerminalIdOfCallee() {
		return terminalIdOfCallee;
	}


	@Override
	public VoipCoefficients getLocalCoefs() {
		return localCoefs;
	}

	@Override
	public VoipCoefficients getLocalMtCoefs() {
		return localMtCoefs;
	}

	@Override
	public int getCreditBalance() {
		return creditBalance;
	}


	@Override
	public long getNumberToReserve() {
		return numberToReserve;
	}


	@Override
	public int getTcpPort() {
		return tcpPort;
	}


	@Override
	public long getCallerId() {
		return callerId;
	}


	@Override
	public NodeStatus getStatus() {
		return status;
	}

	@Override
	public String getNodeReply() {
		return nodeReply;
	}

	@Override
	public List<String> getGenericData() {
		return genericData;
	}

	@Override
	public boolean isFinalResponse() {
		return isFinalResponse;
	}

	/**
	 * Combines every field except prematureRing using the usual multiply-by-31 scheme, over the
	 * same fields that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (callerId ^ (callerId >>> 32));
		result = prime * result + (int) (conversationId ^ (conversationId >>> 32));
		result = prime * result + creditBalance;
		result = prime * result + ((genericData == null) ? 0 : genericData.hashCode());
		result = prime * result + (isFinalResponse ? 1231 : 1237);
		result = prime * result + ((localCoefs == null) ? 0 : localCoefs.hashCode());
		result = prime * result + ((localMtCoefs == null) ? 0 : localMtCoefs.hashCode());
		result = prime * result + ((nodeReply == null) ? 0 : nodeReply.hashCode());
		result = prime * result + (int) (numberToReserve ^ (numberToReserve >>> 32));
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + tcpPort;
		result = prime * result + ((terminalIdOfCallee != null) ? terminalIdOfCallee.hashCode() : 0);
		return result;
	}

	/**
	 * Two objects are equal only when they have the same concrete class and matching field values;
	 * a null reference field is equal only to null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NodeResponse other = (NodeResponse) obj;
		if (callerId != other.callerId)
			return false;
		if (conversationId != other.conversationId)
			return false;
		if (creditBalance != other.creditBalance)
			return false;
		if (genericData == null) {
			if (other.genericData != null)
				return false;
		} else if (!genericData.equals(other.genericData))
			return false;
		if (isFinalResponse != other.isFinalResponse)
			return false;
		if (localCoefs == null) {
			if (other.localCoefs != null)
				return false;
		} else if (!localCoefs.equals(other.localCoefs))
			return false;
		if (localMtCoefs == null) {
			if (other.localMtCoefs != null)
				return false;
		} else if (!localMtCoefs.equals(other.localMtCoefs))
			return false;
		if (nodeReply == null) {
			if (other.nodeReply != null)
				return false;
		} else if (!nodeReply.equals(other.nodeReply))
			return false;
		if (numberToReserve != other.numberToReserve)
			return false;
		if (status != other.status)
			return false;
		if (tcpPort != other.tcpPort)
			return false;
		if (terminalIdOfCallee == null) {
			if (other.terminalIdOfCallee != null)
				return false;
		} else if (!terminalIdOfCallee.equals(other.terminalIdOfCallee))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "NodeResponse [status=" + status + ", nodeReply=" + nodeReply + ", genericData=" + genericData + ", isFinalResponse=" + isFinalResponse + ", conversationId=" + conversationId + ", terminalIdOfCallee=" + terminalIdOfCallee + ", localCoefs=" + localCoefs + ", localMtCoefs=" + localMtCoefs + ", creditBalance=" + creditBalance + ", numberToReserve=" + numberToReserve + ", tcpPort=" + tcpPort + ", callerId=" + callerId + "]";
		}	
	}
