/*
 * Each JSON route runs its handler while holding this server's lock, so the purchase, history and
 * coin maps change one request at a time. A handler exception becomes a 400 reply carrying its
 * message. The data files are read again on every request, but uploads live only in this object
 * and are lost when it stops. start() with no arguments binds the fixed PORT, so the previous
 * server must be stopped first, or binding fails.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the requests of app.server.AppConfig from the data set in stubs/data (catalogue updates,
 * daily puzzles, images and thumbnails) and keeps uploaded purchases, play histories and each
 * player's coin total in memory. The picture of any puzzle the app shows is served by its uuid:
 * a file of that name, or the picture that its entry in catalogue.json or daily.json names.
 */
public class GameServer {

    /** The port the bundled catalogue's httpBaseUrl and imageBaseUrl name. */
    public static final int PORT = 47631;

    private final HttpServer server;
    private final File dataDir;
    private final String baseUrl;
    private final Map<String, JSONArray> purchases = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> histories = new HashMap<>();
    private final Map<String, Integer> coins = new HashMap<>();
    private long lastStamp;

    private interface Handler {
        Object answer(Map<String, String> query, String body) throws Exception;
    }

    private GameServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        json("/sections", this::sections);
        json("/daily", this::daily);
        json("/purchases/check", (q, body) -> new JSONObject().put("purchased", indexOf(userPurchases(q), q.get("uuid")) >= 0));
        json("/purchases/upload", this::uploadPurchases);
        json("/purchases/fetch", this::fetchPurchases);
        json("/history/sync", this::syncHistory);
        server.createContext("/images/", this::file);
        server.createContext("/thumbnails/", this::file);
        server.start();
    }

    /** Starts the server on the port (0 for a free one) with the data in dataDir. */
    public static GameServer start(int port, File dataDir) throws IOException {
        return new GameServer(port, dataDir);
    }

    public static GameServer start() throws IOException {
        return start(PORT, new File("stubs/data"));
    }

    public void stop() {
        server.stop(0);
    }

    private void json(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                Object answer;
                synchronized (this) {
                    answer = handler.answer(query(exchange), new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                }
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONArray data(String name) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** A time stamp later than any given before. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** Catalogue items updated after "since", one entry per item with its target sectionId. */
    private Object sections(Map<String, String> query, String body) throws Exception {
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        JSONArray details = new JSONArray();
        JSONArray all = data("sections.json");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("updated") > since)
                details.put(all.getJSONObject(i));
        }
        return new JSONObject().put("httpBaseUrl", baseUrl).put("imageBaseUrl", baseUrl)
                .put("serverDateTime", System.currentTimeMillis()).put("sectionDetails", details);
    }

    /** Daily puzzles dated after "after". */
    private Object daily(Map<String, String> query, String body) throws Exception {
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        JSONArray result = new JSONArray();
        JSONArray all = data("daily.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            long time = new GregorianCalendar(entry.getInt("yearInt"), entry.getInt("monthInt") - 1, entry.getInt("dayInt")).getTimeInMillis();
            if (time > after)
                result.put(entry);
        }
        return result;
    }

    private JSONArray userPurchases(Map<String, String> query) {
        return purchases.computeIfAbsent(query.getOrDefault("user", ""), user -> new JSONArray());
    }

    private static int indexOf(JSONArray items, String uuid) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString("uuid").equalsIgnoreCase(uuid))
                return i;
        }
        return -1;
    }

    /** Stores the posted items under one new time stamp, replacing items with the same uuid. */
    private Object uploadPurchases(Map<String, String> query, String body) throws Exception {
        JSONArray items = userPurchases(query);
        JSONArray posted = new JSONArray(body);
        long stamp = stamp();
        for (int i = 0; i < posted.length(); i++) {
            JSONObject item = posted.getJSONObject(i).put("serverTimestamp", stamp);
            int at = indexOf(items, item.optString("uuid"));
            items.put(at >= 0 ? at : items.length(), item);
        }
        return new JSONObject().put("serverTimestamp", stamp);
    }

    /** Stores the posted purchases as an upload does, then answers the user's stamped after "since". */
    private Object fetchPurchases(Map<String, String> query, String body) throws Exception {
        if (body.length() > 0)
            uploadPurchases(query, body);
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        JSONArray result = new JSONArray();
        JSONArray items = userPurchases(query);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optLong("serverTimestamp") > since)
                result.put(items.getJSONObject(i));
        }
        return result;
    }

    /**
     * Adds the posted plays to the user's and the posted coin change to the user's total, and
     * answers with all the plays, grouped by puzzle, and that total.
     */
    private Object syncHistory(Map<String, String> query, String body) throws Exception {
        Map<String, JSONObject> plays = histories.computeIfAbsent(query.getOrDefault("user", ""), user -> new LinkedHashMap<>());
        int coinTotal = coins.merge(query.getOrDefault("user", ""), new JSONObject(body).optInt("coinChange"), Integer::sum);
        JSONArray posted = new JSONObject(body).optJSONArray("histories");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            JSONArray items = posted.getJSONObject(i).optJSONArray("historyItems");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject play = items.getJSONObject(j);
                plays.put(play.optString("puzzleUuid") + "|" + play.optLong("timeMillis") + "|" + play.optString("key"), play);
            }
        }
        Map<String, JSONArray> byPuzzle = new LinkedHashMap<>();
        for (JSONObject play : plays.values())
            byPuzzle.computeIfAbsent(play.optString("puzzleUuid"), uuid -> new JSONArray()).put(play);
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONArray> entry : byPuzzle.entrySet())
            result.put(new JSONObject().put("puzzleUuid", entry.getKey()).put("historyItems", entry.getValue()));
        return new JSONObject().put("histories", result).put("coinAdjustment", coinTotal).put("serverTimestamp", stamp());
    }

    /** The file name of the picture that the puzzle's entry in the data names, or "". */
    private String pictureOf(String uuid) throws Exception {
        JSONArray daily = data("daily.json");
        JSONArray all = data("catalogue.json");
        for (int i = 0; i < daily.length(); i++)
            all.put(daily.getJSONObject(i).getJSONObject("puzzleItem"));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("uuid").equalsIgnoreCase(uuid)) {
                String picture = all.getJSONObject(i).getString("assetImage");
                return picture.substring(picture.lastIndexOf('/') + 1);
            }
        }
        return "";
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path);
        try {
            if (!file.isFile())
                file = new File(dataDir, "images/" + pictureOf(path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "")));
        } catch (Exception e) {
            file = new File(dataDir, path);
        }
        if (!file.isFile() || path.contains("..")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
    }
}
