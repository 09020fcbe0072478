/*
 * Course screen: plays lesson videos in an AliyunVodPlayerView and hosts MainCourseLeft_ and
 * MainCourseRight_, both given the series id from the launching intent. All coordination goes
 * through four static handlers assigned in handler(): fragments post to them to play a video id
 * directly, to fetch and play a lesson, to pause, or to show or hide the price bar. A chosen
 * lesson goes through changeMovieHandler, then HttpPlayVideo on a background thread, then
 * returnSuccess, which sets chosen and plays it; onPrepared then tells MainCourseLeft to mark the
 * row. When a video completes, MainCourseLeft is asked for the next one.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayerview.widget.AliyunVodPlayerView;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Course player: the video on top, the chapters (MainCourseLeft_) and the course detail
 * (MainCourseRight_) below, and the price bar when the series is not bought.
 */
@EActivity(R.layout.main_course)
public class MainCourse extends FragmentActivity {

    @ViewById
    AliyunVodPlayerView video_view;
    @ViewById
    TextView tab_1, tab_2, bottom_price;
    @ViewById
    FrameLayout panel_left, panel_right;
    @ViewById
    LinearLayout bottom;

    /**
     * The handlers are static so the fragments can reach this activity without a reference to it;
     * each is replaced whenever handler() runs again.
     */
    public static Handler changeMovieHandlerRE;//播放第一个视频 ("mvid")
    public static Handler changeMovieHandler;//播放选中的视频 ("catid", "id")
    public static Handler onPoseHandler;//暂停
    public static Handler changeBottomHandler;//底部栏 ("type" 1 已购买, 2 未购买)

    private Activity activity;
    private ProgressDialog progressDialog;
    private String uid = "";
    private String id = "";
    /**
     * small is only passed on to MainCourseLeft_; this class does not otherwise read it.
     */
    private String small;
    /**
     * Shown in the bottom bar when changeBottomHandler receives type 2; it is null if the intent
     * lacks the extra.
     */
    private String final_price = "";
    // true while a lesson chosen in MainCourseLeft loads, so its row is marked once it plays
    private boolean chosen = false;

    @AfterViews
    void afterViews() {
        // The handlers must exist before the fragments load and post to them.
        init();
        handler();
        main();
    }

    private void init() {
        activity = this;
        // id is the series id: it is sent as lid in play/video and passed to both fragments.
        id = getIntent().getStringExtra("id");
        small = getIntent().getStringExtra("small");
        final_price = getIntent().getStringExtra("final_price");
        progressDialog = new ProgressDialog(activity);
        // uid is empty when logged out.
        uid = getSharedPreferences("userInfo", Activity.MODE_PRIVATE).getString("userid", "");
        video_view.setKeepScreenOn(true);
        video_view.setOnPreparedListener(new AliyunVodPlayerView.OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Playback starts as soon as any source is prepared, whether it came from
                // changeMovieHandlerRE or from HttpPlayVideo.
                video_view.start();
                // Only returnSuccess sets chosen, so a video played through changeMovieHandlerRE
                // marks no row; the post is skipped while MainCourseLeft's handler is null.
                if (chosen && MainCourseLeft.setUiHandler != null) {
                    MainCourseLeft.setUiHandler.sendMessage(new Message());
                }
                // Reset on every prepare, so a later source that did not come from a chosen lesson
                // does not mark a row again.
                chosen = false;
            }
        });
        video_view.setOnCompletionListener(new AliyunVodPlayerView.OnCompletionListener() {
            @Override
            public void onCompletion() {
                // The same null guard: with no handler set, nothing follows the end of the video.
                if (MainCourseLeft.setNextMoviesHandler != null) {
                    MainCourseLeft.setNextMoviesHandler.sendMessage(new Message());
                }
            }
        });
    }

    private void main() {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        MainCourseRight_ right = new MainCourseRight_();
        right.setArguments(bundle);
        // Both fragments are added in one transaction; the left one comes from left() so that
        // onActivityResult can rebuild it with the same arguments.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.panel_left, left())
                .add(R.id.panel_right, right)
                .commit();
    }

    private MainCourseLeft_ left() {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("small", small);
        MainCourseLeft_ left = new MainCourseLeft_();
        left.setArguments(bundle);
        return left;
    }

    /**
     * Setting a new vid source replaces what is playing; the OnPreparedListener above then starts
     * it.
     */
    private void play(String vid) {
        AliyunVidSource source = new AliyunVidSource();
        source.setVid(vid);
        video_view.setVidSource(source);
    }

    private void handler() {
        changeMovieHandlerRE = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // mvid is played at once, with no server call and without setting chosen.
                play(msg.getData().getString("mvid"));
            }
        };
        changeMovieHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The dialog stays up until returnSuccess or returnError dismisses it.
                progressDialog.show();
                HttpPlayVideo(msg.getData().getString("catid"), msg.getData().getString("id"));
            }
        };
        onPoseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                video_view.pause();
            }
        };
        changeBottomHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only "2" shows the bar; "1", any other value or a missing type hides it.
                if ("2".equals(msg.getData().getString("type"))) {
                    bottom_price.setText(final_price);
                    bottom.setVisibility(View.VISIBLE);
                } else {
                    bottom.setVisibility(View.GONE);
                }
            }
        };
    }

    @Click
    void tab_1() {
        tab(true);
    }

    @Click
    void tab_2() {
        tab(false);
    }

    private void tab(boolean left) {
        panel_left.setVisibility(left ? View.VISIBLE : View.GONE);
        panel_right.setVisibility(left ? View.GONE : View.VISIBLE);
        // The selected tab gets the first colour and the other tab the second; both are opaque
        // ARGB ints.
        tab_1.setTextColor(left ? 0xffee7708 : 0xff555555);
        tab_2.setTextColor(left ? 0xff555555 : 0xffee7708);
    }

    @Click
    void page_return() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12: back from a chapter test; the chapters load again and the video goes on.
        if (requestCode == 12) {
            getSupportFragmentManager().beginTransaction().replace(R.id.panel_left, left()).commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player view has lifecycle calls of its own, and they are forwarded from the
        // activity's.
        video_view.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, once per activity instance.
        video_view.onDestroy();
    }

    @UiThread
    void returnSuccess(String msg, String data) {
        progressDialog.dismiss();
        try {
            // If data is not a JSON object, the cast throws before chosen is set and nothing
            // plays.
            JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
            // chosen is set before the source is set, so the prepared callback for this source
            // sees it.
            chosen = true;
            play(json.getString("ay_vid"));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @UiThread
    void returnError(String msg) {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, msg);
    }

    /** The video source of a lesson; the server marks it watched and now playing. */
    @Background
    void HttpPlayVideo(String catid, String vid) {
        try {
            // lid is the series id from the intent; catid and id come from the handler message.
            JSONObject json = PubFunction.post("play/video", uid, "uid", uid, "lid", id, "catid", catid, "id", vid);
            if (json == null) {
                returnError("服务器错误：HttpPlayVideo");
            } else if (json.getString("status").equals("1") && json.has("data")) {
                returnSuccess(json.getString("msg"), json.getString("data"));
            } else {
                returnError(json.getString("msg"));
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            returnError("json解析错误：HttpPlayVideo");
        }
    }
}
