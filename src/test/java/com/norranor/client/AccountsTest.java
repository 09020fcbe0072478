/*
 * Robolectric tests of the login, register and password screens against the CourseServer that
 * AppTest starts. Each test starts a screen, fills its EditTexts with fill, clicks, and reads the
 * resulting toast with clickForToast. It then checks the saved "userInfo" preferences, the next
 * started activity, or the user record in the server's store. Before each test, System.out is
 * wrapped so the server's printed lines land in log, and it is restored afterwards. code reads a
 * phone's verification code from that log, so a code request must come before the call to code.
 */
package com.norranor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norranor.client.pub.Md5;
import com.norranor.client.pub.PubFunction;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J8 login, J9 login again, J10 register, J11 forgot password, J12 set password, and their errors. */
public class AccountsTest extends AppTest {
    /**
     * A copy-on-write list lets lines be added while code() iterates over it, even if the printing
     * happens on another thread.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private PrintStream out;

    @Before
    public void readServerLog() {
        out = System.out;
        // The wrapper autoflushes into the original stream. Only println(String) calls are
        // recorded; other print calls pass through unlogged.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String s) {
                log.add(s);
                super.println(s);
            }
        });
    }

    @After
    public void restoreOut() {
        // Without this restore, later tests would keep printing through this test's wrapper and
        // log.
        System.setOut(out);
    }

    @Test
    public void loginSavesTheUserAndOpensMain() {
        LAR_Login_ a = start(LAR_Login_.class, null);
        fill(a, R.id.phone, "13800000001", R.id.password, "123456");
        a.findViewById(R.id.submit).performClick();
        // The login reply arrives asynchronously, so the test waits for the screen to finish
        // before reading the saved user.
        waitFor(a::isFinishing);
        assertEquals("1000001", prefs().getString("userid", ""));
        assertEquals("张小明", prefs().getString("realname", ""));
        assertEquals(Main_.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void loginAgainAsksMainToRefresh() {
        LAR_Login_Re_ a = start(LAR_Login_Re_.class, null);
        fill(a, R.id.phone, "13800000002", R.id.password, "654321");
        assertEquals("登录成功~", clickForToast(a, R.id.submit));
        assertTrue(a.isFinishing());
        // AppTest resets has_other_login to -1 before each test, so a 1 here can only come from
        // this login.
        assertEquals(1, PubFunction.has_other_login);
        assertEquals("1000002", prefs().getString("userid", ""));
    }

    @Test
    public void loginErrors() {
        LAR_Login_ a = start(LAR_Login_.class, null);
        fill(a, R.id.phone, "13800000001", R.id.password, "1234567");
        assertEquals("手机号或密码错误~", clickForToast(a, R.id.submit));
        // After a wrong password, a blank password gives a different prompt. Nothing is saved, so
        // userid stays at its default "".
        fill(a, R.id.password, "");
        assertEquals("请输入密码~", clickForToast(a, R.id.submit));
        assertFalse(a.isFinishing());
        assertEquals("", prefs().getString("userid", ""));
    }

    @Test
    public void registerWithTheCodeFromTheLog() {
        LAR_Register_ a = start(LAR_Register_.class, null);
        fill(a, R.id.phone, "13900000009");
        assertEquals("验证码已发送，请注意查收~", clickForToast(a, R.id.getcode));
        // The getcode button's label switches to a countdown once the code is sent.
        waitFor(() -> ((TextView) a.findViewById(R.id.getcode)).getText().toString().startsWith("请稍候("));
        // A second request during the countdown is sent and leaves the countdown running.
        assertEquals("验证码已发送，请注意查收~", clickForToast(a, R.id.getcode));
        assertTrue(((TextView) a.findViewById(R.id.getcode)).getText().toString().startsWith("请稍候("));
        // Two codes were requested, and code() returns the last one logged for this phone.
        fill(a, R.id.code, code("13900000009"), R.id.password, "pass99", R.id.realname, "赵新");
        assertEquals("注册成功，请登录~", clickForToast(a, R.id.submit));
        assertTrue(a.isFinishing());
        assertEquals(Md5.stringToMD5("pass99"), user("13900000009").get("passwd").getAsString());
    }

    @Test
    public void registerErrors() {
        LAR_Register_ a = start(LAR_Register_.class, null);
        fill(a, R.id.phone, "13900000009", R.id.code, "123456", R.id.password, "pass99", R.id.realname, "赵新");
        assertEquals("验证码错误或已过期~", clickForToast(a, R.id.submit));
        clickForToast(a, R.id.getcode);
        String code = code("13900000009");
        // Picks a six-digit code that cannot equal the real one: if the real code is "000000",
        // "000001" is used instead.
        fill(a, R.id.code, code.equals("000000") ? "000001" : "000000");
        assertEquals("验证码错误或已过期~", clickForToast(a, R.id.submit));
        // The code is now correct but the real name is blank, so the name check is what fails.
        fill(a, R.id.code, code, R.id.realname, "");
        assertEquals("请输入真实姓名~", clickForToast(a, R.id.submit));
        // A seed user already has this phone number, so registration is refused.
        fill(a, R.id.phone, "13800000003", R.id.realname, "王芳");
        assertEquals("该手机号已注册，请直接登录~", clickForToast(a, R.id.submit));
        assertFalse(a.isFinishing());
    }

    @Test
    public void forgotPasswordResetsItWithTheCode() {
        forgot("13800000001", "newpw1", "newpw1");
        // The store keeps the lowercase hex MD5 of the password, not the password itself.
        assertEquals(Md5.stringToMD5("newpw1"), user("13800000001").get("passwd").getAsString());
    }

    @Test
    public void setPasswordAfterTheCodeCheck() {
        // Passing the code check on the forgot screen first is what lets the set-password screen
        // succeed; resetErrors shows the refusal without it.
        forgot("13800000001", "newpw1", "newpw1");
        LAR_ForgetPasswordSetPsw_ a = start(LAR_ForgetPasswordSetPsw_.class,
                new Intent(context(), LAR_ForgetPasswordSetPsw_.class).putExtra("phone", "13800000001"));
        fill(a, R.id.pswd, "newpw2", R.id.pswd_re, "newpw2");
        assertEquals("密码设置成功，请重新登录~", clickForToast(a, R.id.submit));
        assertTrue(a.isFinishing());
        assertEquals(Md5.stringToMD5("newpw2"), user("13800000001").get("passwd").getAsString());
    }

    @Test
    public void resetErrors() {
        // Different passwords make the forgot screen refuse and stay open, so the phone is never
        // verified. The later set-password attempt is rejected, and the stored hash stays that of
        // the seed password "654321".
        LAR_ForgetPassword_ f = forgot("13800000002", "newpw1", "newpw2");
        assertFalse(f.isFinishing());
        LAR_ForgetPasswordSetPsw_ a = start(LAR_ForgetPasswordSetPsw_.class,
                new Intent(context(), LAR_ForgetPasswordSetPsw_.class).putExtra("phone", "13800000002"));
        fill(a, R.id.pswd, "newpw2", R.id.pswd_re, "newpw2");
        assertEquals("请先通过验证码验证手机号~", clickForToast(a, R.id.submit));
        assertEquals(Md5.stringToMD5("654321"), user("13800000002").get("passwd").getAsString());
    }

    /** Asks for a code on the forgot-password screen and submits it with the two passwords. */
    private LAR_ForgetPassword_ forgot(String phone, String pswd, String pswdRe) {
        LAR_ForgetPassword_ a = start(LAR_ForgetPassword_.class, null);
        fill(a, R.id.phone, phone);
        assertEquals("验证码已发送，请注意查收~", clickForToast(a, R.id.getcode));
        // A second request during the countdown is sent and leaves the countdown running.
        assertEquals("验证码已发送，请注意查收~", clickForToast(a, R.id.getcode));
        fill(a, R.id.code, code(phone), R.id.pswd, pswd, R.id.pswd_re, pswdRe);
        // The expected toast depends on whether the two passwords match.
        assertEquals(pswd.equals(pswdRe) ? "密码修改成功，请重新登录~" : "两次输入的密码不一致~", clickForToast(a, R.id.submit));
        return a;
    }

    /** The last code the server wrote to its log for the phone. */
    private String code(String phone) {
        String code = null;
        for (String line : log) {
            // Matches lines of the form "[sms] <phone> … <code>" and takes the text after the last
            // space. Later lines overwrite earlier ones, so the newest code wins; the result is
            // null if none was logged.
            if (line.startsWith("[sms] " + phone + " ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /**
     * A linear scan of the store's users array by mobile number; returns null when no user has
     * that phone.
     */
    private static JsonObject user(String phone) {
        for (JsonElement e : server.store.array("users")) {
            if (e.getAsJsonObject().get("mobile").getAsString().equals(phone)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Takes alternating resource id and text. An odd argument count throws on the missing text.
     */
    private static void fill(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static String clickForToast(Activity a, int id) {
        // Counting toasts before the click lets the wait notice a new toast even when its text
        // equals the previous one.
        int shown = ShadowToast.shownToastCount();
        a.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    private static SharedPreferences prefs() {
        // This is the same "userInfo" file that AppTest.login writes.
        return context().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }
}
