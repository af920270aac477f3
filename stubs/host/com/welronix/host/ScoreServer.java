/*
 * Stand-in for the maker's score server (http://scores.example/highscores/), which is not here.
 * A small HTTP server on 127.0.0.1 that keeps the scores it is sent in memory and answers the
 * three calls com.welronix.highscores.HighScores makes, always with a 200 and a JSON body:
 * getName.php, get.php (the "overall", "weekly" and "daily" lists, best first, top 10) and set.php
 * (checks the SHA-1 key, stores the score and returns its place). setReachable(false) drops every
 * connection unanswered, as an unreachable server would look to the client; failNext(file) answers
 * the next call to that file with the error result, as a server in trouble would.
 */
package com.welronix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreServer {
	// The salt ABPApp passes to HighScores.initialize (ABPApp.HIGH_SCORES_SALT)
	public static final String SALT = "bubblepopper";

	private static final String[] LISTS = { "overall", "weekly", "daily" }; // most important first
	private static final long[] LIST_AGES = { Long.MAX_VALUE, 7 * 24 * 3600, 24 * 3600 }; // in seconds
	private static final int LIST_SIZE = 10;

	private static class Entry {
		String name;
		long score;
		long date;
	}

	private final HttpServer server;
	private final Map<String, String> names = new HashMap<String, String>(); // device id -> name
	private final Map<String, List<Entry>> scores = new HashMap<String, List<Entry>>(); // "app/category/subcategory" -> entries, oldest first
	private final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>(); // "set.php" -> its last decoded query, for takeRequest
	private volatile boolean reachable = true;
	private volatile String failNext;

	public ScoreServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/highscores/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void setReachable(boolean reachable) {
		this.reachable = reachable;
	}

	public void failNext(String file) {
		failNext = file;
	}

	/**
	 * Waits up to timeoutMillis for a request to the given file ("set.php") and takes it: returns
	 * the last one received since the last take, as its decoded query, or null if none came.
	 */
	public synchronized Map<String, String> takeRequest(String file, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!lastRequests.containsKey(file) && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return lastRequests.remove(file);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!reachable) {
			exchange.close();
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String file = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = decodeQuery(exchange.getRequestURI().getRawQuery());
		String reply;
		try {
			synchronized (this) {
				lastRequests.put(file, query);
				notifyAll();
				if (file.equals(failNext)) {
					failNext = null;
					reply = "{\"result\":2}";
				} else if (file.equals("getName.php")) {
					reply = getName(query);
				} else if (file.equals("get.php")) {
					reply = get(query);
				} else if (file.equals("set.php")) {
					reply = set(query);
				} else {
					reply = "{\"result\":2}";
				}
			}
		} catch (RuntimeException | JSONException e) {
			reply = "{\"result\":2}"; // a request it cannot read
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// The client escapes with StringUtil.escapeString, which leaves '+' as it is
	private static Map<String, String> decodeQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private String getName(Map<String, String> query) throws JSONException {
		String name = names.get(query.get("deviceid"));
		if (name == null) {
			return "{\"result\":2}"; // no name registered for this device
		}
		return new JSONObject().put("result", 0).put("name", name).toString();
	}

	private String get(Map<String, String> query) throws JSONException {
		List<Entry> entries = entriesFor(query);
		long now = System.currentTimeMillis() / 1000;
		JSONObject tables = new JSONObject();
		for (int i = 0; i < LISTS.length; i++) {
			tables.put(LISTS[i], toJSON(topList(entries, now, LIST_AGES[i])));
		}
		return new JSONObject().put("tables", tables).toString();
	}

	private String set(Map<String, String> query) throws JSONException {
		Entry entry = new Entry();
		entry.name = query.get("name");
		entry.score = Long.parseLong(query.get("score"));
		entry.date = Long.parseLong(query.get("date"));
		String deviceID = query.get("deviceid");
		if (entry.name == null || deviceID == null) {
			return "{\"result\":2}";
		}
		if (!sha1(query.get("score") + deviceID + query.get("date") + SALT).equals(query.get("key"))) {
			return "{\"result\":3}";
		}
		for (Map.Entry<String, String> owner : names.entrySet()) {
			if (owner.getValue().equals(entry.name) && !owner.getKey().equals(deviceID)) {
				return "{\"result\":1}";
			}
		}
		names.put(deviceID, entry.name);
		List<Entry> entries = entriesFor(query);
		entries.add(entry);

		long now = System.currentTimeMillis() / 1000;
		JSONObject reply = new JSONObject().put("result", 0);
		for (int i = 0; i < LISTS.length; i++) {
			List<Entry> list = topList(entries, now, LIST_AGES[i]);
			int place = list.indexOf(entry);
			if (place >= 0) {
				return reply.put("place", place + 1).put(LISTS[i], toJSON(list)).toString();
			}
		}
		return reply.put("place", 0).toString();
	}

	private List<Entry> entriesFor(Map<String, String> query) {
		String key = query.get("app") + "/" + query.get("category") + "/" + query.get("subcategory");
		List<Entry> entries = scores.get(key);
		if (entries == null) {
			entries = new ArrayList<Entry>();
			scores.put(key, entries);
		}
		return entries;
	}

	// The entries no older than maxAge, best first (an earlier entry stays ahead of an equal one), at most LIST_SIZE
	private static List<Entry> topList(List<Entry> entries, long now, long maxAge) {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (now - e.date <= maxAge) {
				list.add(e);
			}
		}
		list.sort((a, b) -> Long.compare(b.score, a.score));
		return list.size() > LIST_SIZE ? list.subList(0, LIST_SIZE) : list;
	}

	private static JSONArray toJSON(List<Entry> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Entry e : list) {
			array.put(new JSONObject().put("name", e.name).put("score", e.score).put("date", e.date));
		}
		return array;
	}

	private static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
