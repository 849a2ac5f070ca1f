/*
 * Asks a node which user extensions in a list are online and collects the answer as an array of
 * longs. The base NodeRequest drives the exchange: CreateNodeRequest builds the payload, and the
 * two reply handlers fill onlineUsers and nonHorizonUsers. When the generic data names reroute
 * nodes, HandleGenericData sends one synchronous child request per node with the same extensions
 * and appends each child's online users, so GetResults holds the merged list only after the whole
 * request has finished.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.CheckIfRegisteredNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheckIfRegisteredNodeRequest extends NodeRequest
{
	/**
	 * Extensions to check; passed unchanged to every reroute child request.
	 */
	protected Long[] userExts;
	/**
	 * Null until a non-empty reply or a reroute result fills it.
	 */
	protected long[] onlineUsers;
	protected String[] nonHorizonUsers;
	protected List<Integer> reroutes;
	protected static final String ResponseSplit = ",";
	private static final Object checkIfRegisteredRequestLock = new Object();

	public CheckIfRegisteredNodeRequest(final long destinationUserExt, Long[] userExts)
	{
		super(destinationUserExt, InstructionsNode.CheckIfRegistered, DataMessageSegmentType.Unknown.getProtocolValue());
		this.userExts = userExts;
	}

	public CheckIfRegisteredNodeRequest(final long destinationUserExt, Long[] userExts, int reroutedNode)
	{
		super(destinationUserExt, InstructionsNode.CheckIfRegistered, DataMessageSegmentType.Unknown.getProtocolValue());
		this.userExts = userExts;
		this.reroutedNode = reroutedNode;
	}

	/**
	 * No payload follows the request data, so OK is returned without touching the socket.
	 */
	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws IOException
	{
		return NodeStatus.OK;
	}

	/**
	 * destinationUserExt is not used here; only the extensions, salt and reroute flag go into the
	 * payload.
	 */
	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes, long destinationUserExt, boolean isRerouted)
	{
		final CheckIfRegisteredNodeRequestData checkIfRegistered = new CheckIfRegisteredNodeRequestData(saltBytes, this.userExts, isRerouted);

		return checkIfRegistered;
	}

	/**
	 * The reply is a comma-separated list of extensions, so "101,102" gives [101, 102]; each entry
	 * must parse as a long or Long.parseLong throws. A null or empty reply leaves onlineUsers
	 * unchanged.
	 */
	@Override
	protected void HandleNodeReply(String nodeReply)
	{
		if (!Strings.isNullOrEmpty(nodeReply))
		{
			final String[] onlineUsersReply = nodeReply.split(ResponseSplit);
			if (onlineUsersReply.length != 0)
			{
				final int numberOfUsers = onlineUsersReply.length;
				this.onlineUsers = new long[numberOfUsers];
				for (int index = 0; index < numberOfUsers; index++)
				{
					final String user = onlineUsersReply[index];
					final long userLong = Long.parseLong(user);
					this.onlineUsers[index] = userLong;
				}
			}
		}
	}

	/**
	 * The first generic entry lists non-Horizon users and the second lists reroute node numbers; a
	 * missing or empty second entry means no rerouting.
	 */
	@Override
	protected void HandleGenericData(int genericCount, List<String> genericData)
	{
		super.HandleGenericData(genericCount, genericData);
		if (genericCount > 0)
		{
			this.nonHorizonUsers = genericData.get(0).split(ResponseSplit);
		}
		if (genericCount > 1)
		{
			if (Strings.isNotNullAndNotEmpty(genericData.get(1)))
			{
				final String[] reroutesSplit = genericData.get(1).split(ResponseSplit);
				final List<Integer> reroutesList = new ArrayList<Integer>();
				for (int i = 0; i < reroutesSplit.length; i++)
				{
					reroutesList.add(Integer.parseInt(reroutesSplit[i]));
				}
				this.reroutes = reroutesList;
				if (this.reroutes.size() > 0)
				{
					// Check if registered reroutes
					for (int rerouteIndex = 0; rerouteIndex < this.reroutes.size(); rerouteIndex++)
					{
						// Destination 0 with the reroutedNode constructor; the child's own
						// HandleGenericData may follow further reroutes before SendRequest
						// returns.
						final CheckIfRegisteredNodeRequest checkIfRegisteredRequest = new CheckIfRegisteredNodeRequest(0, this.userExts, this.reroutes.get(rerouteIndex));
						final NodeStatus status = checkIfRegisteredRequest.SendRequest();
						// A child that fails or finds nobody online is skipped and does not change
						// this request's results.
						if (status == NodeStatus.OK)
						{
							final long[] result = checkIfRegisteredRequest.GetResults();
							if (result != null && result.length > 0)
							{
								// Appends rather than replaces: existing [101, 102] and a child
								// result of [205] give [101, 102, 205]. Duplicates are kept.
								long[] allOnline = new long[(this.onlineUsers == null ? 0 : this.onlineUsers.length) + result.length];
								int index = 0;
								if (this.onlineUsers != null)
								{
									for (int i = index; i < this.onlineUsers.length; i++)
									{
										allOnline[index] = this.onlineUsers[i];
										index++;
									}
								}
								for (int k = 0; k < result.length; k++)
								{
									allOnline[index] = result[k];
									index++;
								}
								this.onlineUsers = allOnline;
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected MinUnitsType GetMinUnitsType()
	{
		return MinUnitsType.Tcp;
	}
	public long[] GetResults()
	{
		return this.onlineUsers;
	}

	/**
	 * Returns one static object shared by every instance of this class.
	 */
	@Override
	public Object getNoParallelRequestLock()
	{
		return CheckIfRegisteredNodeRequest.checkIfRegisteredRequestLock;
	}
}
