package com.peltadex.android.horizoncalllibrary.groupmessaging;

/**
 * The answer to a group invitation: the group management message type and whether the invitation
 * is accepted (1) or rejected (0).
 */
public class GroupMessageInvite
{
	protected final byte groupMessageType;
	protected final byte accepted;

	public GroupMessageInvite(byte groupMessageType, byte accepted)
	{
		this.groupMessageType = groupMessageType;
		this.accepted = accepted;
	}
}
