/*
 * Shows the analysis of a test paper one question per page. It takes the paper id and "success" or
 * "error" from the Intent and fetches the matching questions on a background thread. The reply, a
 * JSON array, is stored in jsonObjects, one entry per page. Each page is an S_Analysus_1_E_
 * fragment placed in the panel container and added to the back stack. Next and previous buttons
 * push the neighbouring page, and a back-stack listener keeps now_page and the button styles in
 * step when Back pops a page.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.pub.Md5;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONObject;
import org.json.JSONTokener;

@EActivity(R.layout.s_analysis)
public class S_Analysis extends FragmentActivity {
	private Activity activity;
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences,sharedPreferences_re_answer;

	@ViewById
	LinearLayout page_return,panel,submit,previous;
	@ViewById
	TextView next_t,previous_t;
	@ViewById
	ListView list;
	private String uid="";

	/**
	 * Pages are counted from 1, and page n shows jsonObjects.get(n - 1). max_page stays -1 until
	 * data arrives, so next_t does nothing before then.
	 */
	int now_page=1,max_page=-1;
	private String type="",p_id="";
	private List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
	@AfterViews
	void afterVies() {
		init();
		main();
	}
	private void main() {
		progressDialog.show();
		// The Intent's "success" and "error" map to the server's "1" and "0". Any other value
		// sends no request.
		if(type.equals("success")){
			HttpStartAnalysis(p_id,"1");
		}else if(type.equals("error")){
			HttpStartAnalysis(p_id,"0");
		}

	}
	private void init() {
		activity=this;
		type=getIntent().getStringExtra("type");
		// This is the value the result screen put in its Intent; it is passed to the server and to
		// every page as "tid".
		p_id=getIntent().getStringExtra("p_id");

		new StatusBar(this);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);


		progressDialog = new ProgressDialog(this);
		sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sharedPreferences_re_answer = getSharedPreferences("userInfo_re_answer", Context.MODE_PRIVATE);
		uid=sharedPreferences.getString("userid", "");
		// Back pops the page history, so now_page and the buttons follow the page it shows; popping
		// the first page leaves the screen instead of showing it empty.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment shown = getSupportFragmentManager().findFragmentById(R.id.panel);
				if (shown == null) {
					finish();
					return;
				}
				// Each commit site in this file stores the page number as a string argument, so it
				// is parsed back here to recover now_page for the page left showing.
				now_page = Integer.parseInt(shown.getArguments().getString("page"));
				set_np(now_page);
			}
		});
	}
	@Click
	void page_return(){
		finish();
	}
	@Click
	void next_t(){
		// For example, with max_page = 3 and now_page = 2, a click pushes page 3 with
		// jsonObjects.get(2); at page 3 a click does nothing.
		if(now_page<max_page) {
			now_page++;
			S_Analysus_1_E_ s_Analysus_1_E_=new S_Analysus_1_E_();
			Bundle bundle=new Bundle();
			bundle.putString("page", Integer.toString(now_page));
			bundle.putString("data", jsonObjects.get(now_page-1).toString());
			bundle.putString("tid", p_id);
			bundle.putString("type", type);
			s_Analysus_1_E_.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The new page enters from the right and the old one leaves to the left; previous_t
			// uses the mirrored pair.
			fragmentTransaction.setCustomAnimations(R.anim.in_right,R.anim.out_left);
			fragmentTransaction.replace(R.id.panel, s_Analysus_1_E_);
			// Each page is its own back-stack entry, so Back walks back through the pages in the
			// order they were shown.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			set_np(now_page);
		}
	}
	@Click
	void previous_t(){
		// Going back also pushes a new entry rather than popping. After 1→2→1 the stack holds
		// three pages, and Back shows page 2 again.
		if(now_page>1){
			now_page--;
			S_Analysus_1_E_ s_Analysus_1_E_=new S_Analysus_1_E_();
			Bundle bundle=new Bundle();
			bundle.putString("page", Integer.toString(now_page));
			bundle.putString("data", jsonObjects.get(now_page-1).toString());
			bundle.putString("tid", p_id);
			bundle.putString("type", type);
			s_Analysus_1_E_.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.in_left,R.anim.out_right);
			fragmentTransaction.replace(R.id.panel, s_Analysus_1_E_);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			set_np(now_page);

		}
	}
	/**
	 * Greys out the button that cannot move further. With max_page = 3: page 1 greys previous,
	 * page 2 leaves both orange, page 3 greys next.
	 */
	private void set_np(int page){
		if(page>1&&page<max_page){
			next_t.setBackgroundResource(R.drawable.button_corners_orange_white_radius_40);
			next_t.setTextColor(0xffee7708);
			previous_t.setBackgroundResource(R.drawable.button_corners_orange_white_radius_40);
			previous_t.setTextColor(0xffee7708);
		}else if(page<=1){
			previous_t.setBackgroundResource(R.drawable.button_corners_gray_white_radius_40);
			previous_t.setTextColor(0xffcccccc);
			next_t.setBackgroundResource(R.drawable.button_corners_orange_white_radius_40);
			next_t.setTextColor(0xffee7708);
		}else if(page>=max_page){
			next_t.setBackgroundResource(R.drawable.button_corners_gray_white_radius_40);
			next_t.setTextColor(0xffcccccc);
			previous_t.setBackgroundResource(R.drawable.button_corners_orange_white_radius_40);
			previous_t.setTextColor(0xffee7708);
		}
	}
	/**
	 * Parses the "data" array, stores every question, and shows page 1. An empty array makes
	 * get(0) throw, so only the toast appears and no page is shown.
	 */
	@UiThread
	void returnSuccess(String msg,String data) {
		progressDialog.dismiss();
		try {
			JSONTokener jsonTokener = new JSONTokener(data);
			JSONArray testList_JsonArray = (JSONArray) jsonTokener.nextValue();
			for(int i=0; i < testList_JsonArray.length() ; i++) {
				JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
				jsonObjects.add(testList_JsonObject);
				// Set inside the loop, so max_page changes only when the array has at least one
				// item; it then equals the array length.
				max_page=testList_JsonArray.length();
			}
			S_Analysus_1_E_ s_Analysus_1_E_=new S_Analysus_1_E_();
			Bundle bundle=new Bundle();
			bundle.putString("page", Integer.toString(1));
			bundle.putString("data", jsonObjects.get(0).toString());
			bundle.putString("tid", p_id);
			bundle.putString("type", type);
			s_Analysus_1_E_.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.panel, s_Analysus_1_E_);
			// The first page is also put on the back stack. Popping it empties the panel, and the
			// listener then calls finish().
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			set_np(1);
		}catch (Exception e){
			System.out.println(e.toString());
			MyToast.showTheToast(this, "json解析错误：HttpExam");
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
	void HttpStartAnalysis(String tid,String type) {

		String path = PubFunction.app+"app.php?s=/Test/analysis.html";

		HttpPost httpPost = new HttpPost(path);
		// Both the connect timeout and the read timeout are 10 seconds. When one runs out, the
		// catch block below reports the error.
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

		params.add(new BasicNameValuePair("uid",uid));
		params.add(new BasicNameValuePair("tid",tid));
		params.add(new BasicNameValuePair("type",type));

		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "utf-8");
			httpPost.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				JSONTokener jsonTokener = new JSONTokener(strResult);
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				System.out.println(jsonObject);
				String code = jsonObject.getString("status");
				String msg = jsonObject.getString("msg");
				// "1" with "data" builds the pages, "1" without it only shows msg, and any other
				// status shows msg as an error. Every path dismisses the progress dialog.
				if (code.equals("1")) {

					if (jsonObject.has("data")) {
						// getString returns the array as JSON text, and returnSuccess parses it
						// again on the UI thread.
						String data=jsonObject.getString("data");
						returnSuccess(msg,data);
					} else {
						returnSuccess(msg);
					}
				} else {
					returnError(msg);
				}
			} else {
				returnError("服务器错误：HttpExam");
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			System.out.println(e.toString());
			returnError("json解析错误：HttpExam");
		}
	}

}
