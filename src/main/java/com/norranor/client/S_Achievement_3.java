/*
 * Shows the result of a finished test: it reads the test ids from the launching Intent and the
 * user id from saved preferences, then posts them to the server's result endpoint on a background
 * thread. The JSON reply comes back on the UI thread and picks one of two panels by its "type"
 * field. Type "1" fills two ListViews, sized to fit all their rows, from the "know9" and "know5"
 * arrays. Type "2" fills a summary panel. Both panels open S_Analysis_ for the right or wrong
 * answers of the returned paper id, which is kept in p_id.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.apache.http.client.HttpClient;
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

@EActivity(R.layout.s_achievement)
public class S_Achievement_3 extends FragmentActivity {
	private Activity activity;
	/**
	 * listAdapter feeds list_1 and listAdapter_2 feeds list_2; both use the same row layout and
	 * the same key-to-view mapping.
	 */
	private mySimpleAdapter listAdapter,listAdapter_2;
	/**
	 * getdataList appends to these lists and never clears them, so each row map here stays tied to
	 * the row at the same position in its adapter.
	 */
	private List<Map<String, Object>> listdata = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> listdata_2 = new ArrayList<Map<String, Object>>();
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences,sharedPreferences_answer;
	@ViewById
	LinearLayout page_return,panel_1,panel_2;
	@ViewById
	TextView success,error,score_view,score_view_2,t_1,t_2,t_3,t_4,t_5;
	@ViewById
	ListView list,list_1,list_2;

	/**
	 * lid and catid come from the Intent and are sent as "sid" and "tid"; uid comes from
	 * preferences; p_id is the server's "id" for this result and is read later by every click
	 * handler that opens the analysis screen.
	 */
	private String lid="",catid="",uid="",p_id="";
	@AfterViews
	void afterVies() {
		init();
		main();
	}
	private void main() {
		// The request runs on a background thread. Its @UiThread callbacks are posted from that
		// thread and cannot run before this UI-thread method returns, so show() always comes
		// before any dismiss().
		HttpSubmitExam(lid,catid);
		progressDialog.show();
	}
	private void init() {
		activity=this;
		lid=getIntent().getStringExtra("lid");
		catid=getIntent().getStringExtra("catid");


		new StatusBar(this);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);


		progressDialog = new ProgressDialog(this);
		sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sharedPreferences_answer = getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
		// Falls back to an empty string when no user id is saved, and that empty value is still
		// sent as the uid parameter and header.
		uid=sharedPreferences.getString("userid", "");
	}
	@Click
	void page_return(){
		finish();
	}
	/**
	 * Gives a ListView a fixed height of i rows so it can sit fully expanded inside a scrolling
	 * parent. It measures only row 0 and assumes every row is that tall.
	 */
	public static void setListViewHeight(ListView listView, int i){
		try {
			View listItem = listView.getAdapter().getView(0, null, listView);
			if (listItem != null) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				// Zero for both specs means MeasureSpec.UNSPECIFIED, so the row reports its
				// natural height with no parent limit.
				listItem.measure(0, 0);
				// For example, a row that measures 120 px with i = 5 gives params.height = 600 px.
				// Dividers are not counted, which is why the callers set divider height to 0.
				int totalHeight=listItem.getMeasuredHeight()*i;
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				params.height=totalHeight;
				listView.setLayoutParams(params);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@UiThread
	void returnSubmitSuccess(String msg,String data) {
		progressDialog.dismiss();
		try {
			JSONTokener jsonTokener = new JSONTokener(data);
			JSONObject dataObject = (JSONObject) jsonTokener.nextValue();
			String type=dataObject.getString("type");
			if(type.equals("1")){
				panel_1.setVisibility(View.VISIBLE);
				panel_2.setVisibility(View.GONE);
				score_view.setText(dataObject.getString("score"));
				// Kept in the field because the adapters' click handlers read p_id only when a row
				// is tapped, not when the row is built.
				p_id=dataObject.getString("id");
				JSONArray tests_JsonArray_know9=dataObject.getJSONArray("know9");
				listAdapter=new mySimpleAdapter(this, getdataList(tests_JsonArray_know9, listdata),
						R.layout.s_achievement_p1_item, new String[] {"t_1","t_2","t_3","t_4","t_5",}, new int[] {R.id.t_1,R.id.t_2,R.id.t_3,R.id.t_4,R.id.t_5});
				list_1.setAdapter(listAdapter);
				list_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
											long id) {

					}
				});
				// Zero divider height keeps the list's real height equal to rows × row height, the
				// figure setListViewHeight computes.
				list_1.setDividerHeight(0);
				setListViewHeight(list_1,tests_JsonArray_know9.length());

				JSONArray tests_JsonArray_know5=dataObject.getJSONArray("know5");
				listAdapter_2=new mySimpleAdapter(this, getdataList(tests_JsonArray_know5, listdata_2),
						R.layout.s_achievement_p1_item, new String[] {"t_1","t_2","t_3","t_4","t_5",}, new int[] {R.id.t_1,R.id.t_2,R.id.t_3,R.id.t_4,R.id.t_5});
				list_2.setAdapter(listAdapter_2);
				list_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
											long id) {

					}
				});
				list_2.setDividerHeight(0);
				setListViewHeight(list_2,tests_JsonArray_know5.length());

			}else if (type.equals("2")){
				p_id=dataObject.getString("id");
				panel_2.setVisibility(View.VISIBLE);
				panel_1.setVisibility(View.GONE);
				score_view_2.setText(dataObject.getString("score"));
				JSONObject result=dataObject.getJSONObject("result");

				t_1.setText(result.getString("score"));
				t_2.setText(result.getString("total"));
				t_3.setText(result.getString("rate"));
				t_4.setText("正题："+result.getString("r_total"));
				t_5.setText("错题："+result.getString("w_total"));
				success.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(activity,S_Analysis_.class);
						intent.putExtra("type","success");
						intent.putExtra("p_id",p_id);
						startActivity(intent);
					}
				});
				error.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(activity,S_Analysis_.class);
						intent.putExtra("type","error");
						intent.putExtra("p_id",p_id);
						startActivity(intent);
					}
				});

			}


		} catch (Exception e) {
			System.out.println(e.toString());
			MyToast.showTheToast(activity, "json解析错误：HttpExam");
		}

	}
	/**
	 * Turns each JSON object into a row map. t_1 to t_5 are the display texts bound by
	 * SimpleAdapter, and "success" and "error" keep the raw right and wrong counts for the row's
	 * click handlers. A missing key throws JSONException to the caller.
	 */
	private List<Map<String, Object>> getdataList(JSONArray jsonArray, List<Map<String, Object>> dataList)
			throws JSONException {
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject kemu_item = jsonArray.getJSONObject(i);
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("t_1", kemu_item.getString("name"));
			listItem.put("t_2",kemu_item.getString("rate"));
			// For example {"name":"A","rate":"80%","total":"10","w_total":"2","r_total":"8"} gives
			// t_1 "A" and t_2 "80%". t_3 to t_5 are the prefix plus "10", "2" and "8", with
			// success "8" and error "2".
			listItem.put("t_3","总题： "+kemu_item.getString("total"));
			listItem.put("t_4","错题： "+kemu_item.getString("w_total"));
			listItem.put("t_5","正题： "+kemu_item.getString("r_total"));
			listItem.put("success",kemu_item.getString("r_total"));
			listItem.put("error",kemu_item.getString("w_total"));

			dataList.add(listItem);
		}
		return dataList;
	}
	/**
	 * Used when the server reports success but sends no "data". It only dismisses the dialog and
	 * shows the message.
	 */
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
	void HttpSubmitExam( String lid,String catid) {

		String path = PubFunction.app+"app.php?s=/Test/result.html";

		HttpPost httpPost = new HttpPost(path);
		// Both the connect timeout and the socket read timeout are 10 seconds. When one runs out,
		// the exception path below reports the error.
		httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		// The value is built inside getValue, so each read of the header computes the token again
		// from the current uid.
		Header header_token = new Header() {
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
		httpPost.addHeader(header_token);
		Header header_uid = new Header() {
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
		httpPost.addHeader(header_uid);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// The server gets the ids as form fields too, encoded as UTF-8 below.
		params.add(new BasicNameValuePair("uid",uid));
		params.add(new BasicNameValuePair("sid",lid));
		params.add(new BasicNameValuePair("tid",catid));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "utf-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);

			// Only HTTP 200 is parsed. The JSON "status" then decides the outcome: "1" with "data"
			// shows the result, "1" without it only shows msg, and any other status shows msg as
			// an error.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				JSONTokener jsonTokener = new JSONTokener(strResult);
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				System.out.println(jsonObject);
				String code = jsonObject.getString("status");
				String msg = jsonObject.getString("msg");
				if (code.equals("1")) {

					if (jsonObject.has("data")) {
						// getString turns a nested object into its JSON text, which
						// returnSubmitSuccess parses again on the UI thread.
						String data=jsonObject.getString("data");
						returnSubmitSuccess(msg,data);
					} else {
						returnSuccess(msg);
					}
				} else {
					returnError(msg);
				}
			} else {
				returnError("服务器错误：HttpExam");
			}
			// Releases the client's connections once the response has been handled.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			System.out.println(e.toString());
			returnError("json解析错误：HttpExam");
		}
	}
	/**
	 * A SimpleAdapter that also wires each row's "success" and "error" views to open the analysis
	 * screen. Text binding is still done by SimpleAdapter in super.getView.
	 */
	class mySimpleAdapter extends SimpleAdapter {
		private Activity context;
		private int resource;
		private String[] from;
		private int[] to;
		private List<? extends Map<String, ?>> data;
		private LayoutInflater mInflater;
		private ViewHolder mHolder;
		public mySimpleAdapter(final Activity context, List<? extends Map<String, ?>> data, int resource,
							   String[] from, int[] to) {
			super(context,data,resource,from,to);
			this.context=context;
			this.data=data;
			this.resource=resource;
			this.from=from;
			this.to=to;
			if (context!=null) {
				mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Inflating with a null parent is done only for new rows. A recycled convertView
				// is handed to super.getView, which then binds into it and does not inflate again.
				convertView=mInflater.inflate(resource, null);
			}
			else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// A recycled row gets this position's counts and handlers too.
			{
				TextView success_view=(TextView) convertView.findViewById(R.id.success);
				// The counts are read into final locals so each listener keeps its own row's
				// values, not those of whatever position the view is later reused for.
				final String success_count=data.get(position).get("success").toString();
				final String error_count=data.get(position).get("error").toString();
				success_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The counts are compared as strings, so only the exact text "0" counts as
						// none and shows the toast instead of opening the screen.
						if(success_count.equals("0")){
							MyToast.showTheToast(activity,"没有正题数据！");
						}else{
							Intent intent=new Intent(activity,S_Analysis_.class);
							intent.putExtra("type","success");
							// Every row sends the same activity-wide p_id. The row's position and
							// counts decide only whether the screen opens, not what it loads.
							intent.putExtra("p_id",p_id);
							startActivity(intent);
						}

					}
				});
				TextView error_view=(TextView) convertView.findViewById(R.id.error);
				error_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(error_count.equals("0")){
							MyToast.showTheToast(activity,"没有错题数据！");
						}else{
							Intent intent=new Intent(activity,S_Analysis_.class);
							intent.putExtra("type","error");
							intent.putExtra("p_id",p_id);
							startActivity(intent);
						}

					}
				});
			}
			// super.getView fills t_1 to t_5 from the row map into this same convertView and
			// returns it.
			return super.getView(position, convertView, parent);
		}
		private class ViewHolder {
			ImageView mImageView;
		}
	}
}
