/*
 * Checks the series page MainClassList_ and the small-lessons list MainSmallList_ against seeded
 * server data, mostly by clicking grid and list rows and reading the Intent that each click
 * starts. series opens the page for a series id and returns only once it has loaded, so the
 * assertions see real rows. Logged out, protected rows lead to LAR_Login_Re_ with a login toast;
 * logged in, they open MainCourse_, S_Exam_ or S_Anwser_ with the ids passed as extras.
 */
package com.norranor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13 the series page (MainClassList_), J14 the small lessons (MainSmallList_). */
public class SeriesTest extends AppTest {

    /**
     * The wait ties the loaded header to this id through its tag, and requires the list adapter so
     * that row counts can be taken straight away.
     */
    private static MainClassList_ series(String id) {
        MainClassList_ a = start(MainClassList_.class,
                new Intent(context(), MainClassList_.class).putExtra("id", id));
        waitFor(() -> id.equals(a.p_1_name.getTag()) && a.p_2_listview.getAdapter() != null);
        return a;
    }

    /**
     * Series 2 logged out: its price, one grid row and two list rows, with both kinds of row
     * sending the user to log in.
     */
    @Test
    public void seriesLoggedOutSwitchesThroughTopPanelAndDials() {
        MainClassList_ a = series("2");
        assertEquals("￥199", a.bottom_price.getText().toString());
        assertEquals(1, a.p_2_gridview.getAdapter().getCount());
        assertEquals(2, a.p_2_listview.getAdapter().getCount());
        // performItemClick passes no row view, so the page's handler works here from position and
        // id alone.
        a.p_2_listview.performItemClick(null, 1, 1);
        assertEquals(LAR_Login_Re_.class.getName(), nextStarted(a).getComponent().getClassName());
        assertEquals("请先进行登录！", toast());
        a.p_2_gridview.performItemClick(null, 0, 0);
        assertEquals(LAR_Login_Re_.class.getName(), nextStarted(a).getComponent().getClassName());

        // The top panel loads its series list asynchronously, so the list is waited for until it
        // exists and has an adapter.
        a.open_top_panel.performClick();
        waitFor(() -> {
            ListView list = a.findViewById(R.id.top_panel).findViewById(R.id.listview);
            return list != null && list.getAdapter() != null;
        });
        ListView list = a.findViewById(R.id.top_panel).findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        // Choosing row 0 moves the page to series 1, shown as free, and hides touch_panel; the top
        // panel becomes MainClassListTopPanel_NO_.
        list.performItemClick(null, 0, 0);
        waitFor(() -> "1".equals(a.p_1_name.getTag()) && "免费".equals(a.p_1_price.getText().toString()));
        assertEquals(View.INVISIBLE, a.touch_panel.getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.top_panel) instanceof MainClassListTopPanel_NO_);
        // Resuming again reloads the page: the grid grows to 2 rows and the page stays on series 1
        // instead of going back to the intent's id 2.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        waitFor(() -> a.p_2_gridview.getAdapter().getCount() == 2);
        assertEquals("1", a.p_1_name.getTag());

        // bottom_1 opens a dialog with the phone number, and submit_1 dials it with the dashes
        // removed, so 400-800-1234 becomes tel:4008001234.
        a.bottom_1.performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("400-800-1234", ((TextView) dialog.findViewById(R.id.tel_number)).getText().toString());
        dialog.findViewById(R.id.submit_1).performClick();
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
    }

    /**
     * Logged in as 1000001 on series 1: grid row 0 opens MainCourse_ with series_id, id and type
     * "1" and the free price label; list row 0 opens S_Exam_ and list row 1 opens S_Anwser_ with
     * the series_id.
     */
    @Test
    public void seriesLoggedInOpensLessonExamAndAnwser() {
        login("1000001");
        MainClassList_ a = series("1");
        a.p_2_gridview.performItemClick(null, 0, 0);
        Intent course = nextStarted(a);
        assertEquals(MainCourse_.class.getName(), course.getComponent().getClassName());
        assertEquals("1", course.getStringExtra("series_id"));
        assertEquals("1", course.getStringExtra("id"));
        assertEquals("1", course.getStringExtra("type"));
        assertEquals("免费", course.getStringExtra("final_price"));
        a.p_2_listview.performItemClick(null, 0, 0);
        assertEquals(S_Exam_.class.getName(), nextStarted(a).getComponent().getClassName());
        a.p_2_listview.performItemClick(null, 1, 1);
        Intent anwser = nextStarted(a);
        assertEquals(S_Anwser_.class.getName(), anwser.getComponent().getClassName());
        assertEquals("1", anwser.getStringExtra("series_id"));
    }

    /**
     * With an empty sid, a logged-out user gets the login toast and no adapter; after logging in
     * as 1000001 there are two lessons, and row 1 opens MainCourse_ with small "small", type "2"
     * and price "199".
     */
    @Test
    public void smallLessonsOpenTheCourseAndNeedLogin() {
        MainSmallList_ out = start(MainSmallList_.class, new Intent(context(), MainSmallList_.class).putExtra("sid", ""));
        waitFor(() -> "请先进行登录！".equals(toast()));
        assertNull(out.listview.getAdapter());

        login("1000001");
        MainSmallList_ a = start(MainSmallList_.class, new Intent(context(), MainSmallList_.class).putExtra("sid", ""));
        waitFor(() -> a.listview.getAdapter() != null);
        assertEquals(2, a.listview.getAdapter().getCount());
        a.listview.performItemClick(null, 1, 1);
        Intent course = nextStarted(a);
        assertEquals(MainCourse_.class.getName(), course.getComponent().getClassName());
        assertEquals("small", course.getStringExtra("small"));
        assertEquals("2", course.getStringExtra("type"));
        assertEquals("199", course.getStringExtra("final_price"));
    }
}
