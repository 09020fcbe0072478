package com.alivc.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * Stand-in for the video player SDK: the live player. It decodes nothing; it keeps the url and
 * state it was given ("idle", "playing", "stopped") and shows them as the content description of
 * its SurfaceView.
 */
public class AliVcMediaPlayer {

    private final SurfaceView view;
    private String url = "";
    private String state = "idle";

    public static void init(Context context, String businessId) {
    }

    public AliVcMediaPlayer(Context context, SurfaceView view) {
        this.view = view;
        show();
    }

    public void setVideoSurface(Surface surface) {
    }

    public void setSurfaceChanged() {
    }

    public void prepareAndPlay(String url) {
        this.url = url == null ? "" : url;
        state = "playing";
        show();
    }

    public void stop() {
        state = "stopped";
        show();
    }

    public String getUrl() {
        return url;
    }

    public String getState() {
        return state;
    }

    private void show() {
        if (view != null) {
            view.setContentDescription(state + " " + url);
        }
    }
}
