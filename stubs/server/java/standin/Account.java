// Stand-in for the operator's servers: one subscriber account as the activation host issues it and
// the node keeps it (credentials, credit, what waits for delivery on the push channel).
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Account
{
	public final long ext;
	public final long phoneNumber;
	public final long pin;
	public final long billingId;
	public volatile String terminalId;
	public volatile long secKey1, secKey2, secKey3;
	public volatile int deviceId;
	public final boolean prepaid;
	volatile double credit;
	/** Off for a new account, as the app holds it; each ToggleVoicemailBoxEnabled flips it. */
	public volatile boolean voicemailBoxEnabled;
	/** The greeting last uploaded (the voicemail-greeting segment sent to the node itself), or null. */
	public volatile byte[] voicemailGreeting;
	final List<String> statistics = new ArrayList<String>();
	final List<String> ownedStickerSets = new ArrayList<String>();
	/** Messages and acks waiting for this account's push channel, oldest first. */
	final Deque<Push> outbox = new ArrayDeque<Push>();

	Account(long phoneNumber, long pin, long billingId, boolean prepaid, double credit)
	{
		this.ext = phoneNumber;
		this.phoneNumber = phoneNumber;
		this.pin = pin;
		this.billingId = billingId;
		this.prepaid = prepaid;
		this.credit = credit;
	}

	public synchronized double GetCredit()
	{
		return credit;
	}

	/** An operator-side top-up or charge (negative amount). */
	public synchronized void AddCredit(double amount)
	{
		credit += amount;
	}

	synchronized boolean Charge(double amount)
	{
		if (prepaid && credit < amount)
			return false;
		credit -= amount;
		return true;
	}

	/** One thing to push: a data message (kind PushData) or a delivery ack (kind PushAck). */
	static final class Push
	{
		final int kind;
		final long recipient;
		final long sender;
		final long messageId;
		final long conversation;
		final byte ackType;
		final byte[] body;
		final long received = System.currentTimeMillis();

		Push(int kind, long recipient, long sender, long messageId, long conversation, byte ackType, byte[] body)
		{
			this.kind = kind;
			this.recipient = recipient;
			this.sender = sender;
			this.messageId = messageId;
			this.conversation = conversation;
			this.ackType = ackType;
			this.body = body;
		}
	}
}
