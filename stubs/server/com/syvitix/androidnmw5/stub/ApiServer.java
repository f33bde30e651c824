/*
 * Checks no access token or signature. Any /method/ call gets the newest matching canned answer,
 * since answer() and error() insert at the front of the list. The exception is
 * messages.getLongPollServer, which always gets the built-in reply naming /poll, even if an answer
 * was registered for it; that reply carries the key "k", which /poll never checks.
 */
package com.syvitix.androidnmw5.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's API server, for tests and the start command; not the real service.
 * It listens on 127.0.0.1 and answers POST /method/{name} with {"response": data} from the data
 * that a test or run gives it (by method, optionally only when a parameter contains a text, so
 * that "execute" scripts can be told apart), or with the API's error shape when it has none.
 * It keeps a log of the requests it got, and serves the files it is given under /files/.
 * POST /token signs in (grant_type=password, username, password) against the accounts it is
 * given and hands out a new access token. /poll is the long-poll update channel, which
 * messages.getLongPollServer names; it hands out the updates a run queues with update().
 * POST /upload is the upload server that the *UploadServer methods name as upload_url: it keeps
 * the files of each multipart request and answers with the JSON a run gives it with upload().
 */
public class ApiServer {
	/** One logged request: the API method and its parameters. */
	public static class Request {
		public final String method;
		public final Map<String, String> params;
		Request(String method, Map<String, String> params) {
			this.method = method;
			this.params = params;
		}
	}

	/** One file received at /upload: its form field, file name, content type and bytes. */
	public static class Upload {
		public final String field, filename, type;
		public final byte[] data;
		Upload(String field, String filename, String type, byte[] data) {
			this.field = field;
			this.filename = filename;
			this.type = type;
			this.data = data;
		}
	}

	private static class Answer {
		String method, param, contains;
		String body;
	}

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<Answer> answers = new ArrayList<Answer>();
	private final List<Request> log = new ArrayList<Request>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	private final List<String> updates = new ArrayList<String>();
	private int ts = 1;
	private final List<Upload> uploads = new ArrayList<Upload>();
	private String uploadAnswer;

	public ApiServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/method/", this::method);
		http.createContext("/files/", this::file);
		http.createContext("/token", this::token);
		http.createContext("/poll", this::poll);
		http.createContext("/upload", this::upload);
		http.setExecutor(executor);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** Answers method with {"response": json}. */
	public ApiServer answer(String method, String json) {
		return answer(method, null, null, json);
	}

	/** Answers method with {"response": json} when parameter param contains the text. */
	public synchronized ApiServer answer(String method, String param, String contains, String json) {
		Answer a = new Answer();
		a.method = method;
		a.param = param;
		a.contains = contains;
		a.body = "{\"response\":" + json + "}";
		answers.add(0, a);
		return this;
	}

	/** Answers method with the API's error shape. */
	public synchronized ApiServer error(String method, int code, String msg) {
		Answer a = new Answer();
		a.method = method;
		a.body = errorBody(code, msg);
		answers.add(0, a);
		return this;
	}

	/**
	 * Loads sample data: {"accounts": [{"login", "password", "uid"}], "files": {"name": "path"},
	 * "methods": {"method": response}}, where a key "method:text" answers only requests whose
	 * "code" contains the text (for execute scripts), and "{files}" in a response stands for
	 * this server's file address. Paths are relative to the data file.
	 */
	public ApiServer load(Path json) throws Exception {
		JSONObject data = new JSONObject(Files.readString(json));
		JSONArray acc = data.optJSONArray("accounts");
		for (int i = 0; acc != null && i < acc.length(); i++) {
			JSONObject a = acc.getJSONObject(i);
			account(a.getString("login"), a.getString("password"), a.getInt("uid"));
		}
		JSONObject f = data.optJSONObject("files");
		for (Iterator<String> keys = f == null ? null : f.keys(); keys != null && keys.hasNext();) {
			String name = keys.next();
			file(name, Files.readAllBytes(json.resolveSibling(f.getString(name))));
		}
		JSONObject methods = data.getJSONObject("methods");
		for (Iterator<String> keys = methods.keys(); keys.hasNext();) {
			String key = keys.next();
			String value = methods.get(key).toString().replace("{files}", url() + "files/");
			int colon = key.indexOf(':');
			if (colon > 0) {
				answer(key.substring(0, colon), "code", key.substring(colon + 1), value);
			} else {
				answer(key, value);
			}
		}
		return this;
	}

	/** Adds an account that /token signs in. */
	public synchronized ApiServer account(String login, String password, int uid) {
		accounts.put(login, new String[]{password, Integer.toString(uid)});
		return this;
	}

	/** Queues an update (a JSON array) for the long-poll channel. */
	public synchronized ApiServer update(String json) {
		updates.add(json);
		notifyAll();
		return this;
	}

	/** Serves data at url()+"files/"+name; returns that address. */
	public synchronized String file(String name, byte[] data) {
		files.put(name, data);
		return url() + "files/" + name;
	}

	/** Answers each upload with json (null: HTTP 500); returns the upload address. */
	public synchronized String upload(String json) {
		uploadAnswer = json;
		return url() + "upload";
	}

	/** The files received at /upload, in order. */
	public synchronized List<Upload> uploads() {
		return new ArrayList<Upload>(uploads);
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(log);
	}

	/** The last request of the method, or null. */
	public synchronized Request last(String method) {
		for (int i = log.size() - 1; i >= 0; i--) {
			if (log.get(i).method.equals(method)) {
				return log.get(i);
			}
		}
		return null;
	}

	public synchronized int count(String method) {
		int n = 0;
		for (Request r : log) {
			if (r.method.equals(method)) {
				n++;
			}
		}
		return n;
	}

	private void method(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring("/method/".length());
		Map<String, String> params = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			params.putAll(parseForm(query));
		}
		String body;
		synchronized (this) {
			log.add(new Request(method, params));
			body = null;
			if (method.equals("messages.getLongPollServer")) {
				body = "{\"response\":{\"server\":\"127.0.0.1:" + http.getAddress().getPort() + "/poll\",\"key\":\"k\",\"ts\":" + ts + "}}";
			}
			for (Answer a : answers) {
				if (body != null) {
					break;
				}
				if (a.method.equals(method) && (a.param == null || String.valueOf(params.get(a.param)).contains(a.contains))) {
					body = a.body;
					break;
				}
			}
		}
		if (body == null) {
			body = errorBody(3, "Unknown method passed: " + method);
		}
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Ignores grant_type, which OAuth requires, and any client credentials, and compares only
	 * username and password. Every sign-in gets a new random token, and no other endpoint checks
	 * it.
	 */
	private void token(HttpExchange ex) throws IOException {
		Map<String, String> params = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		String[] account;
		synchronized (this) {
			log.add(new Request("token", params));
			account = accounts.get(params.get("username"));
		}
		if (account == null || !account[0].equals(params.get("password"))) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_client\",\"error_description\":\"Username or password is incorrect\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String body = "{\"access_token\":\"" + UUID.randomUUID() + "\",\"user_id\":" + account[1] + "}";
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Ignores the key and the client's ts: whichever request runs first takes every queued update
	 * and clears the queue, whatever ts it sent.
	 */
	private void poll(HttpExchange ex) throws IOException {
		Map<String, String> params = parseForm(String.valueOf(ex.getRequestURI().getRawQuery()));
		String body;
		synchronized (this) {
			long end = System.currentTimeMillis() + 1000L * Integer.parseInt(params.getOrDefault("wait", "0"));
			try {
				while (updates.isEmpty() && System.currentTimeMillis() < end) {
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (InterruptedException x) {
			}
			body = "{\"ts\":" + (++ts) + ",\"updates\":[" + String.join(",", updates) + "]}";
			updates.clear();
		}
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Keeps the parts but always answers with the one JSON set by upload(), whatever was sent;
	 * while none is set, every upload gets HTTP 500.
	 */
	private void upload(HttpExchange ex) throws IOException {
		String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + ctype.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
		// ISO-8859-1 keeps each byte as one char, so the parts' bytes come back unchanged
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		String answer;
		synchronized (this) {
			for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0) {
					continue;
				}
				String head = part.substring(0, end), data = part.substring(end + 4);
				data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
				uploads.add(new Upload(head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1"), head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"),
						head.replaceAll("(?si).*content-type: *([^\r\n]*).*", "$1"), data.getBytes(StandardCharsets.ISO_8859_1)));
			}
			log.add(new Request("upload", new LinkedHashMap<String, String>()));
			answer = uploadAnswer;
		}
		if (answer == null) {
			send(ex, 500, "text/plain", "no upload answer".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void file(HttpExchange ex) throws IOException {
		byte[] data;
		synchronized (this) {
			data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		}
		if (data == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			int from = Integer.parseInt(r[0]);
			int to = r[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1]), data.length - 1);
			byte[] part = java.util.Arrays.copyOfRange(data, from, to + 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(ex, 206, "application/octet-stream", part);
		} else {
			send(ex, 200, "application/octet-stream", data);
		}
	}

	static String errorBody(int code, String msg) {
		return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + JSONObject.quote(msg) + "}}";
	}

	static Map<String, String> parseForm(String form) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return out;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
