/*
 * Node request for the Register instruction, sent with the Unknown segment type and the TCP units
 * type. Its request data carries the registration context and one flag, which is set when either
 * isRefresh or isReregister is true. No message body follows the request, so SendMessageData
 * reports OK without touching the socket.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegisterNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegistrationContext;

import java.io.IOException;

public class RegisterNodeRequest extends NodeRequest{

	final boolean isRefresh, isReregister;
	final RegistrationContext registrationContext;
	public RegisterNodeRequest(long destinationUserExt, boolean isRefresh, boolean isReregister, RegistrationContext registrationContext) {
		super(destinationUserExt, InstructionsNode.Register, DataMessageSegmentType.Unknown.getProtocolValue());
		this.isRefresh = isRefresh;
		this.isReregister = isReregister;
		this.registrationContext = registrationContext;
	}

	@Override
	protected MinUnitsType GetMinUnitsType() {
		return MinUnitsType.Tcp;
	}

	@Override
	protected void HandleNodeReply(String nodeReply) {
		//does nothing
	}

	@Override
	protected NodeRequestData CreateNodeRequest (byte[] salt, long destinationUserExt, boolean isSurfersNet) {
		// Refresh and reregister collapse into one flag that is true if either is set; for
		// example, isRefresh false with isReregister true gives true.
		RegisterNodeRequestData registerNodeRequestData = new RegisterNodeRequestData(salt, destinationUserExt, (isRefresh || isReregister), registrationContext);
		return registerNodeRequestData;
	}
	
	
	@Override
	protected NodeStatus SendMessageData(TCPSocket socket,
			NodeRequestData requestData) throws IOException {
		return NodeStatus.OK;
	}

	/**
	 * One lock object shared by every RegisterNodeRequest instance.
	 */
	private static final Object registerNodeRequestLock = new Object();
	@Override
	public Object getNoParallelRequestLock() {
		return registerNodeRequestLock;
	}
}
