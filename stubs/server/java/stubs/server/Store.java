/*
 * Part of the course server stand-in: the seed data (stubs/server/seed.json) and the state that
 * the users' calls change, in memory.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Store {
    private JsonObject seed;
    private final Map<String, Map<String, Object>> states = new HashMap<>();
    public ChatServer chat;

    Store() throws Exception {
        reset();
    }

    /** Reloads the seed and forgets every change. */
    public synchronized void reset() {
        try {
            File file = new File(System.getProperty("stubs.seed", "stubs/server/seed.json"));
            seed = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("seed data: " + e, e);
        }
        states.clear();
    }

    public synchronized JsonArray array(String key) {
        if (!seed.has(key)) {
            seed.add(key, new JsonArray());
        }
        return seed.getAsJsonArray(key);
    }

    public synchronized JsonObject byId(String key, String id) {
        return find(key, "id", id);
    }

    public synchronized JsonObject user(String uid) {
        return find("users", "userid", uid);
    }

    private JsonObject find(String key, String field, String value) {
        for (JsonElement e : array(key)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** Whether the user may use the series: a free one (price "0"). No purchase is ever recorded,
     *  so a paid series stays unpaid for every user. */
    public synchronized boolean bought(String uid, String seriesId) {
        JsonObject series = byId("series", seriesId);
        return series != null && series.has("price") && Double.parseDouble(series.get("price").getAsString()) == 0;
    }

    public synchronized Map<String, Object> state(String name) {
        return states.computeIfAbsent(name, k -> new HashMap<>());
    }

    public String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** The aptk token that the app's pub.Md5 sends: before login with uid "", after it with the uid. */
    static String token(String uid) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(
                    ("norranor" + uid + new SimpleDateFormat("yyyyMMdd").format(new Date())).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
