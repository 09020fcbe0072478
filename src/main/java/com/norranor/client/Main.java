/*
 * Hosts a four-tab bottom bar and swaps one fragment per tab inside R.id.main_panel. The current
 * tab is kept in current_page, and the four panel fields hold the fragments. setFoot resets the
 * bar, hides every existing panel, then creates the chosen panel if needed and shows it, all in
 * one transaction. The static handlers let other code switch tabs or trigger reloads, and activity
 * results 11 and 12 cause the same. The reload methods either message a panel's updataHandler or
 * remove panels so that showPageAgain builds them again. A back press arms a two-second window,
 * and a second press in that window exits.
 */
package com.norranor.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.pub.PubFunction;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint({ "HandlerLeak" })
@SuppressWarnings({ "unused" })
@EActivity(R.layout.main)
public class Main extends FragmentActivity {
	// The three static handlers stay null until afterView runs handler(). Each creation of this
	// activity replaces them, so senders always reach the newest instance.
	public static Handler turnToPage;
	public static Handler reLoadDataHandler_3;
	public static Handler reLoadClassDataHandler;
	@ViewById
	LinearLayout panel_1;
	@ViewById
	LinearLayout panel_2;
	@ViewById
	LinearLayout panel_3;
	@ViewById
	LinearLayout panel_4;
	@ViewById
	ImageView panel_1_img;
	@ViewById
	ImageView panel_2_img;
	@ViewById
	ImageView panel_3_img;
	@ViewById
	ImageView panel_4_img;
	@ViewById
	TextView panel_1_text;
	@ViewById
	TextView panel_2_text;
	@ViewById
	TextView panel_3_text;
	@ViewById
	TextView panel_4_text;
	public Handler updataHandler;

	// A null panel field means that tab's fragment was never built or was removed by a reload.
	// setFoot creates it on the next visit.
	private MainIndexPanel_ indexPanel = null;
	private MainClassPanel_ classPanel = null;
	private MainMyPanel_ myPanel = null;
	private MainMessagePanel_ messagePanel = null;
	// Starts at 1 because init puts the index panel on screen. The value 0 is set only by
	// showPageAgain, to mean no tab is current.
	private int current_page = 1;
	// volatile because the exit timer clears it from its own thread while back presses read it on
	// the main thread.
	private volatile boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void afterView() {
		// Runs after view injection, so the bar's views are non-null before any handler can call
		// setFoot.
		init();
		handler();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		//检查在其它外部登录了，刷新一次...
		if(PubFunction.has_other_login == 1){
			reLoadData_all();
			PubFunction.has_other_login = -1;
		}
		
	}	
	
	

	private void handler() {
		turnToPage = new Handler() {
			public void handleMessage(
					Message msg) {
				super.handleMessage(msg);
				// The sender must put a "page" string holding an integer. A missing or non-numeric
				// value makes parseInt throw on the main thread. A number outside 1 to 4 only
				// resets the tab bar and hides every panel. The current tab is left as it is, as the
				// click handlers do.
				String page_str = msg.getData().getString(
						"page");
				int page = Integer
						.parseInt(page_str);
				if (page != current_page) {
					setFoot(page);
				}

			}
		};
		
		reLoadDataHandler_3 = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The message content is ignored. Any message drops every panel except tab 3 and
				// refreshes tab 3.
				reLoadData_3();
				
			}
		};
		
		reLoadClassDataHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				reLoadClassData();				
				
			}
		};
	}

	private void init() {

		new StatusBar(this);
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
		// This shows the index panel without highlighting tab 1, so the bar keeps the look the
		// layout gives it until setFoot runs.
		indexPanel = new MainIndexPanel_();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.main_panel,
				indexPanel);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent event) {

		// Every back press goes through the double-press check. The method returns false for all
		// keys and never calls super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByDoubleClick();
		}
		return false;
	}

	/**
	 * 双击退出函数
	 */
	private void exitByDoubleClick() {
		// The first back press arms the exit and a timer disarms it after 2000 ms. A second press
		// within that window finishes the activity and ends the process. The timer writes isExit
		// from its own thread and then ends.
		if (!isExit) {
			isExit = true; // 准备退出
			Toast.makeText(this,
					"再按一次退出程序!",
					Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					// Cancelling the timer after its one run ends the timer's thread.
					tExit.cancel();
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			finish();
			// finish alone would only close this activity, so System.exit also ends the process.
			System.exit(0);
		}
	}

	// Bound by AndroidAnnotations to the view whose id matches the method name. Clicking the tab
	// already shown does nothing.
	@Click
	void panel_1() {
		if (current_page != 1) {
			setFoot(1);
		}
	}

	@Click
	void panel_2() {
		if (current_page != 2) {
			setFoot(2);
		}
	}

	@Click
	void panel_3() {
		if (current_page != 3) {
			setFoot(3);
		}
	}

	@Click
	void panel_4() {
		if (current_page != 4) {
			setFoot(4);
		}
	}

	// All four tabs are first reset to normal icons and grey text, and every existing panel is
	// hidden. Then only the requested tab is highlighted and shown. For example, with current_page
	// 1, page 3 and myPanel null, the transaction hides indexPanel, adds a new MainMyPanel_, shows
	// it and sets current_page to 3. If page equals current_page, all panels end up hidden, which
	// is why the callers check first.
	private void setFoot(int page) {
		panel_1_img
				.setImageResource(R.drawable.icon_nav_01_normal);
		// Unselected label color; 0xffee7708 is the selected one.
		panel_1_text
				.setTextColor(0xff555555);
		panel_2_img
				.setImageResource(R.drawable.icon_nav_02_normal);
		panel_2_text
				.setTextColor(0xff555555);
		panel_3_img
				.setImageResource(R.drawable.icon_nav_03_normal);
		panel_3_text
				.setTextColor(0xff555555);
		panel_4_img
				.setImageResource(R.drawable.icon_nav_04_normal);
		panel_4_text
				.setTextColor(0xff555555);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		if (indexPanel != null) {
			fragmentTransaction.hide(indexPanel);
		}
		if (classPanel != null) {
			fragmentTransaction.hide(classPanel);
		}
		if (myPanel != null) {
			fragmentTransaction.hide(myPanel);
		}
		if (messagePanel != null) {
			fragmentTransaction.hide(messagePanel);
		}
		if (page == 1) {
			// This check is what lets showPageAgain work. With current_page set to 0 it always
			// passes, so a removed panel is rebuilt.
			if (current_page != 1) {
				if (indexPanel == null) {
					indexPanel = new MainIndexPanel_();
					fragmentTransaction.add(
							R.id.main_panel,
							indexPanel);
				}
				fragmentTransaction
						.show(indexPanel);
				panel_1_img
						.setImageResource(R.drawable.icon_nav_01_now);
				panel_1_text
						.setTextColor(0xffee7708);
			}
			current_page = 1;
		} else if (page == 2) {
			if (current_page != 2) {
			
				if (classPanel == null) {
					classPanel = new MainClassPanel_();
					fragmentTransaction
							.add(R.id.main_panel,
									classPanel);
				}
				
				fragmentTransaction
						.show(classPanel);
				panel_2_img
						.setImageResource(R.drawable.icon_nav_02_now);
				panel_2_text
						.setTextColor(0xffee7708);
			}
			current_page = 2;
		} else if (page == 3) {
			if (current_page != 3) {
				if (myPanel == null) {
					myPanel = new MainMyPanel_();
					fragmentTransaction.add(
							R.id.main_panel,
							myPanel);
				}
				fragmentTransaction.show(myPanel);
				panel_3_img
						.setImageResource(R.drawable.icon_nav_03_now);
				panel_3_text
						.setTextColor(0xffee7708);
			}
			current_page = 3;
		} else if (page == 4) {
			if (current_page != 4) {
				if (messagePanel == null) {
					messagePanel = new MainMessagePanel_();
					fragmentTransaction.add(
							R.id.main_panel,
							messagePanel);
				}
				fragmentTransaction
						.show(messagePanel);
				panel_4_img
						.setImageResource(R.drawable.icon_nav_04_now);
				panel_4_text
						.setTextColor(0xffee7708);
			}
			current_page = 4;
		}

		// A single commit applies the hides, add and show together, so two panels are never
		// visible at once.
		fragmentTransaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode,
				resultCode, data);
		// resultCode and data are ignored. Only the request code picks which tab keeps its panel
		// and gets refreshed.
		if (requestCode == 11) {
			reLoadData_3();
		}
		if (requestCode == 12) {
			reLoadData_4();
		}
	}

	/**
	 * 刷新数据
	 */
	private void reLoadData_all() {
		//首页，刷新
		if (indexPanel != null) {			
			// An empty Message is enough; the panels only need a signal. This relies on each built
			// panel having set its updataHandler.
			indexPanel.updataHandler.sendMessage(new Message());			
		}
		if (classPanel != null) {
			classPanel.updataHandler.sendMessage(new Message());			
		}
		if (myPanel != null) {
			myPanel.updataHandler.sendMessage(new Message());	
		}
		if (messagePanel != null) {
			messagePanel.updataHandler.sendMessage(new Message());
		}
	}

	/**
	 * 刷新第3页数据，其余页面置空
	 */
	private void reLoadData_3() {
		// Only tab 3 is refreshed in place. The other panels are removed and their fields cleared,
		// so the next visit to those tabs builds a new panel; the current tab is shown again.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (indexPanel != null) {
			fragmentTransaction.remove(indexPanel);
			indexPanel = null;
		}
		if (classPanel != null) {
			fragmentTransaction.remove(classPanel);
			classPanel = null;
		}
		if (myPanel != null) {
			myPanel.updataHandler.sendMessage(new Message());	
		}
		if (messagePanel != null) {
			fragmentTransaction.remove(messagePanel);
			messagePanel = null;
		}
		fragmentTransaction.commit();
		showPageAgain();
	}
	/**
	 * 刷新第4页数据，其余页面置空
	 */
	private void reLoadData_4() {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (indexPanel != null) {
			fragmentTransaction.remove(indexPanel);
			indexPanel = null;
		}
		if (classPanel != null) {
			fragmentTransaction.remove(classPanel);
			classPanel = null;
		}
		if (myPanel != null) {
			fragmentTransaction.remove(myPanel);
			myPanel = null;
		}
		if (messagePanel != null) {
			messagePanel.updataHandler.sendMessage(new Message());
		}
		fragmentTransaction.commit();
		showPageAgain();
	}

	/**
	 * Shows the current tab again, building its panel anew if it was removed.
	 */
	private void showPageAgain() {
		// Zeroing current_page makes setFoot treat the tab as new. For example, after reLoadData_4
		// removes indexPanel while tab 1 is current, setFoot(1) builds a new MainIndexPanel_, adds
		// it, shows it and highlights tab 1.
		int page = current_page;
		current_page = 0;
		setFoot(page);
	}
	
	
	
	/**
	 * updata班级数据
	 */
	private void reLoadClassData() {
		// The class tab already shown only needs the refresh message.
		if (current_page == 2 && classPanel != null) {
			classPanel.updataHandler.sendMessage(new Message());
			return;
		}
		// In this branch a new class panel is created and shown, but no refresh message is sent to
		// it.
		if (classPanel == null) {
			
			panel_1_img
					.setImageResource(R.drawable.icon_nav_01_normal);
			panel_1_text
					.setTextColor(0xff555555);
			panel_2_img
					.setImageResource(R.drawable.icon_nav_02_normal);
			panel_2_text
					.setTextColor(0xff555555);
			panel_3_img
					.setImageResource(R.drawable.icon_nav_03_normal);
			panel_3_text
					.setTextColor(0xff555555);
			panel_4_img
					.setImageResource(R.drawable.icon_nav_04_normal);
			panel_4_text
					.setTextColor(0xff555555);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			if (indexPanel != null) {
				fragmentTransaction.hide(indexPanel);
			}
			if (classPanel != null) {
				fragmentTransaction.hide(classPanel);
			}
			if (myPanel != null) {
				fragmentTransaction.hide(myPanel);
			}
			if (messagePanel != null) {
				fragmentTransaction.hide(messagePanel);
			}
			
			// current_page is always set to 2 afterwards, even when this block is skipped.
			if (current_page != 2) {
			
				if (classPanel == null) {
					classPanel = new MainClassPanel_();
					fragmentTransaction
							.add(R.id.main_panel,
									classPanel);
				}
				
				fragmentTransaction
						.show(classPanel);
				panel_2_img
						.setImageResource(R.drawable.icon_nav_02_now);
				panel_2_text
						.setTextColor(0xffee7708);
			}
			current_page = 2;
			
			fragmentTransaction.commit();
		
		} else {

			// Reached only when classPanel exists and another tab is current, because the first
			// check returned for tab 2. So this block always shows the existing panel rather than
			// building one.
			panel_1_img
					.setImageResource(R.drawable.icon_nav_01_normal);
			panel_1_text
					.setTextColor(0xff555555);
			panel_2_img
					.setImageResource(R.drawable.icon_nav_02_normal);
			panel_2_text
					.setTextColor(0xff555555);
			panel_3_img
					.setImageResource(R.drawable.icon_nav_03_normal);
			panel_3_text
					.setTextColor(0xff555555);
			panel_4_img
					.setImageResource(R.drawable.icon_nav_04_normal);
			panel_4_text
					.setTextColor(0xff555555);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			if (indexPanel != null) {
				fragmentTransaction.hide(indexPanel);
			}
			if (classPanel != null) {
				fragmentTransaction.hide(classPanel);
			}
			if (myPanel != null) {
				fragmentTransaction.hide(myPanel);
			}
			if (messagePanel != null) {
				fragmentTransaction.hide(messagePanel);
			}
			if (current_page != 2) {
				if (classPanel == null) {
					classPanel = new MainClassPanel_();
					fragmentTransaction.add(
							R.id.main_panel,
							classPanel);
				}
				
				fragmentTransaction
						.show(classPanel);
				panel_2_img
						.setImageResource(R.drawable.icon_nav_02_now);
				panel_2_text
						.setTextColor(0xffee7708);
			}
			current_page = 2;
			
			fragmentTransaction.commit();
			// classPanel is non-null here, so the refresh message can be posted after switching to
			// the class tab.
			classPanel.updataHandler.sendMessage(new Message());		
		
		}
		
		
	}
}
