package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.protocol.GroupMemberStatus;

/**
 * One member of a group conversation: the member's user ext, its role (Owner, Admin, or null for a
 * plain member) and, when a group members segment listed it, its online byte.
 */
public class GroupMember
{
	protected final String number;
	protected final GroupMemberStatus status;
	protected final byte online;

	public GroupMember(String number)
	{
		this(number, null, (byte) 0);
	}

	public GroupMember(String number, GroupMemberStatus status)
	{
		this(number, status, (byte) 0);
	}

	/**
	 * @param number the member's user ext
	 * @param online the online byte of a group members segment (non-zero = online)
	 */
	public GroupMember(String number, byte online)
	{
		this(number, null, online);
	}

	private GroupMember(String number, GroupMemberStatus status, byte online)
	{
		this.number = number;
		this.status = status;
		this.online = online;
	}

	/**
	 * @return the member's user ext.
	 */
	public String GetNumber()
	{
		return number;
	}

	public boolean IsOwner()
	{
		return status == GroupMemberStatus.Owner;
	}
}
