/*
 * Shows the exam categories of one series, fetched from the server each time the screen resumes,
 * and sends each row to starting, continuing, redoing or viewing results. onResume starts the
 * background HttpExam post with the series id and user id, and its JSON reply is passed to
 * returnSuccess or returnError on the UI thread. returnSuccess turns the reply's cateList into row
 * maps through getdataList, binds them with the inner adapter, sizes the list to fit its rows
 * inside the scroll view and then scrolls to the top. The lid taken from each reply is shared
 * state read by every later launch of the answer panel and by the saved-answer keys.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.pub.Md5;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * The annotation processor generates the S_Exam_ subclass that sets the layout and injects the
 * ViewById fields before afterVies runs.
 */
@EActivity(R.layout.s_exam)
public class S_Exam extends FragmentActivity {

	private Activity activity;

	@ViewById
	LinearLayout page_return;

	@ViewById
	TextView about;

	@ViewById
	TextView jainda_text;

	@ViewById
	ListView list;
	@ViewById
	ListView p_1_list;

	@ViewById
	ScrollView sc_view;

	@ViewById
	LinearLayout p_2;
	/**
	 * system
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created in afterVies on the main thread, so its messages run there; returnSuccess sends to
	 * it so the scroll to top happens after the list has been re-sized.
	 */
	private Handler scrollViewToTopHandler;

	/**
	 * data
	 */
	private mySimpleAdapter listAdapter;
	private SharedPreferences sharedPreferences;
	private String uid = "";// 用户id
	/**
	 * Read from the launching intent in init and sent as sid on every reload; it may be null if
	 * the intent carries no series_id extra.
	 */
	private String series_id = "";
	/**
	 * Filled by getdataList and handed to the adapter as its data, so the adapter and this field
	 * hold the same list until onResume replaces it.
	 */
	private List<Map<String, Object>> listdata = new ArrayList<Map<String, Object>>();
	/**
	 * Taken from data.lid of the latest successful reply and empty until then; passed to the
	 * answer panel and used inside the saved-answer keys.
	 */
	private String lid = "";

	/**
	 * 初始化view
	 */
	@AfterViews
	void afterVies() {
		// init must come first because it sets series_id, uid and progressDialog, which onResume
		// and the request rely on.
		init();
		handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		listdata = new ArrayList<Map<String, Object>>();
		// getdataList only appends, so every reload starts a new list; otherwise each return to
		// this screen would duplicate every row. The shown adapter keeps the old list until then.
		progressDialog.show();
		// Runs off the UI thread; whichever of returnSuccess or returnError it ends in dismisses
		// the dialog.
		HttpExam(series_id);
	}

	private void handler() {
		scrollViewToTopHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				sc_view.fullScroll(ScrollView.FOCUS_UP);// 滚动到顶部

			}
		};

	}

	private void main() {

	}

	/**
	 * 系统初始化
	 */
	private void init() {
		activity = this;
		series_id = getIntent().getStringExtra("series_id");
		new StatusBar(this);// 设置状态栏颜色;

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// 激活状态栏设置
		tintManager.setStatusBarTintEnabled(true);
		// 设置状态栏着色资源
		tintManager.setStatusBarTintResource(0);

		progressDialog = new ProgressDialog(this);

		sharedPreferences = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// Empty when no user id is stored; it is still sent in the headers and form of every
		// request and prefixes the saved-answer keys.
		uid = sharedPreferences.getString("userid", "");
	}

	/**
	 * 返回
	 */
	@Click
	void page_return() {
		finish();
	}

	/**
	 * 打开答题面板（类型2）
	 */
	@Click
	void jainda_text() {
		// Opens the answer panel in mode 2 with the lid of the latest reply, so a tap before any
		// reply sends an empty lid.
		Intent intent = new Intent(activity, S_ExamPanel_.class);
		intent.putExtra("lid", lid);
		intent.putExtra("type", "2");
		startActivity(intent);
	}

	/**
	 * 返回操作数据结果带数据
	 */
	@UiThread
	void returnSuccess(String msg, String data) {
		// Dismissed first so the dialog closes even when parsing below fails.
		progressDialog.dismiss();
		// 带数据的处理
		try {
			JSONTokener jsonTokener = new JSONTokener(data);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

			about.setText(jsonObject.getString("about"));
			// Stored before the list is built; the row click handlers read lid only when tapped,
			// so they use this reply's value.
			lid = jsonObject.getString("lid");

			// 设置显示信息
			String type = jsonObject.getString("type");
			// Only types 1 and 2 change the second panel; any other value leaves its current
			// visibility.
			if (type.equals("1")) {
				p_2.setVisibility(LinearLayout.GONE);
			} else if (type.equals("2")) {
				p_2.setVisibility(LinearLayout.VISIBLE);
			}

			JSONArray cateList = jsonObject.getJSONArray("cateList");
			// getdataList throws on a row missing a required key, which abandons the rest of this
			// method and shows the parse-error toast.
			listAdapter = new mySimpleAdapter(this, getdataList(cateList),
					R.layout.s_exam_list_exam, new String[] { "t_1", "t_2",
							"t_3", "t_4" }, new int[] { R.id.t_1, R.id.t_2,
							R.id.t_3, R.id.t_4 });
			p_1_list.setAdapter(listAdapter);
			p_1_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});
			// The list sits inside a ScrollView, so it is given a fixed height covering every row;
			// for example 4 rows whose first measures 150 px give 600 px.
			setListViewHeight(p_1_list, cateList.length());
			// The computed height counts no dividers, so removing them keeps the last row from
			// being cut off.
			p_1_list.setDividerHeight(0);
			// Sent rather than scrolled directly so the scroll runs after this method returns.
			scrollViewToTopHandler.sendMessage(new Message());// 滚动到顶部
		} catch (Exception e) {
			System.out.println(e.toString());
			MyToast.showTheToast(activity, "json解析错误：HttpExam");
		}

	}

	/**
	 * Assumes every row is as tall as the first one. With this class's adapter and no rows,
	 * getView(0) throws and the exception is only printed, leaving the old height.
	 */
	public static void setListViewHeight(ListView listView, int count) {
		try {
			ListAdapter adapter = listView.getAdapter();
			int totalHeight = 0;

			View listItem = adapter.getView(0, null, listView);
			if (listItem != null) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// Passing 0 for both specs means UNSPECIFIED, so the row is measured at its
				// natural size with no width limit.
				listItem.measure(0, 0);
				totalHeight = listItem.getMeasuredHeight() * count;
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				params.height = totalHeight;
				listView.setLayoutParams(params);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 分解数据
	 * 
	 * @param arrayData
	 * @return List<Map<String, Object>>
	 * @throws JSONException
	 */
	private List<Map<String, Object>> getdataList(JSONArray arrayData)
			throws JSONException {
		// Each element becomes one row map keyed by the adapter's t_1 to t_4 plus id, p_id,
		// is_auth and is_write.
		for (int i = 0; i < arrayData.length(); i++) {
			JSONObject object = arrayData.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			// The title falls back from year to catname to an empty string.
			if (object.has("year")) {
				map.put("t_1", object.getString("year"));
			} else if (object.has("catname")) {
				map.put("t_1", object.getString("catname"));
			} else {
				map.put("t_1", "");
			}

			if (object.has("time")) {
				map.put("t_2", "考试日期： " + object.getString("time"));
			} else {
				map.put("t_2", "");
			}
			// id, total, s_total and is_write are required: getString throws JSONException when
			// any is absent.
			map.put("id", object.getString("id"));

			// For example total 50 and write_total 20 give 总题数：50  做题数：20; without write_total
			// only the total is shown.
			if (object.has("write_total")) {
				map.put("t_3", "总题数：" + object.getString("total") + "  "
						+ "做题数：" + object.getString("write_total"));// 做题数
			} else {
				map.put("t_3", "总题数：" + object.getString("total"));
			}
			// The score follows the total only when the row carries a score.
			if (object.has("score")) {
				map.put("t_4",
						"总分：" + object.getString("s_total") + "  " + "得分："
								+ object.getString("score"));// 得分
			} else {
				map.put("t_4", "总分：" + object.getString("s_total"));
			}

			// p_id defaults to "0" when last_id is absent.
			if (object.has("last_id")) {
				map.put("p_id", object.getString("last_id"));
			} else {
				map.put("p_id", "0");
			}
			// is_auth is stored only when present; the start button blocks only on "2", so a
			// missing value lets the user start.
			if (object.has("is_auth")) {
				map.put("is_auth", object.getString("is_auth"));
			}

			map.put("is_write", object.getString("is_write"));
			listdata.add(map);
		}
		return listdata;
	}

	/**
	 * 返回操作数据结果不带数据
	 */
	@UiThread
	void returnSuccess(String msg) {
		progressDialog.dismiss();
		MyToast.showTheToast(this, msg);
	}

	/**
	 * 返回错误信息
	 */
	@UiThread
	void returnError(String msg) {
		progressDialog.dismiss();
		MyToast.showTheToast(this, msg);
	}

	/**
	 * Binds each row map to the four text views and, when is_write is 0, 1 or 2, shows the
	 * matching one of three action panels; the click handlers capture position and read data and
	 * lid when tapped.
	 */
	class mySimpleAdapter extends SimpleAdapter {
		private int resource;
		private Activity context;
		private LayoutInflater mInflater;
		private List<? extends Map<String, ?>> data;

		private String[] from;
		private int[] to;
		private ViewHolder mHolder;

		public mySimpleAdapter(Activity context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
			if (context != null) {
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View rowView = mInflater.inflate(resource, null);

			TextView t_1 = (TextView) rowView.findViewById(R.id.t_1);
			t_1.setText(data.get(position).get("t_1").toString());

			TextView t_2 = (TextView) rowView.findViewById(R.id.t_2);
			t_2.setText(data.get(position).get("t_2").toString());

			TextView t_3 = (TextView) rowView.findViewById(R.id.t_3);
			t_3.setText(data.get(position).get("t_3").toString());
			TextView t_4 = (TextView) rowView.findViewById(R.id.t_4);
			t_4.setText(data.get(position).get("t_4").toString());

			LinearLayout tp_1 = (LinearLayout) rowView
					.findViewById(R.id.tp_1);
			LinearLayout tp_2 = (LinearLayout) rowView
					.findViewById(R.id.tp_2);
			LinearLayout tp_3 = (LinearLayout) rowView
					.findViewById(R.id.tp_3);
			// 0 shows the start panel, 1 the redo and results panel, 2 the continue panel; for any
			// other value the panels keep the visibility set in the layout.
			String is_write = data.get(position).get("is_write").toString();
			if (is_write.equals("0")) {// 未做
				SharedPreferences sharedPreferences_answer = getSharedPreferences(
						"userInfo_answer", Activity.MODE_PRIVATE);
				sharedPreferences_answer.getString(uid
						+ lid + data.get(position).get("id").toString(), "");
				tp_3.setVisibility(LinearLayout.GONE);
				tp_2.setVisibility(LinearLayout.GONE);
				tp_1.setVisibility(LinearLayout.VISIBLE);
				TextView tp_1_b = (TextView) rowView
						.findViewById(R.id.tp_1_b);
				tp_1_b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A missing is_auth yields null here, which does not equal "2", so the
						// panel opens.
						if ("2".equals(data.get(position).get("is_auth"))) {// 未购买
							MyToast.showTheToast(S_Exam.this.activity,
									"您还没有购买过此课程，请您先购买！");
						} else {
							// 走章节启动
							Intent intent = new Intent(S_Exam.this.activity,
									S_ExamPanel_.class);
							intent.putExtra("lid", lid);
							intent.putExtra("catid", data.get(position)
									.get("id").toString());
							intent.putExtra("type", "1");
							startActivity(intent);
						}
					}
				});
			} else if (is_write.equals("1")) {
				tp_1.setVisibility(LinearLayout.GONE);
				tp_2.setVisibility(LinearLayout.GONE);
				tp_3.setVisibility(LinearLayout.VISIBLE);
				TextView tp_3_b = (TextView) rowView
						.findViewById(R.id.tp_3_b);
				tp_3_b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 清除已保存的答案
						SharedPreferences sharedPreferences_answer = getSharedPreferences(
								"userInfo_answer", Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences_answer.edit();
						// Overwrites with an empty string the stored answer under the key uid +
						// lid + row id, for example uid 7, lid 3 and id 12 give 7312, then opens
						// the panel in mode 1 for this row.
						editor.putString(
								uid + lid
										+ data.get(position).get("id")
												.toString(), "");
						// commit writes synchronously, so the cleared value is stored before the
						// panel activity is started.
						editor.commit();

						Intent intent = new Intent(S_Exam.this.activity,
								S_ExamPanel_.class);
						intent.putExtra("lid", lid);
						intent.putExtra("catid", data.get(position).get("id")
								.toString());
						intent.putExtra("type", "1");
						startActivity(intent);
					}
				});
				TextView tp_3_a = (TextView) rowView
						.findViewById(R.id.tp_3_a);
				tp_3_a.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(S_Exam.this.activity,
								S_Achievement_3_.class);
						// The results screen gets series_id under the lid key, not the lid from
						// the reply.
						intent.putExtra("lid", series_id);
						intent.putExtra("catid", data.get(position).get("id")
								.toString());
						startActivity(intent);
					}
				});
			} else if (is_write.equals("2")) {
				tp_3.setVisibility(LinearLayout.GONE);
				tp_2.setVisibility(LinearLayout.VISIBLE);
				tp_1.setVisibility(LinearLayout.GONE);
				TextView tp_2_b = (TextView) rowView
						.findViewById(R.id.tp_2_b);
				tp_2_b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(S_Exam.this.activity,
								S_ExamPanel_.class);
						intent.putExtra("lid", lid);
						intent.putExtra("catid", data.get(position).get("id")
								.toString());
						intent.putExtra("type", "1");
						startActivity(intent);
					}
				});
			}
			return rowView;
		}

		private class ViewHolder {
			TextView mTextView;

		}
	}

	/*** Http ************************************************************ */
	@Background
	void HttpExam(String sid) {
		/**
		 * 主要访问接口程序
		 */
		String path = PubFunction.app+"app.php?s=/Test/index.html";
		// 服务器提交地址
		HttpPost httpPost = new HttpPost(path);
		// Connection and read timeouts are both 10 s; hitting either throws and ends in the catch
		// branch.
		httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				10000);
		httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		// getValue recomputes the token from uid each time the header is read.
		Header header_token = new Header() {
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}

			@Override
			public String getName() {
				return "aptk";
			}

			@Override
			public String getValue() {
				Md5 md5 = new Md5();
				return md5.getUidToken(uid);
			}
		};

		httpPost.addHeader(header_token);
		Header header_uid = new Header() {
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}

			@Override
			public String getName() {
				return "apud";
			}

			@Override
			public String getValue() {
				return uid;
			}
		};

		httpPost.addHeader(header_uid);

		// The same uid goes in the form body as well as the apud header, together with the series
		// id as sid.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 设置表单参数
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("sid", sid));
		try {
			// 封装请求参数
			HttpEntity entity = new UrlEncodedFormEntity(params, "utf-8");
			// 将请求对象添加到httpPost当中
			httpPost.setEntity(entity);
			// 这一句封装请求网络返回数据
			DefaultHttpClient client = new DefaultHttpClient();
			// Blocking call, possible here because @Background runs this method off the UI thread.
			HttpResponse httpResponse = client
					.execute(httpPost);
			// 判断是否访问成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 定义接受响应字串
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = (JSONObject) new JSONTokener(result)
						.nextValue();
				System.out.println(jsonObject);
				// status and msg are required; if either is missing getString throws and the reply
				// is reported through the catch branch.
				String code = jsonObject.getString("status");
				String messageString = jsonObject.getString("msg");
				// Only status 1 counts as success; whether data is present decides which
				// returnSuccess overload runs.
				if (code.equals("1")) {
					// 信息提交成功
					if (jsonObject.has("data")) {
						String data = jsonObject.getString("data");
						returnSuccess(messageString, data);
					} else {
						returnSuccess(messageString);
					}
				} else {
					returnError(messageString);
				}
			} else {
				// Any status other than 200 is reported without reading the body.
				returnError("服务器错误：HttpExam");
			}
			client.getConnectionManager().shutdown();
		} catch (final Exception e) {
			// Network failures and timeouts are caught here too and reported with the same message
			// as a parse failure.
			System.out.println(e.toString());
			returnError("json解析错误：HttpExam");
		}

	}
	/*** Http end ************************************************************* */
}
