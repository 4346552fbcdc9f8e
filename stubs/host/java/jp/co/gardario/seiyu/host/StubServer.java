/*
 * Stand-in for the servers the app reads: the operator's server, Twitter's v1 API, the blogs and
 * the images. It is a small HTTP proxy on this machine, reached through the JVM's
 * http.proxyHost/http.proxyPort, that answers "GET http://host/path?query" with the file
 * ROOT/host/path?query (path "/" is index.html), or 404 when there is none. ROOT is stubs/data, or
 * the folder that the system property seiyu.stub.root names at the time of the request. A POST is
 * answered the same way and its body recorded, one line each, in target/stub-posts.txt. The system
 * property seiyu.stub.delay, when set, holds each answer back that many milliseconds, as a slow
 * network does.
 */
package jp.co.gardario.seiyu.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

	public static final File POSTS = new File("target/stub-posts.txt");

	/** Starts the server once per JVM and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws IOException {
		if (System.getProperty("http.proxyPort") != null) {
			return;
		}
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			int length = 0;
			for (String h; !(h = readLine(in)).isEmpty();) {
				if (h.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(h.substring(15).trim());
				}
			}
			URI uri = new URI(request[1]);
			String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() || uri.getRawPath().equals("/")
					? "/index.html" : uri.getRawPath();
			if (uri.getRawQuery() != null) {
				path += "?" + uri.getRawQuery();
			}
			if (request[0].equals("POST")) {
				String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
				synchronized (StubServer.class) {
					POSTS.getParentFile().mkdirs();
					try (FileOutputStream out = new FileOutputStream(POSTS, true)) {
						out.write((uri.getHost() + uri.getRawPath() + " " + body + "\n").getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			Thread.sleep(Long.getLong("seiyu.stub.delay", 0));
			File file = new File(System.getProperty("seiyu.stub.root", "stubs/data"), uri.getHost() + path);
			OutputStream out = socket.getOutputStream();
			if (!file.isFile()) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String name = file.getName();
			String type = name.endsWith(".png") ? "image/png" : name.contains(".xml") || name.endsWith(".rdf") ? "text/xml; charset=UTF-8"
					: name.endsWith(".html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(data);
		} catch (Exception e) {
			// the client sees the connection closed
		}
	}
}
