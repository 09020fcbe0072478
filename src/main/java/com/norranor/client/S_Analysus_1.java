/*
 * Fragment that inflates s_analysis_1 and, after its views are bound, calls an init that does
 * nothing.
 */
package com.norranor.client;

import android.support.v4.app.Fragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.s_analysis_1)
public class S_Analysus_1 extends Fragment {
	@AfterViews
	void afterVies() {
		init();
	}
	private void init(){
		
	}

}
