/*
 * Receives incoming SMS broadcasts, joins the bodies of all PDUs into one text, and drops any
 * message whose sender address is not numeric. The inner SMS class runs the sender through the
 * dialling rules. While the app is not yet configured, it also looks in the text for a
 * provisioning link and passes on its token. When the user has SMS segment permission and SMS
 * capture is on, the message is written to the message store, its conversation's latest date is
 * updated, and both message screens are refreshed.
 */
package com.peltadex.android.horizoncalllibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessageConversationsFragment;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ---When the SMS has arrived---
public class SMSReceiver extends BroadcastReceiver
{
	protected static final String logTag = SMSReceiver.class.getName();
	protected static final String FromString = "From ";
	protected static final String HorizonSender = "HORIZON";
	protected static final String numberRegex = "[0-9]+[0-9]+";

	// Prefixes the US country code to numbers of up to 10 digits
	protected String HandleLocalUSNumber(String number)
	{
		// For example, "5551234567" (10 digits) becomes "15551234567", while the 11-digit
		// "15551234567" is returned unchanged.
		if(number.length() <= 10)
			number = "1" + number;
		return number;
	}

	protected boolean IsANumber(String sender)
	{
		// Accepts 1 to 15 characters of digits, '-' or '+', so "+15551234567" passes, while an
		// alphanumeric sender such as "HORIZON" or an empty string fails.
		return sender.matches("^[0-9\\-\\+]{1,15}$");
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Get Bundle object contained in the SMS intent passed in
		try
		{
			Bundle bundle = intent.getExtras();

			if (bundle != null)
			{
				// ---retrieve the SMS message received---
				String msgString = "";
				String senderNum = "";
				String displayName = "";
				// Each PDU is one segment of a possibly multipart message; if the "pdus" extra is
				// missing, pdus is null, the loop header throws, and the catch below logs it.
				Object[] pdus = (Object[]) bundle.get("pdus");

				for (int i = 0; i < pdus.length; i++)
				{
					SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[i]);
					msgString += sms.getMessageBody();
					// Segments are appended in order, and the sender check, normalization and
					// storage run once, on the last segment, after the full text is assembled; a
					// non-numeric sender drops the whole message.
					if(i == pdus.length - 1)
					{
						senderNum = sms.getOriginatingAddress();
						if(!IsANumber(senderNum))
						{
							return;
						}
						int countyrCode = Preferences.getInt(Preference.CountryCode);
						boolean isLocalUS = countyrCode == 1;
						if(isLocalUS)
							senderNum = HandleLocalUSNumber(senderNum);
						// Building the SMS applies dialling rules and may start provisioning, so
						// that happens even when SMS capture is off or permission is missing.
						SMS newSms = new SMS(senderNum, msgString);
						String gmtTime;
						boolean captureSMS = Preferences.getBoolean(Preference.CaptureSMS);
						if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Sms.getProtocolValue())
							&&
							captureSMS)
						{
							gmtTime = Convert.GetGMTString(GregorianCalendar.getInstance());
							Session.WriteMessageToDb(new DbMessage(newSms.GetSender(), 2, newSms.GetText(), DataMessageSegmentType.Sms.getProtocolValue()
									, gmtTime, 255, true, "", "", DataMessageId.createToken(), 0, false));
							long groupId = Session.GetConversationId(newSms.GetSender());
							Session.UpdateChatLatestMessageDate(groupId, gmtTime);
							if(Strings.isNotNullAndNotEmpty(displayName))
								Session.UpdateChatFromField(groupId, displayName);
							MessagesActivity.UpdateScreen();
							MessageConversationsFragment.UpdateScreen();
						}

					}
				}
			}
		}
		catch(Exception ex)
		{
			Session.logMessage("SMSReceiver", "Invalid SMS", ex);
		}
	}

	protected class SMS
	{
		protected String sender;
		protected String text;

		public SMS(String fromNumber, String text)
		{
			sender = ServerHub.callDetails.ApplyDiallingRules(fromNumber);
			this.text = text;
			HandleActivationSMS();
		}

		protected void HandleActivationSMS()
		{
			boolean alreadyActivated = Preferences.getBoolean(Preference.AlreadyConfigured);
			if(!alreadyActivated)
			{
				// Only the first match is used; because the digit run is greedy, a token longer
				// than 16 digits is cut to its first 16, and fewer than 6 digits gives no match.
				Pattern pattern = Pattern.compile(AppStrings.AppProtocolLink + "provision\\?webtoken=\\d{6,16}");
				Matcher matcher = pattern.matcher(this.text);
				boolean aMatch = matcher.find();
				if(aMatch)
				{
					String link = matcher.group(0);
					String webToken = link.replace(AppStrings.AppProtocolLink + "provision?webtoken=", "");
					MainActivity.ShowProvisioningIntent(webToken);
				}
			}
		}

		public String GetSender()
		{
			return this.sender;
		}

		public String GetText()
		{
			return this.text;
		}
	}
}
