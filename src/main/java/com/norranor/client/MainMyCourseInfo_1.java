/*
 * Reads the userid and the series_id argument, then posts Index/lessonList off the UI thread with
 * the series as "sid". The reply's data is an object. Its series part sets one price label for the
 * whole list, and its video array becomes the rows. Clicking a row starts MainCourse_ with the
 * series, the row's id and type, and that shared price label.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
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
 * 我的视频: the lessons of the series (Index/lessonList, argument "series_id"); a lesson opens
 * MainCourse_.
 */
@EFragment(R.layout.main_my_course_info_list)
public class MainMyCourseInfo_1 extends Fragment {
	@ViewById
	TextView empty;
	@ViewById
	ListView listview;

	private String uid = "";
	private String series_id = "";

	@AfterViews
	void afterview() {
		uid = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE).getString("userid", "");
		// A missing argument gives an empty series_id, which is still sent.
		series_id = getArguments().getString("series_id", "");
		HttpVideo();
	}

	@UiThread
	void returnSuccess(String message, String data) {
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			JSONObject series = jsonObject.getJSONObject("series");
			// is_free "0" gives the free label; any other value puts the yen sign before price, so
			// price "99" shows as ￥99. The label is fixed once per reply and shared by every row.
			final String final_price = series.getString("is_free").equals("0") ? "免费" : "￥" + series.getString("price");
			JSONArray jsonArray = jsonObject.getJSONArray("video");
			final List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", item.getString("id"));
				map.put("type", item.getString("type"));
				map.put("t_1", item.getString("name"));
				// The chapter and lesson counts go on one line: cate "3" and videoNum "12" give 共
				// 3 章 12 节.
				map.put("t_2", "共 " + item.getString("cate") + " 章 " + item.getString("videoNum") + " 节");
				map.put("bg_img_url", item.getString("bg_img_url"));
				listdata.add(map);
			}
			empty.setVisibility(listdata.isEmpty() ? View.VISIBLE : View.GONE);
			// Each row carries a bg_img_url, so MainTabAdapter shows the lesson's picture; id and
			// type are there only for the click.
			listview.setAdapter(new MainTabAdapter(getActivity(), listdata));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getActivity(), MainCourse_.class);
					intent.putExtra("series_id", series_id);
					intent.putExtra("id", listdata.get(position).get("id"));
					intent.putExtra("type", listdata.get(position).get("type"));
					intent.putExtra("final_price", final_price);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@UiThread
	void returnError(String message) {
		// The callback can arrive after the fragment has left its activity. With no activity, the
		// message is dropped and no toast is attempted.
		if (getActivity() != null) {
			MyToast.showTheToast(getActivity(), message);
		}
	}

	@Background
	void HttpVideo() {
		try {
			JSONObject reply = PubFunction.post("Index/lessonList", uid, "sid", series_id);
			if (reply == null) {
				returnError("服务器错误：HttpVideo");
			} else if (reply.getString("status").equals("1") && reply.has("data")) {
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnError(reply.getString("msg"));
			}
		} catch (Exception e) {
			returnError("json解析错误：HttpVideo");
		}
	}
}
