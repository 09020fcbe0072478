package com.norranor.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aliyun.vodplayerview.widget.AliyunVodPlayerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J15: the course player, through MainCourse_ against the server stand-in. */
public class CourseTest extends AppTest {

    private static MainCourse_ open(String lessonId, String price) {
        login("1000002");
        Intent intent = new Intent(context(), MainCourse_.class);
        // Passes an empty series_id and type "1", together with the lesson id and price.
        intent.putExtra("series_id", "");
        intent.putExtra("id", lessonId);
        intent.putExtra("type", "1");
        intent.putExtra("final_price", price);
        return start(MainCourse_.class, intent);
    }

    /** The chapter list row showing this text, once loaded. */
    private static View row(MainCourse_ activity, String text) {
        // A one-element array holds the match, because the lambda can only capture an effectively
        // final local.
        View[] found = new View[1];
        waitFor(() -> {
            ViewGroup panel = activity.findViewById(R.id.panel);
            // The panel can be null before the layout is ready. The loop does not break, so if two
            // rows share a title the last one wins.
            for (int i = 0; panel != null && i < panel.getChildCount(); i++) {
                TextView t = panel.getChildAt(i).findViewById(R.id.text_1);
                if (t.getText().toString().equals(text)) {
                    found[0] = panel.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitPlaying(AliyunVodPlayerView player, String vid) {
        waitFor(() -> player.getState().equals("playing") && player.getUrl().equals("vod://vod/" + vid + "/OD"));
    }

    @Test
    public void freeLessonPlaysFirstChosenAndNextVideo() {
        MainCourse_ activity = open("1", "免费");
        AliyunVodPlayerView player = activity.findViewById(R.id.video_view);
        waitPlaying(player, "vid-0101");
        TextView first = row(activity, "1.1 会计的概念").findViewById(R.id.text_1);
        row(activity, "1.2 会计要素").performClick();
        waitPlaying(player, "vid-0102");
        // Once another video is chosen, the row of the video played before turns light grey.
        waitFor(() -> first.getCurrentTextColor() == Color.LTGRAY);
        // For a free lesson the bottom price bar stays hidden; the paid test expects it visible.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom).getVisibility());

        // Advancing the looper clock by 600 seconds is enough here for vid-0102 to end and the
        // next video, vid-0103, to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        waitPlaying(player, "vid-0103");

        // Opened again, the server's marks bring back the video now playing, the others watched.
        MainCourse_ again = open("1", "免费");
        // The reopened screen resumes the video that was playing, and the earlier row keeps its
        // watched colour.
        waitPlaying(again.findViewById(R.id.video_view), "vid-0103");
        TextView watched = row(again, "1.2 会计要素").findViewById(R.id.text_1);
        assertEquals(Color.LTGRAY, watched.getCurrentTextColor());
    }

    @Test
    public void nextVideoFollowsAfterTheScreenIsPausedAndResumed() {
        login("1000002");
        // Built through a controller so the screen can be paused and resumed. Only id and
        // final_price are passed.
        ActivityController<MainCourse_> controller = Robolectric.buildActivity(MainCourse_.class,
                new Intent(context(), MainCourse_.class).putExtra("id", "1").putExtra("final_price", "免费")).setup();
        AliyunVodPlayerView player = controller.get().findViewById(R.id.video_view);
        waitPlaying(player, "vid-0101");
        row(controller.get(), "1.2 会计要素");
        // Pausing and resuming must not stop the move to the next video when the current one ends.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        waitPlaying(player, "vid-0102");
    }

    @Test
    public void closedLessonShowsToast() {
        MainCourse_ activity = open("1", "免费");
        // A row for a lesson that is not yet open only shows a toast and leaves playback
        // unchanged.
        row(activity, "2.2 试算平衡（即将开放）").performClick();
        assertEquals("该视频暂时不允许播放！", toast());
    }

    @Test
    public void chapterTestPausesAndOpensExam() {
        MainCourse_ activity = open("1", "免费");
        AliyunVodPlayerView player = activity.findViewById(R.id.video_view);
        waitPlaying(player, "vid-0101");
        // The chapter test row starts S_ExamPanel_1_ with lid "1" and catid "1", and it pauses the
        // player.
        row(activity, "第一章 章节测试").performClick();
        Intent exam = nextStarted(activity);
        assertEquals(S_ExamPanel_1_.class.getName(), exam.getComponent().getClassName());
        assertEquals("1", exam.getStringExtra("lid"));
        assertEquals("1", exam.getStringExtra("catid"));
        waitFor(() -> player.getState().equals("paused"));
    }

    @Test
    public void paidSeriesShowsPriceAndStaysClosed() {
        MainCourse_ activity = open("3", "￥199");
        // For the paid series, the bottom bar appears and shows the price.
        waitFor(() -> activity.findViewById(R.id.bottom).getVisibility() == View.VISIBLE);
        assertEquals("￥199", ((TextView) activity.findViewById(R.id.bottom_price)).getText().toString());
        row(activity, "1.1 财务管理的目标").performClick();
        assertEquals("该视频暂时不允许播放！", toast());
        row(activity, "第一章 章节测试").performClick();
        assertEquals("您的账号目前不能参与考试！", toast());
        // Because both the video and the test were refused, the player never leaves "idle".
        assertEquals("idle", ((AliyunVodPlayerView) activity.findViewById(R.id.video_view)).getState());
    }
}
