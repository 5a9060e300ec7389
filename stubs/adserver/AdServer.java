// Stand-in for the ad server (an ad service, not rebuilt here). It answers adsbyuser requests
// (user, appid, did) with the ads of its data file (stubs/adserver/ads.tsv) that are for that
// appid, each AdsTime that many seconds from the request, and serves a plain placeholder image.
// Start: java stubs/adserver/AdServer.java [port, default 8089] [data file]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {
    private final HttpServer server;
    private final List<String> ads;

    public AdServer(int port, String dataFile) throws IOException {
        ads = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/adsbyuser.php", this::adsByUser);
        server.createContext("/adimg.jpg", this::image);
        server.start();
    }

    /** The address that the app's adurl setting names. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/adsbyuser.php";
    }

    public void stop() {
        server.stop(0);
    }

    // Data lines: appid, Id, AdsType, AdsTime in seconds from the request, AdsUrl, AdsImg (a path
    // is one served here), AdsContent; tab-separated, "#" starts a comment line.
    private void adsByUser(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String here = "http://" + exchange.getRequestHeaders().getFirst("Host");
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        StringBuilder json = new StringBuilder("[");
        int count = 0;
        for (String line : ads) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 7 || !f[0].equals(query.get("appid"))) {
                continue;
            }
            json.append(count++ > 0 ? "," : "").append("{\"Id\":").append(Integer.parseInt(f[1]))
                    .append(",\"AdsType\":").append(Integer.parseInt(f[2]))
                    .append(",\"AdsTime\":").append(quote(format.format(new Date(now + 1000 * Long.parseLong(f[3])))))
                    .append(",\"AdsUrl\":").append(quote(f[4]))
                    .append(",\"AdsImg\":").append(quote(f[5].startsWith("/") ? here + f[5] : f[5]))
                    .append(",\"AdsContent\":").append(quote(f[6])).append('}');
        }
        System.out.println("adsbyuser user=" + query.get("user") + " appid=" + query.get("appid")
                + " did=" + query.get("did") + ": " + count + " ads");
        send(exchange, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    // The placeholder ad image: one solid colour.
    private void image(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) {
            image.setRGB(i % 64, i / 64, 0xF0A020);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        send(exchange, "image/jpeg", out.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : "stubs/adserver/ads.tsv");
        System.out.println("ad server stand-in: " + server.url());
    }
}
