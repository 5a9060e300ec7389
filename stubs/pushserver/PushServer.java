// Stand-in for the push and analytics library's server (reports, smart events, in-app campaigns, device registration,
// geofences, install), which is not served: a com.sun.net.httpserver.HttpServer that keeps every request it is sent
// and answers the in-app campaigns and geofences of its data file (push-server.json beside this file).
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

	private final HttpServer server;
	private final JSONObject data;
	private final List<String[]> received = new ArrayList<>();

	/** Listens on the loopback address; port 0 takes a free one. */
	public PushServer(int port, File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v2/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bodies of the requests sent to the path, oldest first. */
	public synchronized List<JSONObject> received(String path) throws JSONException {
		List<JSONObject> bodies = new ArrayList<>();
		for (String[] request : received) {
			if (request[0].equals(path)) {
				bodies.add(new JSONObject(request[1]));
			}
		}
		return bodies;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (this) {
			received.add(new String[] {path, body});
		}
		System.out.println(path + " " + body);
		int code = 200;
		JSONObject answer = new JSONObject();
		try {
			answer.put("status", "success");
			if (path.equals("/v2/inapps")) {
				answer.put("campaignsInfo", campaigns(null));
				JSONArray triggers = new JSONArray();
				JSONArray all = data.getJSONArray("campaigns");
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).has("trigger")) {
						triggers.put(all.getJSONObject(i).getString("trigger"));
					}
				}
				answer.put("eventsInfo", triggers);
			} else if (path.equals("/v2/smartevent")) {
				answer.put("campaignsInfo", campaigns(new JSONObject(body).getJSONObject("event").getString("e")));
			} else if (path.equals("/v2/install")) {
				answer.put("campaignsInfo", campaigns("INSTALL"));
			} else if (path.equals("/v2/geofences")) {
				answer.put("fencesInfo", data.getJSONArray("fences"));
			} else if (!path.matches("/v2/(report|device|geofencehit)")) {
				code = 404;
			}
		} catch (JSONException e) {
			code = 400;
			answer = new JSONObject();
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The campaigns of the data file with the given trigger event, or with none for null. */
	private JSONArray campaigns(String trigger) throws JSONException {
		JSONArray found = new JSONArray();
		JSONArray all = data.getJSONArray("campaigns");
		for (int i = 0; i < all.length(); i++) {
			JSONObject campaign = all.getJSONObject(i);
			if (trigger == null ? !campaign.has("trigger") : trigger.equals(campaign.optString("trigger"))) {
				found.put(campaign);
			}
		}
		return found;
	}

	/** Arguments: port (default 8091) and data file (default stubs/pushserver/push-server.json). */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/pushserver/push-server.json");
		new PushServer(port, dataFile);
		System.out.println("push server stand-in on http://localhost:" + port);
	}
}
