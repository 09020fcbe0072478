/*
 * Fetches and shows the list of items for the series id passed in the launching Intent, and opens
 * a course screen for the tapped item. afterViews runs init, which reads the stored uid and the
 * intent's sid, then main, which starts the background POST and shows a progress dialog.
 * HttpMainSmallList sends uid and sid with two custom headers, reads a JSON envelope and hands the
 * outcome to one of three UI-thread callbacks, each of which dismisses the dialog. The data
 * callback turns the JSON array into row maps for mySimpleAdapter, which adds each row's image
 * with Picasso on top of SimpleAdapter's text binding.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.json.JSONObject;
import org.json.JSONTokener;

@EActivity(R.layout.main_small_list)
public class MainSmallList extends Activity {
	
	private Activity activity;
	private mySimpleAdapter listAdapter;
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences;
	
	private String uid = "";
	private String sid = "";
	
	@AfterViews
	void afterViews() {
		init();
		main();
	}
	
	private void main() {
		HttpMainSmallList(sid);
		// The request runs on a background thread, so this returns at once; the callbacks are
		// posted to the UI thread and run after show(), so each of their dismiss() calls closes
		// this dialog.
		progressDialog.show();
	}
	
	private void init() {
		
		activity = this;
		progressDialog = new ProgressDialog(activity);
		sharedPreferences = activity.getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to an empty uid when nothing is stored; the empty value is still sent as the
		// uid field and as a header.
		uid = sharedPreferences.getString("userid", "");
		
		sid = getIntent().getStringExtra("sid");
		
		new StatusBar(this);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);   
		tintManager.setStatusBarTintResource(0);
		
	}
	
	@ViewById
	LinearLayout page_return;
	
	@Click
	void page_return() {
		finish();
	}
	
	@ViewById
	ListView listview;
	
	@UiThread
	void returnSuccess(String msg, String data) {
		progressDialog.dismiss();
		
		try {
			//data
			JSONTokener jsonTokener_list = new JSONTokener(data);
			// The cast fails if "data" is not a JSON array, and any item missing one of the keys
			// read below makes getString throw; either way no list is built and the catch shows
			// the server message instead.
			JSONArray jsonArray_list = (JSONArray) jsonTokener_list.nextValue();
			
			// Final so the click listener can look rows up by position; the adapter is built on
			// this same list, so a clicked position indexes the matching map.
			final List<Map<String, String>> listdata = new ArrayList<Map<String, String>>(); //列表项集合
			for(int ii = 0; ii < jsonArray_list.length(); ii++) {
				
				JSONObject jsonObject_item = jsonArray_list.getJSONObject(ii);
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("t_1", jsonObject_item.getString("name"));
				// Builds the chapter/section line, e.g. cha_total "3" and ji_total "12" give
				// "共3章，12节".
				map.put("t_2", "共" + jsonObject_item.getString("cha_total") + "章，" + jsonObject_item.getString("ji_total") + "节");
				map.put("t_3", jsonObject_item.getString("watch_total"));
				map.put("t_4", jsonObject_item.getString("price"));
				map.put("t_5", jsonObject_item.getString("rate"));
				
				map.put("id", jsonObject_item.getString("id"));
				map.put("is_free", jsonObject_item.getString("is_free"));
				
				// Price is kept under "t_4" for display and under "price" for the click handler,
				// which reads only the latter.
				map.put("price", jsonObject_item.getString("price"));
				
				map.put("bg_img_url", jsonObject_item.getString("bg_img_url"));
				
				map.put("is_buy", jsonObject_item.getString("is_buy"));
				
				map.put("cha_total", jsonObject_item.getString("cha_total"));
				map.put("ji_total", jsonObject_item.getString("ji_total"));
				map.put("watch_total", jsonObject_item.getString("watch_total"));
				map.put("rate", jsonObject_item.getString("rate"));
				
				listdata.add(map);
				
			}
			
			//myListView
			listAdapter = new mySimpleAdapter(activity, listdata,
					R.layout.main_smalllist_item,
                    new String[]{"t_1", "t_2", "t_3", "t_4", "t_5"},
                    new int[]{R.id.t_1, R.id.t_2, R.id.t_3, R.id.t_4, R.id.t_5});
			
			
			listview.setAdapter(listAdapter);
			
			listview.setDividerHeight(0);
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// MainCourse_ is the AndroidAnnotations-generated subclass; opening the plain
					// class would skip its injected views and callbacks.
					Intent intent = new Intent(activity, MainCourse_.class);
					intent.putExtra("series_id", sid);
					intent.putExtra("id", listdata.get(position).get("id"));
					intent.putExtra("type", "2");
					intent.putExtra("small", "small");
					intent.putExtra("final_price", listdata.get(position).get("price"));
					startActivity(intent);
					
				}
				
			});
			
		}catch(Exception e) {
			System.out.println(e.toString());
			// The success message from the envelope is shown here, since the data could not be
			// turned into rows.
			MyToast.showTheToast(activity, msg);
		}
		
	}
	@UiThread
	void returnSuccess(String msg) {
		progressDialog.dismiss();
		MyToast.showTheToast(activity, msg);
	}
	@UiThread
	void returnError(String msg) {
		progressDialog.dismiss();
		
		// This exact server message asks for a login; every other error, including the HTTP and
		// parse messages below, is shown as it is.
		if(msg.equals("用户uid不能为空~")) {
			MyToast.showTheToast(activity, "请先进行登录！");
		}else {
			MyToast.showTheToast(activity, msg);
		}
	}
	
	//加载目录
	@Background
	void HttpMainSmallList(String sid) {
		String url = PubFunction.app + "app.php?s=/Index/smallList.html";
		HttpPost httpRequest = new HttpPost(url);
		// Both connecting and waiting for data are capped at 10 000 ms; a timeout throws and ends
		// in the catch below.
		httpRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		
		Header header_token = new Header() {
			
			@Override
			public String getName() {
				return "aptk";
			}
			
			@Override
			public String getValue() {
				// The token is derived from the uid each time the header value is read, so it
				// always matches the uid field in the form body.
				return new Md5().getUidToken(uid);
			}
			
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}
		};
		httpRequest.addHeader(header_token);
		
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
		httpRequest.addHeader(header_uid);
		
		//add some values
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("sid", sid));
		try {
			// Sends uid and sid as a UTF-8 form-encoded body.
			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf-8");
			httpRequest.setEntity(httpEntity);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpRequest);
			// Only status 200 is parsed; any other code ends in returnError with a server error
			// message.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONTokener jsonTokener = new JSONTokener(result);
				
				// A body that is not a JSON object fails this cast and lands in the catch, as does
				// a missing "status" or "msg" key.
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				System.out.println(jsonObject);
				
				String status = jsonObject.getString("status");
				String msg = jsonObject.getString("msg");
				// Status "1" means success; "data" is optional, and without it only the message is
				// shown and the list stays as it was.
				if(status.equals("1")) {
					if(jsonObject.has("data")) {
						
						String data = jsonObject.getString("data");
						returnSuccess(msg, data);
						
					}else {
						returnSuccess(msg);
					}
				}else {
					returnError(msg);
				}
				
			}else {
				returnError("服务器错误：HttpMainSmallList");
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			System.out.println(e.toString());
			// Every exception in the block, network failures and timeouts included, is reported
			// with this same parse-error message.
			returnError("json解析错误：HttpMainSmallList");
		}
	}
	
	
	//mySimpleAdapter
	class mySimpleAdapter extends SimpleAdapter {
		
		private LayoutInflater mInflater;
		private Activity context;
		private List<? extends Map<String, ?>> data;
	    private int resource;
	    private String[] from;
	    private int[] to;
	    private ViewHolder mHolder; //获取holder
	    
		public mySimpleAdapter(Activity context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			// SimpleAdapter still binds the from/to text columns; this subclass only adds the
			// image in getView.
			super(context, data, resource, from, to);
			
			this.context = context;
			this.data = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
			
			if (context != null) {
                mInflater = (LayoutInflater) context
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            }
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null) {
	        	
	        	// Inflated without a parent; super.getView reuses this view instead of inflating
	        	// its own, because convertView is no longer null.
	        	convertView = mInflater.inflate(resource, null);
	        	
	        }else {
	        	mHolder = (ViewHolder) convertView.getTag();
	        }
			
			// recycled rows must show the image of their current position
			ImageView m_1 = (ImageView) convertView.findViewById(R.id.m_1);
			
			// Loads the row's image URL into the recycled ImageView, replacing whatever an earlier
			// position had put there.
			Picasso.with(activity)
				.load(data.get(position).get("bg_img_url").toString())
				.into(m_1);
			
			// Lets SimpleAdapter fill t_1 to t_5 from the row map in the same view.
			return super.getView(position, convertView, parent);
		}
		
		
		private class ViewHolder{
			TextView mTextView;
		}
		
	}
	
}
