package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.security.SecureRandom;

/**
 * Makes the ids that name a data message (and a call reservation) on the wire. An id is the
 * current time in milliseconds shifted left 20 bits with 20 random bits below, kept positive and
 * strictly increasing within this process.
 */
public final class DataMessageId
{
	private static final SecureRandom random = new SecureRandom();
	private static long lastToken = 0;

	private DataMessageId()
	{
	}

	/**
	 * @return a new positive message id, greater than every id this process made before.
	 */
	public static synchronized long createToken()
	{
		long token = ((System.currentTimeMillis() << 20) | random.nextInt(1 << 20)) & Long.MAX_VALUE;
		if (token <= lastToken)
			token = lastToken + 1;
		lastToken = token;
		return token;
	}
}
