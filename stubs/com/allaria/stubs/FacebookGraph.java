// Stand-in for Facebook's Graph server (graph.facebook.com; Facebook is a sign-in service and is not
// rebuilt): an HTTPS server on this machine that answers, from the people below, the Graph requests
// FacebookInterface makes: "me" with the fields asked, a page of "me/invitable_friends" (limit and
// after cursor) and a photo upload to "me/photos" (multipart). Any other request gets a Graph error.
// A run points the SDK at it with Settings.setFacebookDomain("localhost:" + port); the build's hosts
// file maps graph.localhost to this machine, and its key store holds the key that the JVM trusts.
package com.allaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraph {
    /** Id and name of the signed-in user, then of the friends that the user can invite. */
    private static final String[][] PEOPLE = {
            {"1001", "An Nguyen"}, {"AVf01", "Binh Tran"}, {"AVf02", "Chi Le"}, {"AVf03", "Dung Pham"},
            {"AVf04", "Giang Hoang"}, {"AVf05", "Ha Vu"}, {"AVf06", "Hieu Dang"}, {"AVf07", "Khanh Bui"},
            {"AVf08", "Lan Do"}, {"AVf09", "Minh Ho"}, {"AVf10", "Nam Ngo"}, {"AVf11", "Oanh Duong"},
            {"AVf12", "Phuc Ly"}};

    /** The photos uploaded to me/photos, in order; a photo's id is its place in this list. */
    public final List<byte[]> photos = new ArrayList<>();
    private final HttpsServer server;

    public FacebookGraph(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The default context takes its key from -Djavax.net.ssl.keyStore (pom.xml, start.sh).
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String method = exchange.getRequestMethod();
        // The SDK puts its version before the path, and adds its own "?" after one the path has.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+(v\\d+\\.\\d+/+)?", "");
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("[?&]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split(Pattern.quote(boundary))) {
                int name = part.indexOf("name=\"");
                int head = part.indexOf("\r\n\r\n");
                if (name >= 0 && head >= 0) {
                    params.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                            part.substring(head + 4, part.length() - 2));
                }
            }
        }
        int status = 200;
        JSONObject answer;
        try {
            String token = params.get("access_token");
            // Any non-empty token is accepted here; Graph itself checks the token and rejects an
            // invalid or expired one with an OAuthException.
            if (token == null || token.isEmpty()) {
                status = 400;
                answer = error("OAuthException", 2500, "An active access token must be used.");
            } else if (method.equals("GET") && path.equals("me")) {
                answer = person(PEOPLE[0], params.containsKey("fields") ? params.get("fields") : "id,name", host);
            } else if (method.equals("GET") && path.equals("me/invitable_friends")) {
                answer = friends(params, host, token);
            } else if (method.equals("POST") && path.equals("me/photos") && params.containsKey("picture")) {
                synchronized (photos) {
                    photos.add(params.get("picture").getBytes(StandardCharsets.ISO_8859_1));
                    answer = new JSONObject().put("id", String.valueOf(photos.size()))
                            .put("post_id", PEOPLE[0][0] + "_" + photos.size());
                }
            } else {
                status = 400;
                answer = error("GraphMethodException", 100, "Unsupported " + method + " request: " + path);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject person(String[] person, String fields, String host) throws JSONException {
        JSONObject answer = new JSONObject();
        // Unknown fields are left out silently here, where Graph answers a request for a field
        // that does not exist with an error.
        for (String field : fields.split(",")) {
            if (field.equals("id")) {
                answer.put("id", person[0]);
            } else if (field.equals("name")) {
                answer.put("name", person[1]);
            } else if (field.equals("picture")) {
                answer.put("picture", new JSONObject().put("data", new JSONObject()
                        .put("url", "https://" + host + "/" + person[0] + "/picture")
                        .put("is_silhouette", false)));
            }
        }
        return answer;
    }

    /** A page of the friends after the "after" cursor; a cursor is a friend's place, in base64. */
    private static JSONObject friends(Map<String, String> params, String host, String token)
            throws JSONException {
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
        int first = params.containsKey("after") ? Integer.parseInt(new String(
                Base64.getUrlDecoder().decode(params.get("after")), StandardCharsets.UTF_8)) + 1 : 1;
        int end = Math.min(PEOPLE.length, first + limit);
        JSONArray data = new JSONArray();
        for (int i = first; i < end; i++) {
            data.put(person(PEOPLE[i], "id,name,picture", host));
        }
        JSONObject answer = new JSONObject().put("data", data);
        if (first < end) {
            JSONObject paging = new JSONObject().put("cursors",
                    new JSONObject().put("before", cursor(first)).put("after", cursor(end - 1)));
            if (end < PEOPLE.length) {
                paging.put("next", "https://" + host + "/v2.2/me/invitable_friends?limit=" + limit
                        + "&after=" + cursor(end - 1) + "&access_token=" + token);
            }
            answer.put("paging", paging);
        }
        return answer;
    }

    private static String cursor(int place) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(String.valueOf(place).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(String type, int code, String message) throws JSONException {
        return new JSONObject().put("error",
                new JSONObject().put("message", message).put("type", type).put("code", code));
    }
}
