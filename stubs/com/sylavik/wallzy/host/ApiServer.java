// Stand-in for the wallpaper API server: a small local HTTP server that answers the app's API paths
// from api-data.json and serves a solid-colour PNG for every image URL it hands out.
package com.sylavik.wallzy.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves on 127.0.0.1 at a free port. Wallpapers are kept in trending order (their "rank"); url,
 * thumbUrl, fileName and size are made here, pointing back at this server.
 */
public class ApiServer {
    private final HttpServer server;
    private final List<JSONObject> walls = new ArrayList<>();
    private final List<JSONObject> categories = new ArrayList<>();
    private final List<JSONObject> collections = new ArrayList<>();
    private final Map<String, byte[]> fullImages = new HashMap<>();
    private final Random random = new Random();

    public static ApiServer start() {
        try {
            ApiServer apiServer = new ApiServer();
            apiServer.server.start();
            return apiServer;
        } catch (Exception e) {
            throw new IllegalStateException("API server did not start", e);
        }
    }

    private ApiServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(readData());
        addAll(walls, data.getJSONArray("wallpapers"));
        addAll(categories, data.getJSONArray("categories"));
        addAll(collections, data.getJSONArray("collections"));
        Collections.sort(walls, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Integer.compare(a.optInt("rank"), b.optInt("rank"));
            }
        });
        for (JSONObject wall : walls) {
            fullImages.put(wall.getString("id"), png(wall.getString("dominentColor1"),
                    wall.getInt("width"), wall.getInt("height")));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/getTrendings.php")) {
            sendJson(exchange, new JSONObject().put("items", toJson(walls)));
        } else if (path.equals("/getCatCol.php")) {
            JSONArray categoryArray = new JSONArray();
            for (JSONObject category : categories) {
                String id = category.getString("id");
                categoryArray.put(new JSONObject()
                        .put("id", id)
                        .put("thumbUrl", baseUrl() + "/thumbs/category/" + id + ".png")
                        .put("name", category.getString("name")));
            }
            JSONArray collectionArray = new JSONArray();
            for (JSONObject collection : collections) {
                String id = collection.getString("id");
                collectionArray.put(new JSONObject()
                        .put("id", id)
                        .put("thumbUrl", baseUrl() + "/thumbs/collection/" + id + ".png")
                        .put("collectionName", collection.getString("collectionName"))
                        .put("collectionDiscription", collection.getString("collectionDescription")));
            }
            sendJson(exchange, new JSONObject().put("categories", categoryArray).put("collections", collectionArray));
        } else if (path.equals("/getCategory.php")) {
            sendJson(exchange, new JSONObject().put("items", toJson(wallsWith("category", query.get("name")))));
        } else if (path.equals("/getCollection.php")) {
            sendJson(exchange, new JSONObject().put("items", toJson(wallsWith("collectionName", query.get("name")))));
        } else if (path.equals("/randomWall.php")) {
            sendJson(exchange, toJson(walls.get(random.nextInt(walls.size()))));
        } else if (path.equals("/getDailyData.php")) {
            String feed = query.get("feed");
            List<JSONObject> feedWalls = "mainFeed".equals(feed) ? walls : wallsWith("collectionName", feed);
            if (feedWalls.isEmpty()) {
                sendNotFound(exchange);
            } else {
                // Same wallpaper all day, the next one tomorrow.
                long day = System.currentTimeMillis() / 86400000L;
                sendJson(exchange, toJson(feedWalls.get((int) (day % feedWalls.size()))));
            }
        } else {
            byte[] image = image(path);
            if (image == null) {
                sendNotFound(exchange);
            } else {
                send(exchange, 200, "image/png", image);
            }
        }
    }

    /**
     * /images/<id>.png is a wallpaper at full size, /thumbs/<id>.png a quarter of it, and
     * /thumbs/category/<id>.png or /thumbs/collection/<id>.png a 160x90 tile. Anything else is null.
     */
    private byte[] image(String path) throws IOException, JSONException {
        int slash = path.lastIndexOf('/');
        if (!path.endsWith(".png") || slash < 0) {
            return null;
        }
        String dir = path.substring(0, slash + 1);
        String id = path.substring(slash + 1, path.length() - 4);
        if (dir.equals("/images/")) {
            return fullImages.get(id);
        }
        if (dir.equals("/thumbs/")) {
            JSONObject wall = byId(walls, id);
            return wall == null ? null : png(wall.getString("dominentColor1"),
                    wall.getInt("width") / 4, wall.getInt("height") / 4);
        }
        JSONObject item = null;
        if (dir.equals("/thumbs/category/")) {
            item = byId(categories, id);
        } else if (dir.equals("/thumbs/collection/")) {
            item = byId(collections, id);
        }
        return item == null ? null : png(item.getString("color"), 160, 90);
    }

    /**
     * The wallpaper as the app reads it: the data's own keys less "rank", plus the ones made here.
     */
    private JSONObject toJson(JSONObject wall) throws JSONException {
        JSONObject json = new JSONObject();
        Iterator<String> keys = wall.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("rank")) {
                json.put(key, wall.get(key));
            }
        }
        String id = wall.getString("id");
        json.put("url", baseUrl() + "/images/" + id + ".png");
        json.put("thumbUrl", baseUrl() + "/thumbs/" + id + ".png");
        json.put("fileName", id + ".png");
        json.put("size", fullImages.get(id).length);
        for (JSONObject collection : collections) {
            if (collection.getString("collectionName").equals(wall.optString("collectionName"))) {
                json.put("collectionDescription", collection.getString("collectionDescription"));
            }
        }
        return json;
    }

    private JSONArray toJson(List<JSONObject> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject wall : list) {
            array.put(toJson(wall));
        }
        return array;
    }

    private List<JSONObject> wallsWith(String key, String value) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject wall : walls) {
            if (wall.has(key) && wall.getString(key).equals(value)) {
                list.add(wall);
            }
        }
        return list;
    }

    private static JSONObject byId(List<JSONObject> list, String id) throws JSONException {
        for (JSONObject item : list) {
            if (item.getString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String readData() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("api-data.json");
        if (in == null) {
            throw new IOException("api-data.json is not on the class path");
        }
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * An 8-bit RGB PNG of one colour ("#RRGGBB"), every row unfiltered.
     */
    static byte[] png(String color, int width, int height) throws IOException {
        int rgb = Integer.parseInt(color.substring(1), 16);
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(row);
        }
        deflater.close();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[] {8, 2, 0, 0, 0});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", pixels.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
