package com.peltadex.android.horizoncalllibrary.messaging;

import java.util.Calendar;

/**
 * One row of the Adverts table: a sponsored advert tied to its Messages row (fMessageID). A new
 * advert starts with its full credit as the current balance.
 */
public class MessageAdvert
{
	protected long messageId;
	protected final long advertId;
	protected final int duration;
	protected final int startingCredit;
	protected final int currentCredit;
	protected final long balanceUpdateTimestamp;
	protected final String bannerFilePath;
	protected final String expirationDate;
	protected final String largeImageFilePath;

	/**
	 * @param messageId the row id of the advert's message
	 * @param advertId the advert id
	 * @param duration the advert duration in seconds
	 * @param credit the credit the advert gives, in hundredths
	 * @param bannerFilePath full path of the banner image
	 * @param expirationDate expiry as "yyyy-MM-dd HH-mm-ss" (UTC)
	 * @param largeImageFilePath full path of the large image
	 */
	public MessageAdvert(long messageId, long advertId, int duration, int credit, String bannerFilePath,
			String expirationDate, String largeImageFilePath)
	{
		this.messageId = messageId;
		this.advertId = advertId;
		this.duration = duration;
		this.startingCredit = credit;
		this.currentCredit = credit;
		// Same form Session.UpdateAdvertCredit stores: device-clock milliseconds.
		this.balanceUpdateTimestamp = Calendar.getInstance().getTimeInMillis();
		this.bannerFilePath = bannerFilePath;
		this.expirationDate = expirationDate;
		this.largeImageFilePath = largeImageFilePath;
	}

	public long GetMessgaeId()
	{
		return messageId;
	}

	public void SetMessageId(long messageId)
	{
		this.messageId = messageId;
	}

	public long GetAdvertId()
	{
		return advertId;
	}

	public int GetDuration()
	{
		return duration;
	}

	public int GetStartingCredit()
	{
		return startingCredit;
	}

	public int GetCurrentCredit()
	{
		return currentCredit;
	}

	public long GetBalanceUpdateTimestamp()
	{
		return balanceUpdateTimestamp;
	}

	public String GetBannerFilePath()
	{
		return bannerFilePath;
	}

	public String GetDisplayExpirationDate()
	{
		return expirationDate;
	}

	public String GetLargeImageFilePath()
	{
		return largeImageFilePath;
	}
}
