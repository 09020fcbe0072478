/*
 * Shows one of two states from prefs "userInfo". With no userid it shows only the login panel.
 * Otherwise it fills the user panel from the saved realname, sign and imgurl, then lists the
 * courses fetched from My/series. HttpSeries runs off the UI thread and hands the reply to
 * returnSuccess or returnError; both are posted back to the UI thread and both dismiss the dialog
 * that afterview shows. returnSuccess builds the rows and the click listener that opens a course
 * over this page.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.squareup.picasso.Picasso;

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
 * 我的: logged in, the name and picture from prefs "userInfo" and the user's courses (My/series);
 * a course replaces this page in R.id.panel with MainMyCourseInfo_. Logged out, LAR_Login_ for
 * result 11, on which Main refreshes this tab.
 */
@EFragment(R.layout.main_my)
public class MainMy extends Fragment {
	@ViewById
	LinearLayout user_panel;
	@ViewById
	LinearLayout login_panel;
	@ViewById
	ImageView i_1;
	@ViewById
	TextView t_1;
	@ViewById
	TextView t_2;
	@ViewById
	TextView course_title;
	@ViewById
	ListView listview;

	private ProgressDialog progressDialog;
	/**
	 * Saved userid; empty means logged out, and HttpSeries is started only when it is not empty.
	 */
	private String uid = "";

	@AfterViews
	void afterview() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		uid = sharedPreferences.getString("userid", "");
		progressDialog = new ProgressDialog(getActivity());
		if (uid.equals("")) {
			login_panel.setVisibility(View.VISIBLE);
			// Returning here skips the user panel, the course heading and the request, so a
			// logged-out user sees no progress dialog.
			return;
		}
		user_panel.setVisibility(View.VISIBLE);
		course_title.setVisibility(View.VISIBLE);
		t_1.setText(sharedPreferences.getString("realname", ""));
		t_2.setText(sharedPreferences.getString("sign", ""));
		String image = sharedPreferences.getString("imgurl", "");
		// Picasso is skipped for an empty imgurl, so i_1 keeps what the layout gives it.
		if (!image.equals("")) {
			Picasso.with(getActivity()).load(image).into(i_1);
		}
		HttpSeries();
		progressDialog.show();
	}

	@Click
	void login() {
		// The request code goes to the activity, not to this fragment, so the activity's
		// onActivityResult is the one that sees 11.
		getActivity().startActivityForResult(new Intent(getActivity(), LAR_Login_.class), 11);
	}

	@UiThread
	void returnSuccess(String message, String data) {
		progressDialog.dismiss();
		try {
			JSONArray jsonArray = (JSONArray) new JSONTokener(data).nextValue();
			// Declared final because the click listener below reads it; a row's position in this
			// list matches its position in the adapter.
			final List<Map<String, String>> listdata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", item.getString("id"));
				map.put("t_1", item.getString("name"));
				map.put("t_2", item.getString("about"));
				map.put("bg_img_url", item.getString("bg_img_url"));
				listdata.add(map);
			}
			// An empty list changes only the heading text; the list view still gets an adapter,
			// with no rows.
			if (listdata.isEmpty()) {
				course_title.setText("我的课程（暂无）");
			}
			listview.setAdapter(new MainTabAdapter(getActivity(), listdata));
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MainMyCourseInfo_ info = new MainMyCourseInfo_();
					Bundle bundle = new Bundle();
					// The row map's t_1, the course name, becomes the title argument, and its id
					// becomes the series_id that the course page reads.
					bundle.putString("title", listdata.get(position).get("t_1"));
					bundle.putString("series_id", listdata.get(position).get("id"));
					info.setArguments(bundle);
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.in_right, R.anim.out_left);
					fragmentTransaction.replace(R.id.panel, info);
					// Adding to the back stack lets Back undo the replace and bring this tab's
					// page back.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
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
			returnError("json解析错误：HttpSeries");
		}
	}
}
