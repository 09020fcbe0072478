package com.norranor.client;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

/**
 * 我的考试: the exams of the series (argument "series_id") open in S_Exam_, as the tab does.
 */
@EFragment(R.layout.main_my_course_info_4)
public class MainMyCourseInfo_4 extends Fragment {

	@Click
	void open() {
		Intent intent = new Intent(getActivity(), S_Exam_.class);
		intent.putExtra("series_id", getArguments().getString("series_id", ""));
		startActivity(intent);
	}
}
