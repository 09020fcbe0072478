/*
 * Hosts MainMy_ in its panel. After the views are bound, init puts a new MainMy_ into the child
 * manager's R.id.panel. Then handler creates updataHandler, which repeats the same replacement
 * with a fresh MainMy_ whenever it receives any message.
 */
package com.norranor.client;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * 我的此页面 导航至MainMy 这个页面的目的即切换为MainMy
 * 
 */
@EFragment(R.layout.main_index_panel)
public class MainMyPanel extends Fragment {

	private MainMy_ mainMy_ = null;
	/**
	 * Null until aftervoid has run; the content of a message is ignored.
	 */
	public Handler updataHandler;

	@AfterViews
	void aftervoid() {
		init();
		handler();
	}

	private void handler() {
		updataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mainMy_ = new MainMy_();
				FragmentManager fragmentManager = getChildFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.panel, mainMy_);
				fragmentTransaction.addToBackStack(null);
				// Allows state loss, so a message that arrives after the state has been saved does
				// not make the commit throw.
				fragmentTransaction.commitAllowingStateLoss();
			}
		};
	}

	private void init() {

		mainMy_ = new MainMy_();
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.panel, mainMy_);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

}
