package com.aliyun.vodplayerview.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aliyun.vodplayer.b.b_2;
import com.aliyun.vodplayer.b.c.a_2;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunVidSource;

/**
 * Stand-in for the video player SDK: the player view. It decodes nothing. It keeps the source it
 * was given and its state ("idle", "prepared", "playing", "paused", "stopped", "error") and shows
 * both in a TextView. A VID source goes through the loader com.aliyun.vodplayer.b.c.e.a, whose
 * play list gives the url and the duration; playing for that long (main looper time) completes
 * the video (a pause restarts the count).
 */
public class AliyunVodPlayerView extends FrameLayout {

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private final TextView text;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            show("stopped");
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        }
    };
    private String state = "idle";
    private String url = "";
    private int duration;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;

    public AliyunVodPlayerView(Context context) {
        this(context, null);
    }

    public AliyunVodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        show("idle");
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setLocalSource(AliyunLocalSource source) {
        // A local source is prepared at once with duration 0, so start() schedules no completion
        // and the video never completes here, whereas the real player reads the file and completes
        // at its end.
        prepared(source.getSource(), 0);
    }

    public void setVidSource(AliyunVidSource source) {
        handler.removeCallbacks(end);
        final com.aliyun.vodplayer.b.c.e.a loader = new com.aliyun.vodplayer.b.c.e.a(getContext(), new b_2(source));
        loader.a(new a_2.a() {
            @Override
            public void a(int code, String msg, String requestId) {
                url = "";
                show("error " + code + ": " + msg);
            }

            @Override
            public void a(String requestId) {
                AliyunMediaInfo info = loader.d();
                prepared(info.getUrl(loader.c()), info.getDuration());
            }
        });
        loader.b();
    }

    private void prepared(String url, int duration) {
        handler.removeCallbacks(end);
        this.url = url == null ? "" : url;
        this.duration = duration;
        show("prepared");
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared();
        }
    }

    public void start() {
        if (state.equals("prepared") || state.equals("paused")) {
            show("playing");
            if (duration > 0) {
                handler.postDelayed(end, duration * 1000L);
            }
        }
    }

    public void pause() {
        if (state.equals("playing")) {
            handler.removeCallbacks(end);
            show("paused");
        }
    }

    public void onStop() {
        pause();
    }

    public void onDestroy() {
        handler.removeCallbacks(end);
        show("stopped");
    }

    public String getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    private void show(String state) {
        this.state = state;
        text.setText(state + "\n" + url);
    }
}
