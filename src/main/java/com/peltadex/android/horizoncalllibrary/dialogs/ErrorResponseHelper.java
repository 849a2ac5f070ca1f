package com.peltadex.android.horizoncalllibrary.dialogs;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;

/**
 * Reads the error details a node puts in generic part 0 of a failed reply: "code" or
 * "code;message[;...]", where code is the signed status byte as decimal text (e.g. "-11" = NoCredit
 * 0xF5, "-24" = InsufficientCreditExpired 0xE8).
 */
public class ErrorResponseHelper
{
	private static final String Separator = ";";

	/**
	 * The code part of the details, or the status byte as decimal text when there are no details.
	 */
	public String extractErrorCode(NodeStatus status, String errorDetails)
	{
		if (Strings.isNullOrEmpty(errorDetails))
		{
			return String.valueOf(status.getProtocolValue());
		}
		return errorDetails.split(Separator, -1)[0];
	}

	/**
	 * The message part of the details if there is one; otherwise the text of the status the code
	 * names, else the text of status, else the generic error text.
	 */
	public String extractErrorMessage(NodeStatus status, String errorDetails)
	{
		if (Strings.isNotNullAndNotEmpty(errorDetails))
		{
			String[] parts = errorDetails.split(Separator, -1);
			if (parts.length > 1 && parts[1].length() > 0)
			{
				return parts[1];
			}
			NodeStatus codeStatus = StatusFromCode(parts[0]);
			if (codeStatus != NodeStatus.Unknown)
			{
				String codeMessage = codeStatus.getCallActivityErrorMessage(MainActivity.getInstance());
				if (codeMessage.length() > 0)
				{
					return codeMessage;
				}
			}
		}
		String message = status.getCallActivityErrorMessage(MainActivity.getInstance());
		return message.length() > 0 ? message : AppStrings.Error_Error;
	}

	private static NodeStatus StatusFromCode(String code)
	{
		try
		{
			int value = Integer.parseInt(code.trim());
			if (value >= Byte.MIN_VALUE && value <= 255)
			{
				return NodeStatus.nodeStatusFromProtocolValue((byte) value);
			}
		}
		catch (NumberFormatException ex)
		{
			// not a status code: the caller falls back to the request status
		}
		return NodeStatus.Unknown;
	}
}
