/*
 * Tests the series Q&A screen S_Anwser_, started with a series_id extra. rows finds the added
 * fragment of a given page class and copies its list adapter's items as maps. ids reduces those
 * rows to their "id" values and treats a page that is still loading as empty. waitForIds polls
 * until a page shows exactly the given ids in the given order. The tests cover the two lists,
 * asking while logged out then logged in, and switching series from the top panel.
 */
package com.norranor.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** J23 the Q&A of a series (S_Anwser_): hot and all questions, asking, switching series. */
public class AnwserTest extends AppTest {

    private static S_Anwser_ anwser(String sid) {
        return start(S_Anwser_.class, new Intent(context(), S_Anwser_.class).putExtra("series_id", sid));
    }

    /** The rows (as the adapter's maps) of the page of that class now shown, or null while loading. */
    private static List<Map<?, ?>> rows(S_Anwser_ a, Class<?> page) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // A fragment that is not yet added or has no adapter is skipped, so a page still
            // loading yields null rather than an empty list.
            if (f.getClass() == page && f.isAdded() && ((S_AnwserLeft) f).listview.getAdapter() != null) {
                ListAdapter adapter = ((S_AnwserLeft) f).listview.getAdapter();
                List<Map<?, ?>> rows = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    rows.add((Map<?, ?>) adapter.getItem(i));
                }
                return rows;
            }
        }
        return null;
    }

    private static List<String> ids(S_Anwser_ a, Class<?> page) {
        List<Map<?, ?>> rows = rows(a, page);
        List<String> ids = new ArrayList<>();
        // A null result becomes an empty list, so waitForIds keeps polling instead of throwing.
        for (Map<?, ?> row : rows == null ? new ArrayList<Map<?, ?>>() : rows) {
            ids.add((String) row.get("id"));
        }
        return ids;
    }

    private static void waitForIds(S_Anwser_ a, Class<?> page, String... ids) {
        // The list comparison is order-sensitive, so both the membership and the order must match.
        waitFor(() -> ids(a, page).equals(Arrays.asList(ids)));
    }

    @Test
    public void listsShowTheSeriesQuestionsHotAndNewestFirst() {
        S_Anwser_ a = anwser("1");
        // In the seed for series 1, the left page orders the four questions 1, 4, 2, 3 and the
        // right page orders them 3, 2, 4, 1.
        waitForIds(a, S_AnwserLeft_.class, "1", "4", "2", "3");
        waitForIds(a, S_AnwserRight_.class, "3", "2", "4", "1");
        Map<?, ?> top = rows(a, S_AnwserLeft_.class).get(0);
        assertEquals("张小明", top.get("t_1"));
        assertEquals("借贷记账法中的“借”和“贷”分别表示什么？", top.get("t_2"));
        assertEquals("2024-03-01 09:20", top.get("t_3"));
        assertEquals("3 个回答", top.get("t_4"));
    }

    @Test
    public void askingLoggedOutOpensLoginThenTheQuestionIsAdded() {
        S_Anwser_ a = anwser("1");
        a.my_anwser_content.setText("凭证装订有什么要求？");
        a.my_anwser_submit.performClick();
        // While logged out, submitting only shows a toast and starts the re-login screen.
        waitFor(() -> "请先进行登录！".equals(toast()));
        Intent login = nextStarted(a);
        assertEquals(LAR_Login_Re_.class.getName(), login.getComponent().getClassName());

        login("1000002");
        // Logging the user in and then handing RESULT_OK back acts as if the login screen had
        // returned successfully.
        shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
        a.my_anwser_content.setText("凭证装订有什么要求？");
        a.my_anwser_submit.performClick();
        waitFor(() -> "提问成功，请等待老师解答~".equals(toast()));
        // An empty message to the static updataHandlerRe makes both pages reload, which brings in
        // the new question 7.
        S_Anwser.updataHandlerRe.sendMessage(new Message());
        waitForIds(a, S_AnwserRight_.class, "7", "3", "2", "4", "1");
        // On the left page, the new question lands fourth, between 2 and 3.
        waitForIds(a, S_AnwserLeft_.class, "1", "4", "2", "7", "3");
        Map<?, ?> mine = rows(a, S_AnwserRight_.class).get(0);
        assertEquals("李华", mine.get("t_1"));
        assertEquals("凭证装订有什么要求？", mine.get("t_2"));
        assertEquals("0 个回答", mine.get("t_4"));
        assertEquals(2, a.horizontal_linearLayout.getChildCount());
    }

    @Test
    public void topPanelSwitchesSeries() {
        S_Anwser_ a = anwser("1");
        waitForIds(a, S_AnwserRight_.class, "3", "2", "4", "1");
        a.open_top_panel.performClick();
        waitFor(() -> {
            Fragment panel = a.getSupportFragmentManager().findFragmentById(R.id.top_panel);
            return panel instanceof S_AnwserTopPanel && panel.isVisible() && ((S_AnwserTopPanel) panel).listview.getAdapter() != null;
        });
        S_AnwserTopPanel panel = (S_AnwserTopPanel) a.getSupportFragmentManager().findFragmentById(R.id.top_panel);
        assertEquals(3, panel.listview.getAdapter().getCount());
        // Clicks position 1, the second of the three series. Its questions 6 and 5 replace both
        // lists, and touch_panel is left invisible.
        panel.listview.performItemClick(null, 1, 1);
        waitForIds(a, S_AnwserLeft_.class, "6", "5");
        waitForIds(a, S_AnwserRight_.class, "6", "5");
        assertEquals(View.INVISIBLE, a.touch_panel.getVisibility());
        assertEquals(2, a.horizontal_linearLayout.getChildCount());
    }
}
