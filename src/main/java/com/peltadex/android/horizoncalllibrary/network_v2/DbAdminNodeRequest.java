/*
 * Sends an admin sub-instruction to a node, optionally with a data string, and ignores the reply
 * text. The destination is always 0, CreateNodeRequest builds the payload from the instruction and
 * data, and generic reply data is left to the base class.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.util.List;

public class DbAdminNodeRequest extends NodeRequest
{
	/**
	 * Empty string when no data is given; null or empty both select the instruction-only payload.
	 */
	private final String data;
	private final DbAdminSubInstruction instruction;
	private static final Object dbAdminNodeRequestLock = new Object();

	public DbAdminNodeRequest(DbAdminSubInstruction instruction)
	{
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
		this.data = "";
	}

	public DbAdminNodeRequest(DbAdminSubInstruction instruction, String data)
	{
		super(0, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
		this.data = data;
	}
	
	/**
	 * No extra payload follows the request data, so OK is returned without using the socket.
	 */
	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws IOException
	{
		return NodeStatus.OK;
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes, long destinationUserExt, boolean isRerouted)
	{
		final DbAdminNodeRequestData groupAdmin;

		// Passing "" to the two-argument constructor therefore builds the same payload as the
		// one-argument constructor.
		if(Strings.isNullOrEmpty(this.data))
		{
			groupAdmin = new DbAdminNodeRequestData(saltBytes, this.instruction);
		}
		else
		{
			groupAdmin = new DbAdminNodeRequestData(saltBytes, this.instruction, this.data);
		}
		return groupAdmin;
	}

	@Override
	protected void HandleNodeReply(String nodeReply)
	{
	}

	/**
	 * Adds nothing to the base handling.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void HandleGenericData(final int genericCount, final List<String> genericData)
	{
		super.HandleGenericData(genericCount, genericData);
	}

	@Override
	protected MinUnitsType GetMinUnitsType()
	{
		return MinUnitsType.Tcp;
	}

	public DbAdminSubInstruction getInstruction()
	{
		return this.instruction;
	}

	/**
	 * One static lock object shared by every instance of this class.
	 */
	@Override
	public Object getNoParallelRequestLock()
	{
		return DbAdminNodeRequest.dbAdminNodeRequestLock;
	}

}
