/*
 * A stand-in for the reader server, which cannot be had. It listens on ports 80 and 8080 and
 * answers from a data folder (stubs/data by default):
 * - http://HOST/PATH is the file DATA/HOST/PATH;
 * - http://HOST/PATH/DATE.zip is built from the issue folder DATA/HOST/PATH/DATE, which holds
 *   the cover and the pages under h/; the zip holds them under DATE/, without h/data.json;
 * - a "Range: bytes=N-" request gets the rest of the file from byte N (206);
 * - .../servlet/Search?key=K lists the magazines and papers of magazine_all.json and
 *   newspaper_all.json whose names contain K;
 * - .../regisiter, .../log and .../quit are accepted with an empty answer.
 * It prints each request as one line "path?query" and keeps it for requests().
 */
package readerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReaderServer {
	private static final Pattern CELL = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern NAME = Pattern.compile("\"name\":\"([^\"]*)\"");

	private final File data;
	private final List<String> requests = new ArrayList<String>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private ReaderServer(File data) {
		this.data = data;
	}

	/** Listens on address, or on all addresses when it is null. */
	public static ReaderServer start(File dataDir, InetAddress address) throws IOException {
		ReaderServer server = new ReaderServer(dataDir);
		for (int port : new int[] { 80, 8080 }) {
			HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 0);
			http.createContext("/", server::handle);
			http.setExecutor(server.executor);
			http.start();
			server.servers.add(http);
		}
		return server;
	}

	public void stop() {
		for (HttpServer http : servers) {
			http.stop(0);
		}
		executor.shutdown();
	}

	/** The requests received so far, each as "path?query" (the query decoded). */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public static void main(String[] args) throws IOException {
		File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
		start(dataDir, null);
		System.out.println("reader server on ports 80 and 8080, data " + dataDir);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String line = query == null ? path : path + "?" + query;
		System.out.println(line);
		synchronized (this) {
			requests.add(line);
		}
		try {
			if (path.endsWith("/regisiter") || path.endsWith("/log") || path.endsWith("/quit")) {
				exchange.sendResponseHeaders(200, -1);
			} else if (path.endsWith("/servlet/Search")) {
				String key = "";
				for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
					if (param.startsWith("key=")) {
						key = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
					}
				}
				File json = new File(data, "wireless.reader.example/json");
				String body = "\"root\":{\"magazineData\":[" + cells(new File(json, "magazine_all.json"), key)
						+ "],\"paperData\":[" + cells(new File(json, "newspaper_all.json"), key) + "]}";
				send(exchange, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
			} else {
				String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
				File file = new File(new File(data, host), path);
				File issue = new File(file.getPath().replaceFirst("\\.zip$", ""));
				if (file.isFile()) {
					send(exchange, Files.readAllBytes(file.toPath()), URLConnection.guessContentTypeFromName(path));
				} else if (path.endsWith(".zip") && new File(issue, "h").isDirectory()) {
					send(exchange, zip(issue), "application/zip");
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			}
		} finally {
			exchange.close();
		}
	}

	/** The publication cells of a catalogue file whose names contain key, comma-separated. */
	private static String cells(File catalogue, String key) throws IOException {
		StringBuilder found = new StringBuilder();
		Matcher cell = CELL.matcher(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
		while (cell.find()) {
			Matcher name = NAME.matcher(cell.group());
			if (name.find() && name.group(1).contains(key)) {
				found.append(found.length() == 0 ? "" : ",").append(cell.group());
			}
		}
		return found.toString();
	}

	/** The issue folder as a zip, its entries under the folder's name. */
	private static byte[] zip(File issue) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			add(zip, issue, issue.getName() + "/");
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, File folder, String name) throws IOException {
		// Fixed entry times keep the zip the same from request to request, so a resumed download
		// fits the bytes already fetched.
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(folder.lastModified());
		zip.putNextEntry(entry);
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				add(zip, file, name + file.getName() + "/");
			} else if (!file.getName().equals("data.json")) {
				entry = new ZipEntry(name + file.getName());
				entry.setTime(file.lastModified());
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
	}

	/** Sends body, or with "Range: bytes=N-" its rest from byte N. */
	private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		int start = 0;
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			start = Integer.parseInt(range.substring(6, range.indexOf('-')));
			status = 206;
			if (start >= body.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (body.length - 1) + "/" + body.length);
		}
		exchange.sendResponseHeaders(status, body.length - start == 0 ? -1 : body.length - start);
		exchange.getResponseBody().write(body, start, body.length - start);
	}
}
