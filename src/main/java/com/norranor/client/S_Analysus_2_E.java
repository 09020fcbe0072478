/*
 * Shows one short-answer analysis page from the JSON object in the "data" argument: its "title"
 * prefixed by the "page" number, then "answer" and "my_answer" in three TextViews.
 */
package com.norranor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.norranor.client.pub.ProgressDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@EFragment(R.layout.s_analysis_2_e)
public class S_Analysus_2_E extends Fragment {
	@ViewById
	TextView t_1,t_2,t_3,e_1,e_2,e_3;
	private JSONArray anwser_json;
	//进度条提示框
	private ProgressDialog progressDialog;
	//用户数据缓存
	private SharedPreferences sharedPreferences,sharedPreferences_answer;
	private String uid="",page="";

	@AfterViews
	void afterVies() {
		init();
	}
	private void init(){
		progressDialog=new ProgressDialog(getActivity());
		sharedPreferences=getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sharedPreferences_answer=getActivity().getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
		uid=sharedPreferences.getString("userid", "");
		// Both arguments must be set. Missing arguments throw here, outside the try.
		String data_str=getArguments().getString("data");
		page=getArguments().getString("page");
        // Parse or key errors are only printed. Views after the first missing key stay empty; a
        // missing "answer", for example, leaves t_2 and t_3 blank.
        try {
			JSONTokener jsonTokener = new JSONTokener(data_str);
			JSONObject jsonObject=(JSONObject)jsonTokener.nextValue();
			t_1.setText(page+". "+jsonObject.getString("title"));
			t_2.setText(jsonObject.getString("answer"));
			t_3.setText(jsonObject.getString("my_answer"));
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

}
