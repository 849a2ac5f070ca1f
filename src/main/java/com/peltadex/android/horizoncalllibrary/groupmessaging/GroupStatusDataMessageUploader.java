package com.peltadex.android.horizoncalllibrary.groupmessaging;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;

import java.util.Map;

/**
 * Tells a group about a change of its membership (created, joined, member added ...). It is an
 * ordinary group data message whose GroupDetails segment carries the change's code and the new
 * member permissions: "groupId;prettyName;dmCode;ext=perm,ext=perm".
 */
public class GroupStatusDataMessageUploader extends V2_DataMessageUploader
{
	protected final long userExt;
	protected final GroupAdminSubInstruction groupStatus;
	protected final Map<Long, Integer> userPermissions;

	/**
	 * @param activity the activity that started the upload
	 * @param rowId the Messages row of the stored status message
	 * @param message the stored status message
	 * @param messageId the message id sent with it
	 * @param userExt the user ext of the member making the change
	 * @param groupStatus the change
	 * @param userPermissions the group's member permissions after the change
	 */
	public GroupStatusDataMessageUploader(Activity activity, long rowId, IDbMessage message, long messageId,
			long userExt, GroupAdminSubInstruction groupStatus, Map<Long, Integer> userPermissions)
	{
		super(activity, rowId, message, messageId);
		this.userExt = userExt;
		this.groupStatus = groupStatus;
		this.userPermissions = userPermissions;
	}

	/**
	 * The GroupDetails text with this change's code and permissions in fields 2 and 3.
	 */
	@Override
	protected String BuildGroupDetails()
	{
		return groupId + ";" + prettyName + ";" + groupStatus.getDmCode() + ";"
				+ GroupAdminSubInstruction.userPermissionsFromMap(userPermissions);
	}
}
