/*
 * Stand-in for the agency's server, which can't be had here: a small JDK-only program that keeps
 * agents, jobs, reports and photos (seeded from data.txt beside it) and answers
 * /secure/api/index.php?action=... as the PoloLink app calls it, from that state and the request.
 * Photos are served back at /photos/NAME. It listens on 127.0.0.1:80 (http) and :443 (https).
 *
 * Usage: java Server.java DATA_FILE KEYSTORE.p12 KEYSTORE_PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

	static final String PHOTO_URL = "http://fieldagent.example/photos/";

	static class Agent {
		String id, email, password, passcode, deviceId;
	}

	static class Job {
		String id, agentId, amActive;
		boolean closed;
		String[] fields;
	}

	static class Report {
		String id, jobId, agentId, date, comment, agentInstructions;
		List<String> photos = new ArrayList<>();
	}

	static final String[] JOB_FIELDS = { "jobMatter", "jobType", "jobState", "jobClient", "jobServed", "jobStatus",
			"jobReceived", "jobUpdated", "jobLastDate", "jobReminderDate", "jobInstruction", "jobNotes",
			"jobsSendCCemails", "agentInstructions" };

	static final Map<String, Agent> agents = new LinkedHashMap<>();
	static final Map<String, Job> jobs = new LinkedHashMap<>();
	static final Map<String, Report> reports = new LinkedHashMap<>();
	static final Map<String, byte[]> photos = new LinkedHashMap<>();
	static long lastReportId;

	public static void main(String[] args) throws Exception {
		Path data = Path.of(args[0]);
		load(data);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, args[2].toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : List.of(http, https)) {
			server.createContext("/", Server::handle);
			server.start();
		}
		System.out.println("stand-in: serving " + jobs.size() + " jobs of " + agents.size() + " agents");
	}

	/** Lines "agent|id|email|password|passcode", "job|id|agentId|amActive|open or closed|14 fields"
	 *  and "report|id|jobId|agentId|date|comment|agentInstructions|photo files beside the data". */
	static void load(Path data) throws Exception {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if (f[0].equals("agent")) {
				Agent agent = new Agent();
				agent.id = f[1];
				agent.email = f[2];
				agent.password = f[3];
				agent.passcode = f[4];
				agents.put(agent.id, agent);
			} else if (f[0].equals("job")) {
				Job job = new Job();
				job.id = f[1];
				job.agentId = f[2];
				job.amActive = f[3];
				job.closed = f[4].equals("closed");
				job.fields = java.util.Arrays.copyOfRange(f, 5, 5 + JOB_FIELDS.length);
				jobs.put(job.id, job);
			} else if (f[0].equals("report")) {
				Report report = new Report();
				report.id = f[1];
				report.jobId = f[2];
				report.agentId = f[3];
				report.date = f[4];
				report.comment = f[5];
				report.agentInstructions = f[6];
				for (String photo : f[7].split(",")) {
					if (!photo.isEmpty()) {
						photos.put(photo, Files.readAllBytes(data.resolveSibling(photo)));
						report.photos.add(photo);
					}
				}
				reports.put(report.id, report);
				lastReportId = Math.max(lastReportId, Long.parseLong(report.id));
			}
		}
	}

	static void handle(HttpExchange exchange) {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/photos/")) {
				byte[] photo;
				synchronized (Server.class) {
					photo = photos.get(path.substring("/photos/".length()));
				}
				send(exchange, photo == null ? 404 : 200, "image/png", photo == null ? new byte[0] : photo);
				return;
			}
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			List<String[]> files = new ArrayList<>();
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
			} else {
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
			String reply;
			synchronized (Server.class) {
				reply = json(answer(params.getOrDefault("action", ""), params, files));
			}
			System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply);
			send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Object answer(String action, Map<String, String> p, List<String[]> files) {
		Agent agent = agents.get(p.getOrDefault("agentId", p.getOrDefault("agentID", "")));
		Job job = jobs.get(p.getOrDefault("jobId", ""));
		switch (action) {
		case "login":
			for (Agent a : agents.values()) {
				if (a.email.equalsIgnoreCase(p.getOrDefault("username", "")) && a.password.equals(p.get("password"))) {
					return List.of(Map.of("status", 1, "agentID", a.id, "agentPasscode", a.passcode));
				}
			}
			return status(0);
		case "passRecovery":
			for (Agent a : agents.values()) {
				if (a.email.equalsIgnoreCase(p.getOrDefault("agentEmail", ""))) {
					return status(1);
				}
			}
			return status(0);
		case "getJobs":
		case "getClosedJobs":
			List<Object> list = new ArrayList<>();
			for (Job j : jobs.values()) {
				if (agent != null && j.agentId.equals(agent.id) && j.closed == action.equals("getClosedJobs")) {
					list.add(j.closed ? Map.of("jobID", j.id) : job(j));
				}
			}
			return list;
		case "insertReport":
			if (job == null || agent == null) {
				return status(0);
			}
			Report report = new Report();
			report.id = String.valueOf(++lastReportId);
			report.jobId = job.id;
			report.agentId = agent.id;
			report.date = LocalDate.now().toString();
			report.comment = p.getOrDefault("comment", "");
			report.agentInstructions = p.getOrDefault("agentInstructions", "");
			for (String[] file : files) {
				String name = report.id + "_" + (report.photos.size() + 1) + "_" + file[0].replaceAll("[^\\w.]", "_");
				photos.put(name, file[1].getBytes(StandardCharsets.ISO_8859_1));
				report.photos.add(name);
			}
			reports.put(report.id, report);
			if (job.amActive.equals("1")) {
				job.amActive = "2";
			}
			return List.of(Map.of("status", 1, "reportId", Long.parseLong(report.id), "jobId", Long.parseLong(job.id),
					"localReportId", p.getOrDefault("localReportId", "")));
		case "updateDevice":
			if (agent == null) {
				return status(0);
			}
			agent.deviceId = p.get("deviceID");
			return status(1);
		case "changePasscode":
			String passcode = p.getOrDefault("passcode", "");
			if (agent == null || passcode.length() != 4) {
				return status(0);
			}
			agent.passcode = passcode;
			return List.of(Map.of("status", 1, "newPasscode", passcode));
		case "getReports":
			List<Object> found = new ArrayList<>();
			for (Report r : reports.values()) {
				if (job != null && r.jobId.equals(job.id)) {
					found.add(Map.of("agentID", r.agentId, "descriptionID", r.id, "descriptionDate", r.date));
				}
			}
			return found;
		case "getReport":
			Report r = reports.get(p.getOrDefault("reportId", ""));
			if (r == null) {
				return List.of();
			}
			List<String> urls = new ArrayList<>();
			for (String photo : r.photos) {
				urls.add(PHOTO_URL + photo);
			}
			return List.of(Map.of("descriptionData", r.comment, "agentID", r.agentId, "agentInstructions",
					r.agentInstructions, "descriptionDate", r.date, "descriptionID", r.id, "images", urls));
		default:
			return status(0);
		}
	}

	static Map<String, Object> job(Job j) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("jobID", Long.parseLong(j.id));
		fields.put("amActive", Integer.parseInt(j.amActive));
		for (int i = 0; i < JOB_FIELDS.length; i++) {
			fields.put(JOB_FIELDS[i], j.fields[i]);
		}
		return fields;
	}

	static List<Object> status(int status) {
		return List.of(Map.of("status", status));
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> params = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** Text parts go to params; file parts to files as {file name, bytes as ISO-8859-1 text}. */
	static void multipart(byte[] body, String boundary, Map<String, String> params, List<String[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, part.length() - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				files.add(new String[] { fileName, content });
			} else if (name != null) {
				params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	static String attribute(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return out.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				out.append(out.length() > 1 ? "," : "").append(json(item));
			}
			return out.append(']').toString();
		}
		if (value instanceof Number) {
			return value.toString();
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}
