package com.peltadex.android.horizoncalllibrary.datamessaging;

/**
 * An e-mail delivered as a data message. Its text opens with the subject in bold, then the body.
 */
public class DataMessageIncomingEmail extends DataMessage
{
	protected final String emailFrom;
	protected final String emailSubject;

	/**
	 * @param userExt the user ext the message came through
	 * @param emailFrom the sender's e-mail address (EmailFrom segment)
	 * @param emailSubject the subject (EmailSubject segment)
	 * @param body the e-mail body
	 */
	public DataMessageIncomingEmail(String userExt, String emailFrom, String emailSubject, String body)
	{
		super(userExt, DataMessageSegmentType.EmailFrom.getProtocolValue(), "<B>Subject: " + emailSubject + "</B>\n" + body, null);
		this.emailFrom = emailFrom;
		this.emailSubject = emailSubject;
	}

	public String getEmailFrom()
	{
		return emailFrom;
	}

	public String getEmailSubject()
	{
		return emailSubject;
	}
}
