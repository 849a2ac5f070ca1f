/*
 * Builds a node request that carries an SMS text to a dialed number, using the PutSms instruction.
 * Its payload object holds the message, and it sends no extra data after the request.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PutSMSNodeRequestData;

import java.io.IOException;

public class SMSNodeRequest extends NodeRequest {
	protected String message;
	
	/**
	 * One lock object shared by every SMSNodeRequest, so any code synchronizing on it handles SMS
	 * requests one at a time.
	 */
	private static final Object smsNodeRequestLock = new Object();
	   
	public SMSNodeRequest(long dialedNumber,  String message) {
		// The segment type is fixed to Unknown's protocol value, since an SMS carries no
		// data-message segment.
		super(dialedNumber, InstructionsNode.PutSms, DataMessageSegmentType.Unknown.getProtocolValue());
		this.message = message;
	}

	@Override
	protected NodeRequestData CreateNodeRequest( byte[] clientChallenge, long destinationUserExt, boolean toGateway) {
		// The client challenge and destination extension come from the caller of this hook, and
		// the message comes from the constructor.
		PutSMSNodeRequestData nodeRequest =  new PutSMSNodeRequestData(clientChallenge, destinationUserExt, message);
		return nodeRequest;
	}

	@Override
	protected void HandleNodeReply(String userExt) 
	{
	}
		
	@Override
	protected MinUnitsType GetMinUnitsType() {
		return MinUnitsType.Sms;
	}
	
	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData nodeRequestData) throws IOException
	{
		// The message text already travels inside the request data, so nothing more is written to
		// the socket and OK is reported directly.
		return NodeStatus.OK;
	}

	@Override
	public Object getNoParallelRequestLock() {
		return smsNodeRequestLock;
	}
}
