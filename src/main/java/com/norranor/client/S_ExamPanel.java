/*
 * Runs an exam screen in one of two modes chosen by the intent's "type". Mode "1" loads a timed
 * question list and shows it one page at a time in S_ExamPanel_1_E_ fragments; mode "2" loads an
 * untimed list shown in S_ExamPanel_2_E_ fragments. Each list comes from a background POST whose
 * reply goes to a UI-thread callback, which fills jsonObjects, sets max_page and opens the first
 * or resume page. Answers are kept in the "userInfo_answer" preferences as a JSON array of
 * page/id/anwser entries, created empty on first start and read to choose the resume page.
 * now_page, max_page and the fragment back stack must stay in step, because next, previous, set_np
 * and the back-stack listener all read them.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@EActivity(R.layout.s_exam_panel)
public class S_ExamPanel extends FragmentActivity {
	/**
	 * Set to this in init, so inner handlers and callbacks can use the activity as a Context or
	 * finish it.
	 */
	private Activity activity;
	
	@ViewById
	LinearLayout panel,page_return,previous,time_panel,submit,next,page_return_2; 
	@ViewById
	ImageView next_t,previous_t;
	@ViewById
	TextView time_view;
	@ViewById
    ListView list;
	private ProgressDialog progressDialog;
	/**
	 * sharedPreferences holds the logged-in "userid". sharedPreferences_answer holds answer arrays
	 * keyed uid + lid + catid in mode 1 and type + uid + lid in mode 2.
	 */
	private SharedPreferences sharedPreferences,sharedPreferences_answer;
	
	private String lid = "";
	private String catid = "";
	private String uid = "";
	private String type = "";
	/**
	 * Questions in page order, so page n is at index n - 1; only the two load callbacks append to
	 * it.
	 */
	private List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
	/**
	 * now_page is 1-based. max_page stays -1 until a question list has loaded.
	 */
	int now_page = 1;
	int max_page = -1;
	/**
	 * Static so code outside this activity can post to the current panel; each new panel replaces
	 * all three in handler().
	 */
	public static Handler type_2_next,type_2_previous,type_2_submit;
	/**
	 * max_time is the exam length in seconds and now_time the seconds left at the latest tick, so
	 * max_time - now_time is the elapsed time reported. Both stay 0 in mode 2.
	 */
	private long max_time = 0;
	private long now_time = 0;
	private CountDownTimer countDownTimer;
	
	/**
	 * Order matters: init reads the intent extras and user id that main's requests send, and main
	 * starts the load that fills the pages.
	 */
	@AfterViews
	void afterVies(){
		init();
		handler();
		main();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The countdown would otherwise keep ticking into the views of this finished panel.
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
	}
	
	/**
	 * Installs the mode 2 page handlers and the back-stack listener. Every page change, here and
	 * in next/previous, is pushed on the back stack, so the listener is what keeps now_page
	 * correct after Back.
	 */
	private void handler(){
		type_2_next = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Same bound as next(): with max_page 5, a message arriving on page 5 does
				// nothing.
				if(now_page < max_page){
					now_page++;
					// The page number travels as a string argument; the back-stack listener parses
					// it back into now_page.
					S_ExamPanel_2_E_ examFragment = new S_ExamPanel_2_E_();
					Bundle bundle = new Bundle();
					bundle.putString("page", Integer.toString(now_page));
					bundle.putString("data", jsonObjects.get(now_page -1).toString());
					bundle.putString("lid", lid);
					examFragment.setArguments(bundle);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.in_right, R.anim.out_left); 
					fragmentTransaction.replace(R.id.panel, examFragment);
					// Each step becomes its own back-stack entry, so Back retraces the pages one
					// at a time.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					set_np(now_page);
				}
			}
		};
		
		// Mirrors type_2_next with the opposite slide and stops at page 1.
		type_2_previous = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(now_page > 1){
					now_page--;
					S_ExamPanel_2_E_ examFragment = new S_ExamPanel_2_E_();
					Bundle bundle = new Bundle();
					bundle.putString("page", Integer.toString(now_page));
					bundle.putString("data", jsonObjects.get(now_page -1).toString());
					bundle.putString("lid", lid);
					examFragment.setArguments(bundle);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.in_left, R.anim.out_right); 
					fragmentTransaction.replace(R.id.panel, examFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					set_np(now_page);
				}
			}
		};
	
		// Ends mode 2 by opening the analysis screen for this lid and closing the panel; no
		// request is sent from here.
		type_2_submit = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent = new Intent(activity,S_AnalysisShort_.class);
				intent.putExtra("lid", lid);
				startActivity(intent);
				activity.finish();
			}
		};
		// Back pops the page history, so now_page and the icons follow the page it shows; popping
		// the first page leaves the panel instead of showing it empty.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener(){
			@Override
			public void onBackStackChanged() {
				// After a push or a pop, the fragment left in R.id.panel is the one now shown.
				Fragment shown = getSupportFragmentManager().findFragmentById(R.id.panel);
				if(shown == null){
					finish();
					return;
				}
				// Every fragment this class creates has a "page" argument, so this key is always
				// present for them.
				now_page = Integer.parseInt(shown.getArguments().getString("page"));
				set_np(now_page);
			}
		});
	}
	
	private void main(){
		// Whichever callback the request ends in dismisses it. Only types "1" and "2" start a
		// request.
		progressDialog.show();
		if(type.equals("1")){
			HttpStartExam(lid, catid);
		}else if(type.equals("2")){
			HttpShort(lid);
			// Mode 2 has no countdown, so the timer row is hidden.
			time_panel.setVisibility(View.GONE);
		}
	}
	
	private void init(){
		activity = this;
		type = getIntent().getStringExtra("type");
		// lid and catid are sent in the requests and, with uid, make up the answer-store key.
		lid = getIntent().getStringExtra("lid");
		catid = getIntent().getStringExtra("catid");
		new StatusBar(this);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
		progressDialog = new ProgressDialog(this);
		sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE); 
		sharedPreferences_answer = getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
		// Falls back to an empty string, which is then sent as-is in both headers and the form.
		uid = sharedPreferences.getString("userid", "");
	}
	
	@Click
	void page_return(){
		// A local handle on the same "userInfo_answer" store the field refers to.
		SharedPreferences sharedPreferences_answer = getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences_answer.edit();
		editor.putString(uid + lid + catid, "");
		editor.commit();
		finish();
	}
	
	@Click
	void page_return_2(){
		JSONArray sub_json = new JSONArray();
		String anwser_Str = sharedPreferences_answer.getString(uid + lid + catid, "");
		try {
			JSONTokener jsonTokener = new JSONTokener(anwser_Str);
			JSONArray anwser_json = (JSONArray) jsonTokener.nextValue();
			for (int j = 0; j < anwser_json.length(); j++) {
				// An entry without "anwser" or "id" is skipped on its own; the others are still
				// collected.
				try {
					JSONObject entry = anwser_json.getJSONObject(j);
					String anwser = entry.getString("anwser");
					String id = entry.getString("id");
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
		JSONObject jsonObject = new JSONObject();
		try {
			// Elapsed seconds: with max_time 1800 and 1750 seconds left at the last tick, this is
			// "50".
			jsonObject.put("ks_time", (max_time - now_time) + "");
			jsonObject.put("chose", sub_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpSubmitExam(lid, catid,jsonObject.toString(),(max_time - now_time) + "");
		// Shown after the request is queued. The result callbacks are posted to the UI thread, so
		// they can only dismiss the dialog after this click handler returns.
		progressDialog.show();
	}
	
	@Click
	void next(){
		if(type.equals("1")){
			// Does nothing on the last page. It also does nothing before the list loads, since
			// now_page 1 is not below max_page -1.
			if(now_page < max_page){
				now_page++;
				S_ExamPanel_1_E_ examFragment = new S_ExamPanel_1_E_();
				Bundle bundle = new Bundle();
				bundle.putString("page", Integer.toString(now_page));
				// now_page has already moved, so now_page - 1 is the index of the new page.
				bundle.putString("data", jsonObjects.get(now_page -1).toString());
				bundle.putString("lid", lid);
				// Mode 1 fragments also get catid; mode 2 fragments do not.
				bundle.putString("catid", catid);
				examFragment.setArguments(bundle);
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.in_right, R.anim.out_left); 
				fragmentTransaction.replace(R.id.panel, examFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				set_np(now_page);
			}
		}else{
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("type", "n");
			message.setData(bundle);
			S_ExamPanel_2_E.saveDataHandler.sendMessage(message);
		}
	}
	
	@Click
	void previous(){
		if(type.equals("1")){
			if(now_page > 1){
				now_page--;
				S_ExamPanel_1_E_ examFragment = new S_ExamPanel_1_E_();
				Bundle bundle = new Bundle();
				bundle.putString("page", Integer.toString(now_page));
				bundle.putString("data", jsonObjects.get(now_page -1).toString());
				bundle.putString("lid", lid);
				bundle.putString("catid", catid);
				examFragment.setArguments(bundle);
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.in_left, R.anim.out_right); 
				fragmentTransaction.replace(R.id.panel, examFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				set_np(now_page);
			}
		}else{
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("type", "p");
			message.setData(bundle);
			S_ExamPanel_2_E.saveDataHandler.sendMessage(message);
		}
	}
	
	@Click
	void submit(){
		if(type.equals("1")){
			Intent intent = new Intent(this,S_Achievement_.class);
			intent.putExtra("lid", lid);
			intent.putExtra("catid", catid);
			// Before the first tick now_time is 0, so the whole exam length is reported.
			intent.putExtra("time", (max_time - now_time) + "");
			startActivity(intent);
			finish();
		}else if(type.equals("2")){
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("type", "b");
			message.setData(bundle);
			S_ExamPanel_2_E.saveDataHandler.sendMessage(message);
		}
	}
	
	@UiThread
	void returnSuccess(String msg,String data){
		progressDialog.dismiss();
		try {
			JSONObject jsonObject = (JSONObject)new JSONTokener(data).nextValue();
			String time = jsonObject.getString("time");
			// Minutes to seconds: a time of "45" gives max_time 2700.
			max_time = Integer.parseInt(time) * 60;
			// Counts down the same span in milliseconds, ticking once per second.
			countDownTimer = new CountDownTimer(1000 * 60 * Integer.parseInt(time), 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Worked example: 3725 seconds left gives hours 1, minutes (3725 - 3600) / 60
					// = 2 and seconds 3725 - 120 - 3600 = 5, shown as "01:02:05".
					long secondsLeft = millisUntilFinished / 1000;
					String hours_str,minutes_str,seconds_str;
					long hours = (secondsLeft / 60) / 60;
					// Each part is padded to two digits; 100 or more hours print in full.
					if(hours < 10) hours_str = "0" + hours; else hours_str = "" + hours;
					long minutes = (secondsLeft - hours * 60 * 60) / 60; 
					if(minutes < 10) minutes_str = "0" + minutes; else minutes_str = "" + minutes;
					long seconds = (secondsLeft - minutes * 60) - hours * 60 * 60;
					if(seconds < 10) seconds_str = "0" + seconds; else seconds_str = "" + seconds;
					time_view.setText(hours_str + ":" + minutes_str + ":" + seconds_str);
					// Kept so page_return_2 and submit can report the elapsed time.
					now_time = secondsLeft;
				}
				@Override
				public void onFinish() {
					// When the countdown runs out, the only effect here is re-enabling the time
					// view; nothing is submitted.
					time_view.setEnabled(true);
				}
			}.start();
			// Empty when no entries are stored for this user, lid and catid, which includes after
			// page_return cleared them.
			String answer = sharedPreferences_answer.getString(uid + lid + catid, "");
			JSONArray jsonArray = new JSONArray();
			if(answer.equals("")){
				// First start: create an empty answer entry for every question
				JSONArray testList_JsonArray = jsonObject.getJSONArray("testList");
				for (int i = 0; i < testList_JsonArray.length(); i++) {
					JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
					jsonObjects.add(testList_JsonObject);
					JSONObject entry = new JSONObject();
					// Each entry stores its 1-based page as a string; the resume scan parses it
					// back.
					entry.put("page", "" + (i + 1));
					entry.put("id", testList_JsonObject.getString("id"));
					entry.put("anwser", "");
					jsonArray.put(entry);
					// Only the first question gets a fragment now; next and previous build later
					// pages when they are needed.
					if(i == 0){
						S_ExamPanel_1_E_ examFragment = new S_ExamPanel_1_E_();
						Bundle bundle = new Bundle();
						bundle.putString("page", Integer.toString(1));
						bundle.putString("data", jsonObjects.get(0).toString());
						bundle.putString("lid", lid);
						bundle.putString("catid", catid);
						examFragment.setArguments(bundle);
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction(); 
						fragmentTransaction.replace(R.id.panel, examFragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
					// Assigned inside the loop, so an empty testList leaves max_page at -1, opens
					// no page and stores "[]".
					max_page = testList_JsonArray.length();
				}
				SharedPreferences.Editor editor = sharedPreferences_answer.edit();
				editor.putString(uid + lid + catid, jsonArray.toString());
				editor.commit();
				// now_page is not set here; it is 1 only because a new panel starts there.
				set_np(1);
			}else{
				// Questions always come from the server reply; the saved array only chooses the
				// starting page.
				JSONArray testList_JsonArray = jsonObject.getJSONArray("testList");
				for (int i = 0; i < testList_JsonArray.length(); i++) {
					JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
					jsonObjects.add(testList_JsonObject);
				}
				max_page = testList_JsonArray.length();
				// Stays null if the saved text fails to parse; the length call below then throws
				// into the outer catch.
				JSONArray anwser_json = null;
				String anwser_Str = sharedPreferences_answer.getString(uid + lid + catid, "");
				try {
					JSONTokener jsonTokener = new JSONTokener(anwser_Str);
					anwser_json = (JSONArray) jsonTokener.nextValue();
				} catch (Exception e) {
					System.out.println(e.toString());
				}
				// Resume at the first unanswered page, or the last page if all are answered
				int resumePage = anwser_json.length();
				// Entries are scanned in stored order and the first empty anwser wins. For
				// example, answers A, "", B resume at page 2.
				for (int j = 0; j < anwser_json.length(); j++) {
					try {
						JSONObject entry = anwser_json.getJSONObject(j);
						String anwser = entry.getString("anwser");
						if(anwser.equals("")){
							// Uses the entry's own page field rather than its position in the
							// array.
							resumePage = Integer.parseInt(entry.getString("page"));
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Saved entries past the server's current testList resume on its last page.
				resumePage = Math.min(resumePage, max_page);
				S_ExamPanel_1_E_ examFragment = new S_ExamPanel_1_E_();
				Bundle bundle = new Bundle();
				bundle.putString("page", Integer.toString(resumePage));
				// resumePage is 1-based, so the question index is resumePage - 1. When every entry is
				// answered, resumePage is the entry count and the last page opens.
				bundle.putString("data", jsonObjects.get(resumePage -1).toString());
				bundle.putString("lid", lid);
				bundle.putString("catid", catid);
				examFragment.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction(); 
				fragmentTransaction.replace(R.id.panel, examFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				// Lets next and previous step on from the resumed page.
				now_page = resumePage;
				set_np(now_page);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			MyToast.showTheToast(activity, "json解析错误：HttpExam");
		}
	}
	
	/**
	 * Sets the next/previous arrow images for a page. The branches are tried in order, so with
	 * max_page 1, page 1 matches page <= 1 and next_t keeps s_exam_n_0. With max_page 5: page 1
	 * gives n_0/p_1, page 3 gives n_0/p_0, and page 5 gives n_1/p_0.
	 */
	private void set_np(int page){
		if(page > 1 && page < max_page){
			next_t.setImageResource(R.drawable.s_exam_n_0);
			previous_t.setImageResource(R.drawable.s_exam_p_0);
		}else if(page <= 1){
			next_t.setImageResource(R.drawable.s_exam_n_0);
			previous_t.setImageResource(R.drawable.s_exam_p_1);
		}else if(page >= max_page){
			next_t.setImageResource(R.drawable.s_exam_n_1);
			previous_t.setImageResource(R.drawable.s_exam_p_0);
		}
	}
	
	@UiThread
	void returnSuccess(String msg){
		progressDialog.dismiss();
		MyToast.showTheToast(this, msg);
	}
	
	@UiThread
	void returnError(String msg){
		progressDialog.dismiss();
		MyToast.showTheToast(this, msg);
	}
	
	@Background
	void HttpStartExam(String lid,String catid){
		String path = PubFunction.app + "app.php?s=/Test/startTest.html";
		HttpPost httpPost = new HttpPost(path);
		httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		// An anonymous Header with no elements; its value is computed from uid each time getValue
		// is called.
		Header header_token = new Header() {
			@Override
			public String getName() {
				return "aptk";
			}
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[]{};
			}
			@Override
			public String getValue() {
				return new Md5().getUidToken(uid);
			}
		};
		httpPost.addHeader(header_token);
		Header header_uid = new Header() {
			@Override
			public String getName() {
				return "apud";
			}
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[]{};
			}
			@Override
			public String getValue() {
				return uid;
			}
		};
		httpPost.addHeader(header_uid);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("uid",uid));
		list.add(new BasicNameValuePair("lid",lid));
		list.add(new BasicNameValuePair("catid",catid));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(list,HTTP.UTF_8);
			httpPost.setEntity(entity);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String result = EntityUtils.toString(httpResponse.getEntity());
				// The reply must be a JSON object with "status" and "msg"; anything else throws
				// into the catch.
				JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
				System.out.println(jsonObject);
				String code = jsonObject.getString("status");
				String messageString = jsonObject.getString("msg");
				if(code.equals("1")){
					if(jsonObject.has("data")){
						// data is passed on as text and parsed again on the UI thread.
						String data = jsonObject.getString("data");
						returnSuccess(messageString, data);
					}else{
						returnSuccess(messageString);
					}
				}else{
					returnError(messageString);
				}
			}else{
				returnError("服务器错误：HttpExam");
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			System.out.println(e.toString());
			returnError("json解析错误：HttpExam");
		}
	}
	
	@UiThread
	void returnShortSuccess(String msg,String data){
		progressDialog.dismiss();
		try {
			JSONArray testList_JsonArray = (JSONArray)new JSONTokener(data).nextValue();
			String answer = sharedPreferences_answer.getString(type + uid + lid, "");
			JSONArray jsonArray = new JSONArray();
			if(answer.equals("")){
				// First start: create an empty answer entry for every question
				for (int i = 0; i < testList_JsonArray.length(); i++) {
					JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
					jsonObjects.add(testList_JsonObject);
					JSONObject entry = new JSONObject();
					entry.put("page", "" + (i + 1));
					entry.put("id", testList_JsonObject.getString("id"));
					entry.put("anwser", "");
					jsonArray.put(entry);
					max_page = testList_JsonArray.length();
				}
				S_ExamPanel_2_E_ examFragment = new S_ExamPanel_2_E_();
				Bundle bundle = new Bundle();
				bundle.putString("page", Integer.toString(1));
				bundle.putString("data", jsonObjects.get(0).toString());
				bundle.putString("lid", lid);
				examFragment.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction(); 
				fragmentTransaction.replace(R.id.panel, examFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				SharedPreferences.Editor editor = sharedPreferences_answer.edit();
				editor.putString(type + uid + lid, jsonArray.toString());
				editor.commit();
				set_np(1);
			}else{
				// As in mode 1, the questions come from the server and only the starting page
				// comes from the saved array.
				for (int i = 0; i < testList_JsonArray.length(); i++) {
					JSONObject testList_JsonObject = testList_JsonArray.getJSONObject(i);
					jsonObjects.add(testList_JsonObject);
				}
				max_page = testList_JsonArray.length();
				JSONArray anwser_json = null;
				String anwser_Str = sharedPreferences_answer.getString(type + uid + lid, "");
				try {
					JSONTokener jsonTokener = new JSONTokener(anwser_Str);
					anwser_json = (JSONArray) jsonTokener.nextValue();
				} catch (Exception e) {
					System.out.println(e.toString());
				}
				// Resume at the first unanswered page, or the last page if all are answered
				int resumePage = anwser_json.length();
				for (int j = 0; j < anwser_json.length(); j++) {
					try {
						JSONObject entry = anwser_json.getJSONObject(j);
						String anwser = entry.getString("anwser");
						if(anwser.equals("")){
							resumePage = Integer.parseInt(entry.getString("page"));
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Same clamp as mode 1: saved entries beyond the current list resume on its last
				// page.
				resumePage = Math.min(resumePage, max_page);
				S_ExamPanel_2_E_ examFragment = new S_ExamPanel_2_E_();
				Bundle bundle = new Bundle();
				bundle.putString("page", Integer.toString(resumePage));
				bundle.putString("data", jsonObjects.get(resumePage -1).toString());
				bundle.putString("lid", lid);
				examFragment.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction(); 
				fragmentTransaction.replace(R.id.panel, examFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
				now_page = resumePage;
				set_np(now_page);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			MyToast.showTheToast(activity, "json解析错误：HttpShort");
		}
	}
	
	@Background
	void HttpShort(String lid){
		String path = PubFunction.app + "app.php?s=/Test/short.html";
		HttpPost httpPost = new HttpPost(path);
		httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		Header header_token = new Header() {
			@Override
			public String getName() {
				return "aptk";
			}
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[]{};
			}
			@Override
			public String getValue() {
				return new Md5().getUidToken(uid);
			}
		};
		httpPost.addHeader(header_token);
		Header header_uid = new Header() {
			@Override
			public String getName() {
				return "apud";
			}
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[]{};
			}
			@Override
			public String getValue() {
				return uid;
			}
		};
		httpPost.addHeader(header_uid);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("uid",uid));
		list.add(new BasicNameValuePair("lid",lid));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(list,HTTP.UTF_8);
			httpPost.setEntity(entity);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
				System.out.println(jsonObject);
				String code = jsonObject.getString("status");
				String messageString = jsonObject.getString("msg");
				if(code.equals("1")){
					if(jsonObject.has("data")){
						String data = jsonObject.getString("data");
						returnShortSuccess(messageString, data);
					}else{
						returnSuccess(messageString);
					}
				}else{
					returnError(messageString);
				}
			}else{
				returnError("服务器错误：HttpShort");
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			System.out.println(e.toString());
			returnError("json解析错误：HttpShort");
		}
	}
	
	@UiThread
	void returnS_Success(String msg){
		progressDialog.dismiss();
		MyToast.showTheToast(this, msg);
		finish();
	}
	
	@UiThread
	void returnS_Error(String msg){
		progressDialog.dismiss();
		MyToast.showTheToast(this, msg);
	}
	
	@Background
	void HttpSubmitExam(String lid,String catid,String json,String ks_time){
		String path = PubFunction.app + "app.php?s=/Test/interimSave.html";
		HttpPost httpPost = new HttpPost(path);
		httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		Header header_token = new Header() {
			@Override
			public String getName() {
				return "aptk";
			}
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[]{};
			}
			@Override
			public String getValue() {
				return new Md5().getUidToken(uid);
			}
		};
		httpPost.addHeader(header_token);
		Header header_uid = new Header() {
			@Override
			public String getName() {
				return "apud";
			}
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[]{};
			}
			@Override
			public String getValue() {
				return uid;
			}
		};
		httpPost.addHeader(header_uid);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("uid",uid));
		list.add(new BasicNameValuePair("lid",lid));
		list.add(new BasicNameValuePair("catid",catid));
		list.add(new BasicNameValuePair("data",json));
		list.add(new BasicNameValuePair("ks_time",ks_time));
		try {
			HttpEntity entity = new UrlEncodedFormEntity(list,HTTP.UTF_8);
			httpPost.setEntity(entity);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
				System.out.println(jsonObject);
				String code = jsonObject.getString("status");
				String messageString = jsonObject.getString("msg");
				if(code.equals("1")){
					returnS_Success(messageString);
				}else{
					returnError(messageString);
				}
			}else{
				// The error labels repeat those of HttpExam, so save and load failures show the
				// same text.
				returnError("服务器错误：HttpExam");
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			System.out.println(e.toString());
			returnError("json解析错误：HttpExam");
		}
	}
	
}
