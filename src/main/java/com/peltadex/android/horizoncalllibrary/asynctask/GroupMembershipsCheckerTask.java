/*
 * doInBackground either checks the single group given to the second constructor or asks the node
 * for all memberships and checks each one; CheckGroup fetches one group's details and SaveGroup
 * writes them into the Groups, Users and Chats tables. onPostExecute always refreshes the
 * conversations screen and, only for a task built with notifyUser set, reports a failed sync while
 * the activity is alive. The result is false when offline, when a request is not answered OK, or
 * when any group fails.
 */
package com.peltadex.android.horizoncalllibrary.asynctask;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncalllibrary.network_v2.GroupAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;

import java.util.Map;

/**
 * Brings the local group chats in line with the node: either every group this user belongs to
 * (GetGroups, then GetGroupDetails for each) or one group. Each group's chat gets the node's pretty
 * name and member permissions; a group with no local chat yet gets one.
 */
public class GroupMembershipsCheckerTask extends AbstractWeakReferenceAsyncTask<Void, Void, Boolean>
{
	private static final String logTag = GroupMembershipsCheckerTask.class.getName();

	protected final boolean notifyUser;
	/** The one group to check, or 0 to check every group. */
	protected final long groupId;
	protected final String groupPrettyName;

	public GroupMembershipsCheckerTask(Activity activity, boolean notifyUser)
	{
		super(activity, false);
		this.notifyUser = notifyUser;
		this.groupId = 0;
		this.groupPrettyName = "";
	}

	public GroupMembershipsCheckerTask(Activity activity, long groupId, String groupPrettyName)
	{
		super(activity, false);
		// A single-group check never shows the sync error dialog.
		this.notifyUser = false;
		this.groupId = groupId;
		this.groupPrettyName = groupPrettyName;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			if (!Session.IsOnline())
			{
				return false;
			}
			// 0 is the marker for checking every group, so a group numbered 0 cannot be checked on
			// its own.
			if (groupId != 0)
			{
				return CheckGroup(String.valueOf(groupId), groupPrettyName);
			}

			GroupAdminNodeRequest getGroups = new GroupAdminNodeRequest(GroupAdminSubInstruction.GetGroups);
			if (getGroups.SendRequest() != NodeStatus.OK)
			{
				return false;
			}
			Map<Long, String> memberships = getGroups.getGroupMemberships();
			boolean success = true;
			if (memberships != null)
			{
				for (Map.Entry<Long, String> membership : memberships.entrySet())
				{
					// &= keeps going after a failed group so the rest are still stored; the result
					// is true only if every group succeeded, and also true when the node lists no
					// groups.
					success &= CheckGroup(String.valueOf(membership.getKey()), membership.getValue());
				}
			}
			return success;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Group membership check failed", ex);
			return false;
		}
	}

	/**
	 * Asks the node for one group's details and stores them.
	 */
	protected boolean CheckGroup(String id, String prettyName)
	{
		GroupAdminNodeRequest details = new GroupAdminNodeRequest(GroupAdminSubInstruction.GetGroupDetails, id);
		// A reply without a permissions map counts as a failure, so nothing is written for that
		// group.
		if (details.SendRequest() != NodeStatus.OK || details.getUserPermissions() == null)
		{
			return false;
		}
		// The node's name wins; the name from GetGroups or from the constructor is used only when
		// the node's is null or empty.
		String name = Strings.isNotNullAndNotEmpty(details.getPrettyName()) ? details.getPrettyName() : prettyName;
		String permissions = GroupAdminSubInstruction.userPermissionsFromMap(details.getUserPermissions());
		return SaveGroup(id, name, permissions);
	}

	/**
	 * Updates the chat of the group (Groups.Number = id), creating the group and chat rows when
	 * they do not exist.
	 */
	protected boolean SaveGroup(String id, String prettyName, String permissions)
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = AppDb.getInstance().getWritableDatabase();
			cursor = db.rawQuery("SELECT _id FROM Groups WHERE Number=?", new String[] { id });
			// -1 marks a group number that has no row yet; the cursor is closed here because the
			// variable is reused for the Users query and finally closes only the last one.
			long groupRowId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
			cursor.close();

			ContentValues chatRow = new ContentValues();
			// Permissions are always written, null as empty; PrettyName is left out when empty, so
			// an update keeps the stored name.
			chatRow.put("UserPermissions", permissions == null ? "" : permissions);
			if (Strings.isNotNullAndNotEmpty(prettyName))
			{
				chatRow.put("PrettyName", prettyName);
			}

			// For an existing group every Chats row with this GroupID is updated, and true is
			// returned even if no chat row matched.
			if (groupRowId > 0)
			{
				db.update("Chats", chatRow, "GroupID=?", new String[] { String.valueOf(groupRowId) });
				return true;
			}

			// A new group's chat is tied to the current user's own Users row, which is inserted
			// first when it does not exist yet.
			String userExt = String.valueOf(Preferences.getLong(Preference.UserExt));
			cursor = db.rawQuery("SELECT _id FROM Users WHERE Number=?", new String[] { userExt });
			long userId;
			if (cursor.moveToFirst())
			{
				userId = cursor.getLong(0);
			}
			else
			{
				ContentValues userRow = new ContentValues();
				userRow.put("Number", userExt);
				userId = db.insert("Users", null, userRow);
			}

			ContentValues groupRow = new ContentValues();
			groupRow.put("Number", id);
			groupRowId = db.insert("Groups", null, groupRow);

			chatRow.put("UserID", userId);
			chatRow.put("GroupID", groupRowId);
			chatRow.put("NewMetaDataSent", 0);
			db.insert("Chats", null, chatRow);
			return true;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Could not store group " + id, ex);
			return false;
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		MessageConversationsFragment.UpdateScreen();
		// A null result counts as failure; the dialog is skipped once the activity is gone or
		// finishing.
		if (notifyUser && (result == null || !result) && ActivityNotNull() && !GetActivity().isFinishing())
		{
			MainActivity.ShowMessageWithOk(GetActivity(), AppStrings.Error_Sync_Failed);
		}
	}
}
