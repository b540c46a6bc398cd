// Stand-in of the app's web service: the HTTP server, its routes and the generated pictures.
package com.fenritec.bwt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's web-service calls from an HTTP server on port 80 of the configured host name,
 * answering from data loaded out of a JSON file. start runs once per JVM and builds the provider,
 * account and portfolio handlers over that shared data before binding; a BindException is ignored
 * when a system property shows that another class loader has already started the server. Each
 * request has its leading slashes and query stripped and is split into service, method and decoded
 * argument. route then matches these, along with whether a body was sent, while holding the data's
 * lock. An unknown call gives 404, bad JSON gives 400 and any other runtime error gives 500. Paths
 * img/N.png get a generated 160 by 120 PNG in one of eight colours, picked by N modulo eight.
 */
public final class WebServiceStub {

	static final String HOST = "ws.vineyard-guide.example";
	private static final String RUNNING = "bwt.stub.running";
	private static final int[] COLOURS = {0x8E2442, 0x3C6E47, 0xC9A227, 0x2F5D8A, 0x8A5A2F, 0x6B3FA0, 0x2A8C8C, 0xB5523B};

	private static HttpServer server;
	private static StubData data;
	private static ProviderEndpoints providers;
	private static AccountEndpoints accounts;
	private static PortfolioEndpoints portfolio;

	private WebServiceStub() {}

	/** Starts the server once per JVM; returns at once when it is already up. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			data = StubData.load(Paths.get(System.getProperty("bwt.stub.data", "stubs/data.json")));
			providers = new ProviderEndpoints(data);
			accounts = new AccountEndpoints(data);
			portfolio = new PortfolioEndpoints(data, providers);
			HttpServer s;
			try {
				s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 80), 0);
			} catch (BindException e) {
				// started by this class under another class loader (Robolectric's sandboxes)
				if (System.getProperty(RUNNING) != null) {
					return;
				}
				throw e;
			}
			s.createContext("/", WebServiceStub::handle);
			s.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "web-service-stub");
				t.setDaemon(true);
				return t;
			}));
			// started from a daemon thread, the server's dispatcher is a daemon too: it does not keep a test JVM alive
			Thread starter = new Thread(s::start, "web-service-stub-start");
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
			System.setProperty(RUNNING, "true");
		} catch (IOException e) {
			throw new UncheckedIOException("web service stand-in could not start", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Web service stand-in listening on " + server.getAddress());
		new CountDownLatch(1).await();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String[] parts = path(ex).split("/", 3);
			String service = parts[0].toLowerCase(Locale.ROOT);
			String method = parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "";
			String arg = parts.length > 2 ? decode(parts[2]) : "";
			if (service.equals("img") && method.matches("\\d+\\.png")) {
				int n = Integer.parseInt(method.substring(0, method.length() - 4));
				send(ex, 200, "image/png", png(160, 120, COLOURS[n % COLOURS.length]));
				return;
			}
			boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
			JSONObject body = post ? body(ex) : null;
			Object result;
			synchronized (data) {
				result = route(service, method, arg, body);
			}
			if (result == null) {
				send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(ex, 400, "application/json; charset=utf-8",
					("{\"FaultType\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The answer to one call, or null for an unknown one (404). POST calls carry a body. */
	private static Object route(String service, String method, String arg, JSONObject body) throws JSONException {
		switch (service + "/" + method + (body != null ? " POST" : "")) {
			case "prestataireservice.svc/searchfiche POST": return providers.search(body);
			case "prestataireservice.svc/clustersearch POST": return providers.cluster(body);
			case "prestataireservice.svc/getfichei18n": {
				String[] a = arg.split("/");
				return a.length == 2 ? providers.ficheI18n(a[0], a[1]) : null;
			}
			case "prestataireservice.svc/getfichebyidsmart": return providers.ficheBySmartId(arg);
			case "prestataireservice.svc/getbornewifi": return providers.wifi();
			case "avisservice.svc/addavis POST": return providers.addAvis(body);
			case "accountservice.svc/authentification": return accounts.authenticate(arg);
			case "accountservice.svc/deleteuser": return accounts.deleteUser(arg);
			case "accountservice.svc/forgotpwd": return accounts.forgotPassword(arg);
			case "accountservice.svc/authchangepwd POST": return accounts.changePassword(body);
			case "portecarteservice.svc/getlistfolder": return portfolio.listFolders(arg);
			case "portecarteservice.svc/getportecarte": return portfolio.portfolio(arg);
			case "portecarteservice.svc/addfolder POST": return portfolio.addFolder(body);
			case "portecarteservice.svc/addfiche POST": return portfolio.addFiche(body);
			case "portecarteservice.svc/createcarte POST": return portfolio.createMap(body);
			case "portecarteservice.svc/gestioncarnetvoyage POST": return portfolio.manage(body);
			default: return null;
		}
	}

	/** The path without its leading slashes: the app asks for //Service.svc/Method/args. */
	private static String path(HttpExchange ex) {
		String uri = ex.getRequestURI().toString();
		if (uri.regionMatches(true, 0, "http://", 0, 7)) {
			int slash = uri.indexOf('/', 7);
			uri = slash < 0 ? "" : uri.substring(slash);
		}
		int query = uri.indexOf('?');
		return (query < 0 ? uri : uri.substring(0, query)).replaceFirst("^/+", "");
	}

	/** Percent-decoding of a path (a '+' stays a '+'). */
	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** The JSON body; the app's StringEntity sends ISO-8859-1 though it says UTF-8, so both are read. */
	private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
		byte[] bytes = ex.getRequestBody().readAllBytes();
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			text = new String(bytes, StandardCharsets.ISO_8859_1);
		}
		return new JSONObject(text.isBlank() ? "{}" : text);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A PNG of one colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < height; y++) {
				z.write(0);
				for (int x = 0; x < width; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(content);
		out.writeInt(content.length);
		out.write(name);
		out.write(content);
		out.writeInt((int) crc.getValue());
	}
}
