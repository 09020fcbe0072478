/*
 * Shows the series the logged-in user studies as a list; a row opens MainClassList_ with that
 * series' id. afterview decides the path: with no stored userid it only reveals the login panel,
 * otherwise it starts HttpSeries on a background thread and shows the progress dialog. HttpSeries
 * sorts the reply and hands it to returnSuccess or returnError on the UI thread, and each of them
 * dismisses that dialog. The uid field is written in afterview and read by HttpSeries, so the
 * request must follow afterview.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 班级: the series the user studies (My/series); a row opens MainClassList_. Logged out, a login
 * through LAR_Login_Re_, whose has_other_login makes Main refresh every tab.
 */
@EFragment(R.layout.main_class)
public class MainClass extends Fragment {
	@ViewById
	LinearLayout login_panel;
	@ViewById
	LinearLayout empty_panel;
	@ViewById
	ListView listview;

	private ProgressDialog progressDialog;
	private String uid = "";

	@AfterViews
	void afterview() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		// An empty string stands for logged out; both the check below and the request rely on this
		// default.
		uid = sharedPreferences.getString("userid", "");
		progressDialog = new ProgressDialog(getActivity());
		if (uid.equals("")) {
			login_panel.setVisibility(View.VISIBLE);
		} else {
			HttpSeries();
			// The dialog is shown after the request starts, but returnSuccess and returnError are
			// posted to this same UI thread, so neither can dismiss it before show() has run.
			progressDialog.show();
		}
	}

	@Click
	void login() {
		startActivity(new Intent(getActivity(), LAR_Login_Re_.class));
	}

	// 去选课: the home tab.
	@Click
	void choose() {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		// The page number travels as a string in the message's Bundle, not in what or arg1.
		bundle.putString("page", "1");
		msg.setData(bundle);
		Main.turnToPage.sendMessage(msg);
	}

	@UiThread
	void returnSuccess(String message, String data) {
		progressDialog.dismiss();
		try {
			// data is the raw JSON text of the reply's data field; a value that is not an array
			// makes the cast throw, and the catch leaves the list as it was.
			JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
			final List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				// id is never displayed; it is kept only so the row click below can pass it on.
				map.put("id", item.getString("id"));
				map.put("t_1", item.getString("name"));
				map.put("t_2", item.getString("about"));
				map.put("bg_img_url", item.getString("bg_img_url"));
				listdata.add(map);
			}
			// An empty array still sets an empty adapter, and the empty panel is shown in its
			// place.
			empty_panel.setVisibility(listdata.isEmpty() ? View.VISIBLE : View.GONE);
			listview.setAdapter(new MainTabAdapter(getActivity(), listdata));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getActivity(), MainClassList_.class);
					// position indexes listdata directly, which holds because the adapter is built
					// from this same list.
					intent.putExtra("id", listdata.get(position).get("id"));
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@UiThread
	void returnError(String message) {
		progressDialog.dismiss();
		MyToast.showTheToast(getActivity(), message);
	}

	@Background
	void HttpSeries() {
		try {
			JSONObject reply = PubFunction.post("My/series", uid);
			if (reply == null) {
				returnError("服务器错误：HttpSeries");
			} else if (reply.getString("status").equals("1") && reply.has("data")) {
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnError(reply.getString("msg"));
			}
		} catch (Exception e) {
			// Any exception from the post or from reading status, msg or data ends here with a
			// fixed message.
			returnError("json解析错误：HttpSeries");
		}
	}
}
