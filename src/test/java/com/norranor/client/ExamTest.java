/*
 * Tests the exam screens against the seed exam data and the draft answers kept in the
 * "userInfo_answer" preferences. The data used is user U, series 1, exam 101 with questions
 * 1011–1014. list starts S_Exam_ and waits for its adapter. row builds a row view from that
 * adapter to click its buttons. shown waits until the R.id.panel fragment has the given type and
 * its t_1 text starts with "<page>. ". submit writes a draft in the shape S_ExamPanel saves and
 * opens S_Achievement_ to grade it. Several tests chain these steps: save a draft, see the
 * progress in the list, resume, and get a score.
 */
package com.norranor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J16–J22 the exams (list, exam, chapter test, score, past result, analysis, short answers), J25 exam pieces. */
public class ExamTest extends AppTest {
    private static final String U = "1000002";
    /**
     * Worked example: "1000002" + "1" + "101" gives the key "10000021101".
     */
    private static final String KEY = U + "1" + "101"; // userInfo_answer key: uid + lid + catid

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static <F extends Fragment> F shown(FragmentActivity a, Class<F> type, String page) {
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.panel);
            // The view is null before the fragment is created, so the check waits instead of
            // throwing.
            TextView t = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.t_1);
            // The trailing ". " keeps page "1" from matching a title that begins "11. ".
            return type.isInstance(f) && t != null && text(t).startsWith(page + ". ");
        });
        return type.cast(a.getSupportFragmentManager().findFragmentById(R.id.panel));
    }

    private static S_ExamPanel_ exam(String type, String catid) {
        Intent i = new Intent(context(), S_ExamPanel_.class).putExtra("type", type).putExtra("lid", "1");
        return start(S_ExamPanel_.class, i.putExtra("catid", catid));
    }

    private static S_Exam_ list(String sid) {
        S_Exam_ a = start(S_Exam_.class, new Intent(context(), S_Exam_.class).putExtra("series_id", sid));
        waitFor(() -> a.p_1_list.getAdapter() != null);
        return a;
    }

    private static View row(S_Exam_ a, int i, int id) {
        // getView with a null convertView builds a new row each call, not the one on screen, and
        // clicks on it go through the adapter's listeners.
        return a.p_1_list.getAdapter().getView(i, null, a.p_1_list).findViewById(id);
    }

    private static String answers() {
        // Returns null when no draft has been saved for KEY.
        return context().getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE).getString(KEY, null);
    }

    /** Submits exam 101 with these answers in page order ("" unanswered), as S_ExamPanel leaves them. */
    private static S_Achievement_ submit(String... chosen) throws Exception {
        String[] ids = {"1011", "1012", "1013", "1014"};
        JSONArray saved = new JSONArray();
        // Each entry has page "1".."4", the question id and the chosen option. Fewer than four
        // chosen values throw.
        for (int i = 0; i < ids.length; i++) {
            saved.put(new JSONObject().put("page", "" + (i + 1)).put("id", ids[i]).put("anwser", chosen[i]));
        }
        context().getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE).edit().putString(KEY, saved.toString()).commit();
        Intent i = new Intent(context(), S_Achievement_.class).putExtra("lid", "1").putExtra("catid", "101");
        S_Achievement_ a = start(S_Achievement_.class, i.putExtra("time", "60"));
        // A non-empty score means the grading reply has arrived and been shown.
        waitFor(() -> text(a.score_view).length() > 0);
        return a;
    }

    private static String cell(ListView list, int row, String key) {
        // A missing key throws a NullPointerException here rather than returning null.
        return ((Map<?, ?>) list.getAdapter().getItem(row)).get(key).toString();
    }

    @Test
    public void examListStartsContinuesRedoesAndShowsResults() throws Exception {
        login(U);
        S_Exam_ a = list("1");
        assertEquals("会计基础入门：共2套试卷，简答题2道", text(a.about));
        assertEquals(View.VISIBLE, a.p_2.getVisibility());
        assertEquals("总题数：4", text((TextView) row(a, 0, R.id.t_3)));
        row(a, 0, R.id.tp_1_b).performClick();
        Intent start = nextStarted(a);
        assertEquals(S_ExamPanel_.class.getName(), start.getComponent().getClassName());
        assertEquals("1/101/1", start.getStringExtra("lid") + "/" + start.getStringExtra("catid") + "/" + start.getStringExtra("type"));
        // The short-answer link starts the exam panel with type "2" instead of "1".
        a.jainda_text.performClick();
        assertEquals("2", nextStarted(a).getStringExtra("type"));

        // Questions are worth 25 each. Answers A, A, blank, A give 1011 right, 1012 wrong, 1013
        // unanswered and 1014 right, which is 50. The screen is finished so the next list starts
        // fresh.
        submit("A", "A", "", "A").finish();
        a = list("1");
        // After grading, the row switches to its result state, showing the total and the score.
        assertEquals(View.VISIBLE, row(a, 0, R.id.tp_3).getVisibility());
        assertEquals("总分：100  得分：50", text((TextView) row(a, 0, R.id.t_4)));
        row(a, 0, R.id.tp_3_a).performClick();
        Intent result = nextStarted(a);
        assertEquals(S_Achievement_3_.class.getName(), result.getComponent().getClassName());
        row(a, 0, R.id.tp_3_b).performClick();
        // Redoing clears the draft to "" rather than removing it, and then restarts exam 101.
        assertEquals("", answers());
        assertEquals("101", nextStarted(a).getStringExtra("catid"));

        S_Exam_ paid = list("2");
        // Series 2 is not bought, so the start button only shows a toast and starts nothing.
        row(paid, 0, R.id.tp_1_b).performClick();
        assertEquals("您还没有购买过此课程，请您先购买！", toast());
        assertNull(nextStarted(paid));
    }

    @Test
    public void examListStartsARowWithoutIsAuthAndReloadsOnReturn() {
        login(U);
        ActivityController<S_Exam_> c = Robolectric.buildActivity(S_Exam_.class, new Intent(context(), S_Exam_.class).putExtra("series_id", "1")).setup();
        S_Exam_ a = c.get();
        waitFor(() -> a.p_1_list.getAdapter() != null);
        ((Map<?, ?>) a.p_1_list.getAdapter().getItem(0)).remove("is_auth"); // as a reply that leaves is_auth out
        row(a, 0, R.id.tp_1_b).performClick();
        assertEquals("101", nextStarted(a).getStringExtra("catid"));
        Object shown = a.p_1_list.getAdapter();
        // The resume triggers a reload. The on-screen second row is tapped before the reply comes
        // back and must still start 102. The test then waits for the adapter to be replaced.
        c.pause().resume(); // back on the list, a shown row is tapped before the reload answers
        a.p_1_list.getChildAt(1).findViewById(R.id.tp_1_b).performClick();
        assertEquals("102", nextStarted(a).getStringExtra("catid"));
        waitFor(() -> a.p_1_list.getAdapter() != shown);
        assertEquals(2, a.p_1_list.getAdapter().getCount());
    }

    @Test
    public void examPagesKeepsAnswersSavesDraftResumesAndSubmits() {
        login(U);
        S_ExamPanel_ a = exam("1", "101");
        S_ExamPanel_1_E_ p = shown(a, S_ExamPanel_1_E_.class, "1");
        assertEquals("1. 会计的基本职能是（ ）。", text(p.t_1));
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        // The regex accepts 00:30:00 down to 00:29:50, which allows a few seconds of elapsed time.
        assertTrue(text(a.time_view).matches("00:(29:5\\d|30:00)"));
        // Previous on the first page stays on page 1.
        a.previous.performClick();
        shown(a, S_ExamPanel_1_E_.class, "1").p_2.performClick();
        a.next.performClick();
        shown(a, S_ExamPanel_1_E_.class, "2").p_3.performClick();
        a.next.performClick();
        a.next.performClick();
        // Pages 1, 2 and 4 get answers and page 3 is skipped, so three of four are answered.
        shown(a, S_ExamPanel_1_E_.class, "4").p_2.performClick();
        // Back steps from page 4 to page 3 instead of leaving the exam.
        a.onBackPressed();
        shown(a, S_ExamPanel_1_E_.class, "3");
        a.next.performClick();
        shown(a, S_ExamPanel_1_E_.class, "4");
        // This button saves the draft, shows the saved toast and finishes the screen.
        a.page_return_2.performClick();
        waitFor(() -> "保存成功".equals(toast()) && a.isFinishing());

        S_Exam_ l = list("1");
        assertEquals(View.VISIBLE, row(l, 0, R.id.tp_2).getVisibility());
        assertEquals("总题数：4  做题数：3", text((TextView) row(l, 0, R.id.t_3)));

        S_ExamPanel_ b = exam("1", "101");
        // Reopened, the exam shows page 3, the only unanswered one. Answering it and submitting
        // starts the score screen.
        shown(b, S_ExamPanel_1_E_.class, "3").p_5.performClick();
        b.submit.performClick();
        Intent score = nextStarted(b);
        assertEquals(S_Achievement_.class.getName(), score.getComponent().getClassName());
        S_Achievement_ s = start(S_Achievement_.class, score);
        // A score of 75 means three of the four questions are right at 25 each.
        waitFor(() -> "75".equals(text(s.score_view)));
    }

    @Test
    public void gradingCountsRightWrongAndUnanswered() throws Exception {
        login(U);
        // Worked scores: A, B, A, A gives 100; A, A, blank, D gives 25 (only 1011 right); all
        // blank gives 0.
        S_Achievement_ all = submit("A", "B", "A", "A");
        assertEquals("100", text(all.score_view));
        assertEquals("会计要素", cell(all.list_1, 1, "t_1"));
        assertEquals("正题： 2", cell(all.list_1, 1, "t_5"));
        // With nothing wrong, the error button only shows the no-data toast.
        all.list_1.getAdapter().getView(0, null, all.list_1).findViewById(R.id.error).performClick();
        assertEquals("没有错题数据！", toast());

        S_Achievement_ some = submit("A", "A", "", "D");
        assertEquals("25", text(some.score_view));
        assertEquals("100%", cell(some.list_1, 0, "t_2"));
        assertEquals("错题： 2", cell(some.list_1, 1, "t_4"));
        assertEquals("0%", cell(some.list_2, 0, "t_2"));

        S_Achievement_ none = submit("", "", "", "");
        assertEquals("0", text(none.score_view));
        // Unanswered questions are counted as wrong in the per-point lists.
        assertEquals("错题： 1", cell(none.list_2, 0, "t_4"));
    }

    @Test
    public void pastResultOpensTheWrongItemsAnalysis() throws Exception {
        login(U);
        submit("A", "A", "", "A").finish();
        Intent i = new Intent(context(), S_Achievement_3_.class).putExtra("lid", "1").putExtra("catid", "101");
        S_Achievement_3_ r = start(S_Achievement_3_.class, i);
        // The past-result screen shows the same 50 the submission earned.
        waitFor(() -> "50".equals(text(r.score_view)));
        r.list_1.getAdapter().getView(1, null, r.list_1).findViewById(R.id.error).performClick();
        Intent wrong = nextStarted(r);
        // The error button opens the analysis with type "error", limited to the wrong items.
        assertEquals("error", wrong.getStringExtra("type"));

        S_Analysis_ a = start(S_Analysis_.class, wrong);
        S_Analysus_1_E_ p = shown(a, S_Analysus_1_E_.class, "1");
        assertEquals("1. 下列属于资产的是（ ）。", text(p.t_1));
        assertEquals("正确答案：B", text(p.success_p));
        // The analysis pages are 1012 (answered A, correct B) and then the unanswered 1013.
        assertEquals("您的答案：A", text(p.your_p));
        a.previous_t.performClick();
        shown(a, S_Analysus_1_E_.class, "1");
        a.next_t.performClick();
        assertEquals("您的答案：未作答", text(shown(a, S_Analysus_1_E_.class, "2").your_p));
        a.next_t.performClick();
        // Next on the last page stays on page 2.
        shown(a, S_Analysus_1_E_.class, "2");
    }

    @Test
    public void chapterTestScoresAsASummary() {
        login(U);
        Intent i = new Intent(context(), S_ExamPanel_1_.class).putExtra("type", "1").putExtra("lid", "1");
        // catid "1" is the same chapter test that the course screen opens.
        S_ExamPanel_1_ a = start(S_ExamPanel_1_.class, i.putExtra("catid", "1"));
        shown(a, S_ExamPanel_1_E_.class, "1").p_2.performClick();
        a.next.performClick();
        shown(a, S_ExamPanel_1_E_.class, "2").p_3.performClick();
        a.submit.performClick();
        S_Achievement_ s = start(S_Achievement_.class, nextStarted(a));
        // A chapter test is scored on the summary panel: with one right and one wrong, the score
        // is 50.
        waitFor(() -> "50".equals(text(s.score_view_2)));
        assertEquals(View.VISIBLE, s.panel_2.getVisibility());
        assertEquals("正题：1", text(s.t_4));
        assertEquals("错题：1", text(s.t_5));
        s.success.performClick();
        // The success button opens the analysis with type "success".
        assertEquals("success", nextStarted(s).getStringExtra("type"));
    }

    @Test
    public void chapterTestBackStepsToTheShownPageThenLeaves() {
        login(U);
        Intent i = new Intent(context(), S_ExamPanel_1_.class).putExtra("type", "1").putExtra("lid", "1");
        S_ExamPanel_1_ a = start(S_ExamPanel_1_.class, i.putExtra("catid", "1"));
        shown(a, S_ExamPanel_1_E_.class, "1");
        // The first page is pushed to the back stack, giving one entry.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        a.next.performClick();
        shown(a, S_ExamPanel_1_E_.class, "2");
        a.onBackPressed();
        shown(a, S_ExamPanel_1_E_.class, "1");
        a.next.performClick();
        shown(a, S_ExamPanel_1_E_.class, "2");
        a.onBackPressed();
        // The first back returns to page 1, and the second finishes the screen instead of emptying
        // the panel.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shortAnswersShowBesideTheReference() {
        login(U);
        // Type "2" with no catid gives the short-answer pages.
        S_ExamPanel_ a = exam("2", null);
        shown(a, S_ExamPanel_2_E_.class, "1").ed_1.setText("有借必有贷");
        a.next.performClick();
        shown(a, S_ExamPanel_2_E_.class, "2");
        a.previous.performClick();
        // Text typed on a page survives moving to another page and back.
        assertEquals("有借必有贷", shown(a, S_ExamPanel_2_E_.class, "1").ed_1.getText().toString());
        a.submit.performClick();
        // Submitting finishes the screen and starts S_AnalysisShort_.
        waitFor(a::isFinishing);
        Intent i = nextStarted(a);
        assertEquals(S_AnalysisShort_.class.getName(), i.getComponent().getClassName());

        S_AnalysisShort_ s = start(S_AnalysisShort_.class, i);
        S_Analysus_2_E_ p = shown(s, S_Analysus_2_E_.class, "1");
        // The reference answer in t_2 starts with the typed phrase, and the user's own text shows
        // in t_3.
        assertTrue(text(p.t_2).startsWith("有借必有贷，借贷必相等"));
        assertEquals("有借必有贷", text(p.t_3));
        s.next_t.performClick();
        // A page left blank shows the unanswered placeholder in t_3.
        assertEquals("未作答", text(shown(s, S_Analysus_2_E_.class, "2").t_3));
    }

    @Test
    public void otherExamScreensShowTheirLayouts() {
        S_Achievement_2_ a = start(S_Achievement_2_.class, new Intent(context(), S_Achievement_2_.class));
        assertNotNull(a.list);
        Fragment panel = new S_ExamPanel_2_();
        Fragment analysis = new S_Analysus_1_();
        // commitNow creates the fragments' views at once, so their heading TextViews can be read
        // right away.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).add(android.R.id.content, analysis).commitNow();
        assertEquals("简答题", text((TextView) ((android.view.ViewGroup) panel.getView()).getChildAt(0)));
        assertEquals("解析", text((TextView) ((android.view.ViewGroup) analysis.getView()).getChildAt(0)));
    }
}
