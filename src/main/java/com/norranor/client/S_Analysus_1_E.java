/*
 * Shows one analysed multiple-choice question taken from the JSON object in the "data" argument,
 * numbered with the "page" argument. The prompt, four options, each paired with a text from the
 * matching key ending in "e", the correct answer, the user's answer and an explanation fill fixed
 * TextViews.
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

@EFragment(R.layout.s_analysis_1_e)
public class S_Analysus_1_E extends Fragment {
	@ViewById
	TextView t_1,t_2,t_3,t_4,t_5,e_1,e_2,e_3,e_4,e_5,success_p,your_p,content;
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
		// Both arguments must be set. getArguments() is called outside the try, so missing
		// arguments throw.
		String data_str=getArguments().getString("data");
		page=getArguments().getString("page");
        try {
			// A missing key throws at that line and leaves every later view unfilled. For example,
			// a missing "c" leaves t_4 through content empty.
			JSONTokener jsonTokener = new JSONTokener(data_str);
			JSONObject jsonObject=(JSONObject)jsonTokener.nextValue();
			t_1.setText(page+". "+jsonObject.getString("item_c"));
			e_1.setText(jsonObject.getString("item_e"));
			// "number" is kept as t_1's tag and is not displayed.
			t_1.setTag(jsonObject.getString("number"));
			t_2.setText(jsonObject.getString("a"));
			e_2.setText(jsonObject.getString("ae"));
			t_3.setText(jsonObject.getString("b"));
			e_3.setText(jsonObject.getString("be"));
			t_4.setText(jsonObject.getString("c"));
			e_4.setText(jsonObject.getString("ce"));
			t_5.setText(jsonObject.getString("d"));
			e_5.setText(jsonObject.getString("de"));
			success_p.setText("正确答案："+jsonObject.getString("right"));
			your_p.setText("您的答案："+jsonObject.getString("my_answer"));
			content.setText(jsonObject.getString("interpret"));
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

}
