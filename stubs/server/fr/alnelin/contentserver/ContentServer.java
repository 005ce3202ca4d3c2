/*
 * Stand-in for the shop's content server: serves the sample content of stubs/content over HTTP on
 * this machine (port 8765, the port of R.string.link_config and of the sample config's links),
 * keeps the push registrations as the app's push server, and records every request. Started by
 * the tests and by the README's run command; `main` runs it alone.
 */
package fr.alnelin.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {

	public static final int PORT = 8765;

	private static ContentServer shared;
	private static FileLock machineLock;

	private final HttpServer server;
	private final File root;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> overrides = Collections.synchronizedMap(new HashMap<String, byte[]>());
	private final Map<String, String> registrations = Collections.synchronizedMap(new HashMap<String, String>());
	private volatile boolean down;

	public ContentServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * The one server of this JVM, on PORT, serving stubs/content. A lock file keeps two JVMs of
	 * this machine from serving at once: the second waits until the first has ended.
	 */
	public static synchronized ContentServer startShared() throws IOException {
		if (machineLock == null) {
			machineLock = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "alnelin-content-server.lock"), "rw").getChannel().lock();
		}
		// a server that holds the port without the lock (one started by hand) is waited for too
		for (int wait = 0; shared == null; wait++) {
			try {
				shared = new ContentServer(new File(System.getProperty("content.root", "stubs/content")), PORT);
			} catch (BindException e) {
				if (wait == 600) {
					throw e;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException interrupted) {
					throw new IOException(interrupted);
				}
			}
		}
		return shared;
	}

	/** Every request so far, as "METHOD /path?query body". */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** The push registrations kept: registration id to app version. */
	public Map<String, String> registrations() {
		synchronized (registrations) {
			return new HashMap<String, String>(registrations);
		}
	}

	/** Serves body at path instead of the file, until reset(). */
	public void put(String path, String body) {
		overrides.put(path, body.getBytes(StandardCharsets.UTF_8));
	}

	/** While down, every request gets 503. */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** Back to the files alone, up, with no request recorded; the push registrations stay. */
	public void reset() {
		overrides.clear();
		requests.clear();
		down = false;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));

		int status = 200;
		byte[] answer;
		File file = new File(root, path);
		if (down) {
			status = 503;
			answer = new byte[0];
		} else if (overrides.containsKey(path)) {
			answer = overrides.get(path);
		} else if (path.startsWith("/push/")) {
			status = push(path.substring("/push/".length()), body) ? 200 : 404;
			answer = status == 200 ? "OK".getBytes(StandardCharsets.UTF_8) : new byte[0];
		} else if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			answer = Files.readAllBytes(file.toPath());
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type != null) {
				exchange.getResponseHeaders().add("Content-Type", type);
			}
		} else {
			status = 404;
			answer = new byte[0];
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/**
	 * The push server's actions, on a form of regId and version: register keeps the id with its
	 * version, update changes the version of a known id, unregister drops a known id.
	 */
	private boolean push(String action, String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		String regId = form.get("regId");
		switch (action) {
		case "register":
			registrations.put(regId, form.get("version"));
			return true;
		case "update":
			return registrations.replace(regId, form.get("version")) != null;
		case "unregister":
			return registrations.remove(regId) != null;
		default:
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		startShared();
		System.out.println("content server on http://localhost:" + PORT + "/");
		Thread.currentThread().join();
	}
}
