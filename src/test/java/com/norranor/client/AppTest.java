package com.norranor.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.norranor.client.pub.PubFunction;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.CourseServer;

/**
 * Base of the app's tests: one course and chat server stand-in for the whole run, on free ports,
 * which the app's settings point at; each test starts from the seed and logged out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static CourseServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = CourseServer.start(0, 0);
            System.setProperty("norranor.chat", server.chatUrl());
        }
        PubFunction.app = server.appUrl();
        PubFunction.has_other_login = -1;
        server.store.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the seed user uid in, as LAR_Login stores it. */
    protected static void login(String uid) {
        JsonObject user = server.store.user(uid);
        SharedPreferences.Editor editor = context().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, com.google.gson.JsonElement> e : user.entrySet()) {
            if (!e.getKey().equals("passwd")) {
                editor.putString(e.getKey(), e.getValue().getAsString());
            }
        }
        editor.commit();
    }

    /** Runs the main looper until the condition holds; fails after about ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity that the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
