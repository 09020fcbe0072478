package com.norranor.client;

import android.os.Handler;

import org.androidannotations.annotations.EFragment;

/**
 * The open top panel of S_Anwser: the series to switch to, as in MainClassListTopPanel. A row posts
 * S_Anwser.updataHandler with "sid", which closes the panel and pages that series' questions.
 */
@EFragment(R.layout.s_anwser_top_panel)
public class S_AnwserTopPanel extends MainClassListTopPanel {

	@Override
	Handler handler() {
		return S_Anwser.updataHandler;
	}

	@Override
	void returnError(String msg) {
		System.out.println(msg);
	}
}
