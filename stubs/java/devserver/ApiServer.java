// Stand-in for the app's two HTTP servers (Config.TG_URL's and the one that UpdateUser and
// UpdateToken post to), which can't be reached from here. One server on this machine, built on the
// JDK's com.sun.net.httpserver, answers both paths and does each command for real on data held in
// memory, seeded from server_seed.json in stubs/data. Auth and ModerateEntry check the request's
// signature against the moderator password that the server is given.
package devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    private static final String[] ENTRY_FIELDS = {"airport_id", "lounge", "ssid", "password", "details", "free_wifi", "time_limit"};

    private final HttpServer http;
    private final String moderatorPassword;
    private int dbVer;
    private int nextId;
    private JsonArray airports;
    private JsonArray moderated;
    private JsonArray unapproved;
    private final Map<String, String> userStatus = new LinkedHashMap<>();
    private final Map<String, String> userTokens = new LinkedHashMap<>();

    /** Serves both paths on 127.0.0.1 at the given port (0 picks a free one). */
    public ApiServer(int port, String moderatorPassword) throws Exception {
        this.moderatorPassword = moderatorPassword;
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Puts the seed data back. */
    public synchronized void reset() throws Exception {
        try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("server_seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            dbVer = seed.get("db_ver").getAsInt();
            airports = seed.getAsJsonArray("airports");
            moderated = seed.getAsJsonArray("ap_moderated");
            unapproved = seed.getAsJsonArray("ap_unapproved");
        }
        nextId = 1;
        for (JsonArray list : new JsonArray[]{moderated, unapproved}) {
            for (JsonElement e : list) {
                JsonObject entry = e.getAsJsonObject();
                nextId = Math.max(nextId, entry.get("id").getAsInt() + 1);
                if (!entry.has("ts")) entry.addProperty("ts", now());
            }
        }
        userStatus.clear();
        userTokens.clear();
    }

    public synchronized int dbVer() {
        return dbVer;
    }

    /** A copy of "airports", "ap_moderated" or "ap_unapproved". */
    public synchronized JsonArray list(String name) {
        return (name.equals("airports") ? airports : name.equals("ap_moderated") ? moderated : unapproved).deepCopy();
    }

    public synchronized Map<String, String> userStatus() {
        return new LinkedHashMap<>(userStatus);
    }

    public synchronized Map<String, String> userTokens() {
        return new LinkedHashMap<>(userTokens);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                reply = exchange.getRequestURI().getPath().startsWith("/app/") ? userCommand(request) : command(request);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject userCommand(JsonObject request) {
        JsonObject reply = new JsonObject();
        String command = text(request, "command");
        String uuid = text(request, "uuid");
        if ("UpdateUser".equals(command)) {
            userStatus.put(uuid, text(request, "status"));
        } else if ("UpdateUserToken".equals(command)) {
            userTokens.put(uuid, text(request, "token"));
        } else {
            reply.addProperty("response", 1);
            return reply;
        }
        reply.addProperty("response", 0);
        return reply;
    }

    private JsonObject command(JsonObject request) throws Exception {
        JsonObject reply = new JsonObject();
        boolean ok;
        switch (text(request, "command")) {
            case "GetAll":
                ok = true;
                if (Integer.parseInt(text(request, "db_ver")) < dbVer) {
                    reply.addProperty("db_ver", String.valueOf(dbVer));
                    reply.addProperty("airports", compress(airports));
                    reply.addProperty("ap_moderated", compress(moderated));
                    reply.addProperty("ap_unapproved", compress(unapproved));
                }
                break;
            case "Auth":
                ok = signed(request);
                break;
            case "InsertEntry":
                JsonObject entry = new JsonObject();
                entry.addProperty("id", String.valueOf(nextId++));
                for (String field : ENTRY_FIELDS) entry.addProperty(field, text(request, field));
                entry.addProperty("rating", "0");
                entry.addProperty("ts", now());
                entry.addProperty("approved", "0");
                unapproved.add(entry);
                ok = changed(true);
                break;
            case "RateEntry":
                JsonObject rated = find(moderated, text(request, "id"));
                if (rated != null) {
                    int rating = rated.get("rating").getAsInt() + Integer.parseInt(text(request, "rating"));
                    rated.addProperty("rating", String.valueOf(rating));
                }
                ok = changed(rated != null);
                break;
            case "ModerateEntry":
                ok = signed(request) && changed(moderate(request));
                break;
            default:
                ok = false;
        }
        reply.addProperty("response", ok ? "0" : "1");
        return reply;
    }

    /** approved "0" deletes the entry; "1" stores the request's fields in it and moderates it. */
    private boolean moderate(JsonObject request) {
        String id = text(request, "id");
        JsonObject entry = find(moderated, id);
        boolean wasModerated = entry != null;
        if (entry == null) entry = find(unapproved, id);
        if (entry == null) return false;
        (wasModerated ? moderated : unapproved).remove(entry);
        if ("0".equals(text(request, "approved"))) return true;
        for (String field : ENTRY_FIELDS) entry.addProperty(field, text(request, field));
        entry.addProperty("rating", text(request, "rating"));
        entry.addProperty("approved", "1");
        moderated.add(entry);
        return true;
    }

    private boolean changed(boolean done) {
        if (done) dbVer++;
        return done;
    }

    /** Checks sig as Config.Utils.signRequest makes it: HMAC-SHA256 of the other pairs in key order. */
    private boolean signed(JsonObject request) throws Exception {
        if (moderatorPassword == null || moderatorPassword.isEmpty() || moderatorPassword.length() > 40) return false;
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : request.entrySet()) {
            if (!e.getKey().equals("sig")) sorted.put(e.getKey(), e.getValue().isJsonNull() ? "null" : e.getValue().getAsString());
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) data.append(e.getKey()).append(e.getValue());
        String key = moderatorPassword + "0000000000000000000000000000000000000000".substring(moderatorPassword.length());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
        return expected.equals(text(request, "sig"));
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Base64 of the zlib-deflated JSON text, as HttpConnection inflates it. */
    private static String compress(JsonArray list) {
        Deflater deflater = new Deflater();
        deflater.setInput(list.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (!deflater.finished()) bytes.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
