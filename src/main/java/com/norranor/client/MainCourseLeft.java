/*
 * Builds a course outline list inside a fragment. After the views are bound, it reads the course
 * id and the small-lesson flag from the arguments and the user id from the userInfo preferences,
 * then posts them to a play endpoint on a background thread. The JSON reply is parsed on the UI
 * thread into category header rows and clickable video or exam rows appended to panel, while
 * catList, itemList and views are filled in parallel. Rows talk to MainCourse through its static
 * handlers, and nowWatch tracks which row is highlighted as playing. The static
 * setNextMoviesHandler moves playback and the highlight to the row after the current one.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranor.client.pub.Md5;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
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
 * The annotation makes AndroidAnnotations generate a subclass that inflates main_course_left,
 * binds panel and calls afterViews once the view exists.
 */
@EFragment(R.layout.main_course_left)
public class MainCourseLeft extends Fragment {
	
	
	
	/**
	 * Dismissed by both returnSuccess variants and by returnError, so every reply path closes it.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences;
	/**
	 * Receives every inflated header and video row in order; returnSuccess only ever appends to
	 * it.
	 */
	@ViewById
	LinearLayout panel;
	/**
	 * User id from the userInfo preferences, empty when none is stored; it is sent as the apud
	 * header and the uid form field, and is the input for the aptk token.
	 */
	private String uid = "";
	/**
	 * Course id from the fragment arguments, posted as the lid form field.
	 */
	private String id = "";
	
	/**
	 * One map per catinfo entry with id, catname, is_test and, when present, is_cate.
	 */
	private List<Map<String, String>> catList= new ArrayList<Map<String,String>>();
	
	/**
	 * One map per video row, kept in the same order as views, so index i in both lists describes
	 * the same row; its p_id entry holds that row's running number as a string.
	 */
	private List<Map<String, String>> itemList= new ArrayList<Map<String,String>>();
	
	/**
	 * Inflated video rows only; category header rows are never added here.
	 */
	private List<View> views = new ArrayList<View>();
	
	public static Handler setNextMoviesHandler;//设置下一个视频可以播放handler
	public static Handler setUiHandler;//设置ui变化handler
	
	/**
	 * p_id of the row highlighted as playing; set from a now_watch flag of 1 while parsing, and
	 * moved on by whichever setUiHandler is current.
	 */
	private int nowWatch = 0;
	/**
	 * Running number given to each video row, stored both as the row's text tag and in itemList;
	 * it is not reset in returnSuccess, so it keeps counting if the list is parsed again.
	 */
	private int p_id = 0;
	/**
	 * Taken from the reply's lid field when present and handed to the exam screen.
	 */
	private String lid = "";
	
	/**
	 * The small argument; null or empty selects the regular play endpoint, any other value the
	 * small-lesson endpoint.
	 */
	private String isSmallLesson = "";
	

	/**
	 * init must run first because the request reads id, uid and isSmallLesson. HttpMainCourse runs
	 * on a background thread, so handler() is still called here on the UI thread and its Handler
	 * binds to the main looper.
	 */
	@AfterViews
	void afterViews() {
		init();
		main();
		handler();
		
	}
	
	
	/**
	 * When a message arrives, the handler finds the row whose tag equals nowWatch, colors the
	 * following row orange and asks MainCourse to play it; graying out the old row waits for
	 * setUiHandler. Example: rows 0 to 3 with nowWatch 1 match row 1, then take row 2, read
	 * itemList[2] and send its catid and id.
	 */
	private void handler(){
		setNextMoviesHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(views!=null){
					for (int n = 0; n < views.size(); n++) {
						View v = views.get(n);
						TextView textView = (TextView)v.findViewById(R.id.text_1);
						// Tags are either an Integer p_id or the string -1 for nameless rows, so
						// toString followed by parseInt yields a number in both cases.
						int rowPid = Integer.parseInt(textView.getTag().toString());
						if(nowWatch==rowPid){
							// The p_id is compared with the last index of views, which works
							// because p_ids count positions from 0. On the last row nothing is
							// sent.
							if(nowWatch!=views.size()-1){
								final View nextView = views.get(n+1);
								final TextView nextTextView = (TextView)nextView.findViewById(R.id.text_1);
								nextTextView.setTextColor(0xffee7708);
								final String nextPid = nextTextView.getTag().toString();
								// When the next row carries the same number as nowWatch, only a
								// toast saying the video is already playing is shown.
								if(nowWatch != Integer.parseInt(nextPid)){
									// Replaces the static setUiHandler. When a message reaches it,
									// the row whose p_id equals nowWatch turns light gray and
									// nowWatch moves to the next row, so both rows stay orange
									// until then.
									setUiHandler = new Handler(){

										@Override
										public void handleMessage(
														Message msg) {
											super.handleMessage(msg);
											TextView textView = (TextView)nextView.findViewById(R.id.text_1);
											textView.setTextColor(0xffee7708);
											String nextPid = textView.getTag().toString();
											for (int i = 0; i < itemList.size(); i++) {
												String p_id = itemList.get(i).get("p_id");
												if(p_id.equals(""+nowWatch)){
													View nowWatchView = views.get(i);
													TextView nowWatchTextView = (TextView)nowWatchView.findViewById(R.id.text_1);
													nowWatchTextView.setTextColor(Color.LTGRAY);
													nowWatch = Integer.parseInt(nextPid);
													break;
												}
											}
											// Repeated after the loop so nowWatch still advances
											// when no itemList entry matched.
											nowWatch  = Integer.parseInt(nextPid);
										}
										
									};
									
									
									// nextPid is used directly as an itemList index, which holds
									// while each p_id equals its row's position.
									String catid = itemList.get(Integer.parseInt(nextPid)).get("catid");
									String id = itemList.get(Integer.parseInt(nextPid)).get("id");
									// A row whose id defaulted to empty is highlighted, but no
									// play request is sent.
									if(!id.equals("")){
										Message message = new Message();
										Bundle data = new Bundle();
										data.putString("catid", catid);
										data.putString("id", id);
										message.setData(data);
										MainCourse.changeMovieHandler.sendMessage(message);
									}
								}else{
									MyToast.showTheToast(MainCourseLeft.this.getActivity(), "正在播放该视频！");
								}
							}
							
							break;
						}
					}
				}
			}
			
		};
	}
	
	private void main() {
		
		// The course id goes in as the parameter that the request posts under the name lid.
		HttpMainCourse(id);
	}
	/***
	 * 初始化
	 */
	private void init() {
		// getArguments must be non-null here. If small is absent, isSmallLesson stays null.
		id = getArguments().getString("id");
		progressDialog = new ProgressDialog(getActivity());
		sharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		uid = sharedPreferences.getString("userid","");
		isSmallLesson = getArguments().getString("small");
	}
	
	
	/**
	 * Parses the reply's data field and builds the list. Clearing the three lists keeps them
	 * parallel with the rows added below, while panel, p_id and nowWatch carry over from any
	 * earlier call. A JSON error, including a missing catinfo or maxVideo, stops parsing at that
	 * point with a toast and leaves the rows already added in place.
	 */
	@UiThread
	void returnSuccess(String message,String data) {
		progressDialog.dismiss();
		
		try {
			catList.clear();
			itemList.clear();
			views.clear();
			// data must be JSON object text. Any other value type makes the cast throw, which the
			// catch at the end reports.
			JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
			if(json.has("lid")){
				lid = json.getString("lid");
			}
			JSONArray catinfoArray = json.getJSONArray("catinfo");
			for (int i = 0; i < catinfoArray.length(); i++) {
				JSONObject catinfo = catinfoArray.getJSONObject(i);
				
				LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
				// The category header row goes into panel only, not into views, so views and
				// itemList stay aligned with video rows.
				View main_course_left_item_1 =  layoutInflater.inflate(R.layout.main_course_left_item_1, null);
				TextView textView = (TextView) main_course_left_item_1.findViewById(R.id.text_1);
				textView.setText(catinfo.getString("catname"));
				Map<String, String> catmap = new ArrayMap<String, String>();
				catmap.put("id", catinfo.getString("id"));
				catmap.put("catname", catinfo.getString("catname"));
				// getString throws when is_test is missing, which aborts the rest of the parse.
				catmap.put("is_test", catinfo.getString("is_test"));
				if(catinfo.has("is_cate")){
					catmap.put("is_cate", catinfo.getString("is_cate"));
				}
				catList.add(catmap);
				panel.addView(main_course_left_item_1);
				
				
				// Entries under video and under videoList go through identical steps and share one
				// p_id sequence. A category that has both lists its video entries first.
				if(catinfo.has("video")){
					JSONArray videoArray = catinfo.getJSONArray("video");
					for (int j = 0; j < videoArray.length(); j++) {
						final JSONObject videoObj = videoArray.getJSONObject(j);
						final View main_course_left_item_2 =  layoutInflater.inflate(R.layout.main_course_left_item_2, null);
						final TextView videoTextView = (TextView) main_course_left_item_2.findViewById(R.id.text_1);
						ImageView imageView = (ImageView)main_course_left_item_2.findViewById(R.id.image_1);
						if(videoObj.has("name")){
							videoTextView.setText(videoObj.getString("name"));
							// Named rows are tagged with the Integer p_id and nameless rows with
							// the string -1; the is_video branch below may overwrite either tag.
							videoTextView.setTag(p_id);
						}else{
							videoTextView.setTag("-1");
						}
						Map<String, String> videoMap = new ArrayMap<String, String>();
						videoMap.put("p_id", p_id+"");
						if(videoObj.has("name")){
							videoMap.put("name", videoObj.getString("name"));
						}else{
							videoMap.put("name", "");
						}
						if(videoObj.has("id")){
							videoMap.put("id", videoObj.getString("id"));
						}else{
							videoMap.put("id", "");
						}
						if(videoObj.has("catid")){
							videoMap.put("catid", videoObj.getString("catid"));
						}else{
							videoMap.put("catid", "");
						}
						if(videoObj.has("is_open")){
							videoMap.put("is_open", videoObj.getString("is_open"));
							// Only an is_open value of 1 makes the row playable. Any other value
							// gives a toast saying the video may not be played yet, and without
							// is_open no listener is set here.
							if(videoObj.getString("is_open").equals("1")){
								
								// A click colors the row orange, prepares setUiHandler to gray out
								// the previous nowWatch row and take over the highlight, then asks
								// MainCourse to switch to this video's catid and id. If catid or
								// id is missing, the JSONException is only printed, after the row
								// has already turned orange.
								main_course_left_item_2.setOnClickListener(new View.OnClickListener() {
																		
									@Override
									public void onClick(View v) {
										try {
											TextView textView = (TextView)main_course_left_item_2.findViewById(R.id.text_1);
											textView.setTextColor(0xffee7708);
											String c_p_id = textView.getTag().toString();
											
											setUiHandler = new Handler(){

												@Override
												public void handleMessage(
														Message msg) {
													super.handleMessage(msg);
													TextView textView = (TextView)main_course_left_item_2.findViewById(R.id.text_1);
													textView.setTextColor(0xffee7708);
													String c_p_id = textView.getTag().toString();
													for (int i = 0; i < itemList.size(); i++) {
														String p_id = itemList.get(i).get("p_id");
														if(p_id.equals(""+nowWatch)){
															View nowWatchView = views.get(i);
															TextView nowWatchTextView = (TextView)nowWatchView.findViewById(R.id.text_1);
															nowWatchTextView.setTextColor(Color.LTGRAY);
															nowWatch = Integer.parseInt(c_p_id);
															break;
														}
													}
													nowWatch  = Integer.parseInt(c_p_id);
												}
												
											};
											
											
											Message message = new Message();
											
											Bundle data = new Bundle();
											
											data.putString("catid", videoObj.getString("catid"));
											data.putString("id", videoObj.getString("id"));
											
											message.setData(data);
											MainCourse.changeMovieHandler.sendMessage(message);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
								});
							}else{
								main_course_left_item_2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MyToast.showTheToast(MainCourseLeft.this.getActivity(), "该视频暂时不允许播放！");
									}
								});
							}
						}else{
							videoMap.put("is_open", "");
						}
						if(videoObj.has("is_watch")){
							videoMap.put("is_watch", videoObj.getString("is_watch"));
							// An is_watch value of 1 shows the row in light gray as already
							// watched; a later now_watch of 1 overrides this with orange.
							if(videoObj.getString("is_watch").equals("1")){
								videoTextView.setTextColor(Color.LTGRAY);
							}
						}else{
							videoMap.put("is_watch", "");
						}
						if(videoObj.has("is_video")){
							videoMap.put("is_video", videoObj.getString("is_video"));
							// An is_video value of 0 turns the row into an exam entry: the text
							// becomes cate and the icon a pen. Its listener replaces any listener
							// set by the is_open branch, because a view holds only one click
							// listener. A missing cate throws and aborts the parse.
							if(videoObj.getString("is_video").equals("0")){
								videoTextView.setText(videoObj.getString("cate"));
								videoTextView.setTag(p_id);
								imageView.setImageResource(R.drawable.pen);
								final JSONObject catObj = catinfo;
								main_course_left_item_2.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										try {
											// is_cate comes from the enclosing category. A value
											// of 0 refuses with a toast; a category without
											// is_cate throws, and the click does nothing.
											if(catObj.getString("is_cate").equals("0")){
												MyToast.showTheToast(MainCourseLeft.this.getActivity(), "您的账号目前不能参与考试！");
											}else{
												Message message = new Message();
												// MainCourse is notified through onPoseHandler
												// before the exam screen opens.
												// startActivityForResult is called on the hosting
												// activity, so request code 12 returns there rather
												// than to this fragment.
												MainCourse.onPoseHandler.sendMessage(message);
												Intent intent = new Intent(MainCourseLeft.this.getActivity(), S_ExamPanel_1_.class);
												intent.putExtra("lid", lid);
												intent.putExtra("catid", videoObj.getString("catid"));
												intent.putExtra("type", "1");
												MainCourseLeft.this.getActivity().startActivityForResult(intent, 12);
											}		
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						}else{
							videoMap.put("is_video", "");
						}
						if(videoObj.has("cate")){
							videoMap.put("cate", videoObj.getString("cate"));
						}else{
							videoMap.put("cate", "");
						}
						// A now_watch of 1 sets nowWatch to this row's p_id, and if several rows
						// carry it the last one wins. When now_watch is present, its value is not
						// stored in videoMap.
						if(videoObj.has("now_watch")){
							if(videoObj.getString("now_watch").equals("1")){
								videoTextView.setTextColor(0xffee7708);
								nowWatch = p_id;
							}
						}else{
							videoMap.put("now_watch", "");
						}
								
						// Adding to itemList and views at the same step keeps index i pointing at
						// the same row in both lists.
						itemList.add(videoMap);
						
						views.add(main_course_left_item_2);
						
						panel.addView(main_course_left_item_2);
						
						// Incremented for every entry, named or not, so p_ids stay consecutive
						// across categories and across both arrays.
						p_id++;
					}
				}
				
				
				// Same handling as the video array above, with numbering continuing from the
				// current p_id.
				if(catinfo.has("videoList")){
					JSONArray videoArray = catinfo.getJSONArray("videoList");
					for (int j = 0; j < videoArray.length(); j++) {
						final JSONObject videoObj = videoArray.getJSONObject(j);
						final View main_course_left_item_2 =  layoutInflater.inflate(R.layout.main_course_left_item_2, null);
						final TextView videoTextView = (TextView) main_course_left_item_2.findViewById(R.id.text_1);
						ImageView imageView = (ImageView)main_course_left_item_2.findViewById(R.id.image_1);
						if(videoObj.has("name")){
							videoTextView.setText(videoObj.getString("name"));
							videoTextView.setTag(p_id);
						}else{
							videoTextView.setTag("-1");
						}
						Map<String, String> videoMap = new ArrayMap<String, String>();
						videoMap.put("p_id", p_id+"");
						if(videoObj.has("name")){
							videoMap.put("name", videoObj.getString("name"));
						}else{
							videoMap.put("name", "");
						}
						if(videoObj.has("id")){
							videoMap.put("id", videoObj.getString("id"));
						}else{
							videoMap.put("id", "");
						}
						if(videoObj.has("catid")){
							videoMap.put("catid", videoObj.getString("catid"));
						}else{
							videoMap.put("catid", "");
						}
						if(videoObj.has("is_open")){
							videoMap.put("is_open", videoObj.getString("is_open"));
							if(videoObj.getString("is_open").equals("1")){
								
								main_course_left_item_2.setOnClickListener(new View.OnClickListener() {
																		
									@Override
									public void onClick(View v) {
										try {
											TextView textView = (TextView)main_course_left_item_2.findViewById(R.id.text_1);
											textView.setTextColor(0xffee7708);
											String c_p_id = textView.getTag().toString();
											
											setUiHandler = new Handler(){

												@Override
												public void handleMessage(
														Message msg) {
													super.handleMessage(msg);
													TextView textView = (TextView)main_course_left_item_2.findViewById(R.id.text_1);
													textView.setTextColor(0xffee7708);
													String c_p_id = textView.getTag().toString();
													for (int i = 0; i < itemList.size(); i++) {
														String p_id = itemList.get(i).get("p_id");
														if(p_id.equals(""+nowWatch)){
															View nowWatchView = views.get(i);
															TextView nowWatchTextView = (TextView)nowWatchView.findViewById(R.id.text_1);
															nowWatchTextView.setTextColor(Color.LTGRAY);
															nowWatch = Integer.parseInt(c_p_id);
															break;
														}
													}
													nowWatch  = Integer.parseInt(c_p_id);
												}
												
											};
											
											
											Message message = new Message();
											
											Bundle data = new Bundle();
											
											data.putString("catid", videoObj.getString("catid"));
											data.putString("id", videoObj.getString("id"));
											
											message.setData(data);
											MainCourse.changeMovieHandler.sendMessage(message);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
									}
								});
							}else{
								main_course_left_item_2.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MyToast.showTheToast(MainCourseLeft.this.getActivity(), "该视频暂时不允许播放！");
									}
								});
							}
						}else{
							videoMap.put("is_open", "");
						}
						if(videoObj.has("is_watch")){
							videoMap.put("is_watch", videoObj.getString("is_watch"));
							if(videoObj.getString("is_watch").equals("1")){
								videoTextView.setTextColor(Color.LTGRAY);
							}
						}else{
							videoMap.put("is_watch", "");
						}
						if(videoObj.has("is_video")){
							videoMap.put("is_video", videoObj.getString("is_video"));
							if(videoObj.getString("is_video").equals("0")){
								videoTextView.setText(videoObj.getString("cate"));
								videoTextView.setTag(p_id);
								imageView.setImageResource(R.drawable.pen);
								final JSONObject catObj = catinfo;
								main_course_left_item_2.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										
										try {
											if(catObj.getString("is_cate").equals("0")){
												MyToast.showTheToast(MainCourseLeft.this.getActivity(), "您的账号目前不能参与考试！");
											}else{
												Message message = new Message();
												MainCourse.onPoseHandler.sendMessage(message);
												Intent intent = new Intent(MainCourseLeft.this.getActivity(), S_ExamPanel_1_.class);
												intent.putExtra("lid", lid);
												intent.putExtra("catid", videoObj.getString("catid"));
												intent.putExtra("type", "1");
												MainCourseLeft.this.getActivity().startActivityForResult(intent, 12);
											}		
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						}else{
							videoMap.put("is_video", "");
						}
						if(videoObj.has("cate")){
							videoMap.put("cate", videoObj.getString("cate"));
						}else{
							videoMap.put("cate", "");
						}
						if(videoObj.has("now_watch")){
							if(videoObj.getString("now_watch").equals("1")){
								videoTextView.setTextColor(0xffee7708);
								nowWatch = p_id;
							}
						}else{
							videoMap.put("now_watch", "");
						}
								
						itemList.add(videoMap);
						
						views.add(main_course_left_item_2);
						
						panel.addView(main_course_left_item_2);
						
						p_id++;
					}
				}
			}
			
			
			// maxVideo must exist and have an id, or getString throws before the message below is
			// sent. Its ay_vid goes to MainCourse under the key mvid.
			JSONObject maxVideo = json.getJSONObject("maxVideo");
			maxVideo.getString("id");
			if(maxVideo.has("catid")){
				maxVideo.getString("catid");
			}
			String ay_vid = maxVideo.getString("ay_vid");
			Message message_1 = new Message();
			Bundle data_1 = new Bundle();
			data_1.putString("mvid", ay_vid);
			message_1.setData(data_1);
			MainCourse.changeMovieHandlerRE.sendMessage(message_1);
		} catch (Exception e) {
			// Parse errors are printed to standard output and shown as a toast; rows added before
			// the error remain in panel.
			System.out.println(e.toString());
			MyToast.showTheToast(getActivity(), "json解析错误：HttpLogin");
		}
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@UiThread
	void returnSuccess(String msg) {
		progressDialog.dismiss();
		MyToast.showTheToast(getActivity(), msg);
	}
	
	@UiThread
	void returnError(String msg) {
		progressDialog.dismiss();
		MyToast.showTheToast(getActivity(), msg);
	}
	
	
	@Background
	void HttpMainCourse(String lid) {
		String url = "";
		// A null or empty small argument selects the regular play page; any other value, for
		// example 1, selects the small-lesson page.
		if(isSmallLesson==null){
			url = PubFunction.app+"app.php?s=/play/index.html";
		}else{
			if(isSmallLesson.equals("")){
				url = PubFunction.app+"app.php?s=/play/index.html";
			}else{
				url = PubFunction.app+"app.php?s=/play/small.html";
			}
		}
		HttpPost httpPost = new HttpPost(url);
		httpPost.getParams().
				  setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);//设置连接超时
		httpPost.getParams().
				  setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);//设置请求超时
		// The aptk value is computed from uid by Md5.getUidToken each time the header value is
		// read. getElements returns an empty array.
		Header aptkHeader = new Header() {
			
			@Override
			public String getValue() {
				Md5 md5 = new Md5();
				return md5.getUidToken(uid);
			}
			
			@Override
			public String getName() {
				return "aptk";
			}
			
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}
		};
		httpPost.addHeader(aptkHeader);
		// apud carries the plain uid.
		Header apudHeader = new Header() {
			
			@Override
			public String getValue() {
				
				return uid;
			}
			
			@Override
			public String getName() {
				return "apud";
			}
			
			@Override
			public HeaderElement[] getElements() throws ParseException {
				return new HeaderElement[0];
			}
		};
		httpPost.addHeader(apudHeader);
		List<NameValuePair> params=new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("lid", lid));
        try {
			// The uid and lid fields are URL-encoded as UTF-8.
			HttpEntity httpEntity = new UrlEncodedFormEntity(params,"utf-8");
			httpPost.setEntity(httpEntity);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse httpResponse = client.execute(httpPost);
			// Only status 200 is parsed. The body must contain status and msg, otherwise getString
			// throws and the catch reports it.
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				//返回响应内容
				String response = EntityUtils.toString(httpResponse.getEntity());
				//解析json
				JSONObject json = (JSONObject) new JSONTokener(response).nextValue();
				System.out.println(json);
				String code = json.getString("status");
				String msg = json.getString("msg");
				// A status of 1 means success. data is passed on as its string form, and
				// returnSuccess parses it again on the UI thread.
				if (code.equals("1")) {
					if(json.has("data")){
						String data = json.getString("data");
						returnSuccess(msg, data);
					}else{
						returnSuccess(msg);
					}
				} else {
					returnError(msg);
				}
			}else{
				returnError("服务器错误：HttpLogin");
			}
			// Reached only when execute and parsing finish without throwing.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Network failures, timeouts and malformed JSON all end here with the same error
			// toast.
			System.out.println(e.toString());
			returnError("json解析错误：HttpLogin");
		}
	}
	
	

}
