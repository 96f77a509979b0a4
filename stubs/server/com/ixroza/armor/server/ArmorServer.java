/*
 * Replacement for the agent's server, which can't be had here: a small HTTP server that answers the
 * app's /app/api/<name>.php requests from what the app sent it before, kept in memory, and from the
 * agents' accounts in a data file (stubs/agents.txt). "1" means done and "0" refused. It prints
 * one line per request. Start it alone with: java ... com.ixroza.armor.server.ArmorServer <port> <accounts file>
 */
package com.ixroza.armor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;

public class ArmorServer {

	/** An armor session as the app opened it, and what it sent about it afterwards. */
	public static class Session {
		public final String id;
		public final String agentId;
		public final Map<String, String> opened;
		public boolean ended;
		public String duressFlag;
		public String note;
		private final Map<String, List<Map<String, String>>> calls = new HashMap<>();
		private final Map<String, List<byte[]>> files = new HashMap<>();

		Session(Map<String, String> opened) {
			this.id = opened.get("sessionid");
			this.agentId = opened.get("agentid");
			this.opened = opened;
		}

		/** The parameters of each request to the endpoint (e.g. "agentok") for this session. */
		public synchronized List<Map<String, String>> calls(String endpoint) {
			return new ArrayList<>(calls.getOrDefault(endpoint, new ArrayList<>()));
		}

		/** The files uploaded to the endpoint ("voicedata" or "imagedata") for this session. */
		public synchronized List<byte[]> files(String endpoint) {
			return new ArrayList<>(files.getOrDefault(endpoint, new ArrayList<>()));
		}
	}

	private final Map<String, String[]> agents = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> activeSessions = new HashMap<>();
	private final Map<String, List<String[]>> contacts = new HashMap<>();
	private HttpServer http;

	/** Reads the accounts: one a line, id|name|password|address|email|phone|fax|city|state|country|zip. */
	public ArmorServer(String accountsFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				String[] a = line.split("\\|", -1);
				agents.put(a[0], a);
			}
		}
	}

	/** Listens on 127.0.0.1 at the port (0 for a free one) and gives the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/app/api/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized Session session(String id) {
		return sessions.get(id);
	}

	public synchronized String activeSession(String agentId) {
		return activeSessions.get(agentId);
	}

	/** The agent's contacts as {name, email, phone}. */
	public synchronized List<String[]> contacts(String agentId) {
		return new ArrayList<>(contacts.getOrDefault(agentId, new ArrayList<>()));
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/app/api/".length()).replace(".php", "");
		Map<String, String> params = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		decode(ex.getRequestURI().getRawQuery(), params);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			readMultipart(ex, type, params, files);
		} else {
			decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		String answer;
		synchronized (this) {
			answer = answer(name, params, files);
		}
		System.out.println("[server] " + name + ".php " + params
				+ (files.isEmpty() ? "" : " file of " + files.values().iterator().next().length + " bytes")
				+ " -> " + (answer == null ? "404" : answer));
		byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String name, Map<String, String> p, Map<String, byte[]> files) {
		String agentId = p.get("agentid");
		Session session = sessions.get(p.get("sessionid"));
		switch (name) {
		case "display_agentdetail":
			for (String[] a : agents.values()) {
				if (a[1].equals(p.get("agentname")) && a[2].equals(p.get("agentpassword")))
					return agentXml(a);
			}
			return "0";
		case "agentdetailsave":
			if (!agents.containsKey(agentId) || p.get("sessionid") == null)
				return "0";
			Session opened = new Session(p);
			sessions.put(opened.id, opened);
			activeSessions.put(agentId, opened.id);
			return "1";
		case "agentok":
			if (session == null || !session.id.equals(activeSessions.get(agentId)))
				return "0";
			return record(session, name, p);
		case "agentdeactive":
			Session active = sessions.get(activeSessions.remove(agentId));
			if (active == null)
				return "0";
			active.ended = true;
			active.duressFlag = p.get("isdresscode");
			return "1";
		case "agentnotes":
			if (session == null)
				return "0";
			session.note = p.get("notes");
			return "1";
		case "displaydocument":
			return session == null || session.note == null ? "0" : session.note;
		case "agentcontactsave":
			String[] parts = p.getOrDefault("agentcontactdata", "").split("\\$");
			List<String[]> list = new ArrayList<>();
			for (int i = 1; i < parts.length; i++)
				list.add(parts[i].split("\\|", -1));
			contacts.put(parts[0], list);
			return "1";
		case "display_contactdetail":
			List<String[]> saved = contacts.get(agentId);
			if (saved == null || saved.isEmpty())
				return "0";
			StringBuilder xml = new StringBuilder("<response>");
			for (String[] c : saved) {
				xml.append("<contact><name>").append(escape(c[0])).append("</name><email>").append(escape(c[1]))
						.append("</email><phone>").append(escape(c[2])).append("</phone></contact>");
			}
			return xml.append("</response>").toString();
		case "voicedata":
		case "imagedata":
			if (session == null || files.isEmpty())
				return "0";
			synchronized (session) {
				session.files.computeIfAbsent(name, k -> new ArrayList<>()).addAll(files.values());
			}
			return "1";
		case "agentsafe":
		case "agentdoubletap":
		case "agentlocation":
			return session == null ? "0" : record(session, name, p);
		default:
			return null;
		}
	}

	private static String record(Session session, String name, Map<String, String> p) {
		synchronized (session) {
			session.calls.computeIfAbsent(name, k -> new ArrayList<>()).add(p);
		}
		return "1";
	}

	private static String agentXml(String[] a) {
		String[] tags = { "agentid", "agentname", null, "agentaddress", "agentemail", "agentphone", "agentfax",
				"agentcity", "agentstate", "agentcountry", "agentzip" };
		StringBuilder xml = new StringBuilder("<response>");
		for (int i = 0; i < tags.length; i++) {
			if (tags[i] != null)
				xml.append('<').append(tags[i]).append('>').append(escape(a[i])).append("</").append(tags[i]).append('>');
		}
		return xml.append("</response>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void decode(String query, Map<String, String> params) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void readMultipart(final HttpExchange ex, final String type, Map<String, String> params,
			Map<String, byte[]> files) throws IOException {
		RequestContext request = new RequestContext() {
			@Override
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			@Override
			public String getContentType() {
				return type;
			}

			@Override
			@Deprecated
			public int getContentLength() {
				return -1;
			}

			@Override
			public InputStream getInputStream() {
				return ex.getRequestBody();
			}
		};
		try {
			FileItemIterator items = new FileUpload().getItemIterator(request);
			while (items.hasNext()) {
				FileItemStream item = items.next();
				byte[] data = item.openStream().readAllBytes();
				if (item.isFormField())
					params.put(item.getFieldName(), new String(data, StandardCharsets.UTF_8));
				else
					files.put(item.getFieldName(), data);
			}
		} catch (FileUploadException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		ArmorServer server = new ArmorServer(args.length > 1 ? args[1] : "stubs/agents.txt");
		int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("[server] listening on http://127.0.0.1:" + port + "/app/api/");
	}
}
