package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.charset.Charset;

/**
 * Database admin request: instruction Admin, destination ext 0, file size 0, no registration data.
 * Generic slot 0 is the sub-instruction text; with data, slot 1 is the data as UTF-8 (for
 * RecordStatistics "activityCode[ms];...").
 */
public class DbAdminNodeRequestData extends NodeRequestData
{
	protected static final long NoDestExt = 0;
	protected static final int FileSize = 0;
	private static final Charset Utf8 = Charset.forName("UTF-8");

	public DbAdminNodeRequestData(byte[] salt, DbAdminSubInstruction instruction)
	{
		this(salt, new byte[][] { instruction.getInstruction().getBytes(Utf8) });
	}

	public DbAdminNodeRequestData(byte[] salt, DbAdminSubInstruction instruction, String data)
	{
		this(salt, new byte[][] { instruction.getInstruction().getBytes(Utf8), data.getBytes(Utf8) });
	}

	private DbAdminNodeRequestData(byte[] salt, byte[][] genericData)
	{
		Header_v2 header = new Header_v2(salt, InstructionsNode.Admin, NoDestExt, FileSize,
				(byte) genericData.length, genericData, new byte[0], false);
		headerBytes = header.getData();
	}
}
