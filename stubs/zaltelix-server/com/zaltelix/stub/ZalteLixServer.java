// Stand-in for the ZalteLix for JIRA service: a small working replacement of its import endpoints
// (the Jira Server REST imports and the cloud imports), on localhost over HTTPS, for the tests and
// the example. It is not part of the plug-in.
package com.zaltelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Serves ZalteLixConnection's four imports. Each import that arrives whole is kept (endpoint,
 * format, fields, file) and printed; an import whose file comes in a second call gets an upload URL
 * with an id of its own, which can be used once.
 */
public class ZalteLixServer {

	/** An import that arrived with its file. */
	public static class Import {
		public final String endpoint;
		public final Map<String, String> fields;
		public String fileName;
		public byte[] file;

		Import(String endpoint, Map<String, String> fields) {
			this.endpoint = endpoint;
			this.fields = fields;
		}

		/** The archive's entry names; the file must be a zip. */
		public List<String> zipEntries() throws IOException {
			List<String> names = new ArrayList<>();
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					names.add(entry.getName());
				}
			}
			return names;
		}
	}

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
	private static final Pattern PART_CHARSET = Pattern.compile("charset=([\\w-]+)");

	private final HttpsServer server;
	private final String apiKey;
	private final String username;
	private final String password;
	private final String personalAccessToken;
	private final List<Import> imports = new CopyOnWriteArrayList<>();
	private final Map<String, Import> awaitingFile = new ConcurrentHashMap<>();
	private final AtomicInteger uploadIds = new AtomicInteger();
	private final AtomicInteger testRuns = new AtomicInteger();

	public ZalteLixServer(int port, String apiKey, String username, String password, String personalAccessToken)
			throws Exception {
		this.apiKey = apiKey;
		this.username = username;
		this.password = password;
		this.personalAccessToken = personalAccessToken;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = ZalteLixServer.class.getClassLoader().getResourceAsStream("localhost.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/rest/qtm/latest/automation/importresults", this::serverImport);
		server.createContext("/rest/qtm4j/automation/latest/importresult", this::serverV4Import);
		server.createContext("/cloud/importresults", this::cloudImport);
		server.createContext("/us/importresult", this::cloudV4Import);
		server.createContext("/aus/importresult", this::cloudV4Import);
		server.createContext("/upload/", this::upload);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.err.println("usage: ZalteLixServer <port> <api key> <jira user> <jira password> <personal access token>");
			System.exit(2);
		}
		new ZalteLixServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		System.out.println("ZalteLix stand-in listening on https://localhost:" + args[0]);
	}

	public List<Import> imports() {
		return imports;
	}

	public void stop() {
		server.stop(0);
	}

	// Jira Server, one multipart POST: Basic or Bearer auth, the options as text parts, the file as "file".
	private void serverImport(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			respond(exchange, 401, "{\"message\":\"Unauthorized\"}");
			return;
		}
		Import anImport = new Import("POST " + exchange.getRequestURI(), new LinkedHashMap<>());
		multipart(exchange, anImport);
		String error = !apiKey.equals(anImport.fields.remove("apiKey")) ? "Invalid API key" : check(anImport);
		if (error != null) {
			respond(exchange, 200, "{\"success\":\"false\",\"errorMessage\":\"" + error + "\"}");
			return;
		}
		String testRunKey = "TR-" + testRuns.incrementAndGet();
		keep(anImport);
		respond(exchange, 200, "{\"success\":\"true\",\"result\":{\"testRunUrl\":\"https://localhost:"
				+ server.getAddress().getPort() + "/testrun/" + testRunKey + "\",\"testRunKey\":\"" + testRunKey
				+ "\",\"message\":\"" + anImport.fileName + " imported\"}}");
	}

	// Jira Server V4: a JSON import with the apiKey header and auth, then the file by multipart POST.
	private void serverV4Import(HttpExchange exchange) throws IOException {
		if (!authorized(exchange)) {
			respond(exchange, 401, "{\"message\":\"Unauthorized\"}");
		} else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
			respond(exchange, 400, "{\"errorMessage\":\"Invalid API key\"}");
		} else {
			respond(exchange, 200, "{\"url\":\"" + awaitFile("POST " + exchange.getRequestURI(), fields(exchange)) + "\"}");
		}
	}

	// Cloud: a JSON import with apiKey in the body, then the file by PUT.
	private void cloudImport(HttpExchange exchange) throws IOException {
		Map<String, String> fields = fields(exchange);
		if (!apiKey.equals(fields.get("apiKey"))) {
			respond(exchange, 200, "{\"isSuccess\":false,\"errorMessage\":\"Invalid API key\"}");
			return;
		}
		respond(exchange, 200, "{\"isSuccess\":true,\"url\":\"" + awaitFile("POST " + exchange.getRequestURI(), fields) + "\"}");
	}

	// Cloud V4, by region: a JSON import with the apiKey header, then the file by PUT.
	private void cloudV4Import(HttpExchange exchange) throws IOException {
		if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
			respond(exchange, 401, "{\"errorMessage\":\"Invalid API key\"}");
		} else {
			respond(exchange, 200, "{\"url\":\"" + awaitFile("POST https://localhost:" + server.getAddress().getPort()
					+ exchange.getRequestURI(), fields(exchange)) + "\"}");
		}
	}

	// The second call of a two-step import: the cloud PUTs the bare file, Jira Server V4 POSTs it as multipart.
	private void upload(HttpExchange exchange) throws IOException {
		String id = exchange.getRequestURI().getPath().substring("/upload/".length());
		Import anImport = awaitingFile.remove(id);
		if (anImport == null) {
			respond(exchange, 404, "{\"errorMessage\":\"Unknown or used upload id " + id + "\"}");
			return;
		}
		boolean put = exchange.getRequestMethod().equals("PUT");
		if (put) {
			anImport.fileName = "upload " + id;
			anImport.file = exchange.getRequestBody().readAllBytes();
		} else {
			multipart(exchange, anImport);
		}
		String error = check(anImport);
		if (error != null) {
			respond(exchange, 400, "{\"errorMessage\":\"" + error + "\"}");
			return;
		}
		keep(anImport);
		respond(exchange, put ? 200 : 204, put ? "{}" : null);
	}

	// Keeps the import until its file comes, and gives the one-use URL to send the file to.
	private String awaitFile(String endpoint, Map<String, String> fields) {
		fields.remove("apiKey");
		String id = "U" + uploadIds.incrementAndGet();
		awaitingFile.put(id, new Import(endpoint, fields));
		return "https://localhost:" + server.getAddress().getPort() + "/upload/" + id;
	}

	private boolean authorized(HttpExchange exchange) {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		return authorization.equals("Bearer " + personalAccessToken) || authorization.equals("Basic "
				+ Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
	}

	private static String check(Import anImport) {
		if (anImport.file == null || anImport.file.length == 0) {
			return "Empty result file";
		}
		if ("true".equals(anImport.fields.get("isZip"))) {
			try {
				if (anImport.zipEntries().isEmpty()) {
					return "Empty zip archive";
				}
			} catch (IOException e) {
				return "Result file is not a zip archive";
			}
		}
		return null;
	}

	private void keep(Import anImport) {
		imports.add(anImport);
		System.out.println("ZalteLix stand-in: import " + imports.size() + " at " + anImport.endpoint + " format="
				+ anImport.fields.get("format") + " fields=" + anImport.fields + " file=" + anImport.fileName + " ("
				+ anImport.file.length + " bytes)");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> fields(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		Object body = JSONValue.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (body instanceof JSONObject) {
			((JSONObject) body).forEach((key, value) -> fields.put((String) key, String.valueOf(value)));
		}
		return fields;
	}

	// A multipart/form-data body: text parts become fields, the part with a file name the file.
	private static void multipart(HttpExchange exchange, Import anImport) throws IOException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
			if (!name.find()) {
				continue;
			}
			byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (name.group(2) != null) {
				anImport.fileName = name.group(2);
				anImport.file = content;
			} else {
				Matcher charset = PART_CHARSET.matcher(part.substring(0, headersEnd));
				anImport.fields.put(name.group(1),
						new String(content, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8));
			}
		}
	}

	private static void respond(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, json == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
