// Stand-in for the app's servers (the operator's node, call broker, media relay, activation/REST
// host and sticker media server): one in-process server on loopback, ports from
// stubs/server/standin.properties. Start it with {@code StandIn server = StandIn.start();} and stop
// it with {@code server.close();}. It keeps accounts, push channels, groups and calls in memory.
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class StandIn implements Closeable
{
	public static final String SettingsFile = "stubs/server/standin.properties";

	final Properties settings;
	final InetAddress address = InetAddress.getLoopbackAddress();
	final SecureRandom random = new SecureRandom();
	final Map<Long, Account> accounts = new ConcurrentHashMap<Long, Account>();
	final Map<Long, String> registrationCodes = new ConcurrentHashMap<Long, String>();
	final Map<String, Long> webTokens = new ConcurrentHashMap<String, Long>();
	final Map<Long, String> lastWebTokens = new ConcurrentHashMap<Long, String>();
	final Map<Long, Group> groups = new ConcurrentHashMap<Long, Group>();
	/** The texts the SMS gateway took, by phone number (numbers that have no account). */
	final Map<Long, List<String>> gatewaySms = new ConcurrentHashMap<Long, List<String>>();
	private long nextBillingId = 1;
	private long nextGroupId = 999000001L;
	private long lastHeaderId;
	private final List<Closeable> listeners = new ArrayList<Closeable>();
	NodeServer node;
	CallBroker broker;

	private StandIn(Properties settings)
	{
		this.settings = settings;
	}

	/** Starts every listener with the settings of stubs/server/standin.properties (or -Dstandin.settings=file). */
	public static StandIn start() throws IOException
	{
		Properties settings = new Properties();
		File file = new File(System.getProperty("standin.settings", SettingsFile));
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				settings.load(in);
			}
		}
		return start(settings);
	}

	public static StandIn start(Properties settings) throws IOException
	{
		StandIn server = new StandIn(settings);
		try
		{
			server.node = new NodeServer(server);
			server.listeners.add(server.node);
			server.listeners.add(new LegacyRouter(server));
			server.broker = new CallBroker(server);
			server.listeners.add(server.broker);
			server.listeners.add(new WebServer(server));
		}
		catch (IOException | RuntimeException e)
		{
			server.close();
			throw e;
		}
		Log("listening on " + server.address.getHostAddress() + ": node " + server.NodePort() + ", voip router " + server.Port("legacy.port", server.NodePort() + 3)
				+ ", call broker " + server.Port("broker.port", 3020) + ", media relay udp " + server.Port("relay.port", 3110)
				+ ", https " + server.Port("https.port", 8443) + ", http " + server.Port("http.port", 8080));
		return server;
	}

	@Override
	public void close()
	{
		for (Closeable listener : listeners)
		{
			try
			{
				listener.close();
			}
			catch (IOException e)
			{
				Log("close: " + e);
			}
		}
		listeners.clear();
	}

	// ---- API for tests (the operator's side of things the app cannot do itself) ----

	/** The registration code the last RegisterTask request for this phone number was sent (the SMS the real system sends). */
	public String RegistrationCode(long phoneNumber)
	{
		return registrationCodes.get(phoneNumber);
	}

	/** The web token of the last quick-register request for this number (the provisioning SMS). */
	public String WebToken(long phoneNumber)
	{
		return lastWebTokens.get(phoneNumber);
	}

	/** Issues credentials for a phone number as a successful activation does (for tests that pre-seed preferences). */
	public Account Activate(long phoneNumber)
	{
		return Issue(phoneNumber);
	}

	public Account GetAccount(long ext)
	{
		return accounts.get(ext);
	}

	/** The SMS texts the gateway took for this phone number, oldest first. */
	public List<String> GatewaySms(long phoneNumber)
	{
		return gatewaySms.getOrDefault(phoneNumber, new ArrayList<String>());
	}

	/** True while the account holds an open push channel (it registered and the socket is still up). */
	public boolean IsRegistered(long ext)
	{
		return node.IsRegistered(ext);
	}

	// ---- shared state ----

	int Port(String key, int fallback)
	{
		return Integer.parseInt(settings.getProperty(key, String.valueOf(fallback)).trim());
	}

	int NodePort()
	{
		return Port("node.port", 3010);
	}

	String Setting(String key, String fallback)
	{
		return settings.getProperty(key, fallback).trim();
	}

	/** New credentials for a phone number; a known number keeps its ext, PIN and billing id and gets new terminal keys (a new device). */
	synchronized Account Issue(long phoneNumber)
	{
		Account account = accounts.get(phoneNumber);
		if (account == null)
		{
			account = new Account(phoneNumber, 1000 + random.nextInt(9000), nextBillingId++,
					Boolean.parseBoolean(Setting("account.prepaid", "true")), Double.parseDouble(Setting("account.openingCredit", "0")));
			accounts.put(phoneNumber, account);
		}
		account.terminalId = String.format("T%09d", random.nextInt(1000000000));
		account.secKey1 = random.nextLong() & Long.MAX_VALUE;
		account.secKey2 = random.nextLong() & Long.MAX_VALUE;
		account.secKey3 = random.nextLong() & Long.MAX_VALUE;
		account.deviceId++;
		Log("issued credentials: ext " + account.ext + ", terminal " + account.terminalId + ", billing " + account.billingId);
		return account;
	}

	String NewCode(int digits)
	{
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < digits; i++)
			code.append(random.nextInt(10));
		return code.toString();
	}

	synchronized long NewGroupId()
	{
		return nextGroupId++;
	}

	/** yyMMddHHmmss followed by a 4-digit sequence, strictly increasing. */
	synchronized long NewHeaderId()
	{
		long id = Long.parseLong(new SimpleDateFormat("yyMMddHHmmss").format(new Date())) * 10000L;
		lastHeaderId = Math.max(id, lastHeaderId + 1);
		return lastHeaderId;
	}

	/**
	 * The user info JSON of the Register reply (protocol/NodeUserInfo). Rates are zero: the stand-in charges nothing.
	 * The account's settings are the properties "setting.&lt;Preference name&gt;" (true/false, a whole number or text),
	 * and MaxUploadMessageBytes is message.maxBytes.
	 */
	String UserInfo(Account account)
	{
		Map<String, Object> info = Wire.Map("MaxUploadMessageBytes", Port("message.maxBytes", 20 * 1024 * 1024));
		for (String key : settings.stringPropertyNames())
		{
			if (!key.startsWith("setting."))
				continue;
			String value = Setting(key, "");
			info.put(key.substring("setting.".length()), value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
					: value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
		}
		List<Integer> permissions = new ArrayList<Integer>();
		for (String type : Setting("account.segmentPermissions", "").split(","))
			if (!type.trim().isEmpty())
				permissions.add(Integer.decode(type.trim()));
		Map<String, Object> minUnits = new LinkedHashMap<String, Object>();
		for (String type : new String[] { "Tcp", "NotTcp", "Sms", "Text", "Voice" })
			minUnits.put(type, 0);
		info.putAll(Wire.Map("sessionId", account.deviceId, "userExt", account.ext, "creditBalance", account.GetCredit(),
				"isPrepaid", account.prepaid, "segmentPermissions", permissions, "dids", new ArrayList<Object>(),
				"messageCount", 0, "callMinTime", 1, "callIncrementalTime", 1, "usesMTCharging", false,
				"canPlaceCallWithNoCredit", false, "tcpDataCoef", 0, "mtDataCoef", 0, "minUnits", minUnits));
		return Wire.Json(info);
	}

	static boolean IsGroupId(long id)
	{
		return String.valueOf(id).startsWith("999");
	}

	static void Log(String message)
	{
		System.out.println("[standin] " + message);
	}

	/** A group kept from group-admin requests: members with RouteCategory permission bits. */
	static final class Group
	{
		static final int Owner = 256, Admin = 128, Member = 127;
		final long id;
		volatile String name;
		volatile long owner;
		final Map<Long, Integer> members = new LinkedHashMap<Long, Integer>();

		Group(long id, String name, long owner)
		{
			this.id = id;
			this.name = name;
			this.owner = owner;
		}

		synchronized String Permissions()
		{
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Long, Integer> member : members.entrySet())
				sb.append(sb.length() > 0 ? "," : "").append(member.getKey()).append('=').append(member.getValue());
			return sb.toString();
		}

		synchronized int PermissionOf(long ext)
		{
			Integer permission = members.get(ext);
			return permission == null ? 0 : permission;
		}

		synchronized List<Long> Members()
		{
			return new ArrayList<Long>(members.keySet());
		}
	}
}
