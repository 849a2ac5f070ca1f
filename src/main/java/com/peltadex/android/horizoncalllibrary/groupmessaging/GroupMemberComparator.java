package com.peltadex.android.horizoncalllibrary.groupmessaging;

import com.peltadex.android.horizoncalllibrary.support.GroupMember;

import java.util.Comparator;

/**
 * Orders group members: the owner first, then the others by number.
 */
public class GroupMemberComparator implements Comparator<GroupMember>
{
	@Override
	public int compare(GroupMember first, GroupMember second)
	{
		if (first.IsOwner() != second.IsOwner())
			return first.IsOwner() ? -1 : 1;
		return first.GetNumber().compareTo(second.GetNumber());
	}
}
