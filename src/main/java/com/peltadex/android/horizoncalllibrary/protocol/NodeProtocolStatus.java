package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * The one-byte answers the client sends on its push channel. Each has the byte of the NodeStatus
 * of the same name: Ok 0xC8, No 0x07, Ack 0x08, RetryLater 0x09, AckSeen 0x0A, AckTyping 0x0B,
 * Error 0xFF.
 */
public enum NodeProtocolStatus
{
	Ok((byte) 0xC8),
	No((byte) 0x07),
	Ack((byte) 0x08),
	RetryLater((byte) 0x09),
	AckSeen((byte) 0x0A),
	AckTyping((byte) 0x0B),
	Error((byte) 0xFF);

	private final byte protocolValue;

	private NodeProtocolStatus(byte protocolValue)
	{
		this.protocolValue = protocolValue;
	}

	public byte getProtocolValue()
	{
		return protocolValue;
	}
}
