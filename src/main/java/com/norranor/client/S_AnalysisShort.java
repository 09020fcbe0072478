/*
 * Collects the user's saved non-empty answers for one item, submits them to the server on a
 * background thread, and then pages through the analysis the server returns. main reads the stored
 * answers and calls HttpSubmitShort, which posts them as a form and routes the JSON reply to one
 * of three UI-thread callbacks. On success, returnSubmitSuccess fills jsonObjects with one object
 * per page, sets max_page and shows page 1 in the panel. now_page, max_page and jsonObjects are
 * shared by the paging buttons, the back-stack listener and set_np, and page n always shows
 * jsonObjects.get(n-1).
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

@EActivity(R.layout.s_analysis_short)
public class S_AnalysisShort extends FragmentActivity{
	private Activity activity;
	@ViewById
	LinearLayout panel;
	@ViewById
	TextView next_t,previous_t;
	@ViewById
	LinearLayout submit,previous,page_return;
	@ViewById
	ListView list;
	//进度条提示框
		private ProgressDialog progressDialog;
		//用户数据缓存
		private SharedPreferences sharedPreferences,sharedPreferences_answer;
		/**
		 * now_page is 1-based. max_page stays -1 until a non-empty result arrives, so next_t does
		 * nothing before then because now_page<-1 is false.
		 */
		int now_page=1,max_page=-1;
		/**
		 * uid comes from the "userid" preference and lid from the intent extra "lid". Both form
		 * the answer key and are sent as form fields.
		 */
		private String uid="",lid="";
		/**
		 * One JSON object per page, filled only by returnSubmitSuccess.
		 */
		private List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
		@AfterViews
		void afterVies() {
			// init must run first, because main uses progressDialog, sharedPreferences_answer, uid
			// and lid, which are all set there.
			init();
			main();
		}
		private void main() {
			progressDialog.show();	
			// Each answered question becomes a single-key object mapping its id to its answer, for
			// example [{"12":"text"}].
			JSONArray sub_json = new JSONArray();
			//获取答题信息
			String anwser_Str=sharedPreferences_answer.getString("2"+uid+lid,"");
			try {
				JSONTokener jsonTokener = new JSONTokener(anwser_Str);
				JSONArray anwser_json=(JSONArray)jsonTokener.nextValue();
				for(int j=0;j<anwser_json.length();j++){
					String anwser,id;
					// The per-entry catch skips only a malformed entry and keeps the rest.
					try {
						JSONObject entry=anwser_json.getJSONObject(j);
						anwser=entry.getString("anwser");
						id=entry.getString("id");
						// Unanswered questions are stored with an empty answer and are left out of
						// the submission.
						if(!anwser.equals("")){
							JSONObject jsonObject = new JSONObject();
							jsonObject.put(id, anwser);
							sub_json.put(jsonObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			// The submission runs even when the stored answers could not be parsed.
			HttpSubmitShort(lid, sub_json.toString());
		}
		private void init(){
			activity=this;
			new StatusBar(this);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(0);
			progressDialog=new ProgressDialog(this);
			sharedPreferences=getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			sharedPreferences_answer=getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
			uid=sharedPreferences.getString("userid", "");
			lid=getIntent().getStringExtra("lid");
			// Back pops the page history, so now_page and the buttons follow the page it shows; popping
			// the first page leaves the screen instead of showing it empty.
			getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					// The first page is also added to the back stack, so popping it leaves the
					// panel empty and this returns null.
					Fragment shown = getSupportFragmentManager().findFragmentById(R.id.panel);
					if (shown == null) {
						finish();
						return;
					}
					// Every transaction stores "page" as a string, so parsing it restores the
					// number of the page now shown.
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
			// now_page is incremented before the lookup, so moving from page 2 to page 3 reads
			// jsonObjects.get(2).
			if(now_page<max_page){
            now_page++;
			S_Analysus_2_E_ analysisFragment = new S_Analysus_2_E_();
			Bundle bundle = new Bundle();
			bundle.putString("page", Integer.toString(now_page));
			bundle.putString("data", jsonObjects.get(now_page-1).toString());
			analysisFragment.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();  
		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.setCustomAnimations(R.anim.in_right, R.anim.out_left);
		    fragmentTransaction.replace(R.id.panel, analysisFragment);
		    // Adding to the back stack lets Back return to the earlier page, and the listener then
		    // resets now_page.
		    fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit(); 
			set_np(now_page);
			}
		}
		@Click
		void previous_t(){
			// This pushes a new back-stack entry instead of popping one, so Back afterwards shows
			// the page that was visible before this step.
			if(now_page>1){
            now_page--;
			S_Analysus_2_E_ analysisFragment = new S_Analysus_2_E_();
			Bundle bundle = new Bundle();
			bundle.putString("page", Integer.toString(now_page));
			bundle.putString("data", jsonObjects.get(now_page-1).toString());
			analysisFragment.setArguments(bundle);
			FragmentManager fragmentManager = getSupportFragmentManager();  
		    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    fragmentTransaction.setCustomAnimations(R.anim.in_left, R.anim.out_right);
		    fragmentTransaction.replace(R.id.panel, analysisFragment);
		    fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit(); 
			set_np(now_page);
			}
		}
		/**
		 * Orange marks a button that can move and gray marks one at an edge. A page strictly
		 * between 1 and max_page enables both, page 1 grays previous, and the last page grays
		 * next.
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
		@UiThread
		void returnSuccess(String text) {
			progressDialog.dismiss();
			MyToast.showTheToast(this, text);
		}
		@UiThread
		void returnError(String text) {
			progressDialog.dismiss();
			MyToast.showTheToast(this, text);
		}
		@UiThread
		void returnSubmitSuccess(String text,String data) {
			progressDialog.dismiss();
			try {
				JSONTokener jsonTokener = new JSONTokener(data);
				JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
	            // max_page ends as the array length. An empty array leaves it at -1, and get(0)
	            // then throws into the catch, which shows the error instead of a page.
	            for(int i=0;i<jsonArray.length();i++){  
	            	JSONObject	testList_JsonObject = jsonArray.getJSONObject(i);
	            	jsonObjects.add(testList_JsonObject);  
	            	max_page=jsonArray.length();
	            } 
	            S_Analysus_2_E_ analysisFragment = new S_Analysus_2_E_();
				Bundle bundle = new Bundle();
				bundle.putString("page", Integer.toString(1));
				bundle.putString("data", jsonObjects.get(0).toString());
				analysisFragment.setArguments(bundle);
				// Page 1 is committed without animations, unlike the paging buttons.
				FragmentManager fragmentManager = getSupportFragmentManager();  
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			    fragmentTransaction.replace(R.id.panel, analysisFragment);
			    fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit(); 
				set_np(1);
			} catch (Exception e) {
				// The dialog is already dismissed, so a parse failure leaves only the toast.
				System.out.println(e.toString());
				MyToast.showTheToast(this, "json解析错误：HttpSubmitShort");
			}
		}
	@Background
		void HttpSubmitShort(String lid,String json) {
			String path = PubFunction.app + "app.php?s=/Test/saveShort.html";
			HttpPost httpPost = new HttpPost(path);
			// 设置超时时间
			httpPost.getParams()
					.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					10000);
			// 创建加密出来的token
			Header apTokenheader = new Header() {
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
			httpPost.addHeader(apTokenheader);
			// 获取自定义的uid头，用户id
			Header uidheader = new Header() {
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
			httpPost.addHeader(uidheader);
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			param.add(new BasicNameValuePair("uid", uid));
			param.add(new BasicNameValuePair("lid", lid));
			param.add(new BasicNameValuePair("answer", json));
			UrlEncodedFormEntity entity;
			try {
				// The form sends uid, lid and the answer array as UTF-8 fields.
				entity = new UrlEncodedFormEntity(param, "utf-8");
				httpPost.setEntity(entity);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost); // 获取返回的数据
				// Only HTTP 200 is parsed. Status "1" with a data field pages the result, status
				// "1" without data only shows msg, and any other status shows msg as an error.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					JSONTokener jsonTokener = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
					System.out.println(jsonObject);
					String code = jsonObject.getString("status");
					String messageString = jsonObject.getString("msg");
					if (code.equals("1")) {
						if(jsonObject.has("data")){
							String data=jsonObject.getString("data");
							returnSubmitSuccess(messageString,data);
						}else{
							returnSuccess(messageString);
						}
					} else {
						returnError(messageString);
					}
				} else {
					returnError("服务器错误：HttpSubmitShort");
				}
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				System.out.println(e.toString());
				returnError("json解析错误：HttpSubmitShort");
			}
	}
}
