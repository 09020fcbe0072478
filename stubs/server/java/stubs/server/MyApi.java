/*
 * Part of the course server stand-in: controller My (the "my" pages: the series the user studies,
 * from the seed's "my_series" {userid, series_id}; the user's details, classmates and questions).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubs.server.HomeApi.str;

public class MyApi {
    private final Store store;

    public MyApi(Store store) {
        this.store = store;
    }

    /** The ids of the series the user studies, in seed order. */
    static List<String> studies(Store store, String uid) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : store.array("my_series")) {
            if (str(e.getAsJsonObject(), "userid").equals(uid)) {
                ids.add(str(e.getAsJsonObject(), "series_id"));
            }
        }
        return ids;
    }

    /** The series the user studies: [{id, name, bg_img_url, about}]. */
    public JsonElement series(Call c) {
        JsonArray list = new JsonArray();
        for (String id : studies(store, c.needUid())) {
            JsonObject s = store.byId("series", id);
            JsonObject r = new JsonObject();
            for (String k : new String[] { "id", "name", "bg_img_url", "about" }) {
                r.addProperty(k, str(s, k));
            }
            list.add(r);
        }
        return c.ok("请求成功", list);
    }

    /** The user's own details: realname, mobile, email, sign, imgurl, class_id. */
    public JsonElement info(Call c) {
        JsonObject u = store.user(c.needUid());
        if (u == null) {
            return c.fail("用户不存在");
        }
        JsonObject r = new JsonObject();
        for (String k : new String[] { "realname", "mobile", "email", "sign", "imgurl", "class_id" }) {
            r.addProperty(k, str(u, k));
        }
        return c.ok("请求成功", r);
    }

    /** sid: the users who study the series: [{userid, realname, sign}]. */
    public JsonElement classmates(Call c) {
        c.needUid();
        JsonArray list = new JsonArray();
        for (JsonElement e : store.array("my_series")) {
            if (str(e.getAsJsonObject(), "series_id").equals(c.p("sid"))) {
                JsonObject u = store.user(str(e.getAsJsonObject(), "userid"));
                JsonObject r = new JsonObject();
                for (String k : new String[] { "userid", "realname", "sign" }) {
                    r.addProperty(k, str(u, k));
                }
                list.add(r);
            }
        }
        return c.ok("请求成功", list);
    }

    /** sid: the user's questions in the series: [{id, content, time, answer_total}]. */
    public JsonElement quests(Call c) {
        String uid = c.needUid();
        JsonArray list = new JsonArray();
        synchronized (store) {
            for (JsonElement e : store.array("questions")) {
                JsonObject q = e.getAsJsonObject();
                if (str(q, "uid").equals(uid) && str(q, "series_id").equals(c.p("sid"))) {
                    JsonObject r = new JsonObject();
                    for (String k : new String[] { "id", "content", "time" }) {
                        r.addProperty(k, str(q, k));
                    }
                    r.addProperty("answer_total", "" + (q.has("answers") ? q.getAsJsonArray("answers").size() : 0));
                    list.add(r);
                }
            }
        }
        return c.ok("请求成功", list);
    }
}
