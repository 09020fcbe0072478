/*
 * Shows one course series. On each resume it posts the series id from the launching intent to the
 * server on a background thread. The UI-thread callback then fills the header texts, a two-column
 * grid of videos and a list of exam and Q&A entries, sizes both views to their content and scrolls
 * to the top. A static handler lets other code switch to another series: it clears the shared
 * lists, refetches and collapses the top panel. Taps on items open further screens when a user id
 * is stored and the login screen otherwise, and the row lists must be cleared before each fetch
 * because parsing only appends to them.
 */
package com.norranor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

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

@EActivity(R.layout.main_class_list)
public class MainClassList extends FragmentActivity {

	@ViewById
	LinearLayout page_return;
	@ViewById
	LinearLayout bottom_1;

	@ViewById
	LinearLayout open_top_panel;
	@ViewById
	LinearLayout touch_panel;
	@ViewById
	TextView bottom_price;

	@ViewById
	TextView p_1_name;
	@ViewById
	TextView p_1_price;
	@ViewById
	TextView p_1_t_1;
	@ViewById
	TextView p_1_t_2;
	@ViewById
	TextView p_1_t_3;
	@ViewById
	ListView p_2_listview;
	@ViewById
	GridView p_2_gridview;
	@ViewById
	ScrollView list_scrollview;

	private SharedPreferences sharedPreferences;
	private ProgressDialog progressDialog;
	/**
	 * Stored user id, read in init(). It is sent as the apud header and hashed into aptk, and an
	 * empty value sends item taps to login instead.
	 */
	private String uid = "";

	/**
	 * Rows backing the grid and list adapters; the adapters keep these same list objects, so
	 * clearing them also empties what those adapters show.
	 */
	private List<Map<String, Object>> griddata = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listdata = new ArrayList<Map<String, Object>>();
	private mySimpleAdapter gridAdapter;
	private mySimpleAdapter_2 listAdapter;
	/**
	 * Current series. It is set from the intent in main(), from a message in updataHandler, and by
	 * each video row's series_id while parsing; the click listeners read it at tap time.
	 */
	private String series_id = "";
	/**
	 * Static so code outside this activity can post to it; handler() replaces it on every resume,
	 * and a message's data bundle carries the new series under "sid".
	 */
	public static Handler updataHandler;
	private Activity activity;

	@AfterViews
	void afterViews() {

	}

	/**
	 * 0 while the top panel shows the collapsed fragment and 1 while it shows the expanded one;
	 * touch_panel is visible only in state 1.
	 */
	int top_open_type = 0;

	@Override
	protected void onResume() {
		// Clearing first matters because getdataGrid and the exam/quest parsing append, so a
		// return to this screen would otherwise duplicate every row. handler() must run before the
		// response arrives, because returnSuccess posts to scrollViewToTopHandler.
		super.onResume();
		griddata.clear();
		listdata.clear();
		init();
		handler();
		main();
	}

	private void handler() {
		updataHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				griddata.clear();
				listdata.clear();
				series_id = msg.getData().getString("sid", "");
				// main() reloads the intent's "id" on every onResume: keep it on the chosen series.
				getIntent().putExtra("id", series_id);

				HttpClassList(series_id);
				// Shown after the request is started on its background thread; every result
				// callback dismisses it.
				progressDialog.show();

				// Collapses the top panel back to state 0 with the same steps as touch_panel().
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.in_bottom,
						R.anim.out_top);
				fragmentTransaction.replace(R.id.top_panel,
						new MainClassListTopPanel_NO_());
				top_open_type = 0;
				fragmentTransaction.commit();
				touch_panel.setVisibility(View.INVISIBLE);
			}
		};

		// Used by returnSuccess to scroll the page up once the views are refilled.
		scrollViewToTopHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				list_scrollview.fullScroll(ScrollView.FOCUS_UP);
			}
		};
	}

	private void main() {
		// Reads "id" from the intent each time, which is why updataHandler writes the chosen
		// series back into that extra.
		series_id = getIntent().getStringExtra("id");
		HttpClassList(series_id);
	}

	private void init() {
		// Rereads the stored user id, so a login made on another screen takes effect on the next
		// resume or on result 11.
		activity = this;
		progressDialog = new ProgressDialog(this);
		// An empty uid means not logged in; item clicks then route to the login screen.
		sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sharedPreferences.getString("userid", "");

		new StatusBar(this);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
	}

	/**
	 * Appends one row per video object to griddata and returns that same list, so callers clear it
	 * first. t_1 joins cate and videoNum into one count text, and t_4 repeats name. Each item's
	 * series_id overwrites the field, so the last item wins and an empty array leaves the field as
	 * it was. A missing key throws JSONException out to returnSuccess.
	 */
	private List<Map<String, Object>> getdataGrid(JSONArray jsonArray)
			throws JSONException {
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("t_1", "共 " + jsonObject.getString("cate") + " 章 "
					+ jsonObject.getString("videoNum") + " 节");
			map.put("t_2", jsonObject.getString("count"));
			map.put("id", jsonObject.getString("id"));
			map.put("bg_img_url", jsonObject.getString("bg_img_url"));
			map.put("name", jsonObject.getString("name"));
			map.put("type", jsonObject.getString("type"));
			map.put("t_4", jsonObject.getString("name"));

			series_id = jsonObject.getString("series_id");
			griddata.add(map);
		}
		return griddata;
	}

	/**
	 * @方法功能:动态设置GridView的高度(两列)
	 * @param gridView
	 *            要修改高度的GridView
	 * @param count
	 *            GridView的子项数量
	 */
	public static void setGridViewHeight(GridView gridView, int count) {
		// Rows are count / 2 rounded up. For count 5 that is 2 remainder 1, so 3 rows, and the
		// height becomes 3 item heights plus 2 vertical spacings. Item 0 is measured with an
		// unspecified size and its height is used for every row. With the adapters here an empty
		// list makes getView(0) throw, and the catch leaves the height as it is.
		try {

			ListAdapter adapter = gridView.getAdapter();
			int column = 2;

			int result = 0;
			int division = count / column;
			int remainder = count % column;
			if (remainder == 0) {
				result = division;
			} else {
				result = division + 1;
			}

			// 计算每个Item的高度
			View listItem = adapter.getView(0, null, gridView);
			if (listItem != null) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				listItem.measure(0, 0);
				int totalHeight = (listItem.getMeasuredHeight() * result)
						+ (gridView.getVerticalSpacing() * (result - 1));

				// 获取GridView的LayoutParams
				ViewGroup.LayoutParams params = gridView
						.getLayoutParams();

				params.height = totalHeight;

				gridView.setLayoutParams(params);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Height is item 0's measured height times count, with no divider space; returnSuccess sets
	 * the divider height to 0 so the two agree. For 2 rows of 80 px the list becomes 160 px. An
	 * empty list makes getView(0) throw and the height stays as it is.
	 */
	public static void setListViewHeight(ListView listView, int count) {
		try {
			View listItem = listView.getAdapter().getView(0, null, listView);
			if (listItem != null) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				listItem.measure(0, 0);
				int totalHeight = listItem.getMeasuredHeight() * count;

				// 获取ListView的LayoutParams
				ViewGroup.LayoutParams params = listView
						.getLayoutParams();

				params.height = totalHeight;

				listView.setLayoutParams(params);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Toggles the top panel between the expanded and collapsed fragments with matching slide
	 * animations. It shows touch_panel while expanded so a tap outside can close the panel.
	 */
	@Click
	void open_top_panel() {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (top_open_type == 0) {
			fragmentTransaction.setCustomAnimations(R.anim.in_top,
					R.anim.out_bottom);
			fragmentTransaction.replace(R.id.top_panel,
					new MainClassListTopPanel_());
			top_open_type = 1;
			touch_panel.setVisibility(View.VISIBLE);
		} else {
			fragmentTransaction.setCustomAnimations(R.anim.in_bottom,
					R.anim.out_top);
			fragmentTransaction.replace(R.id.top_panel,
					new MainClassListTopPanel_NO_());
			top_open_type = 0;
			touch_panel.setVisibility(View.INVISIBLE);
		}

		fragmentTransaction.commit();
	}

	/**
	 * Collapses the panel when it is open; in state 0 a tap does nothing.
	 */
	@Click
	void touch_panel() {
		if (top_open_type != 0) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.in_bottom,
					R.anim.out_top);
			fragmentTransaction.replace(R.id.top_panel,
					new MainClassListTopPanel_NO_());
			top_open_type = 0;
			fragmentTransaction.commit();
			touch_panel.setVisibility(View.INVISIBLE);
		}

	}

	@Click
	void bottom_1() {
		// Opens a custom dialog showing the support number split into groups of 3, 3 and the rest,
		// so an 11-digit number shows as 3-3-5. The number needs at least 6 characters or
		// substring throws.
		LayoutInflater inflater = LayoutInflater.from(this);
		// 引用自定义布局
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog mAlertDialog = builder.create();

		View view = inflater.inflate(R.layout.main_course_phone, null);

		String phone = PubFunction.phone;
		String phone_start = phone.substring(0, 3);
		String phone_middle = phone.substring(3, 6);
		String phone_end = phone.substring(6, phone.length());

		TextView tel_number = (TextView) view.findViewById(R.id.tel_number);
		tel_number.setText(phone_start + "-" + phone_middle + "-" + phone_end);

		TextView callButton = (TextView) view.findViewById(R.id.submit_1);
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call itself.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + PubFunction.phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		TextView cancelButton = (TextView) view.findViewById(R.id.submit_2);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});

		mAlertDialog.show();

		// 在show之后设置自定义内容
		mAlertDialog.getWindow().setContentView(view);

	}

	@Click
	void page_return() {
		finish();
	}

	private Handler scrollViewToTopHandler;

	/**
	 * If any field is missing, the exception ends population at that point, the views keep
	 * whatever was already set, and a parse error is shown.
	 */
	@UiThread
	void returnSuccess(String message, String data) {
		// Dismissed first, so a parse failure below still closes the dialog before the error
		// toast.
		progressDialog.dismiss();

		try {
			JSONTokener jsonTokener = new JSONTokener(data);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

			// The series object fills the header, and its id is kept as the tag of p_1_name.
			JSONObject p_1 = jsonObject.getJSONObject("series");
			p_1_name.setText(p_1.getString("name") + " 课程包共含以下资料");
			p_1_name.setTag(p_1.getString("id"));

			String final_price = "";
			// is_free "0" shows the free label and "1" shows the price. Any other value leaves
			// both price views unchanged and passes an empty price to the course screen.
			String is_free = p_1.getString("is_free");
			if (is_free.equals("0")) {
				p_1_price.setText("免费");
				bottom_price.setText("免费");
				final_price = "免费";
			} else if (is_free.equals("1")) {
				String price = p_1.getString("price");
				p_1_price.setText("￥" + price);
				bottom_price.setText("￥" + price);
				final_price = "￥" + price;
			}

			// Final copy so the grid click listener below can capture it.
			final String final_price_str = final_price;

			p_1_t_1.setText("课程视频共 " + p_1.getString("videoNum") + " 个");
			p_1_t_2.setText("模拟考试共 " + p_1.getString("cateNum")
					+ " 套 " + p_1.getString("zjTestNum") + " 题");
			p_1_t_3.setText("专业答题共 " + p_1.getString("quest")
					+ " 条专业解答");

			// Each video object becomes one grid cell via getdataGrid, which also updates
			// series_id.
			JSONArray jsonArray_p_2 = jsonObject.getJSONArray("video");
			p_2_listview.setDividerHeight(0);

			gridAdapter = new mySimpleAdapter(this, getdataGrid(jsonArray_p_2),
					R.layout.main_class_list_p_2_item, new String[] { "t_1",
							"t_2", "t_4" }, new int[] { R.id.t_1, R.id.t_2,
							R.id.t_4 });
			p_2_gridview.setAdapter(gridAdapter);

			p_2_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Reads series_id at tap time, so it uses the value last set by parsing or a
				// series switch. Without a stored uid it opens login with request code 13, which
				// onActivityResult does not handle; onResume rereads uid and reloads on return.
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 实现 OnItemClickListener的方法

					if (!uid.equals("")) {
						Intent intent = new Intent(activity, MainCourse_.class);
						intent.putExtra("series_id", series_id);
						intent.putExtra("id", griddata.get(position).get("id")
								.toString());
						intent.putExtra("type", griddata.get(position)
								.get("type").toString());
						intent.putExtra("final_price", final_price_str);

						startActivity(intent);
					} else {
						MyToast.showTheToast(activity, "请先进行登录！");
						activity.startActivityForResult(new Intent(activity,
								LAR_Login_Re_.class), 13);
					}
				}
			});

			setGridViewHeight(p_2_gridview, jsonArray_p_2.length());

			// quest is checked only when an "exam" key exists. A value of "0" for either key means
			// no row; any other value must be an object with the fields read below. top_id 2 and 3
			// fill each row's top_id view.
			if (jsonObject.has("exam")) {

				if (!jsonObject.getString("exam").equals("0")) {
					JSONObject jsonObject_2 = jsonObject.getJSONObject("exam");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("t_1", "模拟考试");
					map.put("t_2", "共 " + jsonObject_2.getString("c_total")
							+ " 套 " + jsonObject_2.getString("ti_total") + " 题");
					map.put("id", jsonObject_2.getString("id"));
					map.put("bg_img_url", jsonObject_2.getString("bg_img_url"));
					map.put("t_3",
							"共 " + jsonObject_2.getString("join_total")
									+ " 人参与");
					map.put("top_id", "2");
					listdata.add(map);
				}

				if (!jsonObject.getString("quest").equals("0")) {
					JSONObject jsonObject_2 = jsonObject.getJSONObject("quest");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("t_1", "答疑中心");
					map.put("t_2",
							"共 " + jsonObject_2.getString("total") + " 问题");
					map.put("id", jsonObject_2.getString("id"));
					map.put("bg_img_url", jsonObject_2.getString("bg_img_url"));
					map.put("t_3",
							"共 " + jsonObject_2.getString("join_total")
									+ " 人参与");
					map.put("top_id", "3");
					listdata.add(map);
				}

			}

			listAdapter = new mySimpleAdapter_2(this, listdata,
					R.layout.main_class_list_p_3_item, new String[] { "t_1",
							"t_2", "t_3", "top_id", "t_4" }, new int[] {
							R.id.t_1, R.id.t_2, R.id.t_3, R.id.top_id,
							R.id.t_4 });

			p_2_listview.setAdapter(listAdapter);

			p_2_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Routes by the row's title text, so the t_1 strings set above and these
				// comparisons must stay identical; a title matching neither does nothing.
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 实现 OnItemClickListener的方法

					if (!uid.equals("")) {

						String title = listdata.get(position).get("t_1")
								.toString();
						if (title.equals("答疑中心")) {
							Intent intent = new Intent(activity, S_Anwser_.class);
							intent.putExtra("series_id", series_id);
							startActivity(intent);

						} else if (title.equals("模拟考试")) {
							Intent intent = new Intent(activity, S_Exam_.class);
							intent.putExtra("series_id", series_id);
							startActivity(intent);
						}

					} else {
						MyToast.showTheToast(activity, "请先进行登录！");
						activity.startActivityForResult(new Intent(activity,
								LAR_Login_Re_.class), 13);
					}
				}
			});

			// listdata holds 0, 1 or 2 rows here.
			setListViewHeight(p_2_listview, listdata.size());
			// Queued rather than called directly, so the scroll runs after this method returns,
			// once the new heights have been requested.
			scrollViewToTopHandler.sendMessage(new Message());

		} catch (Exception e) {
			System.out.println(e.toString());
			MyToast.showTheToast(activity, "json解析错误：HttpLogin");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 rereads uid, rebuilds both handlers and refetches; other codes rely on
		// onResume.
		if (requestCode == 11) {
			init();
			handler();
			main();
		}
	}

	@UiThread
	void returnSuccess(String message) {
		progressDialog.dismiss();
		MyToast.showTheToast(this, message);
	}

	@UiThread
	void returnError(String message) {
		progressDialog.dismiss();
		MyToast.showTheToast(this, message);
	}

	@Background
	void HttpClassList(String sid) {

		String path = PubFunction.app + "app.php?s=/Index/lessonList.html";
		HttpPost httpPost = new HttpPost(path);
		// 10 seconds for connecting and for waiting on data; a timeout ends in the catch below.
		httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

		// aptk carries a token derived from uid by Md5.getUidToken and computed each time getValue
		// is called. apud carries uid itself, which is empty when not logged in.
		Header aptk = new Header() {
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
		};
		httpPost.addHeader(aptk);

		Header apud = new Header() {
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
		};
		httpPost.addHeader(apud);

		// NameValuePair
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sid", sid));

		try {
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
			httpPost.setEntity(httpentity);

			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			// Only HTTP 200 is parsed, and status "1" means success. Its data is passed on as JSON
			// text that returnSuccess parses again.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONTokener jsonTokener = new JSONTokener(result);
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				System.out.println(jsonObject);
				String code = jsonObject.getString("status");
				String messageString = jsonObject.getString("msg");

				if (code.equals("1")) {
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
				returnError("服务器错误：HttpLogin");
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Any network or parse failure, including a missing status or msg, ends here and shows
			// an error.
			System.out.println(e.toString());
			returnError("json解析错误：HttpLogin");
		}
	}

	/**
	 * Binds each row's text through SimpleAdapter and loads the row's bg_img_url image with
	 * Picasso into R.id.image.
	 */
	class mySimpleAdapter extends SimpleAdapter {
		private Activity context;
		private List<? extends Map<String, ?>> data;
		private int resource;
		private String[] from;
		private int[] to;
		private LayoutInflater mInflater;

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The image load happens only when a new row view is inflated. super.getView then
			// binds the from keys to the to views, reusing the view passed in.
			if (convertView == null) {
				convertView = mInflater.inflate(resource, null);
				mHolder = new ViewHolder();

				Picasso.with(context)
						.load(data.get(position).get("bg_img_url").toString())
						.into((ImageView) convertView.findViewById(R.id.image));

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			convertView = super.getView(position, convertView, parent);

			return convertView;
		}

		private class ViewHolder {
			ImageView mImageView;
		}

	}

	/**
	 * Same binding as mySimpleAdapter, used for the exam and Q&A rows.
	 */
	class mySimpleAdapter_2 extends SimpleAdapter {
		private Activity context;
		private List<? extends Map<String, ?>> data;
		private int resource;
		private String[] from;
		private int[] to;
		private LayoutInflater mInflater;

		private ViewHolder mHolder;

		public mySimpleAdapter_2(Activity context,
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(resource, null);
				mHolder = new ViewHolder();

				Picasso.with(context)
						.load(data.get(position).get("bg_img_url").toString())
						.into((ImageView) convertView.findViewById(R.id.image));

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			convertView = super.getView(position, convertView, parent);

			return convertView;
		}

		private class ViewHolder {
			ImageView mImageView;
		}

	}
}
