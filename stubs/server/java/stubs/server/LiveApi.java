/*
 * Part of the course server stand-in: the live class (controller Live). The rooms come from seed
 * "live"; the chat itself goes through ChatServer (store.chat); the slide each room shows is state.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class LiveApi {
    /** The picture sent for a user who has none. */
    static final String NO_PICTURE = "android.resource://com.norranor.client/drawable/icon_nav_03_normal";
    private final Store store;

    public LiveApi(Store store) {
        this.store = store;
    }

    /** Fields id: the room, its online count and the slide it shows now. */
    public JsonElement info(Call c) {
        JsonObject room = room(c, c.p("id"));
        JsonObject data = new JsonObject();
        for (String key : new String[]{"title", "teacher", "time", "about", "play_url"}) {
            data.add(key, room.get(key));
        }
        data.addProperty("num", String.valueOf(store.chat.count(c.p("id"))));
        data.add("ppt", slide(room));
        return c.ok("获取成功", data);
    }

    /** Fields client_id, roomid: joins the chat connection to the user and the room. */
    public JsonElement bind(Call c) {
        String uid = c.needUid();
        room(c, c.p("roomid"));
        if (!store.chat.bind(c.p("client_id"), uid, c.p("roomid"))) {
            return c.fail("聊天连接已断开");
        }
        return c.ok("绑定成功");
    }

    /** Fields roomid, content: says content to the room. */
    public JsonElement send(Call c) {
        String uid = c.needUid();
        room(c, c.p("roomid"));
        String content = c.p("content").trim();
        if (content.isEmpty()) {
            return c.fail("请输入内容");
        }
        JsonObject user = store.user(uid);
        JsonObject say = ChatServer.message("say");
        say.addProperty("from_client_name", user.get("realname").getAsString().isEmpty()
                ? user.get("mobile").getAsString() : user.get("realname").getAsString());
        say.addProperty("from_client_tou", user.get("imgurl").getAsString().isEmpty()
                ? NO_PICTURE : user.get("imgurl").getAsString());
        say.addProperty("content", content);
        say.addProperty("time", store.now());
        store.chat.toRoom(c.p("roomid"), say);
        return c.ok("发送成功");
    }

    /** Field roomid: unbinds the user's connections there. */
    public JsonElement leave(Call c) {
        store.chat.leave(c.needUid(), c.p("roomid"));
        return c.ok("已离开直播间");
    }

    /** Fields roomid, page (from 0): the room's teacher turns to a slide; the room gets ppt. */
    public JsonElement ppt(Call c) {
        String uid = c.needUid();
        JsonObject room = room(c, c.p("roomid"));
        if (!uid.equals(room.get("teacher_uid").getAsString())) {
            return c.fail("只有主讲老师可以翻页");
        }
        int page;
        try {
            page = Integer.parseInt(c.p("page"));
            room.getAsJsonArray("ppt").get(page);
        } catch (RuntimeException e) {
            return c.fail("没有这一页");
        }
        store.state("live").put(c.p("roomid"), page);
        JsonObject ppt = slide(room);
        ppt.addProperty("type", "ppt");
        store.chat.toRoom(c.p("roomid"), ppt);
        return c.ok("翻页成功");
    }

    /** The room, if it exists and the user may see its series. */
    private JsonObject room(Call c, String id) {
        JsonObject room = store.byId("live", id);
        if (room == null) {
            throw new Call.Fail("直播不存在");
        }
        if (!store.bought(c.uid(), room.get("series_id").getAsString())) {
            throw new Call.Fail("请先购买该系列课程");
        }
        return room;
    }

    /** {"img_url": the slide the room shows now}. */
    private JsonObject slide(JsonObject room) {
        Map<String, Object> pages = store.state("live");
        Object page = pages.getOrDefault(room.get("id").getAsString(), 0);
        JsonObject slide = new JsonObject();
        slide.add("img_url", room.getAsJsonArray("ppt").get((Integer) page));
        return slide;
    }
}
