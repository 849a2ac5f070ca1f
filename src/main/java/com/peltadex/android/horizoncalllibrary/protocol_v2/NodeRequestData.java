package com.peltadex.android.horizoncalllibrary.protocol_v2;

/**
 * Base of the node request builders. A subclass builds its Header_v2 and keeps the bytes in
 * headerBytes; GetHeader returns what is sent right after the node's version and salt.
 */
public abstract class NodeRequestData
{
	protected byte[] headerBytes;

	public byte[] GetHeader()
	{
		return headerBytes;
	}
}
