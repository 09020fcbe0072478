/*
 * Exercises each tab fragment inside Main_ against seeded server data: what the home page shows
 * and where its clicks lead, the class, my and message tabs before and after a login, and the
 * course-info sub-tabs. Fragments are nested, so find walks every child fragment manager and keeps
 * the last added match; after a refresh that is the new instance, and tests compare it with the
 * old one to know the tab was rebuilt. list and count give null and -1 while a listview or its
 * adapter is missing, so they can be polled inside waitFor.
 */
package com.norranor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norranor.client.pub.PubFunction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J3 home, J4 class, J5 my, J6 my course, J7 messages: the four tabs of Main_. */
public class TabsTest extends AppTest {

    /**
     * Logged out, the home page must finish loading and show the anwser, exam and live blocks
     * before its contents are checked.
     */
    @Test
    public void homeFillsItsPageAndOpensEachScreen() {
        Main_ main = start(Main_.class, null);
        MainIndex_ home = find(main, MainIndex_.class);
        waitFor(() -> home.loading_panel.getVisibility() == View.GONE && home.anwser.getVisibility() == View.VISIBLE
                && home.exam.getVisibility() == View.VISIBLE && home.live.getVisibility() == View.VISIBLE);
        // Three banner pages, with one indicator dot for each.
        assertEquals(3, home.viewpager.getAdapter().getCount());
        assertEquals(3, home.main_index_top_point.getChildCount());
        assertEquals("会计基础入门", home.p_2_p_1_t.getText().toString());
        assertEquals(View.GONE, home.p_2_p_4_p.getVisibility());
        assertEquals(3, home.p_4.getAdapter().getCount());
        // Logged out, nothing is "mine": the first live class and series are offered.
        assertTrue(text(home, R.id.live_s).startsWith("推荐  "));
        assertEquals("推荐：会计基础入门  共 2 套试卷", text(home, R.id.exam_t));

        // Each click is checked through the next started Intent: series row 1 opens id 2, p_2_p_3
        // id 3, live room 1 and small lessons sid 1, while exam without a login gives a toast and
        // LAR_Login_Re_.
        home.p_4.performItemClick(null, 1, 1);
        assertExtra(main, MainClassList_.class, "id", "2");
        home.p_2_p_3.performClick();
        assertExtra(main, MainClassList_.class, "id", "3");
        home.live.performClick();
        assertExtra(main, S_LiveInfo_.class, "id", "1");
        home.smalllesson_more.performClick();
        assertExtra(main, MainSmallList_.class, "sid", "1");
        home.exam.performClick();
        assertEquals("请先进行登录！", toast());
        assertEquals(LAR_Login_Re_.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void homeShowsTheUsersOwnSeriesAndHidesWhatIsMissing() {
        login("1000001");
        // Empties the server's live array so the home page receives no live class and has to hide
        // its live block.
        while (server.store.array("live").size() > 0) {
            server.store.array("live").remove(0);
        }
        Main_ main = start(Main_.class, null);
        MainIndex_ home = find(main, MainIndex_.class);
        waitFor(() -> home.anwser.getVisibility() == View.VISIBLE && home.exam.getVisibility() == View.VISIBLE);
        // Logged in as 1000001, the anwser line names the user's own series with its question
        // count, and exam and anwser open series 1.
        assertEquals("我的课程：会计基础入门  共 4 个问题", text(home, R.id.anwser_t));
        assertEquals(View.GONE, home.live.getVisibility());
        home.exam.performClick();
        assertExtra(main, S_Exam_.class, "series_id", "1");
        home.anwser.performClick();
        assertExtra(main, S_Anwser_.class, "series_id", "1");
    }

    @Test
    public void classTabLogsInElsewhereThenListsTheUsersSeries() {
        // Built with a controller so that pause().resume() can play the return from the login
        // screen.
        ActivityController<Main_> controller = Robolectric.buildActivity(Main_.class).setup();
        Main_ main = controller.get();
        tab(main, 2);
        MainClass_ cls = find(main, MainClass_.class);
        assertEquals(View.VISIBLE, cls.login_panel.getVisibility());
        cls.getView().findViewById(R.id.login).performClick();
        assertEquals(LAR_Login_Re_.class.getName(), nextStarted(main).getComponent().getClassName());

        // What LAR_Login_Re leaves behind; Main refreshes every tab when it comes back.
        login("1000001");
        // Setting has_other_login and resuming must make Main replace the class tab; the wait asks
        // for a new instance whose list holds two rows.
        PubFunction.has_other_login = 1;
        controller.pause().resume();
        waitFor(() -> find(main, MainClass_.class) != cls && count(list(main, MainClass_.class)) == 2);
        MainClass_ fresh = find(main, MainClass_.class);
        assertEquals(View.GONE, fresh.login_panel.getVisibility());
        fresh.listview.performItemClick(null, 1, 1);
        assertExtra(main, MainClassList_.class, "id", "3");
    }

    @Test
    public void classTabWithoutSeriesTurnsToTheHomeTab() {
        // User 1000003 has no series, so the empty panel shows, and its choose button turns Main
        // to the home tab.
        login("1000003");
        Main_ main = start(Main_.class, null);
        tab(main, 2);
        MainClass_ cls = find(main, MainClass_.class);
        waitFor(() -> cls.empty_panel.getVisibility() == View.VISIBLE);
        cls.getView().findViewById(R.id.choose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(main, MainIndexPanel_.class).isVisible());
        assertTrue(find(main, MainClassPanel_.class).isHidden());
    }

    @Test
    public void myTabLogsInForResultThenOpensACourseWithItsPages() {
        Main_ main = start(Main_.class, null);
        tab(main, 3);
        MainMy_ my = find(main, MainMy_.class);
        assertEquals(View.VISIBLE, my.login_panel.getVisibility());
        my.getView().findViewById(R.id.login).performClick();
        // The my tab asks for a login with request code 11 on LAR_Login_; receiveResult then hands
        // RESULT_OK back as if the login had finished.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, request.requestCode);
        assertEquals(LAR_Login_.class.getName(), request.intent.getComponent().getClassName());

        login("1000001");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        // A new MainMy_ instance whose list holds two rows shows that the tab was rebuilt for the
        // logged-in user.
        waitFor(() -> find(main, MainMy_.class) != my && count(list(main, MainMy_.class)) == 2);
        MainMy_ fresh = find(main, MainMy_.class);
        assertEquals("张小明", fresh.t_1.getText().toString());
        // Row 0 opens MainMyCourseInfo_ inside Main, which must show the series title.
        fresh.listview.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        MainMyCourseInfo_ info = find(main, MainMyCourseInfo_.class);
        assertEquals("会计基础入门", info.t_2.getText().toString());

        // J6: my videos open the course; my Q&A, my class; the exam tab opens S_Exam_; info.
        waitFor(() -> count(list(main, MainMyCourseInfo_1_.class)) == 2);
        find(main, MainMyCourseInfo_1_.class).listview.performItemClick(null, 0, 0);
        Intent course = nextStarted(main);
        assertEquals(MainCourse_.class.getName(), course.getComponent().getClassName());
        assertEquals("1", course.getStringExtra("id"));
        assertEquals("免费", course.getStringExtra("final_price"));
        // Course-info tabs 1 and 2 load lists of 2 and 1 rows, while tab 3 starts S_Exam_ for
        // series 1 instead of showing a page.
        navTab(info, 1);
        waitFor(() -> count(list(main, MainMyCourseInfo_2_.class)) == 2);
        navTab(info, 2);
        waitFor(() -> count(list(main, MainMyCourseInfo_3_.class)) == 1);
        navTab(info, 3);
        assertExtra(main, S_Exam_.class, "series_id", "1");
        info.info.performClick();
        assertEquals(MainMyInfo_.class.getName(), nextStarted(main).getComponent().getClassName());
        // page_return must bring MainMy_ back into view.
        info.page_return.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(main, MainMy_.class).isVisible());
    }

    @Test
    public void myInfoShowsTheUsersDetailsAndNeedsALogin() {
        // Without a login the info screen gives the missing-uid toast; as 1000001 it fills in the
        // mobile number and real name.
        start(MainMyInfo_.class, null);
        waitFor(() -> "用户uid不能为空~".equals(toast()));
        login("1000001");
        MainMyInfo_ info = start(MainMyInfo_.class, null);
        waitFor(() -> info.mobile.getText().toString().equals("13800000001"));
        assertEquals("张小明", info.realname.getText().toString());
    }

    @Test
    public void messageTabLogsInForResultThenListsTheUsersMessages() {
        Main_ main = start(Main_.class, null);
        tab(main, 4);
        MainMessage_ msg = find(main, MainMessage_.class);
        assertEquals(View.VISIBLE, msg.login_panel.getVisibility());
        msg.getView().findViewById(R.id.login).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The message tab uses request code 12, unlike the 11 used by the my tab.
        assertEquals(12, request.requestCode);
        assertEquals(LAR_Login_.class.getName(), request.intent.getComponent().getClassName());

        login("1000001");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        // After the login the rebuilt tab lists three messages, has the type argument "1", and
        // shows the first row's title.
        waitFor(() -> find(main, MainMessage_.class) != msg && count(list(main, MainMessage_.class)) == 3);
        assertEquals("1", find(main, MainMessage_.class).getArguments().getString("type"));
        assertEquals("直播提醒", row(find(main, MainMessage_.class).listview, 0));
    }

    @Test
    public void messageTabKeepsItsLoginPanelWhenTheLoginIsLeft() {
        Main_ main = start(Main_.class, null);
        tab(main, 4);
        MainMessage_ msg = find(main, MainMessage_.class);
        msg.getView().findViewById(R.id.login).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled login still rebuilds the tab, and the new tab must keep login_panel visible.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> find(main, MainMessage_.class) != msg && find(main, MainMessage_.class).login_panel != null);
        assertEquals(View.VISIBLE, find(main, MainMessage_.class).login_panel.getVisibility());
    }

    @Test
    public void messageTabShowsOnlyTheUsersOwnAndCommonMessages() {
        // User 1000002 sees two messages, the user's own first and then the common one.
        login("1000002");
        Main_ main = start(Main_.class, null);
        tab(main, 4);
        MainMessage_ msg = find(main, MainMessage_.class);
        waitFor(() -> count(msg.listview) == 2);
        assertEquals(View.GONE, msg.login_panel.getVisibility());
        assertEquals("学习提醒", row(msg.listview, 0));
        assertEquals("欢迎来到诺然课堂", row(msg.listview, 1));
    }

    private static void tab(Main_ main, int n) {
        main.findViewById(main.getResources().getIdentifier("panel_" + n, "id", main.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each entry in the strip is a ViewGroup whose first child takes the click; idling then
     * applies the resulting fragment change.
     */
    private static void navTab(MainMyCourseInfo_ info, int n) {
        ((ViewGroup) info.horizontal_linearLayout.getChildAt(n)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertExtra(Activity from, Class<?> screen, String key, String value) {
        Intent intent = nextStarted(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(key));
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static int count(AdapterView<?> list) {
        // -1 stands for no list or no adapter yet, so a waited-for count such as 2 cannot match
        // early.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The list of the last fragment of the type, or null while there is none. */
    private static AdapterView<?> list(Main_ main, Class<? extends Fragment> type) {
        Fragment f = find(main, type);
        return f == null || f.getView() == null ? null : (AdapterView<?>) f.getView().findViewById(R.id.listview);
    }

    /**
     * Builds the row through the adapter with no recycled view and reads its t_1 title.
     */
    private static String row(AdapterView<?> list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.t_1)).getText().toString();
    }

    /** The last added fragment of the type (or null), searching every child fragment manager. */
    private static <T> T find(Main_ main, Class<T> type) {
        Object[] found = new Object[1];
        find(main.getSupportFragmentManager(), type, found);
        return type.cast(found[0]);
    }

    /**
     * Skips null and not-added fragments and checks each one before its children, so a later or
     * more deeply nested match overwrites an earlier one.
     */
    private static void find(FragmentManager fm, Class<?> type, Object[] found) {
        for (Fragment f : fm.getFragments()) {
            if (f == null || !f.isAdded()) {
                continue;
            }
            if (type.isInstance(f)) {
                found[0] = f;
            }
            find(f.getChildFragmentManager(), type, found);
        }
    }
}
