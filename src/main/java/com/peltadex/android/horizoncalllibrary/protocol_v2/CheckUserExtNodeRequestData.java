package com.peltadex.android.horizoncalllibrary.protocol_v2;

/**
 * CheckUserExt request: the ext to check is the header's destination ext; there are no generic
 * slots and no registration data. Only the reply status matters (OK = the ext exists).
 */
public class CheckUserExtNodeRequestData extends NodeRequestData
{
	public CheckUserExtNodeRequestData(byte[] salt, long userExt)
	{
		Header_v2 header = new Header_v2(salt, InstructionsNode.CheckUserExt, userExt, new byte[0]);
		headerBytes = header.getData();
	}
}
