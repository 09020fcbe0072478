/*
 * Hosts a MainClass_ fragment in R.id.panel through the child fragment manager once the views
 * exist. It replaces that fragment with a fresh instance whenever a message reaches updataHandler,
 * and each replacement is added to the back stack.
 */
package com.norranor.client;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.main_index_panel)
public class MainClassPanel extends Fragment {

	private MainClass_ mainClass_ = null;
	/**
	 * Created in aftervoid and null until this fragment's views exist, so senders must wait until
	 * then.
	 */
	public Handler updataHandler;

	@AfterViews
	void aftervoid() {
		init();
		handler();
	}

	private void init() {
		mainClass_ = new MainClass_();
		// 替换fragment
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.panel, mainClass_);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void handler() {

		updataHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				mainClass_ = new MainClass_();
				// 替换fragment
				FragmentManager fragmentManager = getChildFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.replace(R.id.panel, mainClass_);
				fragmentTransaction.addToBackStack(null);

				// commitAllowingStateLoss lets a message that arrives after the state is saved
				// still commit instead of throwing; the change may then be lost on restore.
				fragmentTransaction.commitAllowingStateLoss();
			}
		};

	}

}
