/*
 * Part of the course server stand-in: the Login controller. Accounts from the seed's "users"
 * (md5 passwords), 6-digit SMS codes written to the server's log instead of being sent, register
 * and password reset. Codes and new accounts live in memory.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;

public class LoginApi {
    private static final long TEN_MINUTES = 10 * 60 * 1000L;
    /** md5 of "": what the app sends for an empty password field. */
    private static final String EMPTY = "d41d8cd98f00b204e9800998ecf8427e";
    private final Store store;
    private final SecureRandom random = new SecureRandom();

    public LoginApi(Store store) {
        this.store = store;
    }

    /** phone, passwd (md5): the user's fields, without the password. */
    public JsonElement login(Call c) {
        String phone = need(c, "phone", "请输入手机号~");
        String passwd = password(c, "passwd", "请输入密码~");
        synchronized (store) {
            JsonObject u = byPhone(phone);
            if (u == null || !u.get("passwd").getAsString().equalsIgnoreCase(passwd)) {
                return c.fail("手机号或密码错误~");
            }
            JsonObject data = u.deepCopy();
            data.remove("passwd");
            data.remove("_comment");
            return c.ok("登录成功~", data);
        }
    }

    /** phone: a new code for the phone, valid for 10 minutes. */
    public JsonElement msgSend(Call c) {
        String phone = phone(c);
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (store) {
            codes().put("code/" + phone, code + "/" + (System.currentTimeMillis() + TEN_MINUTES));
        }
        System.out.println("[sms] " + phone + " " + code);
        return c.ok("验证码已发送，请注意查收~");
    }

    /** phone, code, pwd (md5), realname: a new user. */
    public JsonElement register(Call c) {
        String phone = phone(c);
        String code = need(c, "code", "请输入验证码~");
        String pwd = password(c, "pwd", "请设置密码~");
        String realname = need(c, "realname", "请输入真实姓名~");
        synchronized (store) {
            if (byPhone(phone) != null) {
                return c.fail("该手机号已注册，请直接登录~");
            }
            checkCode(phone, code);
            long max = 1000000;
            for (JsonElement e : store.array("users")) {
                max = Math.max(max, Long.parseLong(e.getAsJsonObject().get("userid").getAsString()));
            }
            JsonObject u = new JsonObject();
            u.addProperty("userid", String.valueOf(max + 1));
            u.addProperty("user_type", "1");
            u.addProperty("vip_type", "0");
            u.addProperty("mobile", phone);
            for (String f : new String[] {"email", "nodes", "vids", "class_id", "line", "imgurl", "sign"}) {
                u.addProperty(f, "");
            }
            u.addProperty("realname", realname);
            u.addProperty("status", "1");
            u.addProperty("passwd", pwd);
            store.array("users").add(u);
            return c.ok("注册成功，请登录~");
        }
    }

    /** phone, code, newPwd and pwd (md5, equal): sets the password; exeResetPwd may follow. */
    public JsonElement ResetPwd(Call c) {
        String phone = phone(c);
        String code = need(c, "code", "请输入验证码~");
        String pwd = twoPasswords(c);
        synchronized (store) {
            JsonObject u = registered(phone);
            checkCode(phone, code);
            u.addProperty("passwd", pwd);
            codes().put("checked/" + phone, System.currentTimeMillis() + TEN_MINUTES);
            return c.ok("密码修改成功，请重新登录~");
        }
    }

    /** phone, pwd and newPwd (md5, equal): sets the password of a phone whose code was checked. */
    public JsonElement exeResetPwd(Call c) {
        String phone = phone(c);
        String pwd = twoPasswords(c);
        synchronized (store) {
            JsonObject u = registered(phone);
            Object until = codes().remove("checked/" + phone);
            if (until == null || (Long) until < System.currentTimeMillis()) {
                return c.fail("请先通过验证码验证手机号~");
            }
            u.addProperty("passwd", pwd);
            return c.ok("密码设置成功，请重新登录~");
        }
    }

    private Map<String, Object> codes() {
        return store.state("login");
    }

    private JsonObject byPhone(String phone) {
        for (JsonElement e : store.array("users")) {
            if (e.getAsJsonObject().get("mobile").getAsString().equals(phone)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject registered(String phone) {
        JsonObject u = byPhone(phone);
        if (u == null) {
            throw new Call.Fail("该手机号尚未注册~");
        }
        return u;
    }

    /** A code sent to the phone within 10 minutes; used up once it matches. */
    private void checkCode(String phone, String code) {
        Object sent = codes().get("code/" + phone);
        String[] s = sent == null ? null : ((String) sent).split("/");
        if (s == null || !s[0].equals(code) || Long.parseLong(s[1]) < System.currentTimeMillis()) {
            throw new Call.Fail("验证码错误或已过期~");
        }
        codes().remove("code/" + phone);
    }

    private static String phone(Call c) {
        if (!need(c, "phone", "请输入手机号~").matches("1\\d{10}")) {
            throw new Call.Fail("请输入正确的手机号~");
        }
        return c.p("phone");
    }

    private static String twoPasswords(Call c) {
        String a = password(c, "newPwd", "请输入新密码~");
        if (!a.equals(password(c, "pwd", "请输入新密码~"))) {
            throw new Call.Fail("两次输入的密码不一致~");
        }
        return a;
    }

    private static String password(Call c, String name, String empty) {
        String v = need(c, name, empty);
        if (v.equals(EMPTY)) {
            throw new Call.Fail(empty);
        }
        return v;
    }

    private static String need(Call c, String name, String empty) {
        String v = c.p(name).trim();
        if (v.isEmpty()) {
            throw new Call.Fail(empty);
        }
        return v;
    }
}
