package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * Asks the v1 voip router (BasePort+3) to unregister this client; it answers one status byte (0xC8
 * = done). 40 bytes, little-endian: MiniHeader(0x23) (8C 9E 8E 9E 04 23), int64 session id, int64
 * user ext, 10-byte terminal id (zero padded), int64 billingId.
 */
public class RequestClientUnregister
{
	public static final int Length = 40;
	public static final int Instruction = 0x23;
	public byte[] data = new byte[Length];

	public RequestClientUnregister(long sessionId, long userExt, String terminalId, long billingId)
	{
		SecRequest.Open(data, Instruction, sessionId, userExt, terminalId, billingId);
	}
}
