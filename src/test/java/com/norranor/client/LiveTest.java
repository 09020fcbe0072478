/*
 * Drives the live-class screen S_LiveInfo_ under Robolectric against running course and chat
 * servers, checking what it shows and how it reacts to other users in the same room. open builds
 * the screen for a room id, text reads a TextView, and post makes a Live/ HTTP call as any user id
 * with the headers the app sends, so a test can act as a second participant or as the teacher. The
 * assertions rely on the servers' seeded data: room 1 is open to user 1000001, and room 2 answers
 * with a purchase-required message.
 */
package com.norranor.client;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norranor.client.pub.Md5;
import com.norranor.client.pub.PubFunction;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J24: the live class against the course and chat servers. */
public class LiveTest extends AppTest {

    /**
     * The room id goes in as the "id" extra; setup runs create, start and resume before the
     * controller is returned, so tests can later drive configuration changes and teardown with it.
     */
    private static ActivityController<S_LiveInfo_> open(String room) {
        Intent intent = new Intent(context(), S_LiveInfo_.class).putExtra("id", room);
        return Robolectric.buildActivity(S_LiveInfo_.class, intent).setup();
    }

    /**
     * A wrong id gives null and a non-text view a ClassCastException, so either one ends the test
     * with an exception rather than an assertion.
     */
    private static String text(S_LiveInfo a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A Live/* call as user uid, as the app makes it. */
    private static JSONObject post(String uid, String action, String form) throws Exception {
        // The action is placed into the path, so "bind" calls app.php?s=/Live/bind.html on the
        // base address PubFunction.app.
        HttpURLConnection c = (HttpURLConnection) new URL(PubFunction.app + "app.php?s=/Live/" + action + ".html").openConnection();
        // With output enabled, HttpURLConnection sends the form as a POST body.
        c.setDoOutput(true);
        // The token comes from the uid through the app's own Md5 helper, so the server takes the
        // call as that user without a login.
        c.setRequestProperty("aptk", new Md5().getUidToken(uid));
        c.setRequestProperty("apud", uid);
        // Callers pass the form already joined as key=value pairs separated by &; nothing here
        // escapes the values.
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The whole body is parsed as one JSON object; an HTTP error status makes getInputStream
        // throw and so ends the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Room 1 as user 1000001: intro texts, both players, the landscape panel, chat with a second
     * connection, the slide image, and leaving the room.
     */
    @Test
    public void liveRoomIntroPlayerChatSlidesAndLeave() throws Exception {
        login("1000001");
        ActivityController<S_LiveInfo_> controller = open("1");
        S_LiveInfo a = controller.get();
        // The intro arrives asynchronously, so the title is waited for before the teacher line is
        // read.
        waitFor(() -> text(a, R.id.title).equals("会计基础直播课：借贷记账法"));
        assertEquals("主讲：王芳", text(a, R.id.teacher));
        View video = a.findViewById(R.id.video), video3 = a.findViewById(R.id.video_3);
        // Each player reports its state in its contentDescription as "playing <url>" or "stopped
        // <url>", and the assertions compare that text.
        waitFor(() -> "playing rtmp://localhost/live/room-1".equals(String.valueOf(video.getContentDescription())));

        // charge: the big player takes over, and back
        a.findViewById(R.id.charge).performClick();
        // The first charge click stops video and starts video_3 on the same stream; the second
        // click reverses it.
        assertEquals("stopped rtmp://localhost/live/room-1", video.getContentDescription());
        assertEquals("playing rtmp://localhost/live/room-1", video3.getContentDescription());
        a.findViewById(R.id.charge).performClick();
        assertEquals("playing rtmp://localhost/live/room-1", video.getContentDescription());
        // v_open: turned to landscape, the landscape panel shows and the small player plays
        a.findViewById(R.id.charge).performClick();
        a.findViewById(R.id.v_open).performClick();
        // The third charge click has just put video_3 in front again, so the turn to landscape
        // (added qualifier, then configurationChange) has to move playback back to video and show
        // panel_2.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_2).getVisibility());
        assertEquals("playing rtmp://localhost/live/room-1", video.getContentDescription());
        assertEquals("stopped rtmp://localhost/live/room-1", video3.getContentDescription());

        // a second participant joins (the count shows both of us) and says hello
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // The second participant is a raw WebSocket connection to the address in the norranor.chat
        // system property; every message it receives is queued in got.
        WebSocketClient other = new WebSocketClient(new URI(System.getProperty("norranor.chat"))) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { got.add(m); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        other.connectBlocking();
        // The first message on a new connection carries its client_id; if none comes within 5 s,
        // poll returns null and parsing it ends the test.
        String clientId = new JSONObject(got.poll(5, TimeUnit.SECONDS)).getString("client_id");
        // Binding that client_id to room 1 as user 1000002 must answer status "1", after which the
        // screen's member count starts with "2 ".
        assertEquals("1", post("1000002", "bind", "client_id=" + clientId + "&roomid=1").getString("status"));
        waitFor(() -> text(a, R.id.num).startsWith("2 "));
        // A line sent over HTTP as 1000002 must reach the screen's list as its first entry.
        post("1000002", "send", "roomid=1&content=hello");
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // my own message comes back in the list
        ((EditText) a.findViewById(R.id.say_edittext)).setText("hi all");
        // Sending from the screen adds a second entry, a map whose t_1 is the sender's name and
        // t_2 the text.
        a.findViewById(R.id.subimt).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        Map<?, ?> mine = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("张小明: hi all", mine.get("t_1") + ": " + mine.get("t_2"));

        // the teacher turns to slide 2 (pen.png, 32 px wide)
        ImageView ppt = a.findViewById(R.id.ppt_imageview);
        // User 1000002 may not turn slides (status "0") and user 1000003 may (status "1"); page 1
        // is the second slide.
        assertEquals("0", post("1000002", "ppt", "roomid=1&page=1").getString("status"));
        assertEquals("1", post("1000003", "ppt", "roomid=1&page=1").getString("status"));
        // Each poll advances the paused main looper by 300 ms so the delayed image delivery can
        // run, then checks the bitmap against pen.png's 32 px width.
        waitFor(() -> {
            // Picasso hands over its results 200 ms later by the paused clock
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return ppt.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ppt.getDrawable()).getBitmap().getWidth() == 32;
        });

        // leaving unbinds me from the room
        controller.pause().stop().destroy();
        // After destroy, the room's count in the chat store must fall to 1, leaving only the other
        // participant.
        waitFor(() -> server.store.chat.count("1") == 1);
        // Closing the second connection keeps it from outliving the test.
        other.closeBlocking();
    }

    /**
     * Room 2 without a login: the intro answers with the purchase message and sending a line
     * answers with the missing-uid message, and both reach the user as toasts.
     */
    @Test
    public void paidRoomAndLoggedOutSendShowTheServersMessages() {
        S_LiveInfo a = open("2").get();
        waitFor(() -> "请先购买该系列课程".equals(toast()));
        ((EditText) a.findViewById(R.id.say_edittext)).setText("hi");
        a.findViewById(R.id.subimt).performClick();
        waitFor(() -> "用户uid不能为空~".equals(toast()));
    }

    @Test
    public void switchAndTurnBeforeAnyPlayDataKeepThePage() {
        // Room 2 never delivers play data, so charge, v_open and the landscape turn all run with
        // no stream; the page must survive them and still show panel_2.
        ActivityController<S_LiveInfo_> controller = open("2");
        S_LiveInfo a = controller.get();
        waitFor(() -> "请先购买该系列课程".equals(toast()));
        a.findViewById(R.id.charge).performClick();
        a.findViewById(R.id.v_open).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.VISIBLE, a.findViewById(R.id.panel_2).getVisibility());
    }

    /**
     * Request code 12 with RESULT_OK makes the screen reload its intro; the tab strip must still
     * hold exactly two children afterwards, not a second set.
     */
    @Test
    public void reloadKeepsTwoTabsAndLeavingEndsTheCountdown() throws Exception {
        ActivityController<S_LiveInfo_> controller = open("2");
        S_LiveInfo a = controller.get();
        // The first toast shows that the initial intro answer has been handled before the reload
        // starts.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        a.onActivityResult(12, Activity.RESULT_OK, null);
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.horizontal_linearLayout)).getChildCount());
        // Left before the reloaded intro answers: its answer finds the page gone.
        Field field = S_LiveInfo.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread countdown = (Thread) field.get(a);
        controller.pause().stop().destroy();
        waitFor(() -> !countdown.isAlive());
    }
}
