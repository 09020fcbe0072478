package com.norranor.client;

import org.androidannotations.annotations.EFragment;

/**
 * Page 2 of S_Anwser, "全部问题": every question of the series, newest first; rows as in
 * S_AnwserLeft.
 */
@EFragment(R.layout.s_anwser_list)
public class S_AnwserRight extends S_AnwserLeft {

	@Override
	String action() {
		return "allQuestion";
	}
}
