package com.peltadex.android.horizoncalllibrary.protocol;

/**
 * Opens a v1 credit top-up on the voice server port (BasePort+2); see ServerHub.CreditTopUp for the
 * exchange that follows. 48 bytes, little-endian: MiniHeader(0x24) (8C 9E 8E 9E 04 24), int64
 * session id, int64 user ext, 10-byte terminal id (zero padded), int64 key, int64 voucher cvc.
 */
public class CreditTopUp
{
	public static final int Length = 48;
	public static final int Instruction = 0x24;
	public byte[] data = new byte[Length];

	public CreditTopUp(long sessionId, long userExt, String terminalId, long key, long cvc)
	{
		SecRequest.Open(data, Instruction, sessionId, userExt, terminalId, key).putLong(cvc);
	}
}
