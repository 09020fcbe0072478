/*
 * Lists the classmates of one series. afterview reads the userid and series_id and starts
 * HttpClass, which posts My/classmates off the UI thread. The reply becomes rows of real name and
 * sign with no click action, or a toast on failure.
 */
package com.norranor.client;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.PubFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 我的班级: the users who study the series (My/classmates, argument "series_id").
 */
@EFragment(R.layout.main_my_course_info_list)
public class MainMyCourseInfo_3 extends Fragment {
	@ViewById
	TextView empty;
	@ViewById
	ListView listview;

	private String uid = "";
	private String series_id = "";

	@AfterViews
	void afterview() {
		uid = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE).getString("userid", "");
		series_id = getArguments().getString("series_id", "");
		HttpClass();
	}

	@UiThread
	void returnSuccess(String message, String data) {
		try {
			JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
			List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				// Rows carry no bg_img_url, so MainTabAdapter shows no picture. There is no t_3
				// key either, so SimpleAdapter leaves that text empty.
				map.put("t_1", item.getString("realname"));
				map.put("t_2", item.getString("sign"));
				listdata.add(map);
			}
			// The empty label shows only when the reply's array has no items; on a parse failure,
			// neither it nor the list changes.
			empty.setVisibility(listdata.isEmpty() ? View.VISIBLE : View.GONE);
			listview.setAdapter(new MainTabAdapter(getActivity(), listdata));
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@UiThread
	void returnError(String message) {
		// Guards against a callback that arrives after detach, when getActivity() returns null.
		if (getActivity() != null) {
			MyToast.showTheToast(getActivity(), message);
		}
	}

	@Background
	void HttpClass() {
		try {
			JSONObject reply = PubFunction.post("My/classmates", uid, "sid", series_id);
			if (reply == null) {
				returnError("服务器错误：HttpClass");
			} else if (reply.getString("status").equals("1") && reply.has("data")) {
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnError(reply.getString("msg"));
			}
		} catch (Exception e) {
			// Any exception here, including a reply without "status" or "msg", ends as the fixed
			// parse message.
			returnError("json解析错误：HttpClass");
		}
	}
}
