/*
 * Shows the text as a short toast on the given context.
 */
package com.norranor.client.pub;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    public static void showTheToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
