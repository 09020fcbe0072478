/*
 * Lists the series from Index/seriesList so that MainClassList can switch to another one.
 * afterViews reads uid from preferences and starts HttpSeriesList in the background. A status of 1
 * fills the list through returnSuccess on the UI thread; anything else is shown as a toast through
 * returnError. A row click sends that row's id as "sid" to the handler returned by handler().
 */
package com.norranor.client;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
 * The open top panel of MainClassList: the series to switch to. A row posts
 * MainClassList.updataHandler with "sid", which reloads the screen and closes the panel.
 */
@EFragment(R.layout.main_class_list_top_panel)
public class MainClassListTopPanel extends Fragment {

	@ViewById
	ListView listview;

	private String uid = "";

	/** The handler a row posts "sid" to. */
	Handler handler() {
		// The handler is read at click time, not cached, so the message goes to whichever handler
		// MainClassList holds at that moment.
		return MainClassList.updataHandler;
	}

	@AfterViews
	void afterViews() {
		// uid is empty when logged out; the request is still made with it.
		uid = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE)
				.getString("userid", "");
		HttpSeriesList();
	}

	@UiThread
	void returnSuccess(String msg, String data) {
		try {
			JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
			final List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", jsonObject.getString("id"));
				map.put("name", jsonObject.getString("name"));
				listdata.add(map);
			}
			// Only name is bound, to R.id.t_1; id stays in the map so the click can use it.
			listview.setAdapter(new SimpleAdapter(getActivity(), listdata,
					R.layout.main_class_list_top_panel_item, new String[] { "name" },
					new int[] { R.id.t_1 }));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					// sid is the series id string exactly as the server sent it.
					bundle.putString("sid", listdata.get(position).get("id"));
					message.setData(bundle);
					handler().sendMessage(message);
				}
			});
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@UiThread
	void returnError(String msg) {
		// The callback may arrive after the fragment is detached, when getActivity() is null; the
		// toast is then skipped.
		if (getActivity() != null) {
			MyToast.showTheToast(getActivity(), msg);
		}
	}

	@Background
	void HttpSeriesList() {
		try {
			JSONObject reply = PubFunction.post("Index/seriesList", uid);
			if (reply == null) {
				returnError("服务器错误：HttpSeriesList");
			} else if (reply.getString("status").equals("1")) {
				// Unlike MainClass, data is not checked first: a status 1 reply without it makes
				// getString throw, and the catch below reports it.
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnError(reply.getString("msg"));
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			returnError("json解析错误：HttpSeriesList");
		}
	}
}
