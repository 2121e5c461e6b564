/*
 * Stand-in for the radio's web API and pages, which can't be had here: api.radio-service.example
 * (interface.php, log.php, zenelike.php, get_content.php), the pages of api.appmaker.example, and
 * the stream, song title and flyer URLs that its data hands out. It serves what a JSON data file
 * holds (stubs/data.json is a sample) over HTTPS on port 443 of this machine; stubs/hosts sends
 * the host names here (-Djdk.net.hosts.file) and the key store that the build makes is trusted
 * (-Djavax.net.ssl.trustStore).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStub {

	/** The data file's content; a change shows in the next answer. */
	public final JsonObject data;
	/** The device logs posted to log.php, in order. */
	public final List<JsonObject> logs = new ArrayList<>();
	/** Requests served, by path and query. */
	public final Map<String, Integer> hits = new HashMap<>();
	/** Like and dislike counts by stream id and title. */
	private final Map<String, int[]> likes = new HashMap<>();
	private final long started = System.currentTimeMillis();
	private final HttpsServer server;

	public static ApiStub start(Path dataFile) throws Exception {
		return new ApiStub(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
	}

	private ApiStub(JsonObject data) throws Exception {
		this.data = data;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "api-stub");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The title that the stream plays now: the next of its titles each song_seconds. */
	public String currentTitle(JsonObject stream) {
		JsonArray titles = stream.getAsJsonArray("titles");
		long song = (System.currentTimeMillis() - started) / 1000 / data.get("song_seconds").getAsLong();
		return titles.get((int) (song % titles.size())).getAsString();
	}

	public synchronized int[] likeCounts(int streamId, String title) {
		return likes.computeIfAbsent(streamId + "\n" + title, k -> new int[2]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath().replaceAll("/+", "/");
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String request = query.isEmpty() ? path : path + "?" + query;
		synchronized (this) {
			hits.merge(request, 1, Integer::sum);
		}
		Object answer = answer(path, request, params, new String(body, StandardCharsets.UTF_8));
		byte[] bytes = answer instanceof byte[] ? (byte[]) answer : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
		String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (encoding != null && encoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(bytes);
			}
			bytes = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object answer(String path, String request, Map<String, String> params, String body) {
		JsonObject missing = new JsonObject();
		missing.addProperty("error", "missing_field");
		switch (path) {
			case "/mixradio/interface.php":
				return sync(params, missing);
			case "/mixradio/log.php":
				if (body.isEmpty()) {
					return missing;
				}
				System.out.println("api stand-in: log.php got " + body);
				synchronized (this) {
					logs.add(JsonParser.parseString(body).getAsJsonObject());
				}
				return "{\"ok\":1}";
			case "/mixradio/zenelike.php":
				return zenelike(params, missing);
			case "/mixradio/get_content.php":
				return params.containsKey("filename") ? file(params.get("filename")) : missing;
			case "/radio/hirfolyam.php":
				return page("hirfolyam");
			case "/radio/info.php":
				return page("info");
			case "/mixradio/zenekeres.php":
				return page("zenekeres");
		}
		for (JsonElement element : data.getAsJsonArray("streams")) {
			JsonObject stream = element.getAsJsonObject();
			if (path.equals(URI.create(stream.get("url").getAsString()).getPath())) {
				return wav();
			}
			URI title = URI.create(stream.get("songtitle").getAsString());
			if (request.startsWith(title.getPath() + "?" + title.getRawQuery())) {
				return currentTitle(stream);
			}
		}
		return file(path.substring(path.lastIndexOf('/') + 1));
	}

	private Object sync(Map<String, String> params, JsonObject missing) {
		String sync = params.getOrDefault("sync", "");
		if (sync.equals("beallitasok") && params.containsKey("mezo")) {
			JsonObject settings = data.getAsJsonObject("settings");
			JsonObject result = new JsonObject();
			for (String field : params.get("mezo").split(",")) {
				if (settings.has(field)) {
					result.add(field, settings.get(field));
				}
			}
			return result;
		}
		if (sync.equals("flyer")) {
			return data.get("flyers");
		}
		if (sync.equals("stream") || sync.equals("musor")) {
			JsonArray result = new JsonArray();
			for (JsonElement element : data.getAsJsonArray("streams")) {
				JsonObject stream = element.getAsJsonObject();
				if (sync.equals("musor")) {
					if (!params.getOrDefault("stream", stream.get("id").getAsString()).equals(stream.get("id").getAsString())) {
						continue;
					}
					result.addAll(stream.getAsJsonArray("musorok"));
				} else {
					stream = stream.deepCopy();
					stream.remove("titles");
					stream.remove("musorok");
					result.add(stream);
				}
			}
			return result;
		}
		return missing;
	}

	private synchronized Object zenelike(Map<String, String> params, JsonObject missing) {
		JsonObject stream = null;
		for (JsonElement element : data.getAsJsonArray("streams")) {
			if (element.getAsJsonObject().get("id").getAsString().equals(params.get("stream_id"))) {
				stream = element.getAsJsonObject();
			}
		}
		if (stream == null) {
			return missing;
		}
		String current = currentTitle(stream);
		int[] counts = likeCounts(stream.get("id").getAsInt(), current);
		String action = params.getOrDefault("action", "");
		int which = action.endsWith("dislike") ? 1 : 0;
		if (action.equals("like") || action.equals("dislike")) {
			counts[which]++;
		} else if ((action.equals("unlike") || action.equals("undislike")) && counts[which] > 0) {
			counts[which]--;
		}
		JsonObject result = new JsonObject();
		result.addProperty("likes", counts[0]);
		result.addProperty("dislikes", counts[1]);
		result.addProperty("current", current);
		return result;
	}

	private Object page(String name) {
		return data.getAsJsonObject("pages").get(name).getAsString();
	}

	private Object file(String name) {
		JsonElement file = data.getAsJsonObject("files").get(name);
		return file == null ? null : Base64.getDecoder().decode(file.getAsString());
	}

	/** One second of a 440 Hz tone as 8 kHz 16-bit mono PCM WAV. */
	private static byte[] wav() {
		int samples = 8000;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes());
		wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000);
		wav.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return wav.array();
	}
}
