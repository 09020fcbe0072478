/*
 * Makes the given activity's status bar translucent as soon as this wrapper is constructed.
 */
package com.norranor.client.plug.StatusBar;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBar {
    private Activity activity;

    public StatusBar(Activity activity) {
        this.activity = activity;
        // With this flag, the window's content can draw beneath the status bar.
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
