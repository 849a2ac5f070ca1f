/*
 * Node request that carries a raw data message together with its type and message id, sent under
 * the PutDataMessage instruction. CreateNodeRequest builds the request data. SendMessageData then
 * reads the node's reply byte and sends the message body only when that reply is OK.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PutDataNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;

import java.io.IOException;
import java.util.List;

public class PutDataNodeRequest extends NodeRequest {
	
	protected final RawDataMessage_v2 dataMessage;
	protected final long messageId;
	
	
	public PutDataNodeRequest(long destinationUserExt, RawDataMessage_v2 dataMessage, int type, long messageId) {
		super(destinationUserExt, InstructionsNode.PutDataMessage, type);
		this.dataMessage = dataMessage;
		this.messageId = messageId;
		
	}

	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws IOException {
		// The body is sent only after the node answers OK; any other code is returned unchanged
		// and nothing more is written.
		NodeStatus returnValue = nodeRequestHelper.GetReplyCode(socket.ReadByte());
		
		if (returnValue == NodeStatus.OK) {
			// The cast relies on requestData coming from CreateNodeRequest below, which always
			// builds a PutDataNodeRequestData.
			PutDataNodeRequestData putDataNodeRequestData = (PutDataNodeRequestData) requestData;
			socket.Send(putDataNodeRequestData.GetMessage());
			returnValue = NodeStatus.OK;
		} // end if
		return returnValue;
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] salt,
			long destinationUserExt, boolean isSurfersNet) {
		PutDataNodeRequestData requestData = new PutDataNodeRequestData(salt, destinationUserExt, dataMessage, messageId);
		return requestData;
	}
	
	@Override
	protected void HandleNodeReply(String nodeReply) {
		//does nothing
	}
	@Override
	protected MinUnitsType GetMinUnitsType() {
		// The units type is chosen from the data message type passed to the constructor.
		return ServerHub.GetDataMessageCoefType(type);
	}
	@Override
	protected void HandleGenericData(int numberPacked, List<String>genericData) {
		super.HandleGenericData(numberPacked, genericData);
		// Only the first generic data entry is logged, so the list must not be empty here.
		Session.logMessage(super.GetLogTag (), genericData.get (0));
		}
	/**
	 * One lock object shared by every PutDataNodeRequest instance.
	 */
	private static final Object putDataNodeRequestLock = new Object();
	@Override
	public Object getNoParallelRequestLock() {
		return putDataNodeRequestLock;
	}
}
