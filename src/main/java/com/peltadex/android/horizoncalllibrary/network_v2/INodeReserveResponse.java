/*
 * Read-only view of one parsed node reply, as NodeRequestHelper.ReceiveResponse returns it:
 * status, reply text, generic strings, final flag and call setup values.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import java.util.List;

public interface INodeReserveResponse {
	long getNumberToReserve();
	int getTcpPort();
	long getCallerId();
	String getNodeReply();
	int getCreditBalance();
	String getTerminalIdOfCallee();
	long getConversationId();
	boolean isFinalResponse();
	NodeStatus getStatus();
	VoipCoefficients getLocalCoefs();
	VoipCoefficients getLocalMtCoefs();
	List<String> getGenericData();
	boolean IsPrematureRing();
}
