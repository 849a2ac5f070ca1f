package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * Opens a v1 text message upload on the voip router port (BasePort+3); the router answers one
 * status byte, then the salt (see ServerHub.PutUserMessage). 40 bytes, little-endian:
 * MiniHeader(0x21) (8C 9E 8E 9E 04 21), int64 session id, int64 user ext, 10-byte terminal id
 * (zero padded), int64 key.
 */
public class RequestPutTextMessageSec
{
	public static final int Length = 40;
	public static final int Instruction = 0x21;
	public byte[] data = new byte[Length];

	public RequestPutTextMessageSec(long sessionId, long userExt, String terminalId, long key)
	{
		SecRequest.Open(data, Instruction, sessionId, userExt, terminalId, key);
	}
}
