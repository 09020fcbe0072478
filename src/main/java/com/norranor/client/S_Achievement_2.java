/*
 * Shows a screen with a list and a back button. Once views are bound, init tints the system status
 * bar and main runs, and tapping page_return closes the activity.
 */
package com.norranor.client;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.s_achievement_2)
public class S_Achievement_2 extends FragmentActivity {
    @ViewById
    ListView list;
    @ViewById
    LinearLayout page_return;
    private Activity activity;

    @AfterViews
    void afterVies() {
        init();
        main();
    }

    private void main() {

    }
    private void init() {
        activity=this;
        new StatusBar(this);
        // Same status-bar tint setup as the score screen, using tint resource 0.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);
        //系统栏着色
    }

    /**
     * Bound by name to the page_return view; finishing returns to the previous screen.
     */
    @Click
    void page_return() {
        finish();
    }
}
