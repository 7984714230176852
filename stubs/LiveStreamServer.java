package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast live stream server, on loopback only. "/" is an endless MP3 stream of
 * silence with the icy-name, icy-description, icy-genre and icy-br headers; "/7.html" is the
 * status page "current,status,peak,max,unique,bitrate,song" worked out from the listeners
 * connected now, their peak and their unique addresses, and from the settings.
 *
 *   java stubs/LiveStreamServer.java 8000 name=Radio description=Football max=32 bitrate=128 song="A - B"
 *
 * Settings (key=value, all optional): name, description, genre, max, bitrate (an MPEG-1 layer III
 * rate in kbps), song.
 */
public class LiveStreamServer {
	private static final int[] BITRATES = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };

	private final Map<String, String> settings = new HashMap<>();
	private final Set<String> addresses = ConcurrentHashMap.newKeySet();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private int listeners;
	private int peak;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		LiveStreamServer live = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Live stream at http://127.0.0.1:" + live.port() + "/, status at /7.html");
	}

	/**
	 * Starts serving on the loopback port (0 for any free one) with the given key=value settings.
	 */
	public static LiveStreamServer start(int port, String... settings) throws IOException {
		LiveStreamServer live = new LiveStreamServer();
		live.settings.put("name", "Live stream");
		live.settings.put("description", "");
		live.settings.put("genre", "");
		live.settings.put("max", "32");
		live.settings.put("bitrate", "128");
		live.settings.put("song", "");
		for (String setting : settings) {
			live.settings.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		live.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		live.server.createContext("/", live::stream);
		live.server.createContext("/7.html", live::status);
		live.server.setExecutor(live.executor);
		live.server.start();
		return live;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private synchronized String statusLine() {
		return listeners + ",1," + peak + "," + settings.get("max") + "," + addresses.size() + ","
				+ settings.get("bitrate") + "," + settings.get("song");
	}

	private void status(HttpExchange exchange) throws IOException {
		byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * The listener is counted before the headers go out and until a write fails.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			peak = Math.max(peak, ++listeners);
			addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		int bitrate = Integer.parseInt(settings.get("bitrate"));
		// A silent MPEG-1 layer III frame at 44.1 kHz: its header, then zero side info and data.
		byte[] frame = new byte[144000 * bitrate / 44100];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) (Arrays.binarySearch(BITRATES, bitrate) << 4);
		frame[3] = (byte) 0xC0;
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		for (String name : new String[] { "name", "description", "genre" }) {
			exchange.getResponseHeaders().set("icy-" + name, settings.get(name));
		}
		exchange.getResponseHeaders().set("icy-br", settings.get("bitrate"));
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			while (true) {
				out.write(frame);
				out.flush();
				Thread.sleep(26);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left.
		} finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}
}
