/*
 * Part of the course server stand-in: controller Index (a series page, the small lessons, the
 * series list of MainClassList's top panel), computed from the seed.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IndexApi {
    private final Store store;

    public IndexApi(Store store) {
        this.store = store;
    }

    /** One series (form "sid"): header, its lessons, and its exam and Q&A entries ("0" when none). */
    public JsonElement lessonList(Call c) {
        JsonObject s = store.byId("series", c.p("sid"));
        if (s == null) {
            return c.fail("课程不存在");
        }
        String sid = str(s, "id");
        JsonArray video = new JsonArray();
        int videos = 0;
        for (JsonObject l : of("lessons", sid)) {
            if (!str(l, "small").equals("1")) {
                JsonObject v = pick(l, "id", "series_id", "name", "bg_img_url", "type", "count");
                int[] n = chaptersAndVideos(str(l, "id"));
                v.addProperty("cate", "" + n[0]);
                v.addProperty("videoNum", "" + n[1]);
                videos += n[1];
                video.add(v);
            }
        }
        List<JsonObject> exams = of("exams", sid);
        int ti = 0;
        Set<String> takers = new HashSet<>();
        for (JsonObject e : exams) {
            ti += size(e, "questions");
            takers.addAll(users(e, "takers"));
        }
        List<JsonObject> quests = of("questions", sid);
        Set<String> askers = new HashSet<>();
        for (JsonObject q : quests) {
            askers.add(str(q, "uid"));
        }

        JsonObject series = pick(s, "id", "name", "price");
        series.addProperty("is_free", store.bought("", sid) ? "0" : "1");
        series.addProperty("videoNum", "" + videos);
        series.addProperty("cateNum", "" + exams.size());
        series.addProperty("zjTestNum", "" + ti);
        series.addProperty("quest", "" + quests.size());
        JsonObject data = new JsonObject();
        data.add("series", series);
        data.add("video", video);
        if (exams.isEmpty()) {
            data.addProperty("exam", "0");
        } else {
            JsonObject exam = pick(s, "id", "bg_img_url");
            exam.addProperty("c_total", "" + exams.size());
            exam.addProperty("ti_total", "" + ti);
            exam.addProperty("join_total", "" + takers.size());
            data.add("exam", exam);
        }
        JsonObject quest = pick(s, "id", "bg_img_url");
        quest.addProperty("total", "" + quests.size());
        quest.addProperty("join_total", "" + askers.size());
        data.add("quest", quest);
        return c.ok("请求成功", data);
    }

    /** The small lessons (of series "sid", or all when it is empty) with the user's purchase. */
    public JsonElement smallList(Call c) {
        String uid = c.needUid();
        JsonArray list = new JsonArray();
        for (JsonElement e : store.array("lessons")) {
            JsonObject l = e.getAsJsonObject();
            String sid = str(l, "series_id");
            if (str(l, "small").equals("1") && (c.p("sid").isEmpty() || c.p("sid").equals(sid))) {
                JsonObject s = store.byId("series", sid);
                JsonObject v = pick(l, "id", "name", "bg_img_url", "watch_total", "rate");
                int[] n = chaptersAndVideos(str(l, "id"));
                v.addProperty("cha_total", "" + n[0]);
                v.addProperty("ji_total", "" + n[1]);
                v.addProperty("price", str(s, "price"));
                v.addProperty("is_free", store.bought("", sid) ? "0" : "1");
                v.addProperty("is_buy", store.bought(uid, sid) ? "1" : "2");
                list.add(v);
            }
        }
        return c.ok("请求成功", list);
    }

    /** Every series, for switching series. */
    public JsonElement seriesList(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.array("series")) {
            list.add(pick(e.getAsJsonObject(), "id", "name"));
        }
        return c.ok("请求成功", list);
    }

    /** Chapters of a lesson and the videos in them. */
    private int[] chaptersAndVideos(String lessonId) {
        int[] n = new int[2];
        for (JsonElement e : store.array("chapters")) {
            JsonObject ch = e.getAsJsonObject();
            if (str(ch, "lesson_id").equals(lessonId)) {
                n[0]++;
                n[1] += size(ch, "videos");
            }
        }
        return n;
    }

    private List<JsonObject> of(String key, String seriesId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.array(key)) {
            if (str(e.getAsJsonObject(), "series_id").equals(seriesId)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static Set<String> users(JsonObject o, String key) {
        Set<String> set = new HashSet<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                set.add(e.getAsString());
            }
        }
        return set;
    }

    private static int size(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key).size() : 0;
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) {
            r.addProperty(k, str(o, k));
        }
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
