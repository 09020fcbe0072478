/*
 * Part of the course server stand-in: controller Home (the home page of the app: the series, and
 * the live class, exams and Q&A it points at), computed from the seed. "Mine" means a series the
 * user studies (seed "my_series": {userid, series_id}).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class HomeApi {
    private final Store store;

    public HomeApi(Store store) {
        this.store = store;
    }

    /** banner [{id, img_url}], nav (first 6) [{id, name, img_url}], series [{id, name, bg_img_url,
     *  price}], small_sid: the series of the first small lesson, "" when none. */
    public JsonElement index(Call c) {
        JsonArray banner = new JsonArray();
        JsonArray nav = new JsonArray();
        JsonArray series = new JsonArray();
        for (JsonElement e : store.array("series")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject b = new JsonObject();
            b.addProperty("id", str(s, "id"));
            b.addProperty("img_url", str(s, "bg_img_url"));
            banner.add(b);
            if (nav.size() < 6) {
                JsonObject n = b.deepCopy();
                n.addProperty("name", str(s, "name"));
                nav.add(n);
            }
            JsonObject r = new JsonObject();
            for (String k : new String[] { "id", "name", "bg_img_url", "price" }) {
                r.addProperty(k, str(s, k));
            }
            series.add(r);
        }
        String small = "";
        for (JsonElement e : store.array("lessons")) {
            if (small.isEmpty() && str(e.getAsJsonObject(), "small").equals("1")) {
                small = str(e.getAsJsonObject(), "series_id");
            }
        }
        JsonObject data = new JsonObject();
        data.add("banner", banner);
        data.add("nav", nav);
        data.add("series", series);
        data.addProperty("small_sid", small);
        return c.ok("请求成功", data);
    }

    /** The live class of a series the user studies (status 1), else the first one (status 2),
     *  else none (status 1, no data): {id, name, time}. */
    public JsonElement live(Call c) {
        JsonObject room = pick(c, "live");
        if (room == null) {
            return c.ok("暂无直播");
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", str(room, "id"));
        data.addProperty("name", str(room, "title"));
        data.addProperty("time", str(room, "time"));
        return reply(c, room, data);
    }

    /** The exams of a series: mine (status 1), else the first series with exams (status 2), else
     *  none: {series_id, name, total}. */
    public JsonElement test(Call c) {
        return ofSeries(c, "exams", "暂无考试");
    }

    /** The Q&A of a series, chosen as for test: {series_id, name, total} (total questions). */
    public JsonElement quest(Call c) {
        return ofSeries(c, "questions", "暂无问答");
    }

    private JsonElement ofSeries(Call c, String key, String none) {
        JsonObject first = pick(c, key);
        if (first == null) {
            return c.ok(none);
        }
        String sid = str(first, "series_id");
        int total = 0;
        for (JsonElement e : store.array(key)) {
            if (str(e.getAsJsonObject(), "series_id").equals(sid)) {
                total++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("series_id", sid);
        data.addProperty("name", str(store.byId("series", sid), "name"));
        data.addProperty("total", "" + total);
        return reply(c, first, data);
    }

    /** The first element of key in a series the user studies, else the first one of any series
     *  (chapter tests have none), else null. */
    private JsonObject pick(Call c, String key) {
        JsonObject first = null;
        for (JsonElement e : store.array(key)) {
            JsonObject o = e.getAsJsonObject();
            if (mine(c, o)) {
                return o;
            }
            if (first == null && !str(o, "series_id").isEmpty()) {
                first = o;
            }
        }
        return first;
    }

    private JsonObject reply(Call c, JsonObject chosen, JsonObject data) {
        JsonObject r = c.ok("请求成功", data);
        if (!mine(c, chosen)) {
            r.addProperty("status", "2");
        }
        return r;
    }

    private boolean mine(Call c, JsonObject o) {
        return MyApi.studies(store, c.uid()).contains(str(o, "series_id"));
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
