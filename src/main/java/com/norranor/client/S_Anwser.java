/*
 * Runs a two-tab question screen for one series, with a pager of two fragments, an underline image
 * that follows the pager's scrolling, a top panel that can be toggled, and a text box whose
 * content is posted to the server. afterVies calls init, handler and data in that order: init
 * reads the uid and series id, handler installs the two static handlers, and data adds the top
 * panel and builds the pager and tab strip. updataHandler takes a new sid from another component
 * and rebuilds everything, while updataHandlerRe rebuilds the pager after login returns.
 * Submission runs on a background thread and reports back through the UI-thread returnSuccess and
 * returnError methods.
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.MyFragmentPagerAdapter;
import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.plug.StatusBar.ViewPagerScroller;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

@EActivity(R.layout.s_anwser)
public class S_Anwser extends FragmentActivity {
	
	private Activity activity;
	private SharedPreferences sharedPreferences;
	/**
	 * Static, so other classes can post to the instance that most recently ran handler(); it stays
	 * null until then.
	 */
	public static Handler updataHandler;
    public static Handler updataHandlerRe;
    @ViewById LinearLayout open_top_panel;
    @ViewById LinearLayout top_panel;
    @ViewById LinearLayout touch_panel;
    /**
     * 0 means S_AnwserTopPanel_NO_ is shown and touch_panel is invisible, and 1 means
     * S_AnwserTopPanel_ is shown and touch_panel is visible; open_top_panel toggles it and
     * updataHandler resets it to 0.
     */
    int top_open_type = 0;
    S_AnwserTopPanel_ topPanel = new S_AnwserTopPanel_();
    
    private String uid="";
    private String sid = "";
    @ViewById TextView my_anwser_submit;
    @ViewById EditText my_anwser_content;

    // 顶部导航
 	private int viewpager_count = 3;
 	private List<View> viewList = new ArrayList<View>();
 	private ImageView[] imageViews = new ImageView[viewpager_count];
 	/**
 	 * The tab count comes from this array's length, but top_textviews has two slots and
 	 * onPageSelected colours only indexes 0 and 1, so all three must change together.
 	 */
 	private String[] top_str = { "热门问题","全部问题" };
 	private TextView[] top_textviews= new TextView[2];
 	@ViewById ViewPager viewpager;
 	private int currentFragmentIndex;					//当前页面索引
 	private int item_width;									//一个item的宽度
 	/**
 	 * beginPosition and endPosition are x offsets in pixels for the underline's
 	 * TranslateAnimation, each a multiple or fraction of item_width.
 	 */
 	private int beginPosition;									//动画图片的偏移量
 	private int endPosition;
 	@ViewById LinearLayout horizontal_linearLayout;
 	@ViewById HorizontalScrollView m_horizontal;
 	@ViewById ImageView horizontal_img;
 	@ViewById LinearLayout page_return;
 	RelativeLayout nav_rel;
 	private int mScreenWidth;
 	/**
 	 * False while the user drags, so onPageScrolled moves the underline; true while settling, so
 	 * it stops tracking.
 	 */
 	private boolean isEnd;
 	
 	private ProgressDialog progressDialog;
 	
    
    /**
     * Order matters: init sets activity and sid, which initViewPager reads, and the handlers exist
     * before data runs.
     */
    @AfterViews
	void afterVies() {
		init();
		handler();
		data();
	}

    @Override
    protected void onResume(){
		super.onResume();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 16 matches the login launch in returnError; resultCode is not checked, so
        // the uid is re-read from preferences and the pager rebuilt even if login was cancelled.
        if(requestCode == 16){
            uid = sharedPreferences.getString("userid", "");
            updataHandlerRe.sendMessage(new Message());
        }
    }
    //基础数据
    private void data(){
        // 顶部导航
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.top_panel, topPanel);
        fragmentTransaction.hide(topPanel);
        fragmentTransaction.commit();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        // Half the screen, rounded: for a width of 1081 this gives 540.5 + 0.5 = 541.0, so 541.
        item_width = (int) (mScreenWidth / 2.0 + 0.5); // 1个Tab页面宽度
        horizontal_img.getLayoutParams().width = item_width;	//设置滑动块的宽度
        initViewPager();	
        initNav();
        viewpager.setCurrentItem(0);					//初始化页面显示第一个
        // Keeps one page on each side alive, so with two pages both fragments stay in memory.
        viewpager.setOffscreenPageLimit(1);
	}
    //消息句柄
    private void handler(){
        updataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // If the message carries no "sid" key, getString returns the "" default, and
                // data() then rebuilds both fragments with that sid.
                sid = msg.getData().getString("sid", "");
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.in_bottom, R.anim.out_top);
                fragmentTransaction.replace(R.id.top_panel, new S_AnwserTopPanel_NO_());
                // Forces the collapsed state so the next open_top_panel click opens the panel
                // again.
                top_open_type = 0;
                fragmentTransaction.commit();
                touch_panel.setVisibility(View.INVISIBLE);
                data();
            }
        };
        updataHandlerRe= new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                initViewPager();
                initNav();
            }

        };
	}
    // 按钮事件_ 
    @Click
    void open_top_panel(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each click replaces the fragment with a new instance, flips top_open_type and shows or
        // hides touch_panel to match.
        if(top_open_type == 0){
            fragmentTransaction.setCustomAnimations(R.anim.in_top, R.anim.out_bottom);
            fragmentTransaction.replace(R.id.top_panel, new S_AnwserTopPanel_());
            top_open_type = 1;
            touch_panel.setVisibility(View.VISIBLE);
        }else{
            fragmentTransaction.setCustomAnimations(R.anim.in_bottom, R.anim.out_top);
            fragmentTransaction.replace(R.id.top_panel, new S_AnwserTopPanel_NO_());
            top_open_type = 0;
            touch_panel.setVisibility(View.INVISIBLE);
        }
        fragmentTransaction.commit();
    }
    @Click
    void my_anwser_submit(){
        // The request runs asynchronously, so the dialog is shown right after it starts and
        // dismissed by whichever return method the request calls; empty content is sent as it is.
        HttpSubmitMyAnwser(my_anwser_content.getText().toString());
        progressDialog.show();
    }
    //模块初始化
    private void init(){
        activity = this;
        progressDialog = new ProgressDialog(activity);
        sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        uid = sharedPreferences.getString("userid", "");
        // Null if the launching intent has no "series_id" extra, and that null is then passed to
        // both fragments.
        sid = getIntent().getStringExtra("series_id");
        //导航栏状态栏调整！！
        new StatusBar(this);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint 开启状态栏通知
        tintManager.setStatusBarTintEnabled(true);
        // 设置状态栏着色资源
        tintManager.setStatusBarTintResource(0);
    }
    // 初始化视图切换 
    private void initViewPager() {
        // Each fragment gets its own Bundle with the current sid; the add order fixes the left
        // fragment at page 0 and the right one at page 1, matching the top_str order.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        S_AnwserLeft_ s_anwserLeft_ = new S_AnwserLeft_();
        Bundle bundle=new Bundle();
        bundle.putString("series_id",sid);
        s_anwserLeft_.setArguments(bundle);

        S_AnwserRight_ s_AnwserRight_ = new S_AnwserRight_();
        Bundle bundle2=new Bundle();
        bundle2.putString("series_id",sid);
        s_AnwserRight_.setArguments(bundle2);

        fragments.add(s_anwserLeft_);
        fragments.add(s_AnwserRight_);

        FragmentStatePagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments, activity);
        viewpager.setAdapter(adapter);

        ViewPagerScroller scroller = new ViewPagerScroller(activity);
        // Page changes made through this scroller take 1000 ms.
        scroller.setScrollDuration(1000);
        scroller.initViewPagerScroll(viewpager);

        // Each rebuild installs a fresh listener, which replaces the earlier one.
        viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
        viewpager.setCurrentItem(0);
    }

    // 初始化导航栏 
    private void initNav(){
        // Cleared first so rebuilds from updataHandlerRe do not stack duplicate tabs.
        horizontal_linearLayout.removeAllViews();
        for (int i = 0; i < top_str.length; i++) {
            final int index = i;
            nav_rel = new RelativeLayout(activity);

            //加载布局文件
            View v= LayoutInflater.from(activity).inflate(R.layout.main_course_top, null);
            TextView mTv= (TextView) v.findViewById(R.id.text_sc);
            mTv.setText(top_str[i]);
            // Only the first tab starts orange, matching setCurrentItem(0); onPageSelected
            // recolours later.
            if(i==0) {
                mTv.setTextColor(Color.rgb(238, 119, 8));
            }
            top_textviews[i] = mTv;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            nav_rel.addView(v, lp);
            // Integer division happens before the 0.5F is added, so a width of 1081 gives 540 +
            // 0.5 cast to 540, which can be one pixel below item_width; the height is 80 dp
            // converted to pixels.
            horizontal_linearLayout.addView(nav_rel, (int) (mScreenWidth / 2 + 0.5F), PubFunction.dip2px(activity, 80.0F));
            nav_rel.setTag(i);

            // The listener sits on the inflated view rather than nav_rel; selecting the page makes
            // the pager listener update the colours and underline.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewpager.setCurrentItem(index);
                }
            });
        }
    }
    // 点击事件
    @Click
    void page_return(){
        finish();
    }
    
    
 // 返回正常
 	@UiThread
 	void returnSuccess(String msg) {
 		progressDialog.dismiss();
 		MyToast.showTheToast(activity,msg);
 		// The input is cleared only after the server reports status "1" with no data field.
 		my_anwser_content.setText("");
 	}

    // 返回错误
    @UiThread
    void returnError(String msg) {
           progressDialog.dismiss();
           my_anwser_content.setText("");
           // Compares against the exact server message text; only that message opens the login
           // screen with request code 16, which onActivityResult handles.
           if(msg.equals("用户uid不能为空~")){
               activity.startActivityForResult(new Intent(activity, LAR_Login_Re_.class), 16);
               MyToast.showTheToast(activity, "请先进行登录！");
           }else{
               MyToast.showTheToast(activity, msg);
           }
    }

    @UiThread
	void returnSuccess(String msg,String data) {
		progressDialog.dismiss();
		MyToast.showTheToast(activity,msg);
		try {	
			my_anwser_content.setText("");	
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
 	
 	// 后台接口访问
 	@Background
 	void HttpSubmitMyAnwser(String content) {
         // The endpoint path is appended to the PubFunction.app base string; the connect and read
         // timeouts are both 10 seconds.
         String webUrl = PubFunction.app + "app.php?s=/quest/addQuestion.html";
 		HttpPost httpRequest = new HttpPost(webUrl);
 		httpRequest.getParams().setParameter(
 				HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
 		httpRequest.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,
 				10000);

        // Built as an anonymous Header, so the token is computed from uid at the moment the header
        // value is read, not when the header is added.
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

        httpRequest.addHeader(header_token);

        Header header_uid = new Header() {
            @Override
            public String getName() {
                return "apud";
            }
            @Override
            public String getValue() {
                // Sends the same uid that the form body carries.
                return uid;
            }
            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        httpRequest.addHeader(header_uid);

 		List<NameValuePair> params = new ArrayList<NameValuePair>();
 		params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("sid",sid));
 		// The three form fields are encoded as UTF-8 below.
 		params.add(new BasicNameValuePair("content", content));

 		try {
 			HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf-8");
 			httpRequest.setEntity(httpEntity);
 			// 请求httpRequest
 			HttpClient client = new DefaultHttpClient();
 			HttpResponse httpResponse = client.execute(httpRequest);
 			// 取得返回的字符串
 			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
 				String jsonString = EntityUtils.toString(httpResponse
 						.getEntity());
 				// The cast and getString throw if the body is not a JSON object or lacks "status"
 				// or "msg", and those cases end in the catch block.
 				JSONObject jsonObj = (JSONObject) new JSONTokener(jsonString)
 						.nextValue();// 将json字符串转换成jsonObject
 				System.out.println(jsonObj);
 				String status = jsonObj.getString("status");
 				String msg = jsonObj.getString("msg");
 				// Status must be the string "1"; whether "data" is present picks the returnSuccess
 				// overload.
 				if (status.equals("1")) {
 					if (jsonObj.has("data")) {
 						String data = jsonObj.getString("data");
 						returnSuccess(msg,data);
 					} else {
 						returnSuccess(msg);
 					}
 				} else {
 						returnError(msg);
 				}
 			} else {
 				returnError("服务器错误：HttpSubmitMyAnwser");
 			}
 			// Reached only when no exception was thrown.
 			client.getConnectionManager().shutdown();
 		} catch (Exception e) {
 			System.out.println(e.toString());
 			// Every exception, including network failures and timeouts, reports this parse-error
 			// message.
 			returnError("json解析错误：HttpSubmitMyAnwser");
 		}
 	}

   // 页面切换监听
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            /***  当前页为New item  ： 第一个和第二个 */
            Animation animation = new TranslateAnimation(endPosition,item_width * position, 0, 0);
            beginPosition = item_width * position;
            currentFragmentIndex = position;

            if (animation != null) {
                animation.setFillAfter(true);
                // Zero duration with fillAfter makes the underline jump and stay at the end
                // offset.
                animation.setDuration(0);
                horizontal_img.startAnimation(animation);
                // Scrolls the tab strip so that the tab before the selected one sits at the left
                // edge.
                m_horizontal.smoothScrollTo((currentFragmentIndex - 1) * item_width, 0);
            }

            if (position == 1) {

                top_textviews[0].setTextColor(Color.rgb(51,51,51));
                top_textviews[1].setTextColor(Color.rgb(238,119,8));

            } else if (position == 0) {

                top_textviews[1].setTextColor(Color.rgb(51,51,51));
                top_textviews[0].setTextColor(Color.rgb(238,119,8));
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!isEnd) {
                /** 当前页为new item - 1   ： 第二个  */
                if (currentFragmentIndex == position) {
                    // Dragging toward the next page: with item_width 540, index 0 and offset 0.25,
                    // endPosition = 0 + 135 = 135.
                    endPosition = item_width * currentFragmentIndex+ (int) (item_width * positionOffset);
                }
                /**  当前页为new item   ： 第一个 */
                if (currentFragmentIndex == position + 1) {
                    // Dragging back toward the previous page: with index 1, position 0 and offset
                    // 0.75, endPosition = 540 - (int)(540 * 0.25) = 405.
                    endPosition = item_width * currentFragmentIndex- (int) (item_width * (1 - positionOffset));

                }
                Animation mAnimation = new TranslateAnimation(beginPosition,endPosition, 0, 0);
                mAnimation.setFillAfter(true);
                mAnimation.setDuration(0);
                horizontal_img.startAnimation(mAnimation);
                m_horizontal.invalidate();

                // Each callback starts where the previous one ended, so the underline follows the
                // finger continuously.
                beginPosition = endPosition;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                isEnd = false;
            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                // Once settling begins, tracking stops and beginPosition is reset to the recorded
                // tab's offset.
                isEnd = true;
                beginPosition = currentFragmentIndex * item_width;
                // Snaps the underline back only when the pager stays on the page last recorded by
                // onPageSelected, with a 1 ms animation; endPosition is synced so the next
                // animation starts there.
                if (viewpager.getCurrentItem() == currentFragmentIndex) {
                    horizontal_img.clearAnimation();
                    Animation animation = new TranslateAnimation(endPosition, currentFragmentIndex * item_width,0, 0);
                    animation.setFillAfter(true);
                    animation.setDuration(1);
                    horizontal_img.startAnimation(animation);
                    m_horizontal.invalidate();
                    endPosition = currentFragmentIndex * item_width;
                }
            }
        }

    }



}
