/*
 * Sends a check for a single user extension to a node and leaves the outcome to the status
 * returned through the base NodeRequest. The extension given to the constructor is the destination
 * that comes back into CreateNodeRequest, no extra data is written and the reply text is
 * discarded.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.CheckUserExtNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;

public class CheckUserExtNodeRequest extends NodeRequest
{
	private static final Object checkUserExtRequestLock = new Object();

	public CheckUserExtNodeRequest(final long userExt)
	{
		super(userExt, InstructionsNode.CheckUserExt, DataMessageSegmentType.Unknown.getProtocolValue());
	}

	/**
	 * Nothing follows the request data, so OK is returned without using the socket.
	 */
	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws IOException
	{
		return NodeStatus.OK;
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes, long destinationUserExt, boolean isRerouted)
	{
		final CheckUserExtNodeRequestData checkUserExt = new CheckUserExtNodeRequestData(saltBytes, destinationUserExt);

		return checkUserExt;
	}

	/**
	 * The reply text is not kept; only the request status carries the result.
	 */
	@Override
	protected void HandleNodeReply(String nodeReply)
	{
	}

	@Override
	protected MinUnitsType GetMinUnitsType()
	{
		return MinUnitsType.Tcp;
	}

	/**
	 * One static lock object shared by every instance of this class.
	 */
	@Override
	public Object getNoParallelRequestLock()
	{
		return CheckUserExtNodeRequest.checkUserExtRequestLock;
	}
}
