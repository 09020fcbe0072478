/*
 * Shows one course for the signed-in user: a header with the user's name, avatar and the course
 * title, a four-item tab strip in a horizontal scroll view, and a pager of four child fragments,
 * each given the same series_id argument. After the views are bound, init reads the stored user
 * data, sizes the tabs from the screen width, builds the pager and then the tab strip. Tapping one
 * of the first three tabs switches the pager page, while the fourth tab opens the exam activity.
 * When a page is selected, the listener highlights its tab and scrolls the strip. Both the return
 * link and the back key replace the host panel with a new MainMy_.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.MyFragmentPagerAdapter;
import com.norranor.client.plug.StatusBar.NoScrollViewPager;
import com.norranor.client.plug.StatusBar.ViewPagerScroller;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

//课程内容主页面
@EFragment(R.layout.main_my_course_info)
public class MainMyCourseInfo extends Fragment {
	@ViewById
	ImageView i_1;
	@ViewById
	LinearLayout page_return;
	@ViewById
	LinearLayout info;
	@ViewById
	TextView t_1;
	@ViewById
	TextView t_2;
	@ViewById
	NoScrollViewPager viewpager;// 滑动的视图
	@ViewById
	HorizontalScrollView m_horizontal;// 水平滚动视图
	@ViewById
	LinearLayout horizontal_linearLayout;
	@ViewById
	LinearLayout course_info;// 我的课程

	/**
	 * Pixel offsets of the tab indicator, kept by the page listener as multiples or fractions of
	 * item_width.
	 */
	private int beginPosition;
	/**
	 * Width of one tab, a quarter of the screen width rounded to the nearest pixel.
	 */
	private int item_width;
	private int mScreenWidth;// 屏幕宽度
	/**
	 * Set from SETTLING until the next DRAGGING; while it is true, onPageScrolled does nothing.
	 */
	private boolean isEnd;
	private int currentFragmentIndex;// 当前显示的fragment的索引
	private int endPosition;
	RelativeLayout nav_rel;
	private int viewpager_count = 3;// 视图数量
	// 视图列表
	private List<View> viewList = new ArrayList<View>();
	private ImageView[] imageViews = new ImageView[viewpager_count];// viewpager针脚数量
	private ArrayList<Fragment> fragments;// viewpager视图数组
	private SharedPreferences sharedPreferences;
	private ProgressDialog progressDialog;

	/**
	 * Parallel arrays indexed by tab: the _o icon goes with the selected, orange-text state and
	 * the _g icon with the grey, unselected state.
	 */
	private String[] top_str = { "我的视频", "我的问答", "我的班级", "我的考试" };
	private int top_img_o[] = { R.drawable.icon_sp_o, R.drawable.icon_wd_o,
			R.drawable.icon_bj_o, R.drawable.icon_ks_o };
	private int top_img_g[] = { R.drawable.icon_sp_g, R.drawable.icon_wd_g,
			R.drawable.icon_bj_g, R.drawable.icon_ks_g };

	/**
	 * Filled by initNav and read by onPageSelected; the size 4 matches top_str.
	 */
	private TextView[] top_textviews = new TextView[4];
	private ImageView[] top_imageviews = new ImageView[4];
	private LinearLayout[] top_linearLayout = new LinearLayout[4];
	private String uid = "";

	@AfterViews
	void afterview() {
		init();
	}

	// 初始化
	private void init() {
		sharedPreferences = getActivity().getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		uid = sharedPreferences.getString("userid", "");

		progressDialog = new ProgressDialog(getActivity());

		t_1.setText(sharedPreferences.getString("realname", ""));

		// The login saves the picture under "imgurl"; a user without one has "".
		if (!sharedPreferences.getString("imgurl", "").equals("")) {
			Picasso.with(getActivity()).load(sharedPreferences.getString("imgurl", ""))
					.into(i_1);
		}
		// The fragment must be created with an arguments bundle holding title and series_id;
		// without a bundle, getArguments returns null and this line throws.
		t_2.setText(getArguments().getString("title", ""));

		// 按屏幕宽度计算导航项宽度(每屏4项)
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		// For example, a width of 1082 px gives 270.5 + 0.5 = 271.0, so item_width is 271.
		item_width = (int) (mScreenWidth / 4.0 + 0.5);

		// Must run after mScreenWidth is set, because initNav sizes each tab cell from it.
		initViewPager();
		initNav();

		viewpager.setCurrentItem(0);
		// Keeps one page on each side of the current page alive.
		viewpager.setOffscreenPageLimit(1);

	}

	// 初始化viewpager数据结构
	private void initViewPager() {
		// The order must match top_str, because tab i selects page i and onPageSelected highlights
		// tab i for page i.
		fragments = new ArrayList<Fragment>();

		MainMyCourseInfo_1_ mainMyCourseInfo_1_ = new MainMyCourseInfo_1_();
		Bundle bundle_1 = new Bundle();
		bundle_1.putString("series_id", getArguments()
				.getString("series_id", ""));
		mainMyCourseInfo_1_.setArguments(bundle_1);
		fragments.add(mainMyCourseInfo_1_);

		MainMyCourseInfo_2_ mainMyCourseInfo_2_ = new MainMyCourseInfo_2_();
		Bundle bundle_2 = new Bundle();
		bundle_2.putString("series_id", getArguments()
				.getString("series_id", ""));
		mainMyCourseInfo_2_.setArguments(bundle_2);
		fragments.add(mainMyCourseInfo_2_);

		MainMyCourseInfo_3_ mainMyCourseInfo_3_ = new MainMyCourseInfo_3_();
		Bundle bundle_3 = new Bundle();
		bundle_3.putString("series_id", getArguments()
				.getString("series_id", ""));
		mainMyCourseInfo_3_.setArguments(bundle_3);
		fragments.add(mainMyCourseInfo_3_);
		
		MainMyCourseInfo_4_ mainMyCourseInfo_4_ = new MainMyCourseInfo_4_();
		Bundle bundle_4 = new Bundle();
		bundle_4.putString("series_id", getArguments()
		.getString("series_id", ""));
		mainMyCourseInfo_4_.setArguments(bundle_4);
		fragments.add(mainMyCourseInfo_4_);

		// Uses the child fragment manager because these pages are nested inside this fragment.
		FragmentStatePagerAdapter adapter = new MyFragmentPagerAdapter(
				getChildFragmentManager(), fragments, getActivity());
		viewpager.setAdapter(adapter);
		
		// Installs the custom scroller on the pager, configured with a scroll duration of 1000.
		ViewPagerScroller scroller = new ViewPagerScroller(getActivity());
		scroller.setScrollDuration(1000);
		scroller.initViewPagerScroll(viewpager);
		viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
		viewpager.setCurrentItem(0);
	}

	// 初始化上方导航头,里面有滚动视图
	private void initNav() {
		for (int i = 0; i < top_str.length; i++) {
			final int index = i;
			nav_rel = new RelativeLayout(getActivity());
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.main_course_info_top, null);
			TextView textView = (TextView) view.findViewById(R.id.text_sc);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.image_sc);
			textView.setText(top_str[i]);
			LinearLayout linearLayout = (LinearLayout) view
					.findViewById(R.id.bg_panel);
			// The first tab starts highlighted, which matches the pager starting on item 0.
			if (i == 0) {
				textView.setTextColor(0xffee7708);
				imageView.setImageResource(top_img_o[i]);

				linearLayout.setVisibility(View.VISIBLE);
			} else {
				imageView.setImageResource(top_img_g[i]);

				linearLayout.setVisibility(View.GONE);
			}
			top_textviews[i] = textView;
			top_imageviews[i] = imageView;
			top_linearLayout[i] = linearLayout;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			nav_rel.addView(view, lp);
			// Here the integer division runs before 0.5f is added, so the cast drops the fraction:
			// 1082 px gives 270 here, while item_width is 271.
			horizontal_linearLayout.addView(nav_rel,
					(int) (mScreenWidth / 4 + 0.5f),
					PubFunction.dip2px(getActivity(), 80));
			nav_rel.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 第4项(我的考试)打开考试页面,其余切换viewpager
					if (index != 3) {
						viewpager.setCurrentItem(index);
					} else {
						Intent intent = new Intent(getActivity(), S_Exam_.class);
						intent.putExtra("series_id", getArguments()
								.getString("series_id", ""));
						startActivity(intent);
					}
				}
			});
		}
	}

	// 返回
	@Click
	void page_return() {
		// Uses the parent's manager: a new MainMy_ replaces whatever is in R.id.panel, with the
		// in_left/out_right animations, and the step is pushed on the back stack.
		FragmentManager fragmentManager = getFragmentManager();
		// 用新的MainMy_替换当前页面
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.in_left, R.anim.out_right);
		fragmentTransaction.replace(R.id.panel, new MainMy_());
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	// 我的个人信息
	@Click
	void info() {
		Intent intent = new Intent(getActivity(), MainMyInfo_.class);
		startActivity(intent);
	}

	@Click
	void course_info() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// 监听返回键
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the UP event of the back key is handled, and returning true stops the
				// default back handling; every other key or action returns false.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					FragmentManager fragmentManager = getFragmentManager();
					// 用新的MainMy_替换当前页面
					FragmentTransaction fragmentTransaction = fragmentManager
							.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.in_left,
							R.anim.out_right);
					fragmentTransaction.replace(R.id.panel, new MainMy_());
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
					return true;
				}
				return false;
			}
		});
	}

	// 页面改变动画效果管理
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@SuppressWarnings("deprecation")
		public void onPageSelected(int position) {
			Animation animation = new TranslateAnimation(endPosition,
					item_width * position, 0, 0);
			// The indicator's start offset snaps to the selected tab, for example position 2 with
			// width 270 gives 540.
			beginPosition = item_width * position;
			currentFragmentIndex = position;

			if (animation != null) {
				animation.setFillAfter(true);
				animation.setDuration(0);
				// Scrolls the strip so the selected tab sits in the second slot: position 2 with
				// width 270 scrolls to 270, and for position 0 the target of -270 is clamped by
				// HorizontalScrollView to 0.
				m_horizontal.smoothScrollTo((currentFragmentIndex - 1)
						* item_width, 0);

			}
			for (int i = 0; i < top_textviews.length; i++) {
				// Tab 3 is skipped, so it keeps the grey state set in initNav.
				if (i != 3) {
					if (position == i) {
						top_textviews[i].setTextColor(0xffee7708);
						top_imageviews[i].setImageResource(top_img_o[i]);

						top_linearLayout[i].setVisibility(View.VISIBLE);
					} else {
						top_textviews[i].setTextColor(0xff333333);
						top_imageviews[i].setImageResource(top_img_g[i]);

						top_linearLayout[i].setVisibility(View.GONE);
					}
				}
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (!isEnd) {
				// Example with width 270 and current index 1: dragging toward page 2 at offset
				// 0.25 gives 270 + 67 = 337, and dragging toward page 0 (position 0, offset 0.75)
				// gives 270 - (int)(67.5) = 203.
				if (currentFragmentIndex == position) {
					endPosition = item_width * currentFragmentIndex
							+ (int) (item_width * positionOffset);
				}
				if (currentFragmentIndex == position + 1) {
					endPosition = item_width * currentFragmentIndex
							- (int) (item_width * (1 - positionOffset));
				}
				Animation mAnimation = new TranslateAnimation(beginPosition,
						endPosition, 0, 0);
				mAnimation.setFillAfter(true);
				mAnimation.setDuration(0);
				m_horizontal.invalidate();
				// The next scroll step starts from this offset.
				beginPosition = endPosition;
			}
		}

		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				isEnd = false;
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				isEnd = true;
				// On SETTLING, begin resets to the current tab's base offset; if the pager stays
				// on the same page, endPosition snaps back to that base as well.
				beginPosition = currentFragmentIndex * item_width;
				if (viewpager.getCurrentItem() == currentFragmentIndex) {
					Animation animation = new TranslateAnimation(endPosition,
							currentFragmentIndex * item_width, 0, 0);
					animation.setFillAfter(true);
					animation.setDuration(1);
					m_horizontal.invalidate();
					endPosition = currentFragmentIndex * item_width;
				}
			}
		}

	}

	// viewpager适配器
	@SuppressWarnings("deprecation")
	public class MyViewPagerAdapter extends PagerAdapter {
		/**
		 * A view-based adapter: instantiateItem adds the list's view at index 0 of the container
		 * and returns that same view as the key, which is why isViewFromObject compares by
		 * identity.
		 */
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
