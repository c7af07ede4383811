package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the local-ads server behind the ads_local_ad_url string, on this machine.
 * GET /ads?country=C&amp;platform=P answers {"ads":[...]}, the ads that stubs/localads/ads.json
 * lists for C and P (an image path made a URL of this server); GET /images/NAME serves
 * stubs/localads/images/NAME. It keeps the paths it was asked for.
 */
public final class LocalAdsServer {
    private static final Path DIR = Paths.get("stubs", "localads");

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public LocalAdsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ads", this::ads);
        server.createContext("/images/", this::image);
        server.start();
    }

    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void ads(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        JsonObject all = JsonParser.parseString(Files.readString(DIR.resolve("ads.json")))
                .getAsJsonObject();
        JsonArray ads = new JsonArray();
        JsonElement country = all.get(query.get("country"));
        if (country != null && country.getAsJsonObject().has(query.get("platform"))) {
            ads = country.getAsJsonObject().getAsJsonArray(query.get("platform"));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        for (JsonElement ad : ads) {
            JsonObject fields = ad.getAsJsonObject();
            if (fields.has("imageUrl")) {
                fields.addProperty("imageUrl", base + fields.get("imageUrl").getAsString());
            }
        }
        JsonObject body = new JsonObject();
        body.add("ads", ads);
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Path file = DIR.resolve("images").resolve(Paths.get(path).getFileName());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
