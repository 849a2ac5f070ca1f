package com.peltadex.android.horizoncalllibrary.protocol_v2;

/**
 * The instruction of a node request, written as a little-endian int32 at offset 12 of the request
 * header (Header_v2). A rerouted request ORs in ReroutedFlag, so Route sent to a rerouted node is
 * 0x103.
 */
public enum InstructionsNode
{
	Register(0x01),
	RegisterRefresh(0x02),
	Route(0x03),
	PutDataMessage(0x04),
	PutSms(0x05),
	CheckIfRegistered(0x06),
	CheckUserExt(0x07),
	Admin(0x08),
	Surf(0x09),
	ReroutedFlag(0x100);

	private final int intValue;

	private InstructionsNode(int intValue)
	{
		this.intValue = intValue;
	}

	public int getIntValue()
	{
		return intValue;
	}
}
