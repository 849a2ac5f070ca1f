package com.peltadex.android.horizoncalllibrary.support;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;

/**
 * The state of the current call (numbers, the UDP media and TCP broker endpoints, what ringing
 * replied, sponsorship) and the dialling rules that bring a number to its stored form: "00"
 * followed by the international number.
 */
public class CallDetails
{
	/**
	 * Index of the call on the media server, sent in the first UDP packet; -1 when no call.
	 */
	public static byte conversationId = -1;

	public long sessionId;
	public String terminalId;
	public long numberDialled;
	public long cid;
	public byte cidType;
	public byte quality;
	public byte vCallIndex;
	public boolean isLocalCall;

	protected String phoneNumber = "";
	protected String dialledNumber = "";
	protected String udpIp;
	protected int udpPort;
	protected int tcpPort;
	protected String voipServer = "";
	protected long dnis;
	protected boolean isSponsoredCall;
	protected int sponsoredMessageId;
	protected long advertId;
	protected int advertBalance;

	private static final String InternationalPrefix = "00";

	/**
	 * Brings a number the user dialled to "00" + international form. "#" codes stay as they are;
	 * a national number ("0...") gets the country code; with country code 1 a 7-digit number gets
	 * the area code and a 10-digit one the 1; any other number is taken as international.
	 */
	public String ApplyDiallingRules(String number)
	{
		if (number == null || number.startsWith("#"))
			return number;
		String cleaned = Session.ReplaceInvalidDigits(number);
		if (cleaned.length() == 0 || cleaned.startsWith(InternationalPrefix))
			return cleaned;
		if (cleaned.startsWith("0"))
			return NationalToInternational(cleaned);
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if (countryCode == 1)
		{
			if (cleaned.length() == 7 && Preferences.getInt(Preference.AreaCode) > 0)
				return InternationalPrefix + "1" + Preferences.getInt(Preference.AreaCode) + cleaned;
			if (cleaned.length() == 10)
				return InternationalPrefix + "1" + cleaned;
		}
		return InternationalPrefix + cleaned;
	}

	/**
	 * Brings a number that came from the network (a user ext, without prefix) to the stored form:
	 * "00" numbers stay, a national "0..." number gets the country code, others get "00".
	 */
	public String CompleteInboundPhoneNumber(String number)
	{
		if (number == null)
			return null;
		String cleaned = Session.ReplaceInvalidDigits(number);
		if (cleaned.length() == 0 || cleaned.startsWith(InternationalPrefix))
			return cleaned;
		if (cleaned.startsWith("0"))
			return NationalToInternational(cleaned);
		return InternationalPrefix + cleaned;
	}

	/**
	 * "0" + national number becomes "00" + country code + national number. Without a stored
	 * country code the number is returned cleaned but unchanged.
	 */
	private String NationalToInternational(String number)
	{
		int countryCode = Preferences.getInt(Preference.CountryCode);
		if (countryCode <= 0)
			return number;
		return InternationalPrefix + countryCode + number.substring(1);
	}

	public String GetPhoneNumber()
	{
		return phoneNumber;
	}

	public void SetPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public void SetPhoneNumber(long phoneNumber)
	{
		this.phoneNumber = String.valueOf(phoneNumber);
	}

	public String GetDialledNumber()
	{
		return dialledNumber;
	}

	public void SetDialledNumber(String dialledNumber)
	{
		this.dialledNumber = dialledNumber;
	}

	/**
	 * @return the address of the UDP media server of the call.
	 */
	public String GetUDPIP()
	{
		return udpIp;
	}

	public void SetUDPIP(String udpIp)
	{
		this.udpIp = udpIp;
	}

	public int GetUDPPort()
	{
		return udpPort;
	}

	public void SetUDPPort(int udpPort)
	{
		this.udpPort = udpPort;
	}

	/**
	 * @return the port of the TCP call broker on the UDP server's address.
	 */
	public int getTcpPort()
	{
		return tcpPort;
	}

	public void SetTcpPort(int tcpPort)
	{
		this.tcpPort = tcpPort;
	}

	/**
	 * @return the terminal id of the media server.
	 */
	public String GetVoIPServer()
	{
		return voipServer;
	}

	public void SetVoIPServer(String voipServer)
	{
		this.voipServer = voipServer;
	}

	public void setDnis(long dnis)
	{
		this.dnis = dnis;
	}

	/**
	 * Marks the next call as paid by an advert.
	 */
	public void SetSponsoredCall(int messageId, long advertId)
	{
		this.isSponsoredCall = true;
		this.sponsoredMessageId = messageId;
		this.advertId = advertId;
	}

	public boolean IsSponsoredCall()
	{
		return isSponsoredCall;
	}

	public void ResetSponsoredCall()
	{
		isSponsoredCall = false;
		sponsoredMessageId = 0;
		advertId = 0;
		advertBalance = 0;
	}

	public long GetAdvertID()
	{
		return advertId;
	}

	/**
	 * @param advertBalance the balance the node reported, in hundredths
	 */
	public void SetAdvertBalance(int advertBalance)
	{
		this.advertBalance = advertBalance;
	}

	/**
	 * @return the advert balance in whole units, e.g. 250 hundredths gives 2.5.
	 */
	public float GetAdvertBalance()
	{
		return advertBalance / 100F;
	}

	@Override
	public String toString()
	{
		return "CallDetails [phoneNumber=" + phoneNumber + ", dialledNumber=" + dialledNumber
				+ ", udpIp=" + udpIp + ", udpPort=" + udpPort + ", tcpPort=" + tcpPort
				+ ", voipServer=" + voipServer + ", sessionId=" + sessionId + ", terminalId=" + terminalId
				+ ", numberDialled=" + numberDialled + ", cid=" + cid + ", cidType=" + cidType
				+ ", quality=" + quality + ", vCallIndex=" + vCallIndex + ", isLocalCall=" + isLocalCall
				+ ", conversationId=" + conversationId + ", dnis=" + dnis + ", isSponsoredCall=" + isSponsoredCall
				+ ", advertId=" + advertId + "]";
	}
}
