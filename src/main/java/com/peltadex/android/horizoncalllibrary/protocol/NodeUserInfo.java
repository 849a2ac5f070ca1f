package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What the node says about this user, and the client-side charging of traffic against it. The
 * node sends it as JSON in generic part 0 of the Register reply; every key is optional and an
 * absent key keeps the current value:
 * <pre>
 * {"sessionId":1, "userExt":447700900001, "creditBalance":10.5, "isPrepaid":true,
 *  "segmentPermissions":[0,1,2,3,4,5,9,12], "dids":["447700900100"],
 *  "bannedSmsRanges":[[447000000000,447099999999]], "messageCount":0,
 *  "callMinTime":1, "callIncrementalTime":1, "usesMTCharging":false,
 *  "canPlaceCallWithNoCredit":false, "tcpDataCoef":0.001, "mtDataCoef":0.0,
 *  "minUnits":{"Tcp":0.0,"NotTcp":0.0,"Sms":0.0,"Text":0.0,"Voice":0.0}}
 * </pre>
 * Amounts are currency units (credit 10.5, not 1050). segmentPermissions lists the
 * DataMessageSegmentType bytes the user may send. A transfer costs (bytes in + out) / 1024 times
 * the data coefficient, and at least the minimum units of its MinUnitsType (RealTime: the last
 * pushed minUnitsRealTime); a prepaid user's credit is reduced by it. User status -99 means no
 * user info yet.
 * <p>
 * The operator's settings for the account come under their {@link Preference} names and are
 * stored in {@link Preferences} as they arrive (a setting the reply leaves out keeps its value):
 * <pre>
 * {"RingingTimeout":30, "CallQuality1":3, "CallQuality2":6, "CallQuality3":8, "DtxSkip":0,
 *  "MaxUploadMessageBytes":20971520, "StatisticsPublishingInterval":60, "AudioProfile":0,
 *  "AllowCallRejoining":true, "AllowCustomProgressMedia":true, "AllowVoicemailBoxFeature":true,
 *  "ConferencingEnabled":false, "RecordingEnabled":true, "TrackingAllowed":true,
 *  "VirtualSIM":false, "PushNotificationsEnabled":false, "SendSyncPacket":true,
 *  "AutoUploadVoicemails":true, "GoogleItemIDs":"credit_5,credit_10"}
 * </pre>
 * RingingTimeout is in seconds, StatisticsPublishingInterval in minutes, CallQuality1-3 are the
 * Speex qualities (0-10) of the low, medium and high call quality, DtxSkip the silent packets
 * skipped between two sent ones, AudioProfile 2 or 3 selects a voice audio mode (PhoneModel),
 * GoogleItemIDs the comma-separated products on sale; SendSyncPacket and AutoUploadVoicemails
 * together make each successful registration resend the unsent messages.
 */
public class NodeUserInfo
{
	private static final String logTag = NodeUserInfo.class.getName();
	private static List<String> userDIDList = new ArrayList<String>();
	private static final String[] IntSettings = { Preference.RingingTimeout, Preference.CallQuality1,
			Preference.CallQuality2, Preference.CallQuality3, Preference.DtxSkip, Preference.MaxUploadMessageBytes,
			Preference.StatisticsPublishingInterval, Preference.AudioProfile };
	private static final String[] BooleanSettings = { Preference.AllowCallRejoining,
			Preference.AllowCustomProgressMedia, Preference.AllowVoicemailBoxFeature, Preference.ConferencingEnabled,
			Preference.RecordingEnabled, Preference.TrackingAllowed, Preference.VirtualSIM,
			Preference.PushNotificationsEnabled, Preference.SendSyncPacket, Preference.AutoUploadVoicemails };

	public long sessionId;
	public boolean isPrepaid;
	public NumberRanges bannedSmsNumberRanges = new NumberRanges();

	private long userExt;
	private float creditBalance;
	private int userStatus = -99;
	private Set<Byte> segmentPermissions = new HashSet<Byte>();
	private int messageCount;
	private int callMinTime = 1;
	private int callIncrementalTime = 1;
	private boolean usesMTCharging;
	private boolean canPlaceCallWithNoCredit;
	private float tcpDataCoef;
	private float mtDataCoef;
	private final Map<MinUnitsType, Float> minUnits = new EnumMap<MinUnitsType, Float>(MinUnitsType.class);
	private float minUnitsRealTime;
	private float dataCoefRealTime;
	private String outOfDateMessage = "";
	private String appLink = "";

	/**
	 * userInfo is the JSON above, or null for none.
	 */
	public NodeUserInfo(String userInfo)
	{
		if (userInfo != null)
		{
			SetUserInfo(userInfo);
		}
	}

	/**
	 * Applies the user info JSON sent by the node; malformed text is logged and changes nothing.
	 */
	public void SetUserInfo(String userInfo)
	{
		try
		{
			JSONObject json = new JSONObject(userInfo);
			sessionId = json.optLong("sessionId", sessionId);
			userExt = json.optLong("userExt", userExt);
			creditBalance = (float) json.optDouble("creditBalance", creditBalance);
			isPrepaid = json.optBoolean("isPrepaid", isPrepaid);
			messageCount = json.optInt("messageCount", messageCount);
			callMinTime = json.optInt("callMinTime", callMinTime);
			callIncrementalTime = json.optInt("callIncrementalTime", callIncrementalTime);
			usesMTCharging = json.optBoolean("usesMTCharging", usesMTCharging);
			canPlaceCallWithNoCredit = json.optBoolean("canPlaceCallWithNoCredit", canPlaceCallWithNoCredit);
			tcpDataCoef = (float) json.optDouble("tcpDataCoef", tcpDataCoef);
			mtDataCoef = (float) json.optDouble("mtDataCoef", mtDataCoef);
			if (json.has("segmentPermissions"))
			{
				JSONArray permissions = json.getJSONArray("segmentPermissions");
				Set<Byte> newPermissions = new HashSet<Byte>();
				for (int i = 0; i < permissions.length(); i++)
				{
					newPermissions.add((byte) permissions.getInt(i));
				}
				segmentPermissions = newPermissions;
			}
			if (json.has("dids"))
			{
				JSONArray dids = json.getJSONArray("dids");
				List<String> newDids = new ArrayList<String>();
				for (int i = 0; i < dids.length(); i++)
				{
					newDids.add(dids.getString(i));
				}
				userDIDList = newDids;
			}
			if (json.has("bannedSmsRanges"))
			{
				JSONArray ranges = json.getJSONArray("bannedSmsRanges");
				NumberRanges newRanges = new NumberRanges();
				for (int i = 0; i < ranges.length(); i++)
				{
					JSONArray range = ranges.getJSONArray(i);
					newRanges.Add(range.getLong(0), range.getLong(1));
				}
				bannedSmsNumberRanges = newRanges;
			}
			for (String setting : IntSettings)
			{
				if (json.has(setting))
				{
					Preferences.setInt(setting, json.getInt(setting));
				}
			}
			for (String setting : BooleanSettings)
			{
				if (json.has(setting))
				{
					Preferences.setBoolean(setting, json.getBoolean(setting));
				}
			}
			if (json.has(Preference.GoogleItemIDs))
			{
				Preferences.setString(Preference.GoogleItemIDs, json.getString(Preference.GoogleItemIDs));
			}
			if (json.has("minUnits"))
			{
				JSONObject units = json.getJSONObject("minUnits");
				for (MinUnitsType minUnitsType : MinUnitsType.values())
				{
					if (units.has(minUnitsType.name()))
					{
						minUnits.put(minUnitsType, (float) units.getDouble(minUnitsType.name()));
					}
				}
			}
		}
		catch (JSONException ex)
		{
			Session.logMessage(logTag, "Invalid user info: " + userInfo, ex);
		}
	}

	/**
	 * Never null; empty when the user has no DIDs.
	 */
	public static List<String> GetUserDIDList()
	{
		return userDIDList;
	}

	/**
	 * The ext the node reported, or the activated Preference.UserExt before that.
	 */
	public long GetUserExt()
	{
		return userExt != 0 ? userExt : Preferences.getLong(Preference.UserExt);
	}

	public float GetCreditBalance()
	{
		return creditBalance;
	}

	public void SetCreditBalance(float creditBalance)
	{
		this.creditBalance = creditBalance;
	}

	/**
	 * The balance with two decimals, in the default locale.
	 */
	public String GetCreditDisplay()
	{
		return String.format(Locale.getDefault(), "%.2f", creditBalance);
	}

	public void DecreaseCredit(float amount)
	{
		creditBalance -= amount;
	}

	public int GetUserStatus()
	{
		return userStatus;
	}

	public void setUserStatus(int userStatus)
	{
		this.userStatus = userStatus;
	}

	public int GetMessageCount()
	{
		return messageCount;
	}

	public int GetCallMinTime()
	{
		return callMinTime;
	}

	public int GetCallIncrementalTime()
	{
		return callIncrementalTime;
	}

	public boolean HasDataSegmentPermission(byte segmentType)
	{
		return segmentPermissions.contains(segmentType);
	}

	public boolean UsesMTCharging()
	{
		return usesMTCharging;
	}

	public boolean CanPlaceCallWithNoCredit()
	{
		return canPlaceCallWithNoCredit;
	}

	public boolean IsOutOfCallCredit()
	{
		return isPrepaid && !canPlaceCallWithNoCredit && creditBalance <= 0;
	}

	/**
	 * True for a prepaid user whose balance would not stay above zero after paying cost.
	 */
	public boolean IsOutOfMessageCreditOutgoing(float cost)
	{
		return isPrepaid && creditBalance - cost <= 0;
	}

	/**
	 * Charges the socket's traffic (see the class comment) and returns the charge.
	 */
	public float ChargeTotalDataCost(TCPSocket socket, MinUnitsType minUnitsType, DataCoefType dataCoefType)
	{
		float coef = dataCoefType == DataCoefType.RealTime ? dataCoefRealTime : tcpDataCoef;
		return Charge(socket, minUnitsType, dataCoefType, coef);
	}

	/**
	 * Charges traffic the user received (mobile terminated) with mtDataCoef; free unless the user
	 * uses MT charging.
	 */
	public float ChargeTotalMTDataCost(TCPSocket socket, MinUnitsType minUnitsType, DataCoefType dataCoefType)
	{
		if (!usesMTCharging)
		{
			return 0f;
		}
		return Charge(socket, minUnitsType, dataCoefType, mtDataCoef);
	}

	/**
	 * An SMS cost beyond the data charge, e.g. for a multi-part SMS.
	 */
	public void ChargeSMSExtraCost(float cost)
	{
		if (isPrepaid)
		{
			DecreaseCredit(cost);
		}
	}

	private float Charge(TCPSocket socket, MinUnitsType minUnitsType, DataCoefType dataCoefType, float coef)
	{
		long bytes = socket.GetByteCountIn() + socket.GetByteCountOut();
		float minimum = dataCoefType == DataCoefType.RealTime ? minUnitsRealTime : GetMinUnits(minUnitsType);
		float charge = bytes / 1024f * coef;
		if (bytes > 0 && charge < minimum)
		{
			charge = minimum;
		}
		if (isPrepaid)
		{
			DecreaseCredit(charge);
		}
		return charge;
	}

	private float GetMinUnits(MinUnitsType minUnitsType)
	{
		Float value = minUnits.get(minUnitsType);
		return value == null ? 0f : value;
	}

	public float getTcpMinUnits()
	{
		return GetMinUnits(MinUnitsType.Tcp);
	}

	public float getTcpDataCoef()
	{
		return tcpDataCoef;
	}

	public float getMinUnitsRealTime()
	{
		return minUnitsRealTime;
	}

	public void setMinUnitsRealTime(float minUnitsRealTime)
	{
		this.minUnitsRealTime = minUnitsRealTime;
	}

	public void setDataCoefRealTime(float dataCoefRealTime)
	{
		this.dataCoefRealTime = dataCoefRealTime;
	}

	public String getOutOfDateMessage()
	{
		return outOfDateMessage;
	}

	public void setOutOfDateMessage(String outOfDateMessage)
	{
		this.outOfDateMessage = outOfDateMessage;
	}

	public String getAppLink()
	{
		return appLink;
	}

	public void setAppLink(String appLink)
	{
		this.appLink = appLink;
	}

	/**
	 * Inclusive number ranges, e.g. the virtual number ranges SMS may not be sent to.
	 */
	public static class NumberRanges
	{
		private final List<long[]> ranges = new ArrayList<long[]>();

		void Add(long from, long to)
		{
			ranges.add(new long[] { from, to });
		}

		public boolean isInRanges(long number)
		{
			for (long[] range : ranges)
			{
				if (number >= range[0] && number <= range[1])
				{
					return true;
				}
			}
			return false;
		}
	}
}
