package com.peltadex.android.horizoncalllibrary.messaging;

import java.util.concurrent.Future;

/**
 * One row of the Messages table as Session.WriteMessageToDb stores it. A row whose content is
 * still downloading carries the pending result as a future.
 */
public interface IDbMessage
{
	String getNumber();

	int getDirection();

	String getMessage();

	byte getType();

	String getDate();

	String getDate2();

	int getStatus();

	boolean isNew();

	String getReference();

	String getReference2();

	String getFormattedMessage();

	long getMessageId();

	long getHeaderId();

	Future<IDbMessage> getFutureMessageResult();

	void setFutureMessageResult(Future<IDbMessage> lenghtyDownloadedMessage);

	boolean isCarbonCopy();
}
