package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request/reply exchange with a node (TCP, little-endian). SendRequest:
 * <ol>
 * <li>connects to node NodeID (or reroutedNode) on BasePort, trying the failover name when
 * AllowFailover is set;</li>
 * <li>reads the node's 8 bytes: int32 version, 4 salt bytes;</li>
 * <li>sends CreateNodeRequest(...).GetHeader(), then lets SendMessageData do any extra exchange
 * (PutData reads one status byte and, on OK (0xC8), sends the body);</li>
 * <li>reads one status byte (skipped when SendMessageData already got a non-OK status: the frames
 * then follow that byte directly) and reply frames until one has the final flag (see
 * NodeRequestHelper.HandleFinalResponse);</li>
 * <li>answers KeepOpen (0x0D) with 0x0D and keeps the socket as the push channel if the node then
 * sends 0xC8; any other status is answered with CloseSocket (0x0C) and the socket closed.</li>
 * </ol>
 * The result is the status byte the node sent (KeepOpen becomes OK, or Error if the swap was
 * refused). For Register, generic part 0 of the reply is the user info JSON (see NodeUserInfo).
 * Requests of one subclass never run in parallel (getNoParallelRequestLock).
 */
public abstract class NodeRequest
{
	private static final AtomicInteger requestsInProgress = new AtomicInteger(0);

	protected final NodeRequestHelper nodeRequestHelper;
	protected final long destinationUserExt;
	protected final InstructionsNode instruction;
	protected final int type;
	/**
	 * The node id to send to instead of Preference.NodeID; 0 means not rerouted.
	 */
	protected int reroutedNode;
	private NodeResponse nodeResponse;

	public NodeRequest(long destinationUserExt, InstructionsNode instruction, int type)
	{
		this.nodeRequestHelper = new NodeRequestHelper();
		this.destinationUserExt = destinationUserExt;
		this.instruction = instruction;
		this.type = type;
	}

	protected abstract NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws IOException;

	protected abstract NodeRequestData CreateNodeRequest(byte[] salt, long destinationUserExt, boolean isRerouted);

	protected abstract void HandleNodeReply(String nodeReply);

	protected abstract MinUnitsType GetMinUnitsType();

	public abstract Object getNoParallelRequestLock();

	/**
	 * True while no node request is between connecting and closing.
	 */
	public static boolean requestIsNotInProgress()
	{
		return requestsInProgress.get() == 0;
	}

	public NodeStatus SendRequest()
	{
		NodeStatus status = CheckCanSend();
		if (status != NodeStatus.OK)
		{
			nodeResponse = new NodeResponse(status.getProtocolValue(), "", new ArrayList<String>(), true);
			return status;
		}
		synchronized (getNoParallelRequestLock())
		{
			requestsInProgress.incrementAndGet();
			TCPSocket socket = null;
			boolean socketHandedOver = false;
			try
			{
				socket = Connect();
				byte[] salt = nodeRequestHelper.GetVersionAndSalt(socket);
				NodeRequestData requestData = CreateNodeRequest(salt, destinationUserExt, reroutedNode != 0);
				socket.Send(requestData.GetHeader());

				NodeStatus replyStatus = SendMessageData(socket, requestData);
				if (replyStatus == NodeStatus.OK)
				{
					replyStatus = NodeStatus.nodeStatusFromProtocolValue(socket.ReadByte());
				}
				NodeStatus finalStatus = nodeRequestHelper.HandleFinalResponse(socket, false, replyStatus);
				if (replyStatus == NodeStatus.KeepOpen)
				{
					socketHandedOver = finalStatus == NodeStatus.OK;
					status = finalStatus;
				}
				else
				{
					status = replyStatus;
				}

				String nodeReply = nodeRequestHelper.getNodeReply() == null ? "" : nodeRequestHelper.getNodeReply();
				List<String> genericData = nodeRequestHelper.getGenericResponse() == null ? new ArrayList<String>() : nodeRequestHelper.getGenericResponse();
				nodeResponse = CreateNodeResponse(status, nodeReply, genericData);

				HandleNodeReply(nodeReply);
				HandleGenericData(genericData.size(), genericData);
				ChargeTransaction(socket);
			}
			catch (Exception ex)
			{
				Session.logMessage(GetLogTag(), "NodeRequest Send() Exception:", ex);
				status = NodeStatus.Error;
				nodeResponse = new NodeResponse(status.getProtocolValue(), "", new ArrayList<String>(), true);
			}
			finally
			{
				if (socket != null && !socketHandedOver)
				{
					socket.Close();
				}
				requestsInProgress.decrementAndGet();
			}
		}
		return status;
	}

	/**
	 * NodeResponse reads a reply with commas as call-reservation fields; a reply of another shape
	 * (e.g. the ext list of CheckIfRegistered) is kept out of it and only given to HandleNodeReply.
	 */
	private static NodeResponse CreateNodeResponse(NodeStatus status, String nodeReply, List<String> genericData)
	{
		try
		{
			return new NodeResponse(status.getProtocolValue(), nodeReply, genericData, true);
		}
		catch (RuntimeException ex)
		{
			return new NodeResponse(status.getProtocolValue(), "", genericData, true);
		}
	}

	protected TCPSocket Connect() throws IOException
	{
		long nodeId = reroutedNode != 0 ? reroutedNode : Preferences.getLong(Preference.NodeID);
		String serverIp = DNSHelper.ipFromNodeId(nodeId);
		int basePort = Preferences.getInt(Preference.BasePort);
		if (basePort == 0)
		{
			basePort = ServerHub_v2.DefaultBasePort;
		}
		if (Preferences.getBoolean(Preference.AllowFailover))
		{
			return new TCPSocket(serverIp, DNSHelper.failoverIpFromNodeId(nodeId), basePort, TCPSocket.ConnectionTimeout);
		}
		return new TCPSocket(serverIp, basePort, TCPSocket.ConnectionTimeout);
	}

	protected NodeStatus CheckCanSend()
	{
		if (!Session.IsOnline())
		{
			return NodeStatus.NotConnected;
		}
		return NodeStatus.OK;
	}

	/**
	 * A Register reply carries the user info JSON in generic part 0; it updates ServerHub.userInfo
	 * and is stored as the latest user info.
	 */
	protected void HandleGenericData(int genericCount, List<String> genericData)
	{
		if (instruction == InstructionsNode.Register && genericCount > 0 && Strings.isNotNullAndNotEmpty(genericData.get(0)))
		{
			ServerHub.userInfo.SetUserInfo(genericData.get(0));
			Session.UpdateLatestUserInfo(genericData.get(0));
		}
	}

	/**
	 * Charges the socket's traffic with the default data coefficient.
	 */
	protected void ChargeTransaction(TCPSocket socket)
	{
		if (socket != null)
		{
			ServerHub.PrintDataUsage(GetLogTag(), socket, GetMinUnitsType(), DataCoefType.Default);
		}
	}

	public NodeResponse getNodeResponse()
	{
		return nodeResponse;
	}

	protected String GetLogTag()
	{
		return getClass().getName();
	}
}
