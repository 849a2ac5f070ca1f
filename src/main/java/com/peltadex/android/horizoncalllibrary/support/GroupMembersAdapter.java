/*
 * Shows a group's members as an expandable list and lets the user leave the group. Each member is
 * a group row showing a name, and its single child row holds Message and Call buttons for that
 * member. Remove does its network work on a new thread. It then changes groupMembers only on the
 * UI thread and calls notifyDataSetChanged. The adapter holds the member list it was given, so
 * removals also show in the caller's list.
 */
package com.peltadex.android.horizoncalllibrary.support;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RouteCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Members of the open group chat: one row per member (name, and the owner label for the owner);
 * expanding a member shows Message and Call buttons for that member. Remove sends the leave-group
 * request and drops the members from the list once the node accepts it.
 */
public class GroupMembersAdapter extends BaseExpandableListAdapter
{
	private static final String logTag = GroupMembersAdapter.class.getName();

	protected final Activity activity;
	protected final List<GroupMember> groupMembers;

	public GroupMembersAdapter(Activity activity, List<GroupMember> groupMembers)
	{
		this.activity = activity;
		// A null list becomes an empty one. Any other list is kept as given rather than copied.
		this.groupMembers = (groupMembers != null) ? groupMembers : new ArrayList<GroupMember>();
	}

	@Override
	public int getGroupCount()
	{
		return groupMembers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Every member has exactly one child, the button row, so each expanded member shows one
		// row.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groupMembers.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// The child row stands for the same member object as its group row.
		return groupMembers.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Ids are plain positions, so they shift when Remove deletes members before them; for this
		// reason hasStableIds returns false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// Only a TextView is reused, because any other recycled view cannot hold a name row.
		TextView textView = (convertView instanceof TextView) ? (TextView)convertView : new TextView(activity);
		// Converts 12 dp to pixels, so a density of 2.0 gives 24 px, and the left padding becomes
		// 72 px.
		int padding = (int)(12 * activity.getResources().getDisplayMetrics().density);
		textView.setPadding(padding * 3, padding, padding, padding);

		GroupMember member = groupMembers.get(groupPosition);
		String text = Session.GetNameFromPhoneNumber(member.GetNumber(), true);
		if (member.IsOwner())
		{
			text += " (" + AppStrings.Text_Group_Owner + ")";
		}
		textView.setText(text);
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		final String number = groupMembers.get(groupPosition).GetNumber();

		// The child row is built new on every call; convertView is ignored.
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);

		Button buttonMessage = new Button(activity);
		buttonMessage.setText(activity.getResources().getString(R.string.Text_Message));
		buttonMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The message screen needs a "+" prefix, so "447700900000" becomes
				// "+447700900000". The call button passes the number unchanged.
				String dialNumber = number.startsWith("+") ? number : "+" + number;
				MainActivity.ShowMessageActivity(dialNumber, StartType.MESSAGE, null, null);
			}
		});
		row.addView(buttonMessage, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		Button buttonCall = new Button(activity);
		buttonCall.setText(activity.getResources().getString(R.string.Text_Call));
		buttonCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.CreateCall(activity, number, true);
			}
		});
		row.addView(buttonCall, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		return row;
	}

	/**
	 * Sends LeaveGroup for userList on a background thread. When the leaving user owns the group
	 * and another member (userID) exists, ownership is first given to that member. The members
	 * in userList leave this list once the node accepts the request.
	 */
	public void Remove(final List<Long> userList, final String groupId, final boolean isMyUserOwner, final long userID)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean left = false;
				try
				{
					// The ownership hand-over is sent before the leave request, and its status is
					// not checked, so the leave request is sent either way.
					if (isMyUserOwner && userID != 0)
					{
						List<Long> newOwner = new ArrayList<Long>();
						newOwner.add(userID);
						GroupAdminNodeRequest handOver = new GroupAdminNodeRequest(GroupAdminSubInstruction.AddPermissions,
								groupId, newOwner, String.valueOf(RouteCategory.GroupOwner.getRouteCategoryBit()));
						handOver.SendRequest();
					}

					GroupAdminNodeRequest leave = new GroupAdminNodeRequest(GroupAdminSubInstruction.LeaveGroup, groupId, userList);
					NodeStatus status = leave.SendRequest();
					// OK, KeepOpen and CloseSocket count as accepted. Any other status, or an
					// exception, leaves the list unchanged.
					left = (status == NodeStatus.OK || status == NodeStatus.KeepOpen || status == NodeStatus.CloseSocket);
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "Error leaving group " + groupId, ex);
				}

				if (left)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The loop walks backwards, so removing index i does not shift the
							// members it has not yet checked.
							for (int i = groupMembers.size() - 1; i >= 0; i--)
							{
								try
								{
									// Each member number is parsed as a Long to match userList's
									// entries; for example, "447700" matches 447700L.
									if (userList.contains(Long.valueOf(groupMembers.get(i).GetNumber())))
									{
										groupMembers.remove(i);
									}
								}
								catch (NumberFormatException e)
								{
									// A member number that is not numeric cannot be in userList.
								}
							}
							notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}
}
