/*
 * Part of the course server stand-in: controller Message (the user's messages, from the seed's
 * "messages" {id, userid ("0": every user), title, content, time}).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubs.server.HomeApi.str;

public class MessageApi {
    private final Store store;

    public MessageApi(Store store) {
        this.store = store;
    }

    /** The user's messages, newest first: [{id, title, content, time}]. */
    public JsonElement index(Call c) {
        String uid = c.needUid();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : store.array("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (str(m, "userid").equals(uid) || str(m, "userid").equals("0")) {
                JsonObject r = new JsonObject();
                for (String k : new String[] { "id", "title", "content", "time" }) {
                    r.addProperty(k, str(m, k));
                }
                mine.add(r);
            }
        }
        mine.sort((a, b) -> str(b, "time").compareTo(str(a, "time")));
        JsonArray list = new JsonArray();
        mine.forEach(list::add);
        return c.ok("请求成功", list);
    }
}
