package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Group admin operations. getInstruction is the text sent in generic slot 0 of the Admin request
 * (the constant name); getDmCode is the short code carried in field 2 of a GroupDetails segment
 * ("groupId;prettyName;dmCode;permissions"). Permission lists are "ext=perm,ext=perm" with perm a
 * RouteCategory bit field.
 */
public enum GroupAdminSubInstruction
{
	CreateGroup("CreateGroup", "CG"),
	AddMember("AddMember", "AM"),
	JoinGroup("JoinGroup", "JG"),
	RemoveGroupMembers("RemoveGroupMembers", "RM"),
	GetGroupDetails("GetGroupDetails", "GD"),
	DeleteGroup("DeleteGroup", "DG"),
	AddPermissions("AddPermissions", "AP"),
	RemovePermissions("RemovePermissions", "RP"),
	LeaveGroup("LeaveGroup", "LG"),
	SetPermissions("SetPermissions", "SP"),
	GetGroups("GetGroups", "GG");

	private static final String MemberSeparator = ",";
	private static final String PermissionSeparator = "=";

	private final String instruction;
	private final String dmCode;

	private GroupAdminSubInstruction(String instruction, String dmCode)
	{
		this.instruction = instruction;
		this.dmCode = dmCode;
	}

	public String getInstruction()
	{
		return instruction;
	}

	public String getDmCode()
	{
		return dmCode;
	}

	/**
	 * Returns null for a code no constant carries.
	 */
	public static GroupAdminSubInstruction valueOfDmCode(String dmCode)
	{
		for (GroupAdminSubInstruction value : values())
		{
			if (value.dmCode.equals(dmCode))
			{
				return value;
			}
		}
		return null;
	}

	/**
	 * "123=511,456=3" gives {123=511, 456=3}; null or empty text gives an empty map.
	 */
	@SuppressLint("UseSparseArrays")
	public static Map<Long, Integer> mapFromUserPermissions(String userPermissions)
	{
		Map<Long, Integer> permissions = new HashMap<Long, Integer>();
		if (Strings.isNullOrEmpty(userPermissions))
		{
			return permissions;
		}
		for (String tuple : userPermissions.split(MemberSeparator))
		{
			String[] userAndPermission = tuple.split(PermissionSeparator);
			permissions.put(Long.valueOf(userAndPermission[0].trim()), Integer.valueOf(userAndPermission[1].trim()));
		}
		return permissions;
	}

	/**
	 * The inverse of mapFromUserPermissions; a null map gives "".
	 */
	public static String userPermissionsFromMap(Map<Long, Integer> userPermissions)
	{
		StringBuilder result = new StringBuilder();
		if (userPermissions != null)
		{
			for (Map.Entry<Long, Integer> entry : userPermissions.entrySet())
			{
				if (result.length() > 0)
				{
					result.append(MemberSeparator);
				}
				result.append(entry.getKey()).append(PermissionSeparator).append(entry.getValue());
			}
		}
		return result.toString();
	}

	/**
	 * The ext of the first member that was added, removed or had its permission changed between
	 * the two maps, or "" when they hold the same members and permissions.
	 */
	public static String findAffectedMember(Map<Long, Integer> currentPermissions, Map<Long, Integer> newPermissions)
	{
		Set<Long> members = new HashSet<Long>(currentPermissions.keySet());
		members.addAll(newPermissions.keySet());
		for (Long member : members)
		{
			Integer before = currentPermissions.get(member);
			Integer after = newPermissions.get(member);
			if (before == null || after == null || !before.equals(after))
			{
				return String.valueOf(member);
			}
		}
		return "";
	}
}
