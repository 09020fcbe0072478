package com.norranor.client;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norranor.client.pub.Md5;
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
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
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
				map.put("t_4", jsonObject.getString("answer_total") + " 个回答");
				map.put("answer_total", jsonObject.getString("answer_total"));
				listdata.add(map);
			}
			listview.setAdapter(new mySimpleAdapter(getActivity(), listdata, R.layout.s_anwser_item,
					new String[] { "t_1", "t_2", "t_3", "t_4" },
					new int[] { R.id.t_1, R.id.t_2, R.id.t_3, R.id.t_4 }));
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	@UiThread
	void returnError(String msg) {
		System.out.println(msg);
	}

	@Background
	void HttpQuestionList(String sid) {
		HttpPost httpPost = new HttpPost(PubFunction.app + "app.php?s=/quest/" + action() + ".html");
		httpPost.getParams().setParameter("http.connection.timeout", 10000);
		httpPost.getParams().setParameter("http.socket.timeout", 10000);

		httpPost.addHeader(new Header() {
			@Override
			public String getName() {
				return "aptk";
			}

			@Override
			public String getValue() {
				return new Md5().getUidToken(uid);
			}

			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}
		});
		httpPost.addHeader(new Header() {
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
		});

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("sid", sid));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				JSONObject jsonObject = (JSONObject) new JSONTokener(
						EntityUtils.toString(httpResponse.getEntity())).nextValue();
				String msg = jsonObject.getString("msg");
				if (jsonObject.getString("status").equals("1") && jsonObject.has("data")) {
					returnSuccess(msg, jsonObject.getString("data"));
				} else {
					returnError(msg);
				}
			} else {
				returnError("服务器错误：HttpQuestionList");
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			returnError("json解析错误：HttpQuestionList");
		}
	}

	//mySimpleAdapter
	class mySimpleAdapter extends SimpleAdapter {

		private List<? extends Map<String, ?>> data;

		public mySimpleAdapter(Activity context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// unanswered questions show their count in the accent colour
			((TextView) view.findViewById(R.id.t_4)).setTextColor(
					data.get(position).get("answer_total").equals("0") ? 0xffEE7808 : 0xff555555);
			return view;
		}
	}
}
