package com.norranor.client.pub;

import android.content.Context;

/**
 * Values and small helpers that every screen shares.
 */
public class PubFunction {
    /** The course server's base URL, ending in "/"; system property norranor.app points it elsewhere. */
    public static String app = System.getProperty("norranor.app", "http://127.0.0.1:8787/");
    /** The service line that the phone dialog dials. */
    public static String phone = "4008001234";
    /** Set to 1 when a login happened outside Main, so that Main refreshes every tab on resume. */
    public static int has_other_login = -1;
    /** The play url of the live class now showing. */
    public static String noew_live_path = "";

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
