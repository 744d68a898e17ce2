package ru.torvinix.driver.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the driver API server: an HTTP server on 127.0.0.1 that serves GET
 * /api/driver/me, GET /api/driver/current, POST /api/driver/location and POST
 * /api/driver/locations/batch for the drivers and orders that a run or a test sets. It also holds
 * the setting that points https://app.example and https://demo.app.example at it.
 */
public final class DriverApi implements AutoCloseable {
    /** A live point less accurate than this, in metres, is filtered with the reason "accuracy". */
    static final double ACCURACY = 100;
    private static volatile int port;

    public static final class Driver {
        public final String id;
        public volatile String status = "active";
        public volatile boolean online = true;
        private volatile String order;
        private final Set<String> orders = ConcurrentHashMap.newKeySet();

        Driver(String id) {
            this.id = id;
        }

        /** Makes the order the driver's current one, or none with null; a past order stays the driver's. */
        public void order(String id) {
            if (id != null) orders.add(id);
            order = id;
        }
    }

    private final HttpServer server;
    private final Map<String, Driver> drivers = new ConcurrentHashMap<>();
    /** Live points taken, and batch items stored under their order and measuring time. */
    public final List<JSONObject> live = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> stored = new ConcurrentHashMap<>();
    /** Called with each path once it is answered. */
    public volatile Consumer<String> answered = path -> {};

    public DriverApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/driver/", this::handle);
        server.start();
        pointAppAddressesHere(server.getAddress().getPort());
    }

    /** Adds a driver who signs in with the bearer token. */
    public Driver driver(String token, String id) {
        Driver driver = new Driver(id);
        drivers.put(token, driver);
        return driver;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), auth = exchange.getRequestHeaders().getFirst("Authorization");
        Driver driver = auth == null || !auth.startsWith("Bearer ") ? null : drivers.get(auth.substring(7));
        try {
            if (driver == null) {
                reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if (path.equals("/api/driver/me")) {
                reply(exchange, 200, new JSONObject().put("driver", new JSONObject().put("id", driver.id).put("status", driver.status).put("online", driver.online)));
            } else if (path.equals("/api/driver/current")) {
                String order = driver.order;
                reply(exchange, 200, new JSONObject().put("order", order == null ? JSONObject.NULL : new JSONObject().put("id", order)));
            } else if (path.equals("/api/driver/location")) {
                JSONObject point = body(exchange);
                if (!point.isNull("order_id") && !point.getString("order_id").equals(driver.order)) {
                    reply(exchange, 409, new JSONObject().put("error", "order"));
                } else {
                    live.add(point);
                    reply(exchange, 200, point.getDouble("accuracy") > ACCURACY
                            ? new JSONObject().put("accepted", false).put("reason", "accuracy") : new JSONObject().put("accepted", true));
                }
            } else if (path.equals("/api/driver/locations/batch")) {
                JSONArray items = body(exchange).getJSONArray("items"), results = new JSONArray();
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    String order = item.optString("order_id");
                    if (!driver.orders.contains(order)) results.put("rejected");
                    else results.put(stored.putIfAbsent(order + " " + item.getString("measured_at"), item) == null ? "saved" : "duplicate");
                }
                reply(exchange, 200, new JSONObject().put("results", results));
            } else {
                reply(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            reply(exchange, 400, new JSONObject());
        }
        answered.accept(path);
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The setting that points the app at this machine: https://app.example/... and
     * https://demo.app.example/... open http://127.0.0.1:PORT/... of the newest server. The
     * factory can be set once per JVM; no other https address is reachable here.
     */
    private static synchronized void pointAppAddressesHere(int newPort) {
        if (port == 0) URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().equals("app.example") && !url.getHost().equals("demo.app.example")) throw new IOException("No network for " + url);
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        port = newPort;
    }
}
