/*
 * Part of the course server stand-in: controller Test (a series' exams, an exam or a chapter test
 * graded against the seed's answer keys, drafts, past results, analyses, short-answer questions).
 * Seed "exams": an exam has "series_id", a chapter test "chapter_id", short questions "short_for".
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

public class TestApi {
    private static final String[] SHOWN = {"id", "item_c", "item_e", "a", "ae", "b", "be", "c", "ce", "d", "de"};
    private final Store store;

    public TestApi(Store store) {
        this.store = store;
    }

    /** The exams of series "sid", each with the user's state: is_write 0 new, 2 draft saved, 1 submitted. */
    public synchronized JsonElement index(Call c) {
        String uid = c.needUid();
        JsonObject s = store.byId("series", c.p("sid"));
        if (s == null) {
            return c.fail("课程不存在");
        }
        String sid = str(s, "id");
        JsonArray list = new JsonArray();
        for (JsonElement e : store.array("exams")) {
            JsonObject x = e.getAsJsonObject();
            if (!str(x, "series_id").equals(sid)) {
                continue;
            }
            int total = x.getAsJsonArray("questions").size();
            JsonObject row = pick(x, "id", "year", "time");
            row.addProperty("total", "" + total);
            row.addProperty("s_total", "" + total * num(x, "point"));
            row.addProperty("is_auth", store.bought(uid, sid) ? "1" : "2");
            JsonObject draft = (JsonObject) state().get("draft/" + uid + "/" + str(x, "id"));
            JsonObject last = (JsonObject) state().get("last/" + uid + "/" + str(x, "id"));
            if (draft != null) {
                row.addProperty("is_write", "2");
                row.addProperty("write_total", "" + draft.size());
            } else if (last != null) {
                row.addProperty("is_write", "1");
                row.addProperty("write_total", "" + last.getAsJsonObject("answers").size());
                row.addProperty("score", str(result(last), "score"));
                row.addProperty("last_id", str(last, "id"));
            } else {
                row.addProperty("is_write", "0");
            }
            list.add(row);
        }
        JsonObject shorts = find("short_for", sid);
        JsonObject data = new JsonObject();
        data.addProperty("about", str(s, "name") + "：共" + list.size() + "套试卷"
                + (shorts == null ? "" : "，简答题" + shorts.getAsJsonArray("questions").size() + "道"));
        data.addProperty("lid", sid);
        data.addProperty("type", shorts == null ? "1" : "2");
        data.add("cateList", list);
        return c.ok("请求成功", data);
    }

    /** An exam's questions (form lid = series, catid = exam) and its time in minutes. */
    public synchronized JsonElement startTest(Call c) {
        JsonObject p = paper(c.needUid(), c.p("lid"), c.p("catid"));
        JsonArray list = new JsonArray();
        for (JsonElement q : p.getAsJsonArray("questions")) {
            list.add(pick(q.getAsJsonObject(), SHOWN));
        }
        JsonObject data = new JsonObject();
        data.addProperty("time", str(p, "minutes"));
        data.add("testList", list);
        return c.ok("请求成功", data);
    }

    /** The test of chapter catid, as startTest. */
    public JsonElement chapterTest(Call c) {
        return startTest(c);
    }

    /** Keeps the answered questions of an unfinished exam (data {"chose":[{id:answer}]}). */
    public synchronized JsonElement interimSave(Call c) {
        String uid = c.needUid();
        JsonObject p = paper(uid, c.p("lid"), c.p("catid"));
        state().put("draft/" + uid + "/" + str(p, "id"), answers(chose(c.p("data"))));
        return c.ok("保存成功");
    }

    /** Grades the submitted answers against the key, keeps the result and answers it. */
    public synchronized JsonElement saveMokao(Call c) {
        String uid = c.needUid();
        JsonObject p = paper(uid, c.p("lid"), c.p("catid"));
        String pid = "" + ((Integer) state().getOrDefault("seq", 0) + 1);
        state().put("seq", Integer.valueOf(pid));
        JsonObject rec = new JsonObject();
        rec.addProperty("id", pid);
        rec.addProperty("uid", uid);
        rec.addProperty("paper", str(p, "id"));
        rec.add("answers", answers(chose(c.p("data"))));
        state().put("result/" + pid, rec);
        state().put("last/" + uid + "/" + str(p, "id"), rec);
        state().remove("draft/" + uid + "/" + str(p, "id"));
        if (!p.has("takers")) {
            p.add("takers", new JsonArray());
        }
        if (!p.getAsJsonArray("takers").contains(new JsonPrimitive(uid))) {
            p.getAsJsonArray("takers").add(uid);
        }
        return c.ok("提交成功", result(rec));
    }

    /** The user's last result of exam tid in series sid. */
    public synchronized JsonElement result(Call c) {
        String uid = c.needUid();
        JsonObject p = find("id", c.p("tid"));
        if (p == null || !str(p, "series_id").equals(c.p("sid"))) {
            return c.fail("试卷不存在");
        }
        JsonObject rec = (JsonObject) state().get("last/" + uid + "/" + str(p, "id"));
        return rec == null ? c.fail("您还没有提交过此试卷") : c.ok("请求成功", result(rec));
    }

    /** The right (type 1) or wrong and unanswered (type 0) questions of result tid, with keys. */
    public synchronized JsonElement analysis(Call c) {
        String uid = c.needUid();
        JsonObject rec = (JsonObject) state().get("result/" + c.p("tid"));
        if (rec == null || !str(rec, "uid").equals(uid)) {
            return c.fail("试卷不存在");
        }
        boolean right = c.p("type").equals("1");
        JsonObject answers = rec.getAsJsonObject("answers");
        JsonArray qs = find("id", str(rec, "paper")).getAsJsonArray("questions");
        JsonArray list = new JsonArray();
        for (int i = 0; i < qs.size(); i++) {
            JsonObject q = qs.get(i).getAsJsonObject();
            if (isRight(q, answers) == right) {
                JsonObject item = pick(q, SHOWN);
                item.addProperty("number", "" + (i + 1));
                item.addProperty("right", str(q, "key"));
                item.addProperty("my_answer", answers.has(str(q, "id")) ? str(answers, str(q, "id")) : "未作答");
                item.addProperty("interpret", str(q, "interpret"));
                list.add(item);
            }
        }
        return list.size() == 0 ? c.fail(right ? "没有正题数据！" : "没有错题数据！") : c.ok("请求成功", list);
    }

    /** Test/short: the short-answer questions of series lid (the dispatcher adds "_" to a Java keyword). */
    public synchronized JsonElement short_(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement q : shorts(c.needUid(), c.p("lid")).getAsJsonArray("questions")) {
            list.add(pick(q.getAsJsonObject(), "id", "title"));
        }
        return c.ok("请求成功", list);
    }

    /** Keeps the short answers (answer [{id:text}]) and answers each question's reference beside them. */
    public synchronized JsonElement saveShort(Call c) {
        String uid = c.needUid();
        JsonObject sh = shorts(uid, c.p("lid"));
        JsonObject answers = answers(parse(c.p("answer")).getAsJsonArray());
        state().put("short/" + uid + "/" + c.p("lid"), answers);
        JsonArray list = new JsonArray();
        for (JsonElement e : sh.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            JsonObject item = pick(q, "title", "answer");
            item.addProperty("my_answer", answers.has(str(q, "id")) ? str(answers, str(q, "id")) : "未作答");
            list.add(item);
        }
        return c.ok("提交成功", list);
    }

    /** Score, and per knowledge point (exam, type 1) or in all (chapter test, type 2), the counts. */
    private JsonObject result(JsonObject rec) {
        JsonObject p = find("id", str(rec, "paper"));
        JsonObject answers = rec.getAsJsonObject("answers");
        JsonArray qs = p.getAsJsonArray("questions");
        Map<String, int[]> know9 = new LinkedHashMap<>();
        Map<String, int[]> know5 = new LinkedHashMap<>();
        int right = 0;
        for (JsonElement e : qs) {
            JsonObject q = e.getAsJsonObject();
            boolean ok = isRight(q, answers);
            right += ok ? 1 : 0;
            int[] n = (str(q, "level").equals("9") ? know9 : know5).computeIfAbsent(str(q, "know"), k -> new int[2]);
            n[0]++;
            n[1] += ok ? 1 : 0;
        }
        String score = "" + right * num(p, "point");
        JsonObject r = new JsonObject();
        r.addProperty("id", str(rec, "id"));
        r.addProperty("score", score);
        if (p.has("series_id")) {
            r.addProperty("type", "1");
            r.add("know9", rows(know9));
            r.add("know5", rows(know5));
        } else {
            JsonObject all = counts(qs.size(), right);
            all.addProperty("score", score);
            r.addProperty("type", "2");
            r.add("result", all);
        }
        return r;
    }

    private static JsonArray rows(Map<String, int[]> know) {
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, int[]> e : know.entrySet()) {
            JsonObject row = counts(e.getValue()[0], e.getValue()[1]);
            row.addProperty("name", e.getKey());
            rows.add(row);
        }
        return rows;
    }

    private static JsonObject counts(int total, int right) {
        JsonObject o = new JsonObject();
        o.addProperty("total", "" + total);
        o.addProperty("r_total", "" + right);
        o.addProperty("w_total", "" + (total - right));
        o.addProperty("rate", (total == 0 ? 0 : right * 100 / total) + "%");
        return o;
    }

    private static boolean isRight(JsonObject q, JsonObject answers) {
        return str(answers, str(q, "id")).equals(str(q, "key"));
    }

    /** An exam of series lid, else the test of chapter catid; the user must have the series. */
    private JsonObject paper(String uid, String lid, String catid) {
        JsonObject p = find("id", catid);
        String sid = lid;
        if (p == null || !str(p, "series_id").equals(lid)) {
            p = find("chapter_id", catid);
            JsonObject chapter = store.byId("chapters", catid);
            sid = str(store.byId("lessons", str(chapter, "lesson_id")), "series_id");
        }
        if (p == null || sid.isEmpty()) {
            throw new Call.Fail("试卷不存在");
        }
        if (!store.bought(uid, sid)) {
            throw new Call.Fail("您还没有购买过此课程，请您先购买！");
        }
        return p;
    }

    private JsonObject shorts(String uid, String sid) {
        JsonObject sh = find("short_for", sid);
        if (sh == null) {
            throw new Call.Fail("暂无简答题");
        }
        if (!store.bought(uid, sid)) {
            throw new Call.Fail("您还没有购买过此课程，请您先购买！");
        }
        return sh;
    }

    private JsonObject find(String field, String value) {
        for (JsonElement e : store.array("exams")) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Map<String, Object> state() {
        return store.state("exams");
    }

    private static JsonArray chose(String data) {
        return parse(data).getAsJsonObject().getAsJsonArray("chose");
    }

    private static JsonElement parse(String json) {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new Call.Fail("提交数据错误");
        }
    }

    /** [{id: answer}, ...] as one object id -> answer. */
    private static JsonObject answers(JsonArray chose) {
        JsonObject m = new JsonObject();
        for (JsonElement e : chose) {
            for (Map.Entry<String, JsonElement> a : e.getAsJsonObject().entrySet()) {
                m.addProperty(a.getKey(), a.getValue().getAsString());
            }
        }
        return m;
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) {
            r.addProperty(k, str(o, k));
        }
        return r;
    }

    private static int num(JsonObject o, String key) {
        return Integer.parseInt(str(o, key));
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }
}
