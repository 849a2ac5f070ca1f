/*
 * Builds and parses one group administration request for the node protocol. The instruction fixed
 * at construction decides which of the stored group id, first affected member and permission go
 * out as generic strings in CreateNodeRequest. It also decides which reply strings
 * HandleGenericData turns back into the group id, pretty name, a per-user permission map, the
 * owner or an id-to-name map, read afterwards through the getters. SendMessageData writes nothing
 * and returns OK, and the node's text reply is ignored. Every instance returns one static lock
 * from getNoParallelRequestLock.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupAdminNodeRequest extends NodeRequest {

	/**
	 * One object shared by every instance, so all group admin requests hand out the same lock.
	 */
	private static final Object groupAdminNodeRequestLock = new Object();
	
	private final GroupAdminSubInstruction instruction;
	
	/**
	 * Null when built with the first two constructors; passed to the request data unchanged.
	 */
	private List<Long> affectedMembers;
	
	private String groupId;
	private String prettyName;
	private String permission;
	private Map<Long, Integer> userPermissions;
	private Map<Long, String> groupMemberships;
	/**
	 * Stays 0 unless a GetGroupDetails reply carries a fifth generic string.
	 */
	private long owner;
	/**
	 * Only setStatus changes this; nothing else in the class writes it.
	 */
	private NodeStatus status;
	
	/**
	 * Each constructor passes 0L, the Admin node and the Unknown segment value to the base, and
	 * they differ only in which fields they set; the rest stay null.
	 */
	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction) {
		super(0L, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
	}

	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction, String groupId) {
		super(0L, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.instruction = instruction;
		this.groupId = groupId;
	}
	
	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction, String groupId, List<Long> affectedMembers) {
		super(0L, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.groupId = groupId;
		this.instruction = instruction;
		this.affectedMembers = affectedMembers;
	}
	
	public GroupAdminNodeRequest(GroupAdminSubInstruction instruction, String groupId, List<Long> affectedMembers, String permission) {
		super(0L, InstructionsNode.Admin, DataMessageSegmentType.Unknown.getProtocolValue());
		this.groupId = groupId;
		this.instruction = instruction;
		this.affectedMembers = affectedMembers;
		this.permission = permission;
	}
	
	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData nodeRequest)
			throws IOException {
		return NodeStatus.OK;
	}
	
	@Override
	protected void HandleNodeReply(String nodeReply) { }
	
	/**
	 * Salt and affectedMembers pass straight through, and calleeUserExt and isCallback are not
	 * used. The switch picks the generic strings for the instruction.
	 */
	@Override
	protected NodeRequestData CreateNodeRequest(byte[] salt, long calleeUserExt, boolean isCallback) {
		String[] genericData;
		switch(instruction) {
		case CreateGroup:
		case AddMember:
		case JoinGroup:
		case RemoveGroupMembers:
		case GetGroupDetails:
		case DeleteGroup:
			// For example, DeleteGroup with groupId "g1" sends just ["g1"]; groupId is null when
			// built with the first constructor.
			genericData = new String[] { groupId };
			break;
		case AddPermissions:
		case RemovePermissions:
			// Uses the permission given to the four-argument constructor or set later with
			// setPermission.
			genericData = new String[] { groupId, permission };
			break;
		case LeaveGroup:
			// Needs a non-empty affectedMembers list and sends only its first id: members [42, 7]
			// in group "g1" give ["g1", "42"]. A null or empty list throws.
			genericData = new String[] { groupId, String.valueOf(affectedMembers.get(0)) };
			break;
		case SetPermissions:
			genericData = new String[3];
			genericData[0] = groupId;
			break;
		case GetGroups:
		// GetGroups, and any instruction not listed, sends no generic strings.
		default:
			genericData = new String[] {};
		}
		GroupAdminNodeRequestData groupAdmin = new GroupAdminNodeRequestData(salt, affectedMembers, instruction, genericData);
		
		return groupAdmin;
	}
	
	@Override
	@SuppressLint("UseSparseArrays")
	protected void HandleGenericData(int genericCount, List<String> genericData) {
		// The base class handles the reply first; the fields below are filled afterwards.
		super.HandleGenericData(genericCount, genericData);
		
		switch (instruction) {
		case CreateGroup:
			// No break: after taking the new id from index 1, CreateGroup falls through and also
			// reads the permission list at index 3.
			if (genericCount > 1) {
				groupId = genericData.get(1);
			}
		case AddMember:
		case JoinGroup:
		case RemoveGroupMembers:
		case AddPermissions:
		case RemovePermissions:
		case SetPermissions:
			// Index 3 holds the "user=permission" list; with fewer than four strings the map keeps
			// its previous value.
			if (genericCount > 3) {
				userPermissions = parseUserPermissions(genericData.get(3));
			}
			break;
		case GetGroupDetails:
			// Skipped when there are fewer than four strings or index 0 starts with "-101", which
			// leaves earlier values. Example: ["g1", "Team", "x", "5=1,6=2", "5"] sets groupId g1,
			// prettyName Team, permissions {5=1, 6=2} and owner 5.
			if (genericCount > 3 && !genericData.get(0).startsWith("-101")) {
				groupId = genericData.get(0);
				prettyName = genericData.get(1);
				userPermissions = parseUserPermissions(genericData.get(3));
				if (genericCount > 4) {
					// A non-numeric owner throws NumberFormatException.
					owner = Long.valueOf(genericData.get(4));
				}
			}
			break;
		case GetGroups:
			// Always a fresh map, so it is empty when index 1 is missing or empty. "3:Work,4:Home"
			// gives {3=Work, 4=Home}; a repeated id keeps the last name, and an entry without a
			// colon throws.
			groupMemberships = new HashMap<Long, String>();
			if (genericCount > 1 && Strings.isNotNullAndNotEmpty(genericData.get(1))) {
				String[] memberships = genericData.get(1).split(",");
				for (int i = 0;i < memberships.length;i++) {
					String[] idAndName = memberships[i].split(":");
					groupMemberships.put(Long.valueOf(idAndName[0]), idAndName[1]); 
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Splits on commas, then each tuple on "=": "12=1,13=3" gives {12=1, 13=3}. A repeated user
	 * keeps the last value. An empty string still yields one empty tuple and throws, as do
	 * non-numeric parts.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Long, Integer> parseUserPermissions(String permissions) {
		Map<Long,Integer> permissionsMap = new HashMap<Long, Integer>();
		String[] tuples = permissions.split(",");
		for (int i = 0;i < tuples.length;i++) {
			String[] userAndPermission = tuples[i].split("=");
			permissionsMap.put(Long.valueOf(userAndPermission[0]), Integer.valueOf(userAndPermission[1]));
		}
		
		return permissionsMap;
	}
	
	@Override
	protected MinUnitsType GetMinUnitsType() { return MinUnitsType.Tcp; }

	public List<Long> getAffectedMembers() {
		return affectedMembers;
	}
	
	public GroupAdminSubInstruction getInstruction() {
		return instruction;
	}

	public String getGroupId() {
		return groupId;
	}
	
	public String getPrettyName() {
		return prettyName;
	}
	
	/**
	 * Returns the field itself, so callers see and can change the same map.
	 */
	public Map<Long, Integer> getUserPermissions() {
		return userPermissions;
	}
	
	public Map<Long, String> getGroupMemberships() {
		return groupMemberships;
	}

	public long getOwner() {
		return owner;
	}

	public NodeStatus getStatus() {
		return status;
	}

	public void setStatus(NodeStatus status) {
		this.status = status;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	/**
	 * Lists every field, including null and unset ones.
	 */
	@Override
	public String toString() {
		return "GroupAdminNodeRequest [affectedMembers=" + affectedMembers
				+ ", instruction=" + instruction + ", groupId=" + groupId
				+ ", prettyName=" + prettyName + ", permission=" + permission + ", userPermissions="
				+ userPermissions + ", groupMemberships=" + groupMemberships
				+ ", owner=" + owner + ", status=" + status + "]";
	}

	@Override
	public Object getNoParallelRequestLock() {
		return groupAdminNodeRequestLock;
	}
}
