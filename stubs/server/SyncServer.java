/*
 * Stand-in for the app's sync backend, used by the tests and the start command. It is NOT the
 * real service: a small in-memory HTTP server (JDK HttpServer + Gson) that listens on 127.0.0.1
 * only and keeps accounts, tasks and seen notices in memory until reset() or stop().
 *
 * Everything lives under /sync/v2/ (see url()):
 *   tasks                GET / POST      the account's tasks (HTTP Basic "email:password")
 *   account              GET             {"googleTasksSync": bool, "privs": [...]}
 *   authorize/gtasks     POST            grants the "gtasks" privilege
 *   google_tasks         POST / DELETE   turns Google Tasks sync on / off
 *   reset_password       GET ?email=     200 for a known account, 404 otherwise
 *   notices/<device id>  GET / POST      next unseen notice from the notices file / {"seen": id}
 *                                        (a destination_icon without "://" names a file below)
 *   files/<name>         GET             a file lying beside the notices file (e.g. an icon)
 * Every answer with status >= 400 carries {"error": "message"}.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class SyncServer {

	private static final String PREFIX = "/sync/v2/";
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	/** Task fields that travel as ages (milliseconds before now) but are stored as absolute times. */
	private static final Set<String> AGE_FIELDS = Set.of("created_at", "last_modified", "order_last_modified");
	private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final HttpServer http;
	private final ExecutorService executor;
	private final Path noticesFile;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Set<String>> seenNotices = new HashMap<>();

	private static final class Account {
		final String password;
		final Map<String, JsonObject> tasks = new LinkedHashMap<>();
		final Set<String> privs = new LinkedHashSet<>();
		boolean googleTasksSync;
		String etag = newEtag();

		Account(String password) {
			this.password = password;
		}
	}

	/** An answer with an error status; turned into {"error": message}. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A finished answer; body null means no body at all. */
	private record Reply(int status, String type, byte[] body, String etag) {
		static Reply json(int status, JsonElement body) {
			return json(status, body, null);
		}

		static Reply json(int status, JsonElement body, String etag) {
			return new Reply(status, JSON_TYPE, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), etag);
		}

		static Reply empty(int status, String etag) {
			return new Reply(status, null, null, etag);
		}
	}

	private SyncServer(int port, Path noticesFile) throws IOException {
		this.noticesFile = noticesFile == null ? null : noticesFile.toAbsolutePath();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newFixedThreadPool(8, runnable -> {
			Thread thread = new Thread(runnable, "sync-stub");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port); noticesFile may be null or not exist yet. */
	public static SyncServer start(int port, Path noticesFile) throws IOException {
		return new SyncServer(port, noticesFile);
	}

	public String url() {
		return "http://127.0.0.1:" + port() + PREFIX;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Forgets all accounts and all seen notices. */
	public synchronized void reset() {
		accounts.clear();
		seenNotices.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(),
					new String(body, StandardCharsets.UTF_8));
		} catch (Failure failure) {
			reply = Reply.json(failure.status, error(failure.getMessage()));
		} catch (Exception e) {
			reply = Reply.json(500, error("Internal error: " + e));
		}
		try {
			Headers headers = exchange.getResponseHeaders();
			if (reply.type() != null) {
				headers.set("Content-Type", reply.type());
			}
			if (reply.etag() != null) {
				headers.set("Etag", reply.etag());
			}
			exchange.sendResponseHeaders(reply.status(), reply.body() == null ? -1 : reply.body().length);
			if (reply.body() != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(reply.body());
				}
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized Reply route(String method, String path, String query, Headers headers, String body)
			throws Failure, IOException {
		String route = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : null;
		if (route == null) {
			throw new Failure(404, "Not found: " + path);
		}
		switch (method + " " + route) {
			case "GET tasks":
				return getTasks(headers);
			case "POST tasks":
				return postTasks(headers, body);
			case "GET account":
				return Reply.json(200, accountJson(login(headers)));
			// Any logged-in account gets the "gtasks" privilege here, with no check beyond the
			// password, so tests can reach the Google Tasks steps without a real grant.
			case "POST authorize/gtasks": {
				Account account = login(headers);
				account.privs.add("gtasks");
				return Reply.json(200, accountJson(account));
			}
			case "POST google_tasks": {
				Account account = login(headers);
				JsonElement request = parse(body);
				// Any code that is a non-blank string turns sync on. This stub never redeems the
				// code with Google, as a real link to Google Tasks must.
				if (!request.isJsonObject() || blank(request.getAsJsonObject().get("code"))) {
					throw new Failure(400, "Missing authorization code");
				}
				account.googleTasksSync = true;
				return Reply.json(200, new JsonObject());
			}
			case "DELETE google_tasks":
				login(headers).googleTasksSync = false;
				return Reply.json(200, new JsonObject());
			// Only checks that an account exists for the email, matched trimmed and lower-cased as
			// credentials() stores it. Nothing is sent anywhere, and the stored password stays as
			// it was.
			case "GET reset_password": {
				String email = queryParam(query, "email");
				if (email == null || !accounts.containsKey(email.trim().toLowerCase())) {
					throw new Failure(404, "No account with this email address");
				}
				return Reply.json(200, new JsonObject());
			}
			default:
				break;
		}
		if (route.startsWith("notices/") && route.indexOf('/', 8) < 0 && route.length() > 8) {
			String device = route.substring(8);
			if (method.equals("GET")) {
				return nextNotice(device);
			}
			if (method.equals("POST")) {
				JsonElement request = parse(body);
				JsonElement seen = request.isJsonObject() ? request.getAsJsonObject().get("seen") : null;
				if (blank(seen)) {
					throw new Failure(400, "Missing \"seen\" notice id");
				}
				seenNotices.computeIfAbsent(device, key -> new HashSet<>()).add(seen.getAsString());
				return Reply.json(201, new JsonObject());
			}
		}
		if (route.startsWith("files/") && method.equals("GET")) {
			return file(route.substring(6));
		}
		throw new Failure(404, "Not found: " + method + " " + path);
	}

	private Reply getTasks(Headers headers) throws Failure {
		Account account = login(headers);
		String ifNoneMatch = headers.getFirst("If-None-Match");
		if (ifNoneMatch != null && unquote(ifNoneMatch.trim()).equals(account.etag)) {
			return Reply.empty(304, account.etag);
		}
		return Reply.json(200, tasksJson(account), account.etag);
	}

	/** Merges the posted changes by id; an unknown email becomes a new account with that password. */
	private Reply postTasks(Headers headers, String body) throws Failure {
		String[] credentials = credentials(headers);
		Account account = accounts.get(credentials[0]);
		if (account != null && !account.password.equals(credentials[1])) {
			throw new Failure(403, "This email address is registered with another password");
		}
		JsonElement changes = parse(body);
		if (!changes.isJsonArray()) {
			throw new Failure(400, "Expected a JSON array of task changes");
		}
		for (JsonElement change : changes.getAsJsonArray()) {
			JsonElement id = change.isJsonObject() ? change.getAsJsonObject().get("id") : null;
			if (!change.isJsonObject() || (id != null && !id.isJsonNull() && !id.isJsonPrimitive())) {
				throw new Failure(400, "Each task change must be a JSON object with a plain id");
			}
		}
		if (account == null) {
			account = new Account(credentials[1]);
			accounts.put(credentials[0], account);
		}
		long now = System.currentTimeMillis();
		for (JsonElement change : changes.getAsJsonArray()) {
			merge(account, change.getAsJsonObject(), now);
		}
		account.etag = newEtag();
		return Reply.json(200, tasksJson(account), account.etag);
	}

	private static void merge(Account account, JsonObject change, long now) {
		JsonElement idValue = change.get("id");
		boolean hasId = idValue != null && !idValue.isJsonNull();
		String id = hasId ? idValue.getAsString() : UUID.randomUUID().toString();
		JsonElement deleted = change.get("deleted");
		if (deleted != null && deleted.isJsonPrimitive() && deleted.getAsJsonPrimitive().isBoolean()
				&& deleted.getAsBoolean()) {
			account.tasks.remove(id);
			return;
		}
		JsonObject task = account.tasks.computeIfAbsent(id, key -> new JsonObject());
		for (Map.Entry<String, JsonElement> field : change.entrySet()) {
			JsonElement value = field.getValue();
			if (AGE_FIELDS.contains(field.getKey()) && isNumber(value)) {
				value = new JsonPrimitive(now - value.getAsLong());
			}
			task.add(field.getKey(), value.deepCopy());
		}
		if (!hasId) {
			task.addProperty("id", id);
		}
	}

	/** The account's tasks as sent to the app: stored times turned back into ages. */
	private static JsonArray tasksJson(Account account) {
		long now = System.currentTimeMillis();
		JsonArray list = new JsonArray();
		for (JsonObject stored : account.tasks.values()) {
			JsonObject task = stored.deepCopy();
			for (String field : AGE_FIELDS) {
				if (isNumber(task.get(field))) {
					task.addProperty(field, now - task.get(field).getAsLong());
				}
			}
			list.add(task);
		}
		return list;
	}

	private static JsonObject accountJson(Account account) {
		JsonObject json = new JsonObject();
		json.addProperty("googleTasksSync", account.googleTasksSync);
		JsonArray privs = new JsonArray();
		account.privs.forEach(privs::add);
		json.add("privs", privs);
		return json;
	}

	/**
	 * The first notice of the file this device has not reported seen, or 204. A destination_icon
	 * that is a bare file name is answered as this server's address of that file (files/<name>).
	 */
	private Reply nextNotice(String device) throws Failure, IOException {
		if (noticesFile == null || !Files.isRegularFile(noticesFile)) {
			return Reply.empty(204, null);
		}
		JsonElement notices = parse(Files.readString(noticesFile));
		if (!notices.isJsonArray()) {
			throw new Failure(500, "The notices file is not a JSON array");
		}
		Set<String> seen = seenNotices.getOrDefault(device, Set.of());
		for (JsonElement notice : notices.getAsJsonArray()) {
			JsonElement id = notice.isJsonObject() ? notice.getAsJsonObject().get("id") : null;
			if (id != null && id.isJsonPrimitive() && !seen.contains(id.getAsString())) {
				JsonObject answer = notice.getAsJsonObject().deepCopy();
				JsonElement icon = answer.get("destination_icon");
				if (icon != null && icon.isJsonPrimitive() && !icon.getAsString().contains("://")) {
					answer.addProperty("destination_icon", url() + "files/" + icon.getAsString());
				}
				return Reply.json(200, answer);
			}
		}
		return Reply.empty(204, null);
	}

	/** A plain file lying beside the notices file. */
	private Reply file(String name) throws Failure, IOException {
		Path file = noticesFile == null || !FILE_NAME.matcher(name).matches() ? null
				: noticesFile.getParent().resolve(name);
		if (file == null || !Files.isRegularFile(file)) {
			throw new Failure(404, "No such file: " + name);
		}
		String lower = name.toLowerCase();
		String type = lower.endsWith(".png") ? "image/png"
				: lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
				: lower.endsWith(".gif") ? "image/gif"
				: lower.endsWith(".json") ? JSON_TYPE
				: "application/octet-stream";
		return new Reply(200, type, Files.readAllBytes(file), null);
	}

	/** The account of valid credentials: 404 for an unknown email, 401 for a wrong password. */
	private Account login(Headers headers) throws Failure {
		String[] credentials = credentials(headers);
		Account account = accounts.get(credentials[0]);
		if (account == null) {
			throw new Failure(404, "No account with this email address");
		}
		if (!account.password.equals(credentials[1])) {
			throw new Failure(401, "Wrong password");
		}
		return account;
	}

	/** {email (lower-cased), password} from "Authorization: Basic ..." (URL-safe or standard Base64). */
	private static String[] credentials(Headers headers) throws Failure {
		String header = headers.getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			throw new Failure(401, "Missing credentials");
		}
		String encoded = header.substring(6).trim().replace('+', '-').replace('/', '_');
		String decoded;
		try {
			decoded = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Failure(401, "Malformed credentials");
		}
		int colon = decoded.indexOf(':');
		if (colon <= 0) {
			throw new Failure(401, "Malformed credentials");
		}
		return new String[] {decoded.substring(0, colon).toLowerCase(), decoded.substring(colon + 1)};
	}

	private static JsonElement parse(String text) throws Failure {
		try {
			return JsonParser.parseString(text);
		} catch (JsonParseException e) {
			throw new Failure(400, "Malformed JSON");
		}
	}

	private static String queryParam(String rawQuery, String name) {
		if (rawQuery == null) {
			return null;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			if (key.equals(name)) {
				return equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static boolean isNumber(JsonElement value) {
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
	}

	private static boolean blank(JsonElement value) {
		return value == null || !value.isJsonPrimitive() || value.getAsString().isBlank();
	}

	private static String unquote(String value) {
		return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
				? value.substring(1, value.length() - 1) : value;
	}

	private static String newEtag() {
		return UUID.randomUUID().toString();
	}

	private static JsonObject error(String message) {
		JsonObject json = new JsonObject();
		json.addProperty("error", message);
		return json;
	}
}
