/*
 * Home page: a banner, up to six nav entries, a grid of series, and three optional blocks (live
 * class, exams, Q&A). afterview hides the three blocks and the more button, shows the loading
 * panel, sets the clicks and starts HttpIndex, HttpSLive, HttpTest and HttpAnwser. Each Http
 * method sorts its reply by null, status and whether data is present, and passes it to one of the
 * return callbacks. Those callbacks show a block and store the id its click will open in live_id,
 * test_sid, anwser_sid or small_sid. The loading panel is hidden by either of HttpIndex's success
 * callbacks and by any returnError.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.ViewPagerScroller;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.PubFunction;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 首页. A plain fragment: MainIndex_ binds the views, calls afterview, runs the Http calls in the
 * background and posts the return callbacks to the main thread. The clicks are set here.
 */
public class MainIndex extends Fragment {
	/**
	 * Nav slot i uses p_2_p_(i+1) with its _t text and _i image; returnSuccess puts them into
	 * arrays in this order.
	 */
	LinearLayout p_2_p_1, p_2_p_2, p_2_p_3, p_2_p_4, p_2_p_5, p_2_p_6;
	TextView p_2_p_1_t, p_2_p_2_t, p_2_p_3_t, p_2_p_4_t, p_2_p_5_t, p_2_p_6_t;
	ImageView p_2_p_1_i, p_2_p_2_i, p_2_p_3_i, p_2_p_4_i, p_2_p_5_i, p_2_p_6_i;
	// The two rows of entries: p_2_p_1..3 and p_2_p_4..6.
	LinearLayout p_2_p_1_p, p_2_p_4_p;
	/**
	 * p_3 is declared here but never read in this class.
	 */
	LinearLayout p_3;
	LinearLayout live, exam, anwser, smalllesson_more;
	LinearLayout loading_panel;
	LinearLayout main_index_top_point;
	ViewPager viewpager;
	GridView p_4;

	private Activity activity;
	private String uid = "";
	/**
	 * These ids are what the clicks open; each stays empty until its reply sets it, so an early
	 * click sends "".
	 */
	private String live_id = "";
	private String test_sid = "";
	private String anwser_sid = "";
	private String small_sid = "";
	/**
	 * One dot per banner page; banner() rebuilds them and the page change listener reads them.
	 */
	private List<ImageView> points = new ArrayList<ImageView>();
	/**
	 * bannerHandler is created at most once, so a later banner() call does not start a second
	 * rotation loop.
	 */
	private Handler bannerHandler;

	void afterview() {
		activity = getActivity();
		SharedPreferences sharedPreferences = activity.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		uid = sharedPreferences.getString("userid", "");
		// The blocks stay hidden until a reply with data shows them.
		live.setVisibility(View.GONE);
		exam.setVisibility(View.GONE);
		anwser.setVisibility(View.GONE);
		smalllesson_more.setVisibility(View.GONE);
		loading_panel.setVisibility(View.VISIBLE);

		// The listeners read live_id and the sids at click time, so they open whatever the latest
		// reply stored.
		live.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, S_LiveInfo_.class);
				intent.putExtra("id", live_id);
				startActivity(intent);
			}
		});
		exam.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(S_Exam_.class, test_sid);
			}
		});
		anwser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open(S_Anwser_.class, anwser_sid);
			}
		});
		smalllesson_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, MainSmallList_.class);
				intent.putExtra("sid", small_sid);
				startActivity(intent);
			}
		});

		// Each reply updates only its own part of the page.
		HttpIndex();
		HttpSLive();
		HttpTest();
		HttpAnwser();
	}

	// Exams and Q&A of a series need a login, as in MainClassList.
	private void open(Class<?> screen, String series_id) {
		// An empty uid means logged out: the user is sent to the login screen and the target
		// screen is not opened.
		if (uid.equals("")) {
			MyToast.showTheToast(activity, "请先进行登录！");
			startActivity(new Intent(activity, LAR_Login_Re_.class));
			return;
		}
		Intent intent = new Intent(activity, screen);
		intent.putExtra("series_id", series_id);
		startActivity(intent);
	}

	private void openSeries(String id) {
		Intent intent = new Intent(activity, MainClassList_.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	private void image(String url, ImageView imageView) {
		// An empty URL is skipped, and the view keeps its current image.
		if (url.length() > 0) {
			Picasso.with(activity).load(url).into(imageView);
		}
	}

	// data: banner [{id, img_url}], nav [{id, name, img_url}] (up to 6), series [{id, name,
	// bg_img_url, price}], small_sid ("" when no series has small lessons).
	public void returnSuccess(String msg, String data) {
		loading_panel.setVisibility(View.GONE);
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			// If banner() throws, everything below in this try is skipped, including the nav and
			// the grid.
			banner(jsonObject.getJSONArray("banner"));

			LinearLayout[] navs = { p_2_p_1, p_2_p_2, p_2_p_3, p_2_p_4, p_2_p_5, p_2_p_6 };
			TextView[] nav_t = { p_2_p_1_t, p_2_p_2_t, p_2_p_3_t, p_2_p_4_t, p_2_p_5_t, p_2_p_6_t };
			ImageView[] nav_i = { p_2_p_1_i, p_2_p_2_i, p_2_p_3_i, p_2_p_4_i, p_2_p_5_i, p_2_p_6_i };
			JSONArray nav = jsonObject.getJSONArray("nav");
			// Slots past nav.length() become INVISIBLE rather than GONE, so they keep their space
			// in the row. For example, with 4 entries, slots 5 and 6 are invisible and the second
			// row shows one entry in its first place.
			for (int i = 0; i < 6; i++) {
				if (i < nav.length()) {
					// A final copy is made on each pass, so each click listener opens its own
					// entry.
					final String id = nav.getJSONObject(i).getString("id");
					nav_t[i].setText(nav.getJSONObject(i).getString("name"));
					image(nav.getJSONObject(i).getString("img_url"), nav_i[i]);
					navs[i].setVisibility(View.VISIBLE);
					navs[i].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openSeries(id);
						}
					});
				} else {
					navs[i].setVisibility(View.INVISIBLE);
				}
			}
			// A row with no entry is hidden entirely: 0 entries hide both rows, and 1 to 3 entries
			// hide the second row.
			p_2_p_1_p.setVisibility(nav.length() > 0 ? View.VISIBLE : View.GONE);
			p_2_p_4_p.setVisibility(nav.length() > 3 ? View.VISIBLE : View.GONE);

			JSONArray series = jsonObject.getJSONArray("series");
			final List<Map<String, String>> griddata = new ArrayList<Map<String, String>>();
			for (int i = 0; i < series.length(); i++) {
				JSONObject item = series.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", item.getString("id"));
				map.put("t_1", item.getString("name"));
				// A price of "0" shows as 免费, and any other value such as "99" shows as ￥99. The
				// comparison is on the string, so "0.00" is not shown as free.
				map.put("t_2", item.getString("price").equals("0") ? "免费" : "￥" + item.getString("price"));
				map.put("bg_img_url", item.getString("bg_img_url"));
				griddata.add(map);
			}
			p_4.setAdapter(new SimpleAdapter(activity, griddata, R.layout.main_index_p_4_item,
					new String[] { "t_1", "t_2" }, new int[] { R.id.t_1, R.id.t_2 }) {
				public View getView(int position, View convertView, ViewGroup parent) {
					// SimpleAdapter binds only the two texts, so the image is loaded in each
					// getView call.
					View view = super.getView(position, convertView, parent);
					image(griddata.get(position).get("bg_img_url"), (ImageView) view.findViewById(R.id.i_1));
					return view;
				}
			});
			p_4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openSeries(griddata.get(position).get("id"));
				}
			});
			// A grid inside a scrolling page shows all its rows: two columns.
			if (griddata.size() > 0) {
				MainClassList.setGridViewHeight(p_4, griddata.size());
			}

			// small_sid is stored even when empty; the more button is shown only for a non-empty
			// value.
			small_sid = jsonObject.getString("small_sid");
			smalllesson_more.setVisibility(small_sid.equals("") ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	// The banner: one image a page, one dot a page, turning every 4 s.
	private void banner(JSONArray banner) throws Exception {
		final List<ImageView> pages = new ArrayList<ImageView>();
		// The old dots are cleared first, so a repeated call does not stack a second set.
		main_index_top_point.removeAllViews();
		points.clear();
		for (int i = 0; i < banner.length(); i++) {
			final String id = banner.getJSONObject(i).getString("id");
			ImageView page = new ImageView(activity);
			page.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image(banner.getJSONObject(i).getString("img_url"), page);
			page.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openSeries(id);
				}
			});
			pages.add(page);

			ImageView point = new ImageView(activity);
			// The first dot starts selected, matching page 0.
			point.setImageResource(i == 0 ? R.drawable.round_2 : R.drawable.round_1);
			// The dots are 8 dp squares with 4 dp on either side, converted to pixels for this
			// screen.
			int size = PubFunction.dip2px(activity, 8);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(size / 2, 0, size / 2, 0);
			main_index_top_point.addView(point, lp);
			points.add(point);
		}
		viewpager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return pages.size();
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				// The pages stay in the list, so destroyItem only detaches the view and
				// instantiateItem can add the same view back.
				container.removeView(pages.get(position));
			}
		});
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				for (int i = 0; i < points.size(); i++) {
					points.get(i).setImageResource(i == position ? R.drawable.round_2 : R.drawable.round_1);
				}
			}
		});
		// The scroller sets how long the scroll of each page change takes.
		ViewPagerScroller scroller = new ViewPagerScroller(activity);
		scroller.setScrollDuration(1000);
		scroller.initViewPagerScroll(viewpager);
		// Rotation needs more than one page. If bannerHandler already exists, a refresh reuses the
		// running loop, which reads the new adapter's count.
		if (pages.size() > 1 && bannerHandler == null) {
			bannerHandler = new Handler() {
				public void handleMessage(Message msg) {
					// Once the fragment has no view, no next message is sent and the loop stops
					// for good.
					if (getView() != null && viewpager.getAdapter() != null) {
						// The index wraps to the first page: with 3 pages, item 2 moves to (2 + 1)
						// % 3 = 0.
						viewpager.setCurrentItem((viewpager.getCurrentItem() + 1) % viewpager.getAdapter().getCount());
						bannerHandler.sendEmptyMessageDelayed(0, 4000);
					}
				}
			};
			bannerHandler.sendEmptyMessageDelayed(0, 4000);
		}
	}

	/**
	 * A status 1 reply without data only ends the loading; the page keeps its current content.
	 */
	public void returnSuccess(String msg) {
		loading_panel.setVisibility(View.GONE);
	}

	public void returnError(String msg) {
		loading_panel.setVisibility(View.GONE);
		MyToast.showTheToast(activity, msg);
	}

	// No live class: the block stays hidden.
	public void returnSLive_0_Success(String msg) {
		live.setVisibility(View.GONE);
	}

	// status 1: the live class of a series the user studies; data {id, name, time}.
	public void returnSLive_1_Success(String msg, String data) {
		showLive(data, "我的课程");
	}

	// status 2: no studied series has one (or logged out): the first live class.
	public void returnSLive_2_Success(String msg, String data) {
		showLive(data, "推荐");
	}

	private void showLive(String data, String head) {
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			// live_id is set before the texts; if a later field fails to parse, the id is kept but
			// the block's visibility is not changed.
			live_id = jsonObject.getString("id");
			((TextView) getView().findViewById(R.id.live_t)).setText(jsonObject.getString("name"));
			((TextView) getView().findViewById(R.id.live_s)).setText(head + "  " + jsonObject.getString("time"));
			live.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	// No series has exams.
	public void returnTest_0_Success(String msg) {
		exam.setVisibility(View.GONE);
	}

	// status 1: exams of a series the user studies; data {series_id, name, total}.
	public void returnTest_1_Success(String msg, String data) {
		test_sid = show(exam, R.id.exam_t, data, "我的课程：", " 套试卷");
	}

	// status 2: no studied series with exams (or logged out): the first series that has them.
	public void returnTest_2_Success(String msg, String data) {
		test_sid = show(exam, R.id.exam_t, data, "推荐：", " 套试卷");
	}

	public void returnAnwser_0_Success(String msg) {
		anwser.setVisibility(View.GONE);
	}

	// status 1 / 2 as for the exams; data {series_id, name, total} with total questions.
	public void returnAnwser_1_Success(String msg, String data) {
		anwser_sid = show(anwser, R.id.anwser_t, data, "我的课程：", " 个问题");
	}

	public void returnAnwser_2_Success(String msg, String data) {
		anwser_sid = show(anwser, R.id.anwser_t, data, "推荐：", " 个问题");
	}

	/**
	 * Returns the series id for the block's click. If data fails to parse, it returns "" and the
	 * block keeps its visibility.
	 */
	private String show(LinearLayout block, int text_id, String data, String head, String unit) {
		try {
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			((TextView) getView().findViewById(text_id)).setText(head + jsonObject.getString("name") + "  共 "
					+ jsonObject.getString("total") + unit);
			block.setVisibility(View.VISIBLE);
			return jsonObject.getString("series_id");
		} catch (Exception e) {
			System.out.println(e.toString());
			return "";
		}
	}

	public void HttpIndex() {
		try {
			JSONObject reply = PubFunction.post("Home/index", uid);
			if (reply == null) {
				returnError("服务器错误：HttpIndex");
			} else if (!reply.getString("status").equals("1")) {
				returnError(reply.getString("msg"));
			} else if (reply.has("data")) {
				returnSuccess(reply.getString("msg"), reply.getString("data"));
			} else {
				returnSuccess(reply.getString("msg"));
			}
		} catch (Exception e) {
			returnError("json解析错误：HttpIndex");
		}
	}

	public void HttpSLive() {
		try {
			JSONObject reply = PubFunction.post("Home/live", uid);
			if (reply == null) {
				returnError("服务器错误：HttpSLive");
			} else if (!reply.has("data")) {
				if (reply.getString("status").equals("1")) {
					returnSLive_0_Success(reply.getString("msg"));
				} else {
					returnError(reply.getString("msg"));
				}
			} else if (reply.getString("status").equals("1")) {
				returnSLive_1_Success(reply.getString("msg"), reply.getString("data"));
			} else {
				returnSLive_2_Success(reply.getString("msg"), reply.getString("data"));
			}
		} catch (Exception e) {
			returnError("json解析错误：HttpSLive");
		}
	}

	public void HttpTest() {
		try {
			JSONObject reply = PubFunction.post("Home/test", uid);
			if (reply == null) {
				returnError("服务器错误：HttpTest");
			} else if (!reply.has("data")) {
				if (reply.getString("status").equals("1")) {
					returnTest_0_Success(reply.getString("msg"));
				} else {
					returnError(reply.getString("msg"));
				}
			} else if (reply.getString("status").equals("1")) {
				returnTest_1_Success(reply.getString("msg"), reply.getString("data"));
			} else {
				returnTest_2_Success(reply.getString("msg"), reply.getString("data"));
			}
		} catch (Exception e) {
			returnError("json解析错误：HttpTest");
		}
	}

	public void HttpAnwser() {
		try {
			JSONObject reply = PubFunction.post("Home/quest", uid);
			if (reply == null) {
				returnError("服务器错误：HttpAnwser");
			} else if (!reply.has("data")) {
				if (reply.getString("status").equals("1")) {
					returnAnwser_0_Success(reply.getString("msg"));
				} else {
					returnError(reply.getString("msg"));
				}
			} else if (reply.getString("status").equals("1")) {
				returnAnwser_1_Success(reply.getString("msg"), reply.getString("data"));
			} else {
				returnAnwser_2_Success(reply.getString("msg"), reply.getString("data"));
			}
		} catch (Exception e) {
			returnError("json解析错误：HttpAnwser");
		}
	}
}
