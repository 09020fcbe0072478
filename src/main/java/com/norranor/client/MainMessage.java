/*
 * Reads the saved userid and, if there is none, shows only the login panel. With a userid, it
 * posts Message/index off the UI thread and turns the reply's data array into message rows.
 * HttpMessage chooses between returnSuccess and returnError, and both run back on the UI thread,
 * where they dismiss the progress dialog that afterview shows. The uid field that afterview fills
 * is the only state the background call needs, so afterview must run first.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
 * 消息: the user's messages (Message/index). Argument "type": "0" when the panel starts or shows
 * with no userid, "1" when rebuilt after a login. With no userid, whatever the type, LAR_Login_ for
 * result 12, on which Main refreshes this tab.
 */
@EFragment(R.layout.main_message)
public class MainMessage extends Fragment {
	/**
	 * Bound by the generated subclass from the view whose id matches the field name, before
	 * afterview runs.
	 */
	@ViewById
	LinearLayout login_panel;
	@ViewById
	TextView empty;
	@ViewById
	ListView listview;

	/**
	 * Created in afterview before HttpMessage can be called, so both callbacks find it set.
	 */
	private ProgressDialog progressDialog;
	private String uid = "";

	@AfterViews
	void afterview() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		uid = sharedPreferences.getString("userid", "");
		progressDialog = new ProgressDialog(getActivity());
		if (uid.equals("")) {
			login_panel.setVisibility(View.VISIBLE);
		} else {
			// HttpMessage returns at once, and its callback is posted to the UI thread. That
			// callback runs only after this method ends, so show() comes before dismiss().
			HttpMessage();
			progressDialog.show();
		}
	}

	@Click
	void login() {
		getActivity().startActivityForResult(new Intent(getActivity(), LAR_Login_.class), 12);
	}

	@UiThread
	void returnSuccess(String message, String data) {
		progressDialog.dismiss();
		try {
			// getString handed the reply's data over as text, and it is parsed again here. A value
			// that is not a JSON array makes the cast throw, and the catch leaves the list and
			// empty label as they were.
			JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
			List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("t_1", item.getString("title"));
				map.put("t_2", item.getString("content"));
				map.put("t_3", item.getString("time"));
				listdata.add(map);
			}
			empty.setVisibility(listdata.isEmpty() ? View.VISIBLE : View.GONE);
			listview.setAdapter(new MainTabAdapter(getActivity(), listdata));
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
	void HttpMessage() {
		try {
			JSONObject reply = PubFunction.post("Message/index", uid);
			if (reply == null) {
				returnError("服务器错误：HttpMessage");
			} else if (reply.getString("status").equals("1") && reply.has("data")) {
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnError(reply.getString("msg"));
			}
		} catch (Exception e) {
			returnError("json解析错误：HttpMessage");
		}
	}
}
