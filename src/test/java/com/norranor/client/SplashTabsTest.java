/*
 * Tests the splash screen, Main_'s four bottom tabs and its Back handling, and
 * long_link.MainActivity. assertTab is the shared check: for each of tabs 1 to 4 it compares the
 * icon resource, the text colour and the panel fragment's visibility, and allows at most one panel
 * of each type, so both wrong highlighting and stacked panels are caught. The main looper is idled
 * after every click or message so fragment transactions have been applied before checking. id
 * resolves views by their built names, panel and count search the top-level fragments, and get
 * reads a reflected boolean.
 */
package com.norranor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norranor.client.long_link.MainActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J1 splash, J2 bottom tabs and Back, J25 long_link.MainActivity. */
public class SplashTabsTest extends AppTest {

    @Test
    public void splashOpensMainAfterThreeSeconds() {
        Index_ index = start(Index_.class, null);
        assertTrue(((ViewGroup) index.findViewById(android.R.id.content)).getChildCount() > 0);
        assertFalse(index.isFinishing());
        // t0 is taken after start, so setup time is not counted; the splash must still take more
        // than 2500 ms to finish on its own and then start Main_.
        long t0 = System.currentTimeMillis();
        waitFor(index::isFinishing);
        assertTrue(System.currentTimeMillis() - t0 > 2500);
        assertEquals(Main_.class.getName(), nextStarted(index).getComponent().getClassName());
    }

    @Test
    public void tabsShowTheirPanelsAndHighlightTheirIcons() {
        Main_ main = start(Main_.class, null);
        assertTab(main, 1);
        // Visits tabs 2, 3 and 4 and then returns to 1, so every tab is checked both switched on
        // and switched back off.
        for (int tab : new int[] {2, 3, 4, 1}) {
            main.findViewById(id(main, "panel_" + tab)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTab(main, tab);
        }
    }

    /**
     * Tab i pairs with panels[i - 1]; its icon is icon_nav_0<i>_now when on and
     * icon_nav_0<i>_normal when off.
     */
    private static void assertTab(Main_ main, int tab) {
        Class<?>[] panels = {MainIndexPanel_.class, MainClassPanel_.class, MainMyPanel_.class, MainMessagePanel_.class};
        for (int i = 1; i <= 4; i++) {
            boolean on = i == tab;
            ImageView img = main.findViewById(id(main, "panel_" + i + "_img"));
            TextView text = main.findViewById(id(main, "panel_" + i + "_text"));
            int icon = main.getResources().getIdentifier("icon_nav_0" + i + (on ? "_now" : "_normal"), "drawable", main.getPackageName());
            assertEquals(icon, shadowOf(img.getDrawable()).getCreatedFromResId());
            // The on tab and the off tabs each have one fixed text colour, compared here as ints.
            assertEquals(on ? -1149176 : -11184811, text.getCurrentTextColor());
            Fragment f = panel(main, panels[i - 1]);
            // The on panel must exist and be visible; any other panel is either not created yet or
            // hidden.
            assertTrue(on ? f != null && f.isVisible() : f == null || f.isHidden());
            // At most one fragment of each panel type, so switching or reloading must reuse panels
            // rather than add new ones.
            assertTrue(count(main, panels[i - 1]) <= 1);
        }
    }

    @Test
    public void turningToTheCurrentTabOrReloadingItKeepsItsPanel() {
        Main_ main = start(Main_.class, null);
        // turnToPage reads the page from the "page" string in the message data; turning to "1"
        // while already on tab 1 must change nothing.
        Message page = new Message();
        page.getData().putString("page", "1");
        Main.turnToPage.sendMessage(page);
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, 1);
        main.findViewById(id(main, "panel_2")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty reload message while tab 2 is on must keep tab 2 showing, with one class panel.
        Main.reLoadClassDataHandler.sendMessage(new Message());
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, 2);
    }

    @Test
    public void loginResultsLeaveNoOldPanelsBehind() {
        Main_ main = start(Main_.class, null);
        // Codes 11 and 12 with RESULT_OK are login results; the current tab stays (1 after 11,
        // then 3 after 12) and no earlier panels are left over.
        main.onActivityResult(11, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, 1);
        for (int tab : new int[] {2, 3}) {
            main.findViewById(id(main, "panel_" + tab)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTab(main, tab);
        }
        main.onActivityResult(12, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, 3);
        main.findViewById(id(main, "panel_1")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(main, 1);
    }

    @Test
    public void backOnceWarnsAndStaysArmedForTwoSeconds() throws Exception {
        Main_ main = start(Main_.class, null);
        // isExit is read by reflection to see whether a first Back press armed the exit.
        Field armed = Main.class.getDeclaredField("isExit");
        armed.setAccessible(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        long t0 = System.currentTimeMillis();
        // The first press returns false, shows the warning toast and sets isExit.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序!", toast());
        assertTrue(get(armed, main));
        // A second press now would call System.exit(0); wait for the window to close instead.
        waitFor(() -> !get(armed, main));
        // isExit stays true for roughly two seconds; 1900 ms leaves slack for timing.
        assertTrue(System.currentTimeMillis() - t0 >= 1900);
        int toasts = ShadowToast.shownToastCount();
        // Once disarmed, Back only warns again: one more toast, and the activity keeps running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void longLinkMainActivityShowsItsLayout() {
        // The screen must inflate et_content as an EditText and start no other activity.
        MainActivity a = start(MainActivity.class, null);
        assertTrue(a.findViewById(R.id.et_content) instanceof EditText);
        assertNull(nextStarted(a));
    }

    /**
     * Looking views up by resource name lets tab views be built as "panel_" + n.
     */
    private static int id(Main_ main, String name) {
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    /**
     * Returns the first top-level fragment of the type, or null if there is none.
     */
    private static Fragment panel(Main_ main, Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private static int count(Main_ main, Class<?> type) {
        int n = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            n += type.isInstance(f) ? 1 : 0;
        }
        return n;
    }

    /**
     * The checked IllegalAccessException is wrapped so that this helper can be called inside
     * waitFor lambdas.
     */
    private static boolean get(Field f, Object o) {
        try {
            return f.getBoolean(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
