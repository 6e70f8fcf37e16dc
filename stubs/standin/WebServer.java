package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app's tracks need and that can't be had here: the web host of the
 * remote tracks, the podcast feed host and the SHOUTcast v1 stream server. It listens on this
 * machine only (127.0.0.1) and serves the files of its folder by path, a live audio stream at
 * {@code /stream} (the folder's {@code stream.wav} looped in real time) and that stream's
 * SHOUTcast v1 status line at {@code /7.html}.
 */
public class WebServer {
	private static final String STREAM_FILE = "stream.wav";
	/**
	 * Listener limit of the stream; further connections are refused with 503.
	 */
	private static final int MAX_LISTENERS = 32;

	private final File root;
	private final int port;

	/**
	 * Stream file's WAV header (sizes set to their maximum, as the stream never ends) and data.
	 */
	private byte[] streamHeader;
	private byte[] streamData;
	private int byteRate;
	private String title;

	private int listeners;
	private int peakListeners;
	private final Set<String> uniqueClients = new HashSet<>();

	public WebServer(File root, int port) {
		this.root = root;
		this.port = port;
	}

	public void start() throws IOException {
		readStreamFile();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// One thread per exchange, as a stream holds its thread while the listener stays.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	private void readStreamFile() throws IOException {
		final byte[] wav = Files.readAllBytes(new File(root, STREAM_FILE).toPath());
		final ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		int pos = 12;
		while (streamData == null) {
			final String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
			final int size = buffer.getInt(pos + 4);
			if (id.equals("fmt ")) {
				byteRate = buffer.getInt(pos + 16);
			} else if (id.equals("data")) {
				streamHeader = Arrays.copyOf(wav, pos + 8);
				streamData = Arrays.copyOfRange(wav, pos + 8, pos + 8 + size);
			}
			pos += 8 + size + (size & 1);
		}
		ByteBuffer.wrap(streamHeader).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(4, -1).putInt(streamHeader.length - 4, -1);
		title = STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
	}

	private void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
			} else {
				serveFile(exchange, path);
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		final File file = new File(root, path);
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		final String name = file.getName();
		final String type = name.endsWith(".wav") ? "audio/wav"
				: name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
		final byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/**
	 * Sends the stream file's header once, then its data over and over at its byte rate, until
	 * the client goes away. The connection counts as a listener meanwhile.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		if (!connect(exchange.getRemoteAddress().getAddress().getHostAddress())) {
			send(exchange, 503, "text/plain", "Server full");
			return;
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			final OutputStream out = exchange.getResponseBody();
			out.write(streamHeader);
			// Small slices, so a client that went away is noticed (by a failed write) quickly.
			final int chunk = byteRate / 50;
			final long startMillis = System.currentTimeMillis();
			long sent = 0;
			while (true) {
				final int pos = (int) (sent % streamData.length);
				final int length = Math.min(chunk, streamData.length - pos);
				out.write(streamData, pos, length);
				out.flush();
				sent += length;
				// Sleeps until the bytes sent so far are due at the byte rate.
				Thread.sleep(Math.max(0, startMillis + sent * 1000 / byteRate - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			// The listener's thread was stopped.
		} finally {
			disconnect();
		}
	}

	private synchronized boolean connect(String address) {
		if (listeners >= MAX_LISTENERS) {
			return false;
		}
		listeners++;
		peakListeners = Math.max(peakListeners, listeners);
		uniqueClients.add(address);
		return true;
	}

	private synchronized void disconnect() {
		listeners--;
	}

	/**
	 * SHOUTcast v1 status: current, status (1: source up), peak, max, unique, bitrate, song title.
	 */
	private synchronized String statusLine() {
		return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueClients.size()
				+ "," + bitrate() + "," + title;
	}

	private int bitrate() {
		return byteRate * 8 / 1000;
	}

	private static void send(HttpExchange exchange, int code, String type, String text)
			throws IOException {
		final byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}
}
