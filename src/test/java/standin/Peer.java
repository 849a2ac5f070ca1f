package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * The other user of a test, played on the stand-in server: what the node does once another
 * account's client has sent something, without running a second app.
 */
public final class Peer
{
	private Peer()
	{
	}

	/** As the node does on a PutDataMessage from one account to another: the body goes to the recipient's push channel. */
	public static void SendMessage(StandIn server, Account from, Account to, long messageId, byte[] body)
	{
		server.node.Enqueue(new Account.Push(Wire.PushData, to.ext, from.ext, messageId, to.ext, (byte) 0, body));
	}

	/** As the node does when the recipient's client acknowledged a message: the ack goes to the sender's push channel. */
	public static void Ack(StandIn server, Account from, Account to, long messageId)
	{
		server.node.Enqueue(new Account.Push(Wire.PushAck, to.ext, from.ext, messageId, from.ext, Wire.Ack, null));
	}

	/** The node loses an account's push channel (its socket closes), as when the connection breaks. */
	public static void DropChannel(StandIn server, Account account)
	{
		server.node.Unregister(account.ext);
	}

	/** The usage statistics the account's client recorded on the node, one entry per send. */
	public static List<String> Statistics(Account account)
	{
		synchronized (account.statistics)
		{
			return new ArrayList<String>(account.statistics);
		}
	}

	/** What waits in an account's outbox for its client: "message <id>" or "ack <type> <id>". */
	public static List<String> Outbox(Account account)
	{
		List<String> waiting = new ArrayList<String>();
		synchronized (account.outbox)
		{
			for (Account.Push push : account.outbox)
				waiting.add(push.kind == Wire.PushData ? "message " + push.messageId : "ack " + push.ackType + " " + push.messageId);
		}
		return waiting;
	}
}
