/*
 * Stand-in for the pack's online services, which can't be had here: one small HTTPS server on
 * localhost that serves the wallpaper feeds, the watch-face catalog and their images from
 * stubs/files (a file NAME.redirect answers NAME with a redirect to the address it holds), and
 * answers the weather gateway (GET /v1/weather?lat=..&lon=..) from the coordinates and its own
 * table, stubs/weather-stations.json. Its certificate, for localhost only, is
 * stubs/localhost.p12 (password "stubpass"). The port is the system property stub.port, 8443 by
 * default: the app's settings point there.
 * Run: java stubs/feeds/FeedServer.java (from the project folder).
 */
package feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
    private static final Path ROOT = Path.of("stubs");
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final Pattern STATION = Pattern.compile(
        "\\{\"name\": \"([^\"]+)\", \"lat\": (-?[0-9.]+), \"lon\": (-?[0-9.]+), \"celsius\": (-?[0-9.]+)\\}");

    private final HttpsServer server;

    public FeedServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(ROOT.resolve("localhost.p12").toFile())) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stub.port", 8443);
        new FeedServer(port).start();
        System.out.println("Feed stub on https://localhost:" + port);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v1/weather")) {
                weather(exchange, exchange.getRequestURI().getQuery());
                return;
            }
            // A file NAME.redirect moves NAME: the answer is a redirect to the address it holds.
            Path moved = ROOT.resolve("files").resolve(path.substring(1) + ".redirect").normalize();
            if (moved.startsWith(ROOT.resolve("files")) && Files.isRegularFile(moved)) {
                exchange.getResponseHeaders().set("Location", Files.readString(moved).trim());
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            Path file = ROOT.resolve("files").resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
            if (!file.startsWith(ROOT.resolve("files")) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png" : "text/html";
            send(exchange, 200, type, Files.readAllBytes(file));
        }
    }

    /** The nearest station within half a degree; the temperature shifts with the distance from it. */
    private void weather(HttpExchange exchange, String query) throws IOException {
        double lat = Double.NaN, lon = Double.NaN;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                if (parts[0].equals("lat")) lat = Double.parseDouble(parts[1]);
                if (parts[0].equals("lon")) lon = Double.parseDouble(parts[1]);
            } catch (RuntimeException invalid) {
                send(exchange, 400, "text/plain", "Invalid coordinates".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Matcher station = STATION.matcher(Files.readString(ROOT.resolve("weather-stations.json")));
        String found = null;
        double celsius = 0;
        while (station.find()) {
            double dLat = lat - Double.parseDouble(station.group(2)), dLon = lon - Double.parseDouble(station.group(3));
            if (Math.abs(dLat) <= .5 && Math.abs(dLon) <= .5) {
                found = station.group(1);
                celsius = Double.parseDouble(station.group(4)) - 6 * dLat;
                break;
            }
        }
        if (found == null) {
            send(exchange, 404, "application/json", "{\"error\": \"No station near these coordinates\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Instant now = Instant.now();
        Instant hour = now.truncatedTo(ChronoUnit.HOURS);
        String body = String.format(Locale.ROOT, "{\"station\": \"%s\", \"receivedAt\": %d, \"expiresAt\": %d, "
            + "\"forecast\": {\"properties\": {\"meta\": {\"updated_at\": \"%s\", \"units\": {\"air_temperature\": \"celsius\"}}, "
            + "\"timeseries\": [%s, %s]}}}",
            found, now.getEpochSecond(), now.getEpochSecond() + 3600, hour,
            point(hour, celsius), point(hour.plus(1, ChronoUnit.HOURS), celsius + 1));
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String point(Instant time, double celsius) {
        return String.format(Locale.ROOT, "{\"time\": \"%s\", \"data\": {\"instant\": {\"details\": {\"air_temperature\": %.1f}}}}",
            time, celsius);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
