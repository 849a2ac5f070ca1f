/*
 * Drives the app's SMS handling end to end under Robolectric. Each test builds a GSM deliver PDU
 * with DeliverPdu and broadcasts it through ReceiveSms. It then checks either which activity was
 * started or which rows reached the Messages table, read back through Messages. The outcome
 * depends on preferences and on the static user info, so Configured sets the welcome, configured
 * and capture flags together with the SMS segment permission. freshInstall resets the app before
 * each test, and forgetPermissions empties the permissions afterwards because ServerHub.userInfo
 * is static and would otherwise carry into the next test.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.android.internal.telephony.GsmAlphabet;
import com.fenrovo.layout.IshuoMainActivity;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An incoming SMS, delivered as the system delivers it (SMS_RECEIVED with GSM deliver PDUs) to
 * the manifest's SMSReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest
{
	/**
	 * The provisioning test expects this link's webtoken value in EXTRA_TOKEN; the same text is
	 * reused to show the link is ignored from a name or once the app is configured.
	 */
	private static final String Link = "Your activation link: selvonix://provision?webtoken=12345678";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshInstall() throws Exception
	{
		AppStart.FreshInstall();
	}

	@After
	public void forgetPermissions()
	{
		ServerHub.userInfo.SetUserInfo("{\"segmentPermissions\":[]}");
	}

	@Test
	public void provisioningLinkBySmsOpensActivationWithItsToken()
	{
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		// With the welcome screen seen and no configuration, launching starts registration; that
		// start is taken off the queue here so the next started activity is the one the SMS
		// caused.
		AppStart.Launch();
		assertEquals(NewRegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ReceiveSms("+353871234567", Link);

		// getNextStartedActivity pops the queue, so this is the activity started by the broadcast
		// alone.
		Intent provisioning = shadowOf(app).getNextStartedActivity();
		assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
		assertEquals("12345678", provisioning.getStringExtra("EXTRA_TOKEN"));
	}

	@Test
	public void smsFromNumberIsCapturedIntoSendersChat()
	{
		Configured(true);

		ReceiveSms("+353871234567", "see you at eight");

		// A captured row reads as the text, the Sms segment type's protocol value and direction 2;
		// the chat is looked up by the sender's number with 00 in place of the plus.
		assertEquals("see you at eight|" + DataMessageSegmentType.Sms.getProtocolValue() + "|2", Messages("00353871234567"));
	}

	/**
	 * Ignored: an alphanumeric sender (even with a link); a link once configured; capture without
	 * the node's SMS permission or with CaptureSMS off.
	 */
	@Test
	public void smsIsIgnoredFromNamesOnceConfiguredOrWithoutCapture()
	{
		// Before configuration an alphanumeric sender's link still starts nothing, so only numeric
		// senders reach provisioning.
		ReceiveSms("HORIZON", Link);
		assertNull(shadowOf(app).getNextStartedActivity());

		Configured(true);
		ReceiveSms("HORIZON", "offer");
		assertEquals("", Messages("HORIZON"));
		ReceiveSms("+353871234567", Link);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Once configured, the same link from a number is stored as an ordinary SMS instead of
		// opening provisioning.
		assertEquals(Link + "|" + DataMessageSegmentType.Sms.getProtocolValue() + "|2", Messages("00353871234567"));

		Preferences.setBoolean(Preference.CaptureSMS, false);
		ReceiveSms("+353861111111", "not kept");
		// Configured turns CaptureSMS back on, so this second case tests the missing permission on
		// its own.
		Configured(false);
		ReceiveSms("+353862222222", "not kept");
		// Joining both lookups asserts that neither number got a row.
		assertEquals("", Messages("00353861111111") + Messages("00353862222222"));
	}

	private static void Configured(boolean smsAllowed)
	{
		Preferences.setBoolean(Preference.HasSeenWelcomeScreen, true);
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.CaptureSMS, true);
		// What the node's register reply says the user may send.
		ServerHub.userInfo.SetUserInfo("{\"segmentPermissions\":[" + (smsAllowed ? DataMessageSegmentType.Sms.getProtocolValue() : "") + "]}");
	}

	/** The conversation's messages as "text|type|direction", one per line; "" for none. */
	private static String Messages(String number)
	{
		StringBuilder rows = new StringBuilder();
		// Rows come straight from the app database, filtered by the conversation id Session
		// derives from the number, so a number without a chat yields no rows and "".
		Cursor cursor = AppDb.getInstance().getReadableDatabase().rawQuery("SELECT Message, Type, Direction FROM Messages WHERE GroupID = ?",
				new String[] { String.valueOf(Session.GetConversationId(number)) });
		while (cursor.moveToNext())
			rows.append(rows.length() > 0 ? "\n" : "").append(cursor.getString(0) + "|" + cursor.getInt(1) + "|" + cursor.getInt(2));
		cursor.close();
		return rows.toString();
	}

	private void ReceiveSms(String sender, String body)
	{
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The extra is an Object array holding one byte array per PDU; format 3gpp tells the
		// platform to parse them as GSM.
		intent.putExtra("pdus", new Object[] { DeliverPdu(sender, body) });
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		// Idling the main looper runs the receiver and anything it posts before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU (no SMSC, 7-bit text) as the radio hands it over. */
	private static byte[] DeliverPdu(String sender, String body)
	{
		try
		{
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			// A zero SMSC length means no service-centre address; 0x04 that follows is the
			// SMS-DELIVER first octet.
			pdu.write(0x00);
			pdu.write(0x04);
			String digits = sender.replace("+", "");
			// A sender that is all digits once the plus is dropped is encoded as a semi-octet
			// number; anything else becomes an alphanumeric address.
			if (digits.matches("[0-9]+"))
			{
				// The address length counts digits, not bytes; 0x91 marks an international number
				// (one given with a plus) and 0x81 one without.
				pdu.write(digits.length());
				pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
				String padded = digits.length() % 2 == 0 ? digits : digits + "F";
				for (int i = 0; i < padded.length(); i += 2)
					pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
			}
			else
			{
				// stringToGsm7BitPacked puts the septet count in its first byte, so the address
				// skips that byte and states its length in semi-octets: "HORIZON" packs to 8
				// bytes, giving a length of 14 and seven address bytes.
				byte[] packed = GsmAlphabet.stringToGsm7BitPacked(sender);
				pdu.write((packed.length - 1) * 2);
				pdu.write(0xD0);
				pdu.write(packed, 1, packed.length - 1);
			}
			// Protocol identifier and then data coding scheme, both zero; a zero coding scheme
			// selects the GSM 7-bit alphabet.
			pdu.write(0x00);
			pdu.write(0x00);
			// A fixed service-centre timestamp; no test asserts on it.
			pdu.write(new byte[] { 0x62, 0x21, 0x71, 0x41, 0x20, 0x00, 0x00 });
			byte[] text = GsmAlphabet.stringToGsm7BitPacked(body);
			// The packed array's leading septet count serves as the user data length, with the
			// packed text after it.
			pdu.write(text);
			return pdu.toByteArray();
		}
		catch (Exception ex)
		{
			// Checked exceptions from the stream writes and the packing are rethrown unchecked so
			// callers need no throws clause.
			throw new IllegalStateException(ex);
		}
	}
}
