package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * Opens a v1 SMS upload on the voip router port (BasePort+3); the router answers one status byte,
 * then the salt (see ServerHub.PutUserSMS). 40 bytes, little-endian: MiniHeader(0x20) (8C 9E 8E 9E
 * 04 20), int64 session id, int64 user ext, 10-byte terminal id (zero padded), int64 key.
 */
public class RequestPutSMSSec
{
	public static final int Length = 40;
	public static final int Instruction = 0x20;
	public byte[] data = new byte[Length];

	public RequestPutSMSSec(long sessionId, long userExt, String terminalId, long key)
	{
		SecRequest.Open(data, Instruction, sessionId, userExt, terminalId, key);
	}
}
