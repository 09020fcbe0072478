package com.alivc.player;

import android.util.Log;

/** Stand-in for the video player SDK: its log, written to the Android log. */
public class VcPlayerLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
