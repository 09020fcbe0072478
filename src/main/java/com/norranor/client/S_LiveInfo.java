/*
 * Runs a live-session screen: a two-tab pager (intro and chat fragments) with a sliding underline,
 * a floating window that can be dragged, slide images, and two AliVcMediaPlayer instances that
 * play the same stream URL on two SurfaceViews. afterViews() builds the tabs (init), finds the
 * AliyunVodPlayerView (main), creates the handlers and then starts a countdown thread that shows
 * and hides top_2 through top_vHandler and top_gHandler. The players only exist after a message
 * reaches playDataHandler; that message stores the URL and slide image and then calls
 * videoPlayer(). charge_type selects which player is active in charge() and charge_2(). The screen
 * orientation selects it in updatePlayerViewMode(), which v_open(), v_close() and
 * onConfigurationChanged() call.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayerview.widget.AliyunVodPlayerView;
import com.norranor.client.plug.StatusBar.MyFragmentPagerAdapter;
import com.norranor.client.plug.StatusBar.ViewPagerScroller;
import com.norranor.client.pub.PubFunction;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.json.JSONTokener;

@EActivity(R.layout.s_live_info)
public class S_LiveInfo extends FragmentActivity implements View.OnTouchListener {

    /**
     * Set to this in afterViews() and used as the Context for every lookup, image load and dip
     * conversion, so it is null before the views are injected.
     */
    private Activity activity;
    /**
     * Reassigned on each pass of initNav(), so after the loop it holds the container of the last
     * tab.
     */
    RelativeLayout nav_rel;
    @ViewById
    LinearLayout
            horizontal_linearLayout;
    @ViewById
    HorizontalScrollView m_horizontal;
    @ViewById
    ViewPager viewpager;
    /**
     * Holds the intro fragment at index 0 and the chat fragment at index 1, the same order as
     * top_str and top_textviews.
     */
    private ArrayList<Fragment> fragments;
    private int currentFragmentIndex;            //当前Fragment的标号
    /**
     * Width of one tab in pixels; tab i starts at item_width * i, and every indicator offset is
     * built from that product.
     */
    private int item_width;
    @ViewById
    ImageView horizontal_img;
    private int beginPosition;            //游标的开始位置
    private int endPosition;            //游标的结束位置
    private int mScreenWidth;
    /**
     * True while the pager settles and false while the user drags; onPageScrolled() only moves the
     * indicator while this is false. It starts false.
     */
    private boolean isEnd;
    /**
     * Its length sets how many tabs initNav() creates, and top_textviews has two slots to match
     * it.
     */
    private String[] top_str = {"简介", "聊天"};
    private TextView[] top_textviews = new TextView[2];
    @ViewById
    FrameLayout panel_2;
    @ViewById
    LinearLayout panel_1;
    private SurfaceView mSurfaceView;
    @ViewById
    SurfaceView video_3;

    @ViewById
    LinearLayout charge;
    @ViewById
    ImageView ppt_imageview;
    @ViewById
    ImageView ppt_imageview_2;
    @ViewById
    LinearLayout top_1;
    @ViewById
    ImageView ppt_imageview_3;
    /**
     * The floating window that onTouch() moves by rewriting its RelativeLayout margins.
     */
    private RelativeLayout root_2;
    private ViewGroup mViewGroup;
    /**
     * Distance from the finger's raw position to the window's left and top margins, recorded on
     * ACTION_DOWN and subtracted on every ACTION_MOVE.
     */
    private int xDelta;
    private int yDelta;
    @ViewById
    LinearLayout charge_2;
    @ViewById
    LinearLayout page_return;
    @ViewById
    LinearLayout page_return_2;
    @ViewById
    LinearLayout top_2;
    @ViewById
    LinearLayout v_open;
    @ViewById
    LinearLayout v_close;
    @ViewById
    ImageView pov_1;
    @ViewById
    ImageView pov_2;
    private static final String TAG = "FxService";
    /**
     * mPlayer renders on mSurfaceView (id video) and mPlayer_3 on video_3. Both stay null until
     * videoPlayer() runs from playDataHandler, and every player call elsewhere first checks
     * mPlayer or charge_type for that reason.
     */
    private AliVcMediaPlayer mPlayer;
    private AliVcMediaPlayer mPlayer_3;
    /**
     * Public static handlers that are assigned in handler(), so they are null until afterViews()
     * has run.
     */
    public static Handler playDataHandler;
    public static Handler changePPtHandler;
    /**
     * Created on the thread that runs handler(), which is the UI thread. Messages sent from the
     * countdown thread are therefore handled where top_2 can be changed.
     */
    public Handler top_vHandler;
    public Handler top_gHandler;
    private AliyunVodPlayerView mAliyunVodPlayerView = null;
    /**
     * Written as 1 by onDestroy() and read by the countdown loop; volatile makes the write visible
     * to that thread.
     */
    private volatile int stop_thread = 0;
    /**
     * Written by click handlers and updatePlayerViewMode() on the UI thread and read and
     * decremented by the countdown thread.
     */
    private volatile int top_2_countdown = 5;
    /**
     * Once a second this counts top_2_countdown down and posts to top_vHandler (show top_2)
     * until it goes below zero, then posts to top_gHandler (hide top_2) every tick. Starting from
     * n, top_2 stays visible for n + 1 ticks; setting top_2_countdown again restarts the count.
     */
    private Thread thread = new Thread() {
        @Override
        public void run() {
            super.run();
            while (stop_thread == 0) {
                try {
                    // The loop sleeps before it acts, so the first show or hide message is sent
                    // one second after start.
                    sleep(1000);
                    if (top_2_countdown < 0) {
                        Message message = new Message();
                        top_gHandler.sendMessage(message);
                    } else {
                        top_2_countdown--;
                        Message message = new Message();
                        top_vHandler.sendMessage(message);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed. The loop keeps running until stop_thread is no
                    // longer 0.
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Stream URL passed to both players' prepareAndPlay(). It is set from playDataHandler and
     * again from PubFunction.noew_live_path in setPlaySource().
     */
    private String mUrl = null;
    /**
     * 0 means mPlayer is the active player and the slide images are shown. 1 means mPlayer_3 is
     * active on an enlarged video_3. Besides the two charge handlers, v_open() and v_close() read
     * it to size video_3.
     */
    private int charge_type = 0;

    /**
     * init() needs the injected views. handler() runs before thread.start() so that top_vHandler
     * and top_gHandler are assigned before the thread can post to them.
     */
    @AfterViews
    void afterViews() {
        activity = this;
        init();
        main();
        handler();
        thread.start();
    }

    /**
     * Places the floating window, shrinks video_3, attaches surface callbacks and touch listeners,
     * then creates the players and starts playback. Each play-data message runs it again, which
     * creates new players and adds another pair of surface callbacks.
     */
    private void videoPlayer() {
        mViewGroup = (ViewGroup) findViewById(R.id.root);
        root_2 = (RelativeLayout) findViewById(R.id.root_2);
        mSurfaceView = (SurfaceView) activity.findViewById(R.id.video);
        video_3 = (SurfaceView) activity.findViewById(R.id.video_3);
        // 获取屏幕的宽
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) root_2.getLayoutParams();
        // The window sits 160 dp from the right edge and 244 dp from the top. On a 1080 px wide
        // screen at density 3 this gives a left margin of 1080 − 480 = 600 px and a top margin of
        // 732 px.
        lp.setMargins(width - PubFunction.dip2px(activity, 160), PubFunction.dip2px(activity, 244), 0, 0);
        root_2.setLayoutParams(lp);
        root_2.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp_2 = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
        // video_3 is reduced to 1 × 1 pixel instead of being hidden. charge() and charge_2() later
        // enlarge it in place.
        lp_2.height = 1;
        lp_2.width = 1;
        video_3.setLayoutParams(lp_2);

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                holder.setKeepScreenOn(true);
                Log.d(TAG, "AlivcPlayer onSurfaceCreated." + mPlayer);
                if (mPlayer != null) {
                    // A surface can be created after its player, so the callback hands the new
                    // surface to the player when it appears. When the player is still null, the
                    // surface is only logged.
                    mPlayer.setVideoSurface(mSurfaceView.getHolder().getSurface());
                }
                Log.d(TAG, "AlivcPlayeron SurfaceCreated over.");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                Log.d(TAG, "onSurfaceChanged is valid ? " + holder.getSurface().isValid());
                if (mPlayer != null) {
                    // Tells the player that the surface size or format has changed, so it can
                    // adapt its output.
                    mPlayer.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "onSurfaceDestroy.");
            }
        });
        video_3.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                holder.setKeepScreenOn(true);
                Log.d(TAG, "AlivcPlayer onSurfaceCreated." + mPlayer_3);
                if (mPlayer_3 != null) {
                    mPlayer_3.setVideoSurface(video_3.getHolder().getSurface());
                }
                Log.d(TAG, "AlivcPlayeron SurfaceCreated over.");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                Log.d(TAG, "onSurfaceChanged is valid ? " + holder.getSurface().isValid());
                if (mPlayer_3 != null) {
                    mPlayer_3.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "onSurfaceDestroy.");
            }
        });
        // onTouch() returns true, so these three views consume their touch events and every one of
        // them drags root_2.
        root_2.setOnTouchListener(this);
        mSurfaceView.setOnTouchListener(this);
        ppt_imageview_3.setOnTouchListener(this);
        // Order matters: players are created first, then mUrl is read from
        // PubFunction.noew_live_path (just set by playDataHandler), and only then does playback
        // start.
        initVodPlayer();
        setPlaySource();
        start();
    }

    /**
     * Bound by the annotation to the view whose id matches the method name.
     */
    @Click
    void charge() {
        // charge_type 0 plays mPlayer on mSurfaceView and shows the slide images. 1 plays
        // mPlayer_3 on an enlarged video_3 and shows only ppt_imageview_3. Any other value does
        // nothing, and so does a tap before the play data has created the players. One player is
        // always stopped before the other is started.
        if (mPlayer != null && charge_type == 0) {
            ppt_imageview_3.setVisibility(View.VISIBLE);
            ppt_imageview_2.setVisibility(View.GONE);
            ppt_imageview.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            // In mode 1, video_3 becomes a strip 200 dp high across the full screen width.
            lp.height = PubFunction.dip2px(activity, 200);
            lp.width = width;
            video_3.setLayoutParams(lp);
            pov_1.setImageResource(R.drawable.live_v);
            pov_2.setImageResource(R.drawable.live_v);
            charge_type = 1;
            mPlayer.stop();
            mPlayer_3.prepareAndPlay(mUrl);
        } else if (charge_type == 1) {
            ppt_imageview_3.setVisibility(View.GONE);
            ppt_imageview_2.setVisibility(View.VISIBLE);
            ppt_imageview.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp_2 = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            lp_2.height = 1;
            lp_2.width = 1;
            video_3.setLayoutParams(lp_2);
            pov_1.setImageResource(R.drawable.live_p);
            pov_2.setImageResource(R.drawable.live_p);
            mPlayer_3.stop();
            charge_type = 0;
            mPlayer.prepareAndPlay(mUrl);
        }
    }

    /**
     * Does the same switch as charge(), except that mode 1 stretches video_3 to the full display
     * width and height instead of a 200 dp strip.
     */
    @Click
    void charge_2() {
        if (mPlayer != null && charge_type == 0) {
            ppt_imageview_3.setVisibility(View.VISIBLE);
            ppt_imageview_2.setVisibility(View.GONE);
            ppt_imageview.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            lp.height = height;
            lp.width = width;
            video_3.setLayoutParams(lp);
            charge_type = 1;
            pov_1.setImageResource(R.drawable.live_v);
            pov_2.setImageResource(R.drawable.live_v);
            mPlayer.stop();
            mPlayer_3.prepareAndPlay(mUrl);
        } else if (charge_type == 1) {
            ppt_imageview_3.setVisibility(View.GONE);
            ppt_imageview_2.setVisibility(View.VISIBLE);
            ppt_imageview.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp_2 = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            lp_2.height = 1;
            lp_2.width = 1;
            video_3.setLayoutParams(lp_2);
            pov_1.setImageResource(R.drawable.live_p);
            pov_2.setImageResource(R.drawable.live_p);
            mPlayer_3.stop();
            charge_type = 0;
            mPlayer.prepareAndPlay(mUrl);
        }
    }

    /**
     * Returns true so that the later move events of the same gesture keep arriving at this
     * listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // 无论触摸哪个视图，拖动的都是悬浮窗口 root_2
        final View root = root_2;
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        Log.d(TAG, "onTouch: x= " + X + "y=" + Y);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
                // Remembers where the finger grabbed the window, so the grab point stays under
                // the finger.
                xDelta = X - lParams.leftMargin;
                yDelta = Y - lParams.topMargin;
                Log.d(TAG, "ACTION_DOWN: xDelta= " + xDelta + "yDelta=" + yDelta);
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
                // Example: with the window at margins (600, 732) and the finger pressed at raw
                // (700, 800), the deltas are (100, 68). A move to (500, 900) then sets the margins
                // to (400, 832). The margins are not limited to the screen.
                int xDistance = X - xDelta;
                int yDistance = Y - yDelta;
                Log.d(TAG, "ACTION_MOVE: xDistance= " + xDistance + "yDistance=" + yDistance);
                layoutParams.leftMargin = xDistance;
                layoutParams.topMargin = yDistance;
                root.setLayoutParams(layoutParams);
                break;
        }
        // Invalidates the root layout after every event, including those that change nothing.
        mViewGroup.invalidate();
        return true;
    }

    /**
     * Requests landscape and sizes video_3 for it. From now on, tapping video_3 restarts the top_2
     * countdown.
     */
    @Click
    void v_open() {
        if (charge_type == 0) {
            RelativeLayout.LayoutParams lp_2 = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            lp_2.height = 1;
            lp_2.width = 1;
            video_3.setLayoutParams(lp_2);
        } else if (charge_type == 1) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            // Width and height are swapped because they were read before the rotation. On a 1080 ×
            // 1920 portrait display, video_3 becomes 1920 wide and 1080 high.
            lp.height = width;
            lp.width = height;
            video_3.setLayoutParams(lp);
        }
        video_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                top_2_countdown = 5;
            }
        });
        // updatePlayerViewMode() runs at once and reads whatever orientation the resources report
        // at that moment. onConfigurationChanged() calls it again if the rotation is delivered
        // there.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        updatePlayerViewMode();
    }

    /**
     * Requests portrait. In mode 1 it restores the 200 dp strip, and it replaces the video_3 click
     * listener with one that does nothing, so taps there no longer restart the countdown.
     */
    @Click
    void v_close() {
        if (charge_type == 0) {
            RelativeLayout.LayoutParams lp_2 = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            lp_2.height = 1;
            lp_2.width = 1;
            video_3.setLayoutParams(lp_2);
        } else if (charge_type == 1) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) video_3.getLayoutParams();
            lp.height = PubFunction.dip2px(activity, 200);
            lp.width = width;
            video_3.setLayoutParams(lp);
        }
        video_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updatePlayerViewMode();
    }

    /**
     * Copies the shared path into mUrl. The String overload below feeds a URL to the
     * AliyunVodPlayerView instead.
     */
    private void setPlaySource() {
        mUrl = PubFunction.noew_live_path;
    }

    /**
     * The static init is called before either player is constructed. Each player is bound to its
     * own SurfaceView.
     */
    private void initVodPlayer() {
        AliVcMediaPlayer.init(activity, "");
        mPlayer = new AliVcMediaPlayer(this, mSurfaceView);
        mPlayer_3 = new AliVcMediaPlayer(this, video_3);
    }

    /**
     * mPlayer_3 is prepared and then stopped at once, so after this only mPlayer is playing.
     */
    private void start() {
        if (mPlayer != null) {
            mPlayer.prepareAndPlay(mUrl);
        }
        if (mPlayer_3 != null) {
            mPlayer_3.prepareAndPlay(mUrl);
            mPlayer_3.stop();
        }
    }

    /**
     * Each player is checked for null, so this is harmless before the play data has arrived.
     */
    private void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
        if (mPlayer_3 != null) {
            mPlayer_3.stop();
        }
    }

    /**
     * Creates the four handlers on the thread that calls this, which is the UI thread from
     * afterViews(), so each handleMessage can change views.
     */
    private void handler() {
        playDataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Expects two strings in the message data: "jsonArray_ppt", which holds a JSON
                // object with an "img_url" field, and "play_url".
                String jsonArray_ppt_str = msg.getData().getString("jsonArray_ppt");
                String play_url = msg.getData().getString("play_url");
                try {
                    JSONTokener jsonTokener = new JSONTokener(jsonArray_ppt_str);
                    // If the top-level value is not an object, the cast throws. That exception,
                    // like any failure in parsing or loading, is printed and skipped, and playback
                    // setup below still runs.
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    Picasso.with(activity).load(jsonObject.getString("img_url")).into(ppt_imageview);
                    Picasso.with(activity).load(jsonObject.getString("img_url")).into(ppt_imageview_2);
                    Picasso.with(activity).load(jsonObject.getString("img_url")).into(ppt_imageview_3);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                // Writes the shared path first, because setPlaySource() inside videoPlayer() reads
                // it back into mUrl.
                PubFunction.noew_live_path = play_url;
                mUrl = play_url;
                // Needs mAliyunVodPlayerView, which main() assigns during afterViews().
                setPlaySource(play_url);
                videoPlayer();
            }
        };
        changePPtHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Loads one image URL into all three slide views, so each layout mode shows the
                // same slide.
                final String ppt = msg.getData().getString("ppt");
                Picasso.with(activity).load(ppt).into(ppt_imageview);
                Picasso.with(activity).load(ppt).into(ppt_imageview_2);
                Picasso.with(activity).load(ppt).into(ppt_imageview_3);
            }
        };
        top_vHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs once per countdown tick while the count is 0 or more.
                top_2.setVisibility(View.VISIBLE);
            }
        };
        top_gHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs on every tick after the count has gone below zero, until something resets
                // top_2_countdown.
                top_2.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Request code 12 rebuilds the tabs and finds the player view again. The handlers, the thread
     * and the players are not recreated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            init();
            main();
        }
    }

    /**
     * A missing video_view would throw here, because the result is used without a null check.
     */
    private void main() {
        mAliyunVodPlayerView = (AliyunVodPlayerView) findViewById(R.id.video_view);
        //屏幕保持唤醒状态
        mAliyunVodPlayerView.setKeepScreenOn(true);
    }

    private void setPlaySource(String url) {
        AliyunLocalSource.AliyunLocalSourceBuilder alsb = new AliyunLocalSource.AliyunLocalSourceBuilder();
        alsb.setSource(url);
        AliyunLocalSource localSource = alsb.build();
        mAliyunVodPlayerView.setLocalSource(localSource);
    }

    /**
     * Only the AliyunVodPlayerView is told to stop. The two AliVc players keep playing until
     * stop() in onDestroy().
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mAliyunVodPlayerView == null) {
            return;
        }
        mAliyunVodPlayerView.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity itself receives the configuration change. It re-applies the layout
     * and the player choice for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePlayerViewMode();
    }

    /**
     * Resetting to 5 keeps top_2 visible for six more ticks, that is, about six seconds.
     */
    @Click
    void ppt_imageview_2() {
        top_2_countdown = 5;
    }

    @Click
    void video_4() {
        top_2_countdown = 5;
    }

    /**
     * 按当前屏幕方向切换面板、悬浮窗口位置与播放的播放器
     */
    private void updatePlayerViewMode() {
        // Looks the views up again so this also works when videoPlayer() has not run yet.
        mViewGroup = (ViewGroup) findViewById(R.id.root);
        root_2 = (RelativeLayout) findViewById(R.id.root_2);
        mSurfaceView = (SurfaceView) activity.findViewById(R.id.video);
        if (mAliyunVodPlayerView != null) {
            int orientation = getResources().getConfiguration().orientation;
            // The player is chosen by orientation only: portrait plays mPlayer_3 and landscape
            // plays mPlayer. charge_type is left unchanged. Before the play data has created the
            // players, only the panels and the floating window change.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                panel_2.setVisibility(View.GONE);
                panel_1.setVisibility(View.VISIBLE);
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) root_2.getLayoutParams();
                // Same portrait placement as videoPlayer(): 160 dp from the right edge and 244 dp
                // from the top.
                lp.setMargins(width - PubFunction.dip2px(activity, 160), PubFunction.dip2px(activity, 244), 0, 0);
                root_2.setLayoutParams(lp);
                root_2.setVisibility(View.VISIBLE);
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer_3.prepareAndPlay(mUrl);
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                panel_1.setVisibility(View.GONE);
                panel_2.setVisibility(View.VISIBLE);
                // Landscape restarts the countdown at 10.
                top_2_countdown = 10;
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                int width = wm.getDefaultDisplay().getWidth();
                int height = wm.getDefaultDisplay().getHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) root_2.getLayoutParams();
                // Example: on a 1920 × 1080 landscape display at density 3, the window goes to
                // left 1920 − 480 = 1440 and top 1080 − 432 = 648.
                lp.setMargins(width - PubFunction.dip2px(activity, 160), height - PubFunction.dip2px(activity, 144), 0, 0);
                root_2.setLayoutParams(lp);
                root_2.setVisibility(View.VISIBLE);
                // Guarded on mPlayer only. mPlayer_3 is created together with mPlayer in
                // initVodPlayer(), so it is non-null whenever mPlayer is.
                if (mPlayer != null) {
                    mPlayer_3.stop();
                    mPlayer.prepareAndPlay(mUrl);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both players and the countdown thread are stopped even when mAliyunVodPlayerView is null.
        stop();
        // The thread notices this only after its current sleep ends, so it can still post one more
        // show or hide message.
        stop_thread = 1;
        if (mAliyunVodPlayerView == null) {
            return;
        }
        mAliyunVodPlayerView.onDestroy();
        mAliyunVodPlayerView = null;
    }

    /**
     * Measures the screen before the pager and the tabs are built, because both use item_width.
     */
    private void init() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        // Each tab is half the screen, rounded to the nearest pixel. The indicator image is made
        // exactly one tab wide.
        item_width = (int) ((mScreenWidth / 2.0) + 0.5);
        // Example: on a screen 1081 px wide, 1081 / 2.0 = 540.5, and adding 0.5 before truncating
        // gives 541.
        horizontal_img.getLayoutParams().width = item_width;
        initViewPager();    // 初始化ViewPager
        initNav();            // 初始化ViewPager的导航栏
        viewpager.setCurrentItem(0);    // 设置ViewPager起始界面，0为第一个界面
        viewpager.setOffscreenPageLimit(1);    // 设置ViewPager的预加载界面数
    }

    /**
     * Each fragment gets its own Bundle carrying the "id" extra from the launching Intent.
     */
    private void initViewPager() {
        fragments = new ArrayList<Fragment>();
        S_LiveInfoLeft_ s_liveInfoLeft_ = new S_LiveInfoLeft_();
        Bundle bundle = new Bundle();
        bundle.putString("id", getIntent().getStringExtra("id"));
        s_liveInfoLeft_.setArguments(bundle);
        fragments.add(s_liveInfoLeft_);
        S_LiveInfoRight_ s_liveInfoRight_ = new S_LiveInfoRight_();
        Bundle bundle_1 = new Bundle();
        bundle_1.putString("id", getIntent().getStringExtra("id"));
        s_liveInfoRight_.setArguments(bundle_1);
        fragments.add(s_liveInfoRight_);
        FragmentStatePagerAdapter adapter = new MyFragmentPagerAdapter(
                getSupportFragmentManager(), fragments, activity);
        viewpager.setAdapter(adapter);    // 设置ViewPager的适配器
        ViewPagerScroller scroller = new ViewPagerScroller(activity);
        scroller.setScrollDuration(1000);
        scroller.initViewPagerScroll(viewpager);
        // This listener keeps the underline and the tab colours in step with the pager.
        viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
        viewpager.setCurrentItem(0);
    }

    private void initNav() {
        // A rebuild (request code 12) replaces the tabs instead of adding a second set.
        horizontal_linearLayout.removeAllViews();
        for (int i = 0; i < top_str.length; i++) {
            final int index = i;
            nav_rel = new RelativeLayout(activity);
            View tab_view = LayoutInflater.from(activity).inflate(R.layout.main_course_top, null);
            TextView text_sc = (TextView) tab_view.findViewById(R.id.text_sc);
            text_sc.setText(top_str[i]);
            // The first tab starts in the highlight colour, which matches the pager starting on
            // page 0.
            if (i == 0) {
                text_sc.setTextColor(0xffEE7708);
            }
            top_textviews[i] = text_sc;
            RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rp1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            nav_rel.addView(tab_view, rp1);
            // Here the division is integer before the rounding, so on an odd screen width a tab is
            // one pixel narrower than item_width.
            horizontal_linearLayout.addView(nav_rel, (int) (mScreenWidth / 2 + 0.5f), PubFunction.dip2px(activity, 80));
            nav_rel.setTag(i);
            // The click listener sits on the inflated tab view rather than on its container, and
            // it selects the page with that index.
            tab_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewpager.setCurrentItem(index);
                }
            });
        }
    }

    @Click
    void page_return() {
        finish();
    }

    @Click
    void page_return_2() {
        finish();
    }

    /**
     * Dragging clears isEnd, and onPageScrolled() then moves the underline by the scroll fraction.
     * Settling sets isEnd and snaps the underline back if the page did not change.
     * onPageSelected() jumps the underline to the new tab and recolours the labels.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Duration 0 makes the underline jump from its last dragged position straight to the
            // start of the selected tab.
            Animation animation = new TranslateAnimation(endPosition, item_width
                    * position, 0, 0);
            beginPosition = item_width * position;
            currentFragmentIndex = position;
            if (animation != null) {
                animation.setFillAfter(true);// True:图片停在动画结束位置
                animation.setDuration(0);    // 设置动画时间
                horizontal_img.startAnimation(animation);
                // Scrolls the tab strip to (index − 1) tab widths. That is 0 for page 1; for page
                // 0 the target is negative.
                m_horizontal.smoothScrollTo((currentFragmentIndex - 1) * item_width, 0);
            }
            if (position == 1) {
                top_textviews[0].setTextColor(0xff333333);
                top_textviews[1].setTextColor(0xffEE7708);
            }
            if (position == 0) {
                top_textviews[1].setTextColor(0xff333333);
                top_textviews[0].setTextColor(0xffEE7708);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!isEnd) {
                // Example with item_width 540: on page 0, dragging 30% toward page 1 reports
                // position 0 and offset 0.3, so endPosition = 0 + 162 = 162.
                if (currentFragmentIndex == position) {
                    // Dragging forward: the indicator sits positionOffset of a tab past the current
                    // tab.
                    endPosition = item_width * currentFragmentIndex + (int) (item_width * positionOffset);
                }
                // Example: on page 1, dragging back reports position 0 and offset 0.7, so
                // endPosition = 540 − (int)(540 × 0.3) = 378.
                if (currentFragmentIndex == position + 1) {
                    // Dragging back from the current page: the indicator sits 1 - positionOffset of
                    // a tab before it.
                    endPosition = item_width * currentFragmentIndex - (int) (item_width * (1 - positionOffset));
                }

                Animation animation = new TranslateAnimation(beginPosition, endPosition, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(0);
                horizontal_img.startAnimation(animation);
                m_horizontal.invalidate();
                // The next scroll frame animates from where this one ended.
                beginPosition = endPosition;

            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Idle changes nothing.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                isEnd = false;
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                isEnd = true;
                // Settling stops onPageScrolled() from moving the underline and resets the start
                // to the current tab.
                beginPosition = currentFragmentIndex * item_width;
                // When the pager settles back on the same page, nothing else moves the underline,
                // so it is snapped back to that tab here. A page change is handled in
                // onPageSelected().
                if (viewpager.getCurrentItem() == currentFragmentIndex) {
                    horizontal_img.clearAnimation();
                    Animation animation = new TranslateAnimation(endPosition, item_width * currentFragmentIndex, 0, 0);
                    animation.setFillAfter(true);// True:图片停在动画结束位置
                    animation.setDuration(1);
                    horizontal_img.startAnimation(animation);
                    m_horizontal.invalidate();
                    endPosition = item_width * currentFragmentIndex;
                }
            }
        }
    }
}
