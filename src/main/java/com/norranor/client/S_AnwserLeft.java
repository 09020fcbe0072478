/*
 * Lists the questions of one series. afterViews reads the series_id argument and the userid, and
 * HttpQuestionList posts quest/ plus the name that action() returns, off the UI thread. The
 * reply's data array becomes rows of asker, content, time and answer count in s_anwser_item.
 * Subclasses change only action(), so they share the request, parsing and layout.
 */
package com.norranor.client;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
 * Page 1 of S_Anwser, "热门问题": the questions of the series in the "series_id" argument, most
 * answered first. S_AnwserRight shows the same rows from another call.
 */
@EFragment(R.layout.s_anwser_list)
public class S_AnwserLeft extends Fragment {

	@ViewById
	ListView listview;

	private String uid = "";
	private String sid = "";

	/** The quest action this page lists. */
	String action() {
		return "hotQuestion";
	}

	@AfterViews
	void afterViews() {
		sid = getArguments().getString("series_id", "");
		uid = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE)
				.getString("userid", "");
		HttpQuestionList(sid);
	}

	@UiThread
	void returnSuccess(String msg, String data) {
		try {
			JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
			List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", jsonObject.getString("id"));
				map.put("t_1", jsonObject.getString("realname"));
				map.put("t_2", jsonObject.getString("content"));
				map.put("t_3", jsonObject.getString("time"));
				// answer_total becomes a count line: "4" gives "4 个回答".
				map.put("t_4", jsonObject.getString("answer_total") + " 个回答");
				listdata.add(map);
			}
			listview.setAdapter(new SimpleAdapter(getActivity(), listdata, R.layout.s_anwser_item,
					new String[] { "t_1", "t_2", "t_3", "t_4" },
					new int[] { R.id.t_1, R.id.t_2, R.id.t_3, R.id.t_4 }));
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@UiThread
	void returnError(String msg) {
		// Errors go only to standard output; the page shows no toast, and the list keeps whatever
		// it held.
		System.out.println(msg);
	}

	@Background
	void HttpQuestionList(String sid) {
		try {
			// uid is sent twice, as post's second argument and as the "uid" field. The path is
			// built at call time, so an override of action() picks the endpoint.
			JSONObject reply = PubFunction.post("quest/" + action(), uid, "uid", uid, "sid", sid);
			if (reply == null) {
				returnError("服务器错误：HttpQuestionList");
			} else if (reply.getString("status").equals("1") && reply.has("data")) {
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnError(reply.getString("msg"));
			}
		} catch (Exception e) {
			// The exception is printed before the fixed message, so both lines reach standard
			// output.
			System.out.println(e.toString());
			returnError("json解析错误：HttpQuestionList");
		}
	}
}
