/*
 * Stand-in for the RSVP server, which cannot be had here: a small server that keeps its users and
 * scans in memory and answers the app's calls with JSON {"status", "message", ...}; status 0 means
 * done. Tests start it in-process; it also runs alone (Java 17 launches the single file):
 *   java -cp gson-2.10.1.jar stubs/rsvp-server/rsvp/RsvpServer.java 8080
 */
package rsvp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class RsvpServer {
    private static final String API = "/portal/_server-api/";
    private final Map<String, JsonObject> users = new HashMap<>();
    private final List<JsonObject> scans = new ArrayList<>();
    private final HttpServer server;

    public RsvpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route(API + "inviteregister.php", this::register);
        route(API + "inviteupdate.php", this::update);
        route(API + "invitelogin.php", this::login);
        route(API + "inviteqr_code.php", this::scan);
        route("/app/inviteoffline_qr.php", this::offlineScans);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new RsvpServer(Integer.parseInt(args[0]));
        System.out.println("RSVP server stand-in on http://127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored user {login, username, dari}, or null. */
    public synchronized JsonObject user(String login) {
        return users.get(login);
    }

    /** Every recorded scan {qr_code, login, in_out, received_at}, oldest first. */
    public synchronized List<JsonObject> scans() {
        return new ArrayList<>(scans);
    }

    public synchronized void addUser(String login, String username, String dari) {
        JsonObject user = new JsonObject();
        user.addProperty("login", login);
        user.addProperty("username", username);
        user.addProperty("dari", dari);
        users.put(login, user);
    }

    private void route(String path, Function<JsonElement, JsonObject> handler) {
        server.createContext(path, exchange -> {
            JsonObject reply;
            try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                synchronized (this) {
                    reply = handler.apply(JsonParser.parseReader(body));
                }
            } catch (RuntimeException e) {
                reply = reply(2, "Bad request: " + e.getMessage());
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static JsonObject reply(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static String field(JsonObject request, String name) {
        JsonElement value = request.get(name);
        if (value == null || value.isJsonNull() || value.getAsString().trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is missing");
        }
        return value.getAsString().trim();
    }

    private void store(String login, JsonObject request) {
        JsonElement dari = request.get("dari");
        addUser(login, field(request, "username"), dari == null || dari.isJsonNull() ? "" : dari.getAsString());
    }

    private JsonObject register(JsonElement body) {
        JsonObject request = body.getAsJsonObject();
        String login = field(request, "login");
        if (users.containsKey(login)) {
            return reply(1, "Login-ID exists already");
        }
        store(login, request);
        return reply(0, "Registered");
    }

    private JsonObject update(JsonElement body) {
        JsonObject request = body.getAsJsonObject();
        String login = field(request, "login");
        if (!users.containsKey(login)) {
            return reply(2, "Login-ID not found");
        }
        store(login, request);
        return reply(0, "Updated");
    }

    private JsonObject login(JsonElement body) {
        JsonObject user = users.get(field(body.getAsJsonObject(), "login"));
        if (user == null) {
            return reply(1, "Login-ID not found");
        }
        JsonObject reply = reply(0, "Logged in");
        user.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
        return reply;
    }

    private JsonObject scan(JsonElement body) {
        JsonObject request = body.getAsJsonObject();
        field(request, "qr_code");
        if (!users.containsKey(field(request, "login"))) {
            return reply(1, "Unknown Login-ID");
        }
        JsonObject scan = request.deepCopy();
        scan.addProperty("received_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        scans.add(scan);
        return reply(0, "Scan recorded");
    }

    /** The whole list is recorded, or none of it when one scan names an unknown Login-ID. */
    private JsonObject offlineScans(JsonElement body) {
        JsonArray list = body.getAsJsonArray();
        for (JsonElement scan : list) {
            field(scan.getAsJsonObject(), "qr_code");
            String login = field(scan.getAsJsonObject(), "login");
            if (!users.containsKey(login)) {
                return reply(1, "Unknown Login-ID " + login);
            }
        }
        list.forEach(scan -> scans.add(scan.getAsJsonObject()));
        return reply(0, list.size() + " scans recorded");
    }
}
