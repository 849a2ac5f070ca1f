// Stand-in for the operator's web hosts. HTTPS (https.port, certificate for localhost made by the
// build with keytool): activation and REST - RegisterTask / ActivateTask JSON (a registration code
// per phone number, credentials issued only for the right code), quick register / web-token
// provisioning / migration text replies, and purchase receipts, which it cannot validate and so
// refuses. HTTP (http.port): the sticker media server (headers, readall, readone, preview, purchase
// paid from the account's credit; requests signed with the account's keys) and a plain page for
// any other address the app opens in a browser.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's activation, provisioning and sticker requests from StandIn's in-memory
 * accounts, using fixed data in several places: every receipt-validation request gets the same
 * refusal, activation replies carry coordinates of 0 and GPC false, and the sticker catalogue is
 * two built-in sets whose images are shapes drawn here. Registration codes (six digits) and web
 * tokens (eight digits) are not sent anywhere: they are logged and kept for the test API, and each
 * works once. Sticker requests are refused unless the terminal id matches and the SHA-1 signature,
 * over the path up to /signature/ with the account's keys and PIN, matches.
 */
final class WebServer implements Closeable
{
	private final StandIn server;
	private final HttpsServer https;
	private final HttpServer http;
	private final ExecutorService workers = Executors.newCachedThreadPool(NodeServer.Daemon("standin-web"));
	private final Map<String, StickerSet> stickerSets = new LinkedHashMap<String, StickerSet>();

	WebServer(StandIn server) throws IOException
	{
		this.server = server;
		https = HttpsServer.create(new InetSocketAddress(server.address, server.Port("https.port", 8443)), 50);
		try
		{
			https.setHttpsConfigurator(new HttpsConfigurator(TlsContext()));
			http = HttpServer.create(new InetSocketAddress(server.address, server.Port("http.port", 8080)), 50);
		}
		catch (IOException | RuntimeException e)
		{
			https.stop(0);
			throw e;
		}
		https.createContext("/", this::Secure);
		https.setExecutor(workers);
		http.createContext("/", this::Media);
		http.setExecutor(workers);
		Catalogue();
		https.start();
		http.start();
	}

	@Override
	public void close()
	{
		https.stop(0);
		http.stop(0);
		workers.shutdownNow();
	}

	private SSLContext TlsContext() throws IOException
	{
		File file = new File(System.getProperty("standin.keystore", server.Setting("https.keystore", "target/standin/server.p12")));
		char[] password = System.getProperty("standin.keystorePassword", server.Setting("https.keystorePassword", "standin")).toCharArray();
		if (!file.isFile())
			throw new IOException("no keystore at " + file.getAbsolutePath() + " (the build makes it with keytool; or set -Dstandin.keystore)");
		try (InputStream in = new FileInputStream(file))
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			// the JDK's own TLS (a test JVM may put another provider first)
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("keystore " + file + ": " + e, e);
		}
	}

	// ---- HTTPS: activation host and REST host ----

	private void Secure(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = Query(exchange.getRequestURI().getRawQuery());
			StandIn.Log(exchange.getRequestMethod() + " https " + path);
			if (path.equals(server.Setting("path.register", "/register")))
				Reply(exchange, 200, "application/json", Register(Wire.ParseObject(Body(exchange))));
			else if (path.equals(server.Setting("path.activate", "/activate")))
				Reply(exchange, 200, "application/json", Activate(Wire.ParseObject(Body(exchange))));
			else if (path.equals(server.Setting("path.quickRegister", "/quickregister")))
				Reply(exchange, 200, "text/plain", QuickRegister(query));
			else if (path.equals(server.Setting("path.provision", "/provision")))
				Reply(exchange, 200, "text/plain", Provision(query));
			else if (path.equals(server.Setting("path.migrate", "/migrate")))
				Reply(exchange, 200, "text/plain", Migrate(exchange.getRequestHeaders().getFirst("cli"), exchange.getRequestHeaders().getFirst("pin")));
			else if (path.equals(server.Setting("path.validateReceipt", "/validatereceipt")))
				Reply(exchange, 200, "text/plain", "ERROR,This server cannot validate store receipts");
			else
				Reply(exchange, 404, "text/plain", "Not found");
		}
		catch (RuntimeException e)
		{
			StandIn.Log("https: " + e);
			Reply(exchange, 400, "text/plain", "Bad request");
		}
	}

	private String Register(Map<String, String> request)
	{
		long phone = Number(request.get("PhoneNumber"));
		if (phone <= 0)
			return Wire.Json(Wire.Map("Result", "Error", "Text", "Invalid phone number"));
		String code = server.NewCode(6);
		server.registrationCodes.put(phone, code);
		StandIn.Log("registration code for " + phone + ": " + code);
		return Wire.Json(Wire.Map("Result", "Success", "Text", "A registration code was sent to +" + phone));
	}

	private String Activate(Map<String, String> request)
	{
		long phone = Number(request.get("PhoneNumber"));
		String code = server.registrationCodes.get(phone);
		if (code == null || !code.equals(request.get("RegistrationCode")))
			return Wire.Json(Wire.Map("Result", "Error", "Message", "Wrong registration code"));
		server.registrationCodes.remove(phone);
		Account a = server.Issue(phone);
		return Wire.Json(Wire.Map("Result", "Success", "Message", "Activated", "Cli", a.ext, "Pin", a.pin,
				"CreditBalance", Math.round(a.GetCredit() * 100), "TerminalId", a.terminalId, "BillingId", a.billingId,
				"SecKey1", a.secKey1, "SecKey2", a.secKey2, "SecKey3", a.secKey3, "NodeId", NodeId(), "DeviceId", a.deviceId,
				"CordX", "0", "CordY", "0", "GPC", false, "NodeBasePort", server.NodePort(), "PhoneNumber", a.phoneNumber));
	}

	private String QuickRegister(Map<String, String> query)
	{
		long phone;
		try
		{
			phone = Long.parseLong(query.getOrDefault("pf", "") + query.getOrDefault("cli", ""));
		}
		catch (NumberFormatException e)
		{
			return "WRONGNUMBERFORMAT;The number is not valid";
		}
		String token = server.NewCode(8);
		server.webTokens.put(token, phone);
		server.lastWebTokens.put(phone, token);
		StandIn.Log("web token for " + phone + ": " + token);
		return "SUCCESS;An activation SMS was sent to +" + phone;
	}

	private String Provision(Map<String, String> query)
	{
		Long phone = server.webTokens.remove(query.getOrDefault("token", ""));
		if (phone == null)
			return "WRONGTOKEN;Unknown or already used token";
		return ProvisioningLine(server.Issue(phone));
	}

	private String Migrate(String cli, String pin)
	{
		Account account = cli == null ? null : server.accounts.get(Number(cli.trim()));
		if (account == null || pin == null || Number(pin.trim()) != account.pin)
			return "WRONGPARAMETERS;Wrong number or PIN";
		return ProvisioningLine(server.Issue(account.ext));
	}

	/** ext;PIN;node id;terminal id;billing id;key1;key2;key3;base port;show top-up;lat;long;sip domain;mobile number */
	private String ProvisioningLine(Account a)
	{
		return a.ext + ";" + a.pin + ";" + NodeId() + ";" + a.terminalId + ";" + a.billingId + ";" + a.secKey1 + ";" + a.secKey2 + ";"
				+ a.secKey3 + ";" + server.NodePort() + ";0;0;0;" + server.Setting("sip.domain", "localhost") + ";" + a.phoneNumber;
	}

	private int NodeId()
	{
		return server.Port("node.id", 1);
	}

	// ---- HTTP: sticker media server ----

	private void Media(HttpExchange exchange) throws IOException
	{
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
		StandIn.Log("GET http " + path);
		if (!path.startsWith("/userext/"))
		{
			Reply(exchange, 200, "text/html", "<html><body><p>Stand-in page for " + path.replace("<", "&lt;") + "</p></body></html>");
			return;
		}
		try
		{
			String[] segments = path.substring(1).split("/");
			Map<String, String> fields = new HashMap<String, String>();
			for (int i = 0; i + 1 < segments.length; i += 2)
				fields.put(segments[i].toLowerCase(), segments[i + 1]);
			String action = segments[segments.length - 1];
			Account account = server.accounts.get(Number(fields.get("userext")));
			int signed = path.indexOf("/signature/");
			if (account == null || !account.terminalId.equals(fields.get("terminalid")) || signed < 0
					|| !Hex(Wire.Sha1(path.substring(0, signed + 1).getBytes(StandardCharsets.UTF_8), Wire.Keys(account), Wire.LE(8).putLong(account.pin).array()))
							.equals(fields.get("signature")))
			{
				Reply(exchange, 403, "text/plain", "Unknown account or bad signature");
				return;
			}
			StickerSet set = stickerSets.get(fields.containsKey("stickerid") ? fields.get("stickerid").substring(0, 6) : fields.get("stickersetid"));
			boolean mayHave = set != null && (set.price == 0 || Owns(account, set));
			switch (action)
			{
			case "headers":
			{
				List<Object> sets = new ArrayList<Object>();
				for (StickerSet each : stickerSets.values())
					if (!"free".equalsIgnoreCase(fields.get("filter")) || each.price == 0)
						sets.add(each.Json(Owns(account, each)));
				List<Object> banners = new ArrayList<Object>();
				for (Object each : sets)
				{
					String id = (String) ((Map<?, ?>) each).get("setid");
					banners.add(Wire.Map("setid", id, "bannergraphicid", id + "banner"));
				}
				Reply(exchange, 200, "application/json", Wire.Json(Wire.Map("banners", banners, "stickersets", sets)));
				return;
			}
			case "readall":
				if (set != null)
				{
					Map<String, Object> json = set.Json(Owns(account, set));
					List<Object> stickers = new ArrayList<Object>();
					if (mayHave)
						for (int i = 0; i < set.shapes.length; i++)
							stickers.add(set.Sticker(i));
					json.put("stickers", stickers);
					Reply(exchange, 200, "application/json", Wire.Json(json));
					return;
				}
				break;
			case "readone":
			{
				String id = fields.get("stickerid");
				int index = set == null ? -1 : Integer.parseInt(id.substring(6)) - 1;
				if (mayHave && index >= 0 && index < set.shapes.length)
				{
					Reply(exchange, 200, "application/json", Wire.Json(set.Sticker(index)));
					return;
				}
				if (set != null && !mayHave)
				{
					Reply(exchange, 403, "text/plain", "Sticker set not owned");
					return;
				}
				break;
			}
			case "preview":
				if (set != null)
				{
					Reply(exchange, 200, "application/json", Wire.Json(Wire.Map("id", set.id + "title", "image", Png(set.shapes[0], set.colour))));
					return;
				}
				break;
			case "purchase":
				if (set != null)
				{
					Reply(exchange, 200, "application/json", Purchase(account, set));
					return;
				}
				break;
			default:
				break;
			}
			Reply(exchange, 404, "text/plain", "Not found");
		}
		catch (RuntimeException e)
		{
			StandIn.Log("http: " + e);
			Reply(exchange, 400, "text/plain", "Bad request");
		}
	}

	/** Pays for a set from the account's credit; refuses when the credit does not cover the price. */
	private String Purchase(Account account, StickerSet set)
	{
		String code;
		String message;
		synchronized (account)
		{
			if (Owns(account, set))
			{
				code = "0";
				message = "Already owned";
			}
			else if (account.Charge(set.price))
			{
				account.ownedStickerSets.add(set.id);
				code = "0";
				message = "Purchased";
			}
			else
			{
				code = String.valueOf(Wire.NoCredit);
				message = "Not enough credit";
			}
		}
		return Wire.Json(Wire.Map("code", code, "creditbalance", String.format("%.2f", account.GetCredit()), "systemmessage", message,
				"displaymessage", message));
	}

	private static boolean Owns(Account account, StickerSet set)
	{
		synchronized (account)
		{
			return account.ownedStickerSets.contains(set.id);
		}
	}

	private void Catalogue()
	{
		for (StickerSet set : new StickerSet[] {
				new StickerSet("000001", "Shapes", "Plain shapes", 0, 0x2E86DE, new String[] { "circle", "square", "diamond" }),
				new StickerSet("000002", "More shapes", "More plain shapes", 0.99, 0xE67E22, new String[] { "circle", "diamond" }) })
			stickerSets.put(set.id, set);
	}

	private static final class StickerSet
	{
		final String id, name, description;
		final double price;
		final int colour;
		final String[] shapes;

		StickerSet(String id, String name, String description, double price, int colour, String[] shapes)
		{
			this.id = id;
			this.name = name;
			this.description = description;
			this.price = price;
			this.colour = colour;
			this.shapes = shapes;
		}

		Map<String, Object> Json(boolean owned)
		{
			return Wire.Map("setid", id, "setname", name, "description", description, "titlegraphicid", id + "title",
					"tabgraphicid", id + "tab", "rank", Integer.parseInt(id), "datecreated", "2026-01-01", "dateupdated", "2026-01-01",
					"tandc", "", "previousprice", price, "category", price == 0 ? "free" : "paid", "price", price, "owned", owned);
		}

		Map<String, Object> Sticker(int index)
		{
			return Wire.Map("id", id + String.format("%03d", index + 1), "imagetype", "png", "alttext", shapes[index],
					"image", Png(shapes[index], colour));
		}
	}

	/** A 96x96 PNG of one shape, Base64, drawn and encoded here (zlib + CRC32 from java.util.zip). */
	static String Png(String shape, int colour)
	{
		int size = 96;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++)
		{
			raw.write(0);
			for (int x = 0; x < size; x++)
			{
				double dx = x - size / 2.0 + 0.5, dy = y - size / 2.0 + 0.5;
				boolean inside = shape.equals("circle") ? dx * dx + dy * dy < 40 * 40
						: shape.equals("square") ? Math.abs(dx) < 36 && Math.abs(dy) < 36 : Math.abs(dx) + Math.abs(dy) < 44;
				raw.write(colour >> 16);
				raw.write(colour >> 8);
				raw.write(colour);
				raw.write(inside ? 255 : 0);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished())
			zipped.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' }, 0, 8);
		Chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 6).put(new byte[3]).array());
		Chunk(png, "IDAT", zipped.toByteArray());
		Chunk(png, "IEND", new byte[0]);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private static void Chunk(ByteArrayOutputStream png, String type, byte[] data)
	{
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		byte[] chunk = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(typeBytes).put(data).putInt((int) crc.getValue()).array();
		png.write(chunk, 0, chunk.length);
	}

	// ---- plumbing ----

	private static String Hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	private static long Number(String text)
	{
		try
		{
			return text == null ? 0 : Long.parseLong(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static Map<String, String> Query(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static String Body(HttpExchange exchange) throws IOException
	{
		try (InputStream in = exchange.getRequestBody())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void Reply(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
