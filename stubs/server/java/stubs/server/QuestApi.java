/*
 * Part of the course server stand-in: controller quest (the Q&A of a series). Questions come from
 * the seed's "questions" ({id, series_id, uid, content, time, answers: [{uid, content, time}]});
 * the ones users ask are added to it in memory.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class QuestApi {
    private final Store store;

    public QuestApi(Store store) {
        this.store = store;
    }

    /** sid: the series' questions, most answered first (newest first among equals). */
    public JsonElement hotQuestion(Call c) {
        return list(c, Comparator.comparingInt(QuestApi::answers).reversed().thenComparing(QuestApi::newest));
    }

    /** sid: the series' questions, newest first. */
    public JsonElement allQuestion(Call c) {
        return list(c, QuestApi::newest);
    }

    /** sid, content: a new question of the logged-in user. */
    public JsonElement addQuestion(Call c) {
        String uid = c.needUid();
        String content = c.p("content").trim();
        if (content.isEmpty()) {
            return c.fail("请输入问题内容~");
        }
        synchronized (store) {
            if (store.byId("series", c.p("sid")) == null) {
                return c.fail("课程不存在");
            }
            int id = 0;
            for (JsonElement e : store.array("questions")) {
                id = Math.max(id, Integer.parseInt(e.getAsJsonObject().get("id").getAsString()));
            }
            JsonObject q = new JsonObject();
            q.addProperty("id", "" + (id + 1));
            q.addProperty("series_id", c.p("sid"));
            q.addProperty("uid", uid);
            q.addProperty("content", content);
            q.addProperty("time", store.now());
            q.add("answers", new JsonArray());
            store.array("questions").add(q);
        }
        return c.ok("提问成功，请等待老师解答~");
    }

    /** Rows: id, realname (the asker), content, time, answer_total. */
    private JsonElement list(Call c, Comparator<JsonObject> order) {
        List<JsonObject> quests = new ArrayList<>();
        JsonArray data = new JsonArray();
        synchronized (store) {
            for (JsonElement e : store.array("questions")) {
                if (e.getAsJsonObject().get("series_id").getAsString().equals(c.p("sid"))) {
                    quests.add(e.getAsJsonObject());
                }
            }
            quests.sort(order);
            for (JsonObject q : quests) {
                JsonObject user = store.user(q.get("uid").getAsString());
                JsonObject row = new JsonObject();
                row.addProperty("id", q.get("id").getAsString());
                row.addProperty("realname", user == null ? "" : user.get("realname").getAsString());
                row.addProperty("content", q.get("content").getAsString());
                row.addProperty("time", q.get("time").getAsString());
                row.addProperty("answer_total", "" + answers(q));
                data.add(row);
            }
        }
        return c.ok("请求成功", data);
    }

    private static int answers(JsonObject q) {
        return q.has("answers") ? q.getAsJsonArray("answers").size() : 0;
    }

    /** Later time first, then the higher id. */
    private static int newest(JsonObject a, JsonObject b) {
        int t = b.get("time").getAsString().compareTo(a.get("time").getAsString());
        return t != 0 ? t : Integer.parseInt(b.get("id").getAsString()) - Integer.parseInt(a.get("id").getAsString());
    }
}
