package com.peltadex.android.horizoncalllibrary.protocol_v2;

/**
 * Database admin operations. getInstruction is the text sent in generic slot 0 of the Admin
 * request; it differs from every GroupAdminSubInstruction text, so the node can tell them apart.
 */
public enum DbAdminSubInstruction
{
	RecordStatistics("RecordStatistics"),
	ToggleVoicemailBoxEnabled("ToggleVoicemailBoxEnabled");

	private final String instruction;

	private DbAdminSubInstruction(String instruction)
	{
		this.instruction = instruction;
	}

	public String getInstruction()
	{
		return instruction;
	}
}
