package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMemberComparator;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents group member information segment for a data messaging message.
 *
 */
public class DataMessageSegmentGroupMembers extends DataMessageSegment {
	protected int groupMessageType;
	protected int memberCount;
	protected List<GroupMember> groupMembers;
	
	/**
	 * Converts data from a group member message into a group member segment object.
     * @param encodedBytes The group members's bytes.
	 */
	public DataMessageSegmentGroupMembers(byte[] encodedBytes) {
		super(DataMessageSegmentType.GroupManagement.getProtocolValue(), encodedBytes);
	}

	@Override
	protected void HandleBytes(byte[] encodedBytes) {  
		groupMembers = new ArrayList<GroupMember>();
		ByteBuffer wrapped = ByteBuffer.wrap(encodedBytes);
		wrapped.order(ByteOrder.LITTLE_ENDIAN);
		groupMessageType = wrapped.get();

		// Group message types 2 and 8 carry no member list
		if(groupMessageType != 2 && groupMessageType != 8) {
	        memberCount = wrapped.getInt(); 

			for(int i = 0; i < memberCount; i++) {
				long memberExtension = wrapped.getLong(); 
				byte memberOnline = wrapped.get();
				groupMembers.add(new GroupMember(String.valueOf(memberExtension), memberOnline));
			}
		}
	}

	@Override
	public String toString() {
		return null;
	}
	
	/**
	 * @return the number of members in the group.
	 */
	public int GetMemberCount() {
		return memberCount;
	}
	
	/**
	 * Returns the group member at the specified memberIndex.
	 * @param memberIndex The memberIndex of this group member segment.
	 * @return the group member at the specified member.
	 */
	public GroupMember GetMember(int memberIndex) {
		if(memberCount == 0 || memberIndex < 0 || memberIndex >= memberCount)
			return null;
		else
			return groupMembers.get(memberIndex);
	}

	/**
	 * @return the list of group members in this segment.
	 */
	public List<GroupMember> GetMembers() {
		return groupMembers;
	}

	/**
	 * @return a sorted list of the group members in this segment.
	 */
	public List<GroupMember> GetSortedMembers() {
		Collections.sort(groupMembers, new GroupMemberComparator());
		return groupMembers;
	}

	@Override
	public byte GetType() {
		return (byte) groupMessageType;
	}

    @Override
    public String GetTypeString() {
        return "GroupMembers";
    }
}
