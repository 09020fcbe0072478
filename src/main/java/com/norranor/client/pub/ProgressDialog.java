/*
 * Wraps a cancelable Dialog whose content is a single ProgressBar. show and dismiss check
 * isShowing first, so a repeated show or an extra dismiss does nothing.
 */
package com.norranor.client.pub;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A plain "loading" dialog that a screen shows while its request runs.
 */
public class ProgressDialog {
    private final Dialog dialog;

    public ProgressDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(true);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
