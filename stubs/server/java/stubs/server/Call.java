/*
 * Part of the course server stand-in: one app call, its form fields and the logged-in uid.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public final class Call {
    public final Store store;
    private final Map<String, String> form;
    private final String uid;

    Call(Store store, Map<String, String> form, String uid) {
        this.store = store;
        this.form = form;
        this.uid = uid;
    }

    /** A form field, "" when absent. */
    public String p(String name) {
        return form.getOrDefault(name, "");
    }

    public String uid() {
        return uid;
    }

    /** The uid of a call that needs a logged-in user; without one the call answers its error. */
    public String needUid() {
        if (uid.isEmpty()) {
            throw new Fail("用户uid不能为空~");
        }
        return uid;
    }

    public JsonObject ok(String msg) {
        return reply("1", msg);
    }

    public JsonObject ok(String msg, JsonElement data) {
        JsonObject r = ok(msg);
        r.add("data", data);
        return r;
    }

    public JsonObject fail(String msg) {
        return failure(msg);
    }

    static JsonObject failure(String msg) {
        return reply("0", msg);
    }

    private static JsonObject reply(String status, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("msg", msg);
        return r;
    }

    /** Thrown by an API method to answer status 0 with this message. */
    public static final class Fail extends RuntimeException {
        public Fail(String msg) {
            super(msg);
        }
    }
}
