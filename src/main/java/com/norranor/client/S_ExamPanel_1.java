/*
 * Runs a paged exam screen in one of two modes, chosen by the "type" intent extra: "1" loads a
 * chapter test with a countdown, and "2" loads a short test with the timer panel hidden. A
 * background POST fetches the questions. A UI-thread callback then stores them in jsonObjects,
 * creates or reads a saved answer list in SharedPreferences to pick the starting page, and shows
 * that page as a fragment in the panel. In mode 1 the arrow buttons swap page fragments here
 * directly. In mode 2 they pass the request to the page fragment's static handler, and only the
 * type_2_* handlers here change the page. now_page and max_page are shared by every path, and
 * set_np redraws the arrow icons from them.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.pub.Md5;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * AndroidAnnotations generates the underscore-suffixed subclass, which binds the layout and views
 * and wires the click, background and UI-thread methods; those annotations only take effect
 * through that generated class.
 */
@EActivity(R.layout.s_exam_panel)
public class S_ExamPanel_1 extends FragmentActivity {
    /**
     * Same object as this, kept so the anonymous handlers and callbacks below can use the activity
     * as a Context.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Holds one saved answer list per exam, stored as a JSON array string; mode 1 keys it by
     * uid+lid+catid and mode 2 by type+uid+lid.
     */
    private SharedPreferences sharedPreferences_answer;
    /**
     * Read from "userid" in userInfo, and "" when nothing is stored; it goes into the request
     * form, the "apud" header, the token and the answer key.
     */
    private String uid = "";
    private ProgressDialog progressDialog;
    private String lid = "";
    private String catid = "";
    /**
     * main and submit act only on "1" or "2"; next and previous treat any value other than "1" as
     * mode 2.
     */
    private String type = "";

    /**
     * One question per page, at index page - 1; filled by the response callbacks in the order the
     * server lists them.
     */
    private List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
    /**
     * Current 1-based page. It is changed by the buttons and handlers and re-read from the shown
     * fragment whenever the back stack changes.
     */
    int now_page = 1;
    /**
     * Stays -1 until a response sets it to the question count; while it is -1, the "now_page <
     * max_page" guards never let a page advance.
     */
    int max_page = -1;
    /**
     * Total exam time in seconds (minutes * 60); submit subtracts now_time from it to get the
     * seconds used.
     */
    private long max_time = 0;
    /**
     * Seconds left at the most recent tick, and 0 before the first tick.
     */
    private long now_time = 0;
    private CountDownTimer countDownTimer;

    @ViewById
    LinearLayout panel;
    @ViewById
    LinearLayout time_panel;
    @ViewById
    TextView time_view;

    @ViewById
    LinearLayout page_return;
    @ViewById
    LinearLayout previous;
    @ViewById
    LinearLayout next;
    @ViewById
    LinearLayout submit;

    @ViewById
    ImageView previous_t;
    @ViewById
    ImageView next_t;

    /**
     * The order matters: init reads the extras and builds the dialog that main shows, and handler
     * registers the handlers and back-stack listener before main's request can commit the first
     * page.
     */
    @AfterViews
    void afterVies() {
        init();
        handler();
        main();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would otherwise keep ticking into the views of this finished panel, and
        // the static handlers would keep the panel itself.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        type_2_next = null;
        type_2_previous = null;
        type_2_submit = null;
    }

    /**
     * These static handlers are replaced each time this activity sets up its views, and cleared
     * when it is destroyed. They let type-2 page fragments move this panel forward, back or on to
     * the analysis screen after their own work.
     */
    public static Handler type_2_next;
    public static Handler type_2_previous;
    public static Handler type_2_submit;

    @ViewById
    ListView list;

    /**
     * Builds the three handlers here on the UI thread, so each is bound to the main looper and its
     * handleMessage runs on the UI thread.
     */
    private void handler() {
        type_2_next = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Ignores the message on the last page, which keeps jsonObjects.get(now_page - 1)
                // in range.
                if (now_page < max_page) {
                    now_page++;
                    S_ExamPanel_2_E_ s_examPanel_2_e = new S_ExamPanel_2_E_();
                    Bundle bundle = new Bundle();
                    bundle.putString("page", Integer.toString(now_page));
                    // The page's question goes to the fragment as serialized JSON; mode-2
                    // fragments get no catid.
                    bundle.putString("data", jsonObjects.get(now_page - 1).toString());
                    bundle.putString("lid", lid);
                    s_examPanel_2_e.setArguments(bundle);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.in_right, R.anim.out_left);
                    fragmentTransaction.replace(R.id.panel, s_examPanel_2_e);
                    // Every page shown here is pushed on the back stack with a "page" argument,
                    // which the listener below reads back.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    set_np(now_page);
                }
            }
        };
        type_2_previous = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (now_page > 1) {
                    now_page--;
                    S_ExamPanel_2_E_ s_examPanel_2_e = new S_ExamPanel_2_E_();
                    Bundle bundle = new Bundle();
                    bundle.putString("page", Integer.toString(now_page));
                    bundle.putString("data", jsonObjects.get(now_page - 1).toString());
                    bundle.putString("lid", lid);
                    s_examPanel_2_e.setArguments(bundle);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The mirror of the forward slide, so going back enters from the left.
                    fragmentTransaction.setCustomAnimations(R.anim.in_left, R.anim.out_right);
                    fragmentTransaction.replace(R.id.panel, s_examPanel_2_e);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    set_np(now_page);
                }
            }
        };
        // Ignores the message's contents; it opens the analysis screen for this lid and finishes
        // the panel, so Back does not return to the test.
        type_2_submit = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Uses the activity field because this inside the anonymous Handler refers to the
                // handler.
                Intent intent = new Intent(activity, S_AnalysisShort_.class);
                intent.putExtra("lid", lid);
                startActivity(intent);
                activity.finish();


            }
        };
        // Back pops the page history, so now_page and the icons follow the page it shows; popping
        // the first page leaves the panel instead of showing it empty.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // After a pop, this is whichever page fragment is now in the panel.
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.panel);
                if (shown == null) {
                    finish();
                    return;
                }
                // Each fragment placed in the panel by this class carries its page as a decimal
                // string, so parsing it restores the 1-based page.
                now_page = Integer.parseInt(shown.getArguments().getString("page"));
                set_np(now_page);
            }
        });
    }

    /**
     * The dialog is dismissed by whichever callback the request ends in. In mode 2 no countdown is
     * created, so countDownTimer stays null.
     */
    private void main() {
        progressDialog.show();
        if (type.equals("1")) {
            HttpStartExam(lid, catid);
        }else if(type.equals("2")){
            HttpShort(lid);
            time_panel.setVisibility(View.GONE);
        }
    }

    private void init() {
        activity = this;
        // getStringExtra gives null for an extra that was not passed.
        type = getIntent().getStringExtra("type");
        lid = getIntent().getStringExtra("lid");
        catid = getIntent().getStringExtra("catid");

        new StatusBar(this);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);
        progressDialog = new ProgressDialog(this);
        // The userInfo file supplies uid; the separate userInfo_answer file holds the saved answer
        // lists.
        sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        sharedPreferences_answer = getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("userid", "");

    }

    /**
     * Leaves without clearing the saved answer list, so reopening the same exam resumes from it;
     * onDestroy stops the timer.
     */
    @Click
    void page_return() {
        finish();
    }


    /**
     * In mode 1 the page swap happens right here. In mode 2 this only forwards an "n" request, and
     * now_page changes only when type_2_next runs.
     */
    @Click
    void next() {
        if (type.equals("1")) {
            if (now_page < max_page) {
                now_page++;
                // Gets the same arguments as every mode-1 page: 1-based page, question JSON, lid
                // and catid.
                S_ExamPanel_1_E_ s_examPanel_1_e = new S_ExamPanel_1_E_();
                Bundle bundle = new Bundle();
                bundle.putString("page", Integer.toString(now_page));
                bundle.putString("data", jsonObjects.get(now_page - 1).toString());
                bundle.putString("lid", lid);
                bundle.putString("catid", catid);
                s_examPanel_1_e.setArguments(bundle);


                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.in_right, R.anim.out_left);
                fragmentTransaction.replace(R.id.panel, s_examPanel_1_e);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                set_np(now_page);
            }
        }else{
            // The message carries only a "type" flag in its data bundle: "n" for next, "p" for
            // previous and "b" for submit. It is delivered to the handler held in the static
            // saveDataHandler field of the mode-2 page class.
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("type", "n");
            message.setData(bundle);
            S_ExamPanel_2_E.saveDataHandler.sendMessage(message);

        }
    }

    /**
     * Mirrors next, stepping back one page and stopping at page 1.
     */
    @Click
    void previous() {
        if (type.equals("1")) {
            if (now_page > 1) {
                now_page--;
                S_ExamPanel_1_E_ s_examPanel_1_e = new S_ExamPanel_1_E_();
                Bundle bundle = new Bundle();
                bundle.putString("page", Integer.toString(now_page));
                bundle.putString("data", jsonObjects.get(now_page - 1).toString());
                bundle.putString("lid", lid);
                bundle.putString("catid", catid);
                s_examPanel_1_e.setArguments(bundle);


                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations(R.anim.in_left, R.anim.out_right);
                fragmentTransaction.replace(R.id.panel, s_examPanel_1_e);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                set_np(now_page);
            }
        }else{
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("type", "p");
            message.setData(bundle);
            S_ExamPanel_2_E.saveDataHandler.sendMessage(message);

        }
    }

    /**
     * In mode 1 the result screen gets the seconds used. For a 30-minute test, max_time = 1800; if
     * the last tick left now_time = 1500, "300" is sent. In mode 2 the "b" request is forwarded
     * and nothing else happens here.
     */
    @Click
    void submit() {

        if (type.equals("1")) {
            Intent intent = new Intent(this, S_Achievement_.class);
            intent.putExtra("lid", lid);
            intent.putExtra("catid", catid);
            intent.putExtra("time", (max_time - now_time) + "");
            startActivity(intent);
            // Finishing here means Back from the result screen does not reopen the test.
            finish();
        } else if (type.equals("2")) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("type", "b");
            message.setData(bundle);
            S_ExamPanel_2_E.saveDataHandler.sendMessage(message);
        }
    }


    /**
     * data is a JSON object holding "time" (minutes) and "testList" (questions in page order). Any
     * failure here is printed and shown as a parse error, after the dialog is already dismissed.
     */
    @UiThread
    void returnSuccess(String msg, String data) {
        // Dismissed before parsing, so a malformed response still clears the dialog before the
        // error toast.
        progressDialog.dismiss();
        try {
            JSONTokener jsonTokener = new JSONTokener(data);
            JSONObject object = (JSONObject) jsonTokener.nextValue();

            String time = object.getString("time");
            // "time" must be an integer number of minutes; "30" gives max_time = 1800 and a
            // countdown of 1,800,000 ms that ticks every 1000 ms.
            max_time = Integer.parseInt(time) * 60;
            // Started here and held in the field so onDestroy can cancel it.
            countDownTimer = new CountDownTimer(Integer.parseInt(time) * 60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining milliseconds into hours, minutes and seconds, each
                    // padded to two digits. For millisUntilFinished = 3725000, secondsLeft = 3725,
                    // h = 1, m = 2 and s = 5, shown as "01:02:05".
                    Long secondsLeft = millisUntilFinished / 1000;
                    Long h = secondsLeft / 60 / 60;
                    String h_str = "";
                    if (h < 10) {
                        h_str = "0" + h;
                    } else {
                        h_str = "" + h;
                    }


                    Long m = (secondsLeft - h * 60 * 60) / 60;
                    String m_str = "";
                    if (m < 10) {
                        m_str = "0" + m;
                    } else {
                        m_str = "" + m;
                    }

                    Long s = (secondsLeft - m * 60 - h * 60 * 60);
                    String s_str = "";
                    if (s < 10) {
                        s_str = "0" + s;
                    } else {
                        s_str = "" + s;
                    }
                    time_view.setText(h_str + ":" + m_str + ":" + s_str);
                    // Stored after the text is drawn; submit uses this to work out how much time
                    // was used.
                    now_time = secondsLeft;
                }

                @Override
                public void onFinish() {
                    time_view.setEnabled(true);
                }
            }.start();


            //上次未做完试题
            String answer = sharedPreferences_answer.getString(uid + lid + catid, "");
            JSONArray jsonArray_data = new JSONArray();
            // firstStart is true when nothing is saved under the key, and then a fresh answer list
            // is built.
            boolean firstStart = answer.equals("");
            if (!firstStart) {
                // On resume the questions still come from this response; the saved list only
                // decides which page opens first.
                JSONArray testList_JsonArray = object.getJSONArray("testList");
                for (int i = 0; i < testList_JsonArray.length(); i++) {
                    JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
                    jsonObjects.add(testList_JsonObject);
                }
                max_page = testList_JsonArray.length();
                //获取所有答案
                JSONArray anwser_json = null;
                String anwser_Str = sharedPreferences_answer.getString(uid + lid + catid, "");

                try {
                    JSONTokener jsonTokener_answer = new JSONTokener(anwser_Str);
                    anwser_json = (JSONArray) jsonTokener_answer.nextValue();
                    //解析获取用户答案
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                // Resume point. It starts at the saved array length (the last page) and moves to
                // the first page whose answer is still "". With 5 entries and page 3 empty,
                // resumePage = 3; if all are answered, resumePage = 5.
                int resumePage = anwser_json.length();
                // Entries are scanned in stored order, and the resume page comes from each entry's
                // own "page" field, not its position. An entry that fails to parse is skipped.
                for (int j = 0; j < anwser_json.length(); j++) {
                    try {
                        JSONObject jsonObject = anwser_json.getJSONObject(j);
                        String anwser = jsonObject.getString("anwser");
                        if (anwser.equals("")) {
                            resumePage = Integer.parseInt(jsonObject.getString("page"));
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Saved entries past the server's current testList resume on its last page.
                resumePage = Math.min(resumePage, max_page);


                S_ExamPanel_1_E_ s_examPanel_1_e = new S_ExamPanel_1_E_();
                Bundle bundle = new Bundle();
                bundle.putString("page", Integer.toString(resumePage));
                // Pages are 1-based and jsonObjects is 0-based, so page resumePage is element
                // resumePage - 1.
                bundle.putString("data", jsonObjects.get(resumePage - 1).toString());
                bundle.putString("lid", lid);
                bundle.putString("catid", catid);
                s_examPanel_1_e.setArguments(bundle);


                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.panel, s_examPanel_1_e);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // now_page follows the resumed page so the buttons and icons start from there.
                now_page = resumePage;

                set_np(now_page);
            } else {
                // First start: each question is kept and matched by a saved entry with page "i +
                // 1", its id and an empty "anwser". For three questions the pages are "1", "2" and
                // "3".
                JSONArray testList_JsonArray = object.getJSONArray("testList");
                for (int i = 0; i < testList_JsonArray.length(); i++) {
                    JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
                    jsonObjects.add(testList_JsonObject);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("page", "" + (i + 1));
                    jsonObject.put("id", testList_JsonObject.getString("id"));
                    jsonObject.put("anwser", "");
                    jsonArray_data.put(jsonObject);

                    // Page 1 is committed on the first pass; the loop keeps adding the rest,
                    // because the fragment only needs its own question string.
                    if (i == 0) {
                        S_ExamPanel_1_E_ s_examPanel_1_e = new S_ExamPanel_1_E_();
                        Bundle bundle = new Bundle();
                        bundle.putString("page", Integer.toString(1));
                        bundle.putString("data", jsonObjects.get(0).toString());
                        bundle.putString("lid", lid);
                        bundle.putString("catid", catid);
                        s_examPanel_1_e.setArguments(bundle);


                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.panel, s_examPanel_1_e);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }

                    // Assigned on every pass but always to the same value, the array length.
                    max_page = testList_JsonArray.length();
                }

                // commit writes synchronously. The list saved here is what marks the exam as
                // started next time, and the resume scan stops at its first entry whose "anwser"
                // is still empty.
                SharedPreferences.Editor editor = sharedPreferences_answer.edit();
                editor.putString(uid + lid + catid, jsonArray_data.toString());
                editor.commit();

                // Page 1 is shown, so the previous icon gets its first-page image.
                set_np(1);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            MyToast.showTheToast(activity, "json解析错误：HttpExam");
        }
    }

    /**
     * Chooses the icons from the page's position. With max_page = 5: page 3 sets both to _0, page
     * 1 switches previous to p_1, and page 5 switches next to n_1. With max_page = 1 or -1, page 1
     * takes the page <= 1 branch, so next keeps n_0.
     */
    private void set_np(int page) {
        if (page > 1 && page < max_page) {
            next_t.setImageResource(R.drawable.s_exam_n_0);
            previous_t.setImageResource(R.drawable.s_exam_p_0);
        } else if (page <= 1) {
            next_t.setImageResource(R.drawable.s_exam_n_0);
            previous_t.setImageResource(R.drawable.s_exam_p_1);

        } else if (page >= max_page) {
            next_t.setImageResource(R.drawable.s_exam_n_1);
            previous_t.setImageResource(R.drawable.s_exam_p_0);

        }
    }

    /**
     * Used when status is "1" but no "data" is sent: only the message is shown and no page is
     * loaded.
     */
    @UiThread
    void returnSuccess(String msg) {
        progressDialog.dismiss();
        MyToast.showTheToast(this, msg);
    }

    /**
     * That one exact server message closes the panel; the toast is still shown after finish is
     * called.
     */
    @UiThread
    void returnError(String msg) {
        progressDialog.dismiss();
        if (msg.equals("请按章节学习")) {
            finish();
        }
        MyToast.showTheToast(this, msg);
    }

    /**
     * Runs off the UI thread. It posts uid, lid and catid as a UTF-8 form with 10-second connect
     * and read timeouts. A response with status "1" and data goes to returnSuccess(msg, data),
     * another status goes to returnError(msg), and a non-200 reply or any exception, network ones
     * included, ends in returnError with a fixed message.
     */
    @Background
    void HttpStartExam(String lid, String catid) {
        String urlString = PubFunction.app + "app.php?s=/Test/chapterTest.html";
        HttpPost httpPost = new HttpPost(urlString);
        httpPost.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpPost.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, 10000);

        // An anonymous Header whose value is computed from uid with Md5.getUidToken each time the
        // client reads it; it has no elements.
        Header header_token = new Header() {
            @Override
            public String getName() {
                return "aptk";
            }

            @Override
            public String getValue() {
                Md5 md5 = new Md5();
                return md5.getUidToken(uid);
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        httpPost.addHeader(header_token);

        // Sends the raw uid under "apud" next to the token.
        Header header_uid = new Header() {
            @Override
            public String getName() {
                return "apud";
            }

            @Override
            public String getValue() {
                return uid;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        httpPost.addHeader(header_uid);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("uid", uid));
        nvps.add(new BasicNameValuePair("lid", lid));
        nvps.add(new BasicNameValuePair("catid", catid));
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
            httpPost.setEntity(entity);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                JSONTokener jsonTokener = new JSONTokener(strResult);
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                System.out.println(jsonObject);
                String status = jsonObject.getString("status");
                String msg = jsonObject.getString("msg");
                if (status.equals("1")) {
                    if (jsonObject.has("data")) {
                        // getString gives back the "data" value as JSON text, which returnSuccess
                        // parses again on the UI thread.
                        String data = jsonObject.getString("data");
                        returnSuccess(msg, data);
                    } else {
                        returnSuccess(msg);
                    }
                } else {
                    returnError(msg);
                }
            } else {
                returnError("服务器错误：HttpExam");
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            System.out.println(e.toString());
            returnError("json解析错误：HttpExam");
        }
    }

    /**
     * Handles the same flow as returnSuccess, for mode 2: "data" is the question array itself,
     * with no time limit. The saved list is keyed by type+uid+lid, so it never shares a key with
     * the mode-1 lists.
     */
    @UiThread
    void returnShortSuccess(String message, String data) {
        progressDialog.dismiss();
        try {
            JSONTokener jsonTokener = new JSONTokener(data);

            // If "data" is not an array, the cast throws and the outer catch shows the parse-error
            // toast.
            JSONArray testList_JsonArray = (JSONArray) jsonTokener.nextValue();

            //上次未做完试题
            String answer = sharedPreferences_answer.getString(type + uid + lid, "");
            JSONArray jsonArray_data = new JSONArray();
            boolean firstStart = answer.equals("");
            if (!firstStart) {
                for (int i = 0; i < testList_JsonArray.length(); i++) {
                    JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
                    jsonObjects.add(testList_JsonObject);
                }
                max_page = testList_JsonArray.length();
                //获取所有答案
                JSONArray anwser_json = null;
                String anwser_Str = sharedPreferences_answer.getString(type + uid + lid, "");

                try {
                    JSONTokener jsonTokener_answer = new JSONTokener(anwser_Str);
                    anwser_json = (JSONArray) jsonTokener_answer.nextValue();
                    //解析获取用户答案
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
                int resumePage = anwser_json.length();
                for (int j = 0; j < anwser_json.length(); j++) {
                    try {
                        JSONObject jsonObject = anwser_json.getJSONObject(j);
                        String anwser = jsonObject.getString("anwser");
                        if (anwser.equals("")) {
                            resumePage = Integer.parseInt(jsonObject.getString("page"));
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resumePage = Math.min(resumePage, max_page);


                S_ExamPanel_2_E_ s_examPanel_2_e = new S_ExamPanel_2_E_();
                Bundle bundle = new Bundle();
                bundle.putString("page", Integer.toString(resumePage));
                // Mode-2 pages get no catid, unlike mode-1 pages.
                bundle.putString("data", jsonObjects.get(resumePage - 1).toString());
                bundle.putString("lid", lid);
                s_examPanel_2_e.setArguments(bundle);


                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.panel, s_examPanel_2_e);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                now_page = resumePage;

                set_np(now_page);
            } else {
                for (int i = 0; i < testList_JsonArray.length(); i++) {

                    JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
                    jsonObjects.add(testList_JsonObject);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("page", "" + (i + 1));
                    jsonObject.put("id", testList_JsonObject.getString("id"));
                    jsonObject.put("anwser", "");
                    jsonArray_data.put(jsonObject);

                    max_page = testList_JsonArray.length();
                }
                // Page 1 is built after the loop, so an empty question array makes get(0) throw
                // here; the toast is shown and no answer list is saved.
                S_ExamPanel_2_E_ s_examPanel_2_e = new S_ExamPanel_2_E_();
                Bundle bundle = new Bundle();
                bundle.putString("page", Integer.toString(1));
                bundle.putString("data", jsonObjects.get(0).toString());
                bundle.putString("lid", lid);
                s_examPanel_2_e.setArguments(bundle);


                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.panel, s_examPanel_2_e);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                SharedPreferences.Editor editor = sharedPreferences_answer.edit();
                editor.putString(type + uid + lid, jsonArray_data.toString());
                editor.commit();

                set_np(1);
            }

        } catch (Exception e) {
            System.out.println(e.toString());
            MyToast.showTheToast(activity, "json解析错误：HttpShort");
        }
    }

    /**
     * Mirrors HttpStartExam with a different path and no catid field; successful data goes to
     * returnShortSuccess instead.
     */
    @Background
    void HttpShort(String lid) {
        String urlString = PubFunction.app + "app.php?s=/Test/short.html";
        HttpPost httpPost = new HttpPost(urlString);
        httpPost.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpPost.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, 10000);

        Header header_token = new Header() {
            @Override
            public String getName() {
                return "aptk";
            }

            @Override
            public String getValue() {
                Md5 md5 = new Md5();
                return md5.getUidToken(uid);
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        httpPost.addHeader(header_token);

        Header header_uid = new Header() {
            @Override
            public String getName() {
                return "apud";
            }

            @Override
            public String getValue() {
                return uid;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        httpPost.addHeader(header_uid);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("uid", uid));
        nvps.add(new BasicNameValuePair("lid", lid));
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
            httpPost.setEntity(entity);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                JSONTokener jsonTokener = new JSONTokener(strResult);
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                System.out.println(jsonObject);
                String status = jsonObject.getString("status");
                String msg = jsonObject.getString("msg");
                if (status.equals("1")) {
                    if (jsonObject.has("data")) {
                        String data = jsonObject.getString("data");
                        returnShortSuccess(msg, data);
                    } else {
                        returnSuccess(msg);
                    }
                } else {
                    returnError(msg);
                }
            } else {
                returnError("服务器错误：HttpShort");
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            System.out.println(e.toString());
            returnError("json解析错误：HttpShort");
        }
    }
}
