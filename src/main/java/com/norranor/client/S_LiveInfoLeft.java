/*
 * Shows a live room's intro. afterViews reads the "id" argument and the userid, installs
 * changeNumHandler, shows a dialog and starts HttpLiveInfo, which posts Live/info off the UI
 * thread. returnSuccess fills the title, teacher, time, online count and about texts. It then
 * sends the play url and the ppt object, as JSON text, to S_LiveInfo.playDataHandler. Each later
 * "num" that reaches changeNumHandler replaces the online count.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The intro page of S_LiveInfo: loads the live room named by the "id" argument (Live/info), shows
 * it, and hands the play url and the current slide to S_LiveInfo.playDataHandler. The chat page
 * posts each count_user to changeNumHandler ("num").
 */
@EFragment(R.layout.s_live_info_left)
public class S_LiveInfoLeft extends Fragment {

    @ViewById
    TextView title, teacher, time, num, about;

    /**
     * Static, so senders need no reference to this fragment. It stays null until afterViews runs
     * and is replaced each time the view is rebuilt.
     */
    public static Handler changeNumHandler;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;
    private String uid = "";
    private String id = "";

    @AfterViews
    void afterViews() {
        // There is no default here: a missing "id" gives null, which is sent as the room id.
        id = getArguments().getString("id");
        progressDialog = new ProgressDialog(getActivity());
        sharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        uid = sharedPreferences.getString("userid", "");
        // Created on the UI thread in afterViews, so handleMessage runs there and can set num
        // directly.
        changeNumHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                num.setText(msg.getData().getString("num") + " 人在线");
            }
        };
        progressDialog.show();
        HttpLiveInfo(id);
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.DETACHED)
    void returnSuccess(String msg, String data) {
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
            title.setText(jsonObject.getString("title"));
            teacher.setText("主讲：" + jsonObject.getString("teacher"));
            time.setText("时间：" + jsonObject.getString("time"));
            num.setText(jsonObject.getString("num") + " 人在线");
            about.setText(jsonObject.getString("about"));

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("play_url", jsonObject.getString("play_url"));
            // The ppt value goes out as JSON text under the key "jsonArray_ppt". A missing
            // play_url or ppt throws before the message is sent, and the player then gets nothing.
            bundle.putString("jsonArray_ppt", jsonObject.getJSONObject("ppt").toString());
            message.setData(bundle);
            S_LiveInfo.playDataHandler.sendMessage(message);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @UiThread
    @IgnoreWhen(IgnoreWhen.State.DETACHED)
    void returnError(String msg) {
        progressDialog.dismiss();
        MyToast.showTheToast(getActivity(), msg);
    }

    @Background
    void HttpLiveInfo(String roomid) {
        try {
            JSONObject jsonObject = PubFunction.post("Live/info", uid, "uid", uid, "id", roomid);
            if (jsonObject == null) {
                returnError("服务器错误：HttpLiveInfo");
            } else if (jsonObject.getString("status").equals("1") && jsonObject.has("data")) {
                returnSuccess(jsonObject.getString("msg"), jsonObject.getString("data"));
            } else {
                returnError(jsonObject.getString("msg"));
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            returnError("json解析错误：HttpLiveInfo");
        }
    }
}
