/*
 * Part of the course server stand-in: controller play (the course player: a lesson's chapters
 * and videos, its detail, a video's source), computed from the seed "lessons" and "chapters",
 * and the videos the user watched.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayApi {
    private final Store store;

    public PlayApi(Store store) {
        this.store = store;
    }

    /** A series lesson ("lid"): its chapters with their videos under "video". */
    public JsonElement index(Call c) {
        return chapters(c, "video");
    }

    /** A small lesson ("lid"): the same, the videos under "videoList". */
    public JsonElement small(Call c) {
        return chapters(c, "videoList");
    }

    /** A lesson's detail ("lid"): name, video count, about, is_buy "1" (bought or free) or "2". */
    public JsonElement videoAbout(Call c) {
        String uid = c.needUid();
        JsonObject lesson = store.byId("lessons", c.p("lid"));
        if (lesson == null) {
            return c.fail("课程不存在");
        }
        int videos = 0;
        for (JsonObject ch : chaptersOf(c.p("lid"))) {
            videos += ch.getAsJsonArray("videos").size();
        }
        JsonObject info = new JsonObject();
        info.addProperty("name", str(lesson, "name"));
        info.addProperty("videoNum", "" + videos);
        info.addProperty("about", str(lesson, "about"));
        info.addProperty("is_buy", bought(uid, lesson) ? "1" : "2");
        JsonObject data = new JsonObject();
        data.add("info", info);
        return c.ok("请求成功", data);
    }

    /** A video's source ("catid", "id"), if open to the user; marks it watched and now playing. */
    public JsonElement video(Call c) {
        String uid = c.needUid();
        JsonObject ch = store.byId("chapters", c.p("catid"));
        JsonObject v = null;
        if (ch != null) {
            for (JsonElement e : ch.getAsJsonArray("videos")) {
                if (str(e.getAsJsonObject(), "id").equals(c.p("id"))) {
                    v = e.getAsJsonObject();
                }
            }
        }
        if (v == null) {
            return c.fail("视频不存在");
        }
        JsonObject lesson = store.byId("lessons", str(ch, "lesson_id"));
        if (!open(uid, lesson, v)) {
            return c.fail("该视频暂时不允许播放！");
        }
        synchronized (store) {
            watched(uid).add(str(v, "id"));
            store.state("play").put("now/" + uid + "/" + str(lesson, "id"), str(v, "id"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("ay_vid", str(v, "ay_vid"));
        data.addProperty("name", str(v, "name"));
        return c.ok("请求成功", data);
    }

    private JsonElement chapters(Call c, String key) {
        String uid = c.needUid();
        JsonObject lesson = store.byId("lessons", c.p("lid"));
        if (lesson == null) {
            return c.fail("课程不存在");
        }
        boolean bought = bought(uid, lesson);
        Object now;
        Set<String> watched;
        synchronized (store) {
            now = store.state("play").get("now/" + uid + "/" + c.p("lid"));
            watched = new HashSet<>(watched(uid));
        }
        JsonObject max = null;
        JsonArray catinfo = new JsonArray();
        for (JsonObject ch : chaptersOf(c.p("lid"))) {
            JsonObject cat = new JsonObject();
            cat.addProperty("id", str(ch, "id"));
            cat.addProperty("catname", str(ch, "catname"));
            cat.addProperty("is_test", ch.has("test") ? "1" : "0");
            cat.addProperty("is_cate", bought ? "1" : "0");
            JsonArray list = new JsonArray();
            for (JsonElement e : ch.getAsJsonArray("videos")) {
                JsonObject v = e.getAsJsonObject();
                String id = str(v, "id");
                JsonObject row = new JsonObject();
                row.addProperty("id", id);
                row.addProperty("catid", str(ch, "id"));
                row.addProperty("name", str(v, "name"));
                row.addProperty("is_video", "1");
                row.addProperty("is_open", open(uid, lesson, v) ? "1" : "0");
                row.addProperty("is_watch", watched.contains(id) && !id.equals(now) ? "1" : "0");
                row.addProperty("now_watch", id.equals(now) ? "1" : "0");
                list.add(row);
                if (open(uid, lesson, v) && (max == null || id.equals(now))) {
                    max = new JsonObject();
                    max.addProperty("id", id);
                    max.addProperty("catid", str(ch, "id"));
                    max.addProperty("ay_vid", str(v, "ay_vid"));
                }
            }
            if (ch.has("test")) {
                JsonObject row = new JsonObject();
                row.addProperty("catid", str(ch, "id"));
                row.addProperty("is_video", "0");
                row.addProperty("cate", str(ch, "test"));
                list.add(row);
            }
            cat.add(key, list);
            catinfo.add(cat);
        }
        JsonObject data = new JsonObject();
        data.addProperty("lid", str(lesson, "id"));
        data.add("catinfo", catinfo);
        if (max != null) {
            data.add("maxVideo", max);
        }
        return c.ok("请求成功", data);
    }

    private List<JsonObject> chaptersOf(String lessonId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.array("chapters")) {
            if (str(e.getAsJsonObject(), "lesson_id").equals(lessonId)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private boolean bought(String uid, JsonObject lesson) {
        return store.bought(uid, str(lesson, "series_id"));
    }

    /** Open: the series is bought (or free) and the video is not held back ("open": "0"). */
    private boolean open(String uid, JsonObject lesson, JsonObject video) {
        return bought(uid, lesson) && !str(video, "open").equals("0");
    }

    @SuppressWarnings("unchecked")
    private Set<String> watched(String uid) {
        Map<String, Object> play = store.state("play");
        return (Set<String>) play.computeIfAbsent("watched/" + uid, k -> new HashSet<String>());
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsString() : "";
    }
}
