/*
 * Shows one single-choice question from a JSON object passed in the fragment arguments, with a
 * second text line under the question and under each of its four options, and records the chosen
 * letter A to D in a JSON array kept in the "userInfo_answer" preferences. init fills the texts,
 * loads the saved array and restores the highlight for the entry whose "page" equals this page.
 * The four row handlers map to setClick 1 to 4, which repaints every row, writes the letter into
 * the matching entry and saves the whole array back. The subclass binds the view fields before
 * afterVies runs, and init must run before any setClick because setClick reads anwser_json.
 */
package com.norranor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranor.client.pub.ProgressDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 单项选择,英文
 */
// S_ExamPanel_1_E_ binds its views and clicks.
public class S_ExamPanel_1_E extends Fragment {

    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Answer store that S_ExamPanel_2_E also writes to, under a different key.
     */
    private SharedPreferences sharedPreferences_answer;
    /**
     * Array of objects with "page" and "anwser" keys. It is null until init parses the stored
     * string, and setClick mutates it and writes it back.
     */
    private JSONArray anwser_json;
    private String uid = "";
    private String lid = "";
    /**
     * Page number as a string, compared against each entry's "page" and prefixed to the question
     * text.
     */
    private String page = "";
    private String catid = "";

    /**
     * t_1 holds the question and t_2 to t_5 hold options A to D. The e_ fields are the matching
     * second lines.
     */
    TextView t_1,t_2,t_3,t_4,t_5;

    TextView e_1,e_2,e_3,e_4,e_5;

    /**
     * Clickable option rows for A to D. The i_ images and i_*_t texts are their markers, repainted
     * to show which one is selected.
     */
    LinearLayout p_2,p_3,p_4,p_5;

    ImageView i_2,i_3,i_4,i_5;

    TextView i_2_t,i_3_t,i_4_t,i_5_t;

    /**
     * Called by the subclass's onViewChanged after every view field is looked up, so init can use
     * them.
     */
    void afterVies(){

        init();
    }

    private void init(){

        progressDialog = new ProgressDialog(getActivity());

        sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        sharedPreferences_answer = getActivity().getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("userid","");

        // The arguments must be set before this runs, as the builder does. They are expected to
        // hold "data" (a JSON object string), "page", "lid" and "catid".
        String data_str = getArguments().getString("data");
        page = getArguments().getString("page");
        lid=getArguments().getString("lid");
        catid=getArguments().getString("catid");


        // If a key is missing, getString throws, so the views after that point keep their layout
        // text; the exception is only printed.
        try{
            JSONTokener jsonTokener = new JSONTokener(data_str);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // For example, page "3" and item_c "Q" give "3. Q". The tag keeps the question id.
            t_1.setText(page+". "+jsonObject.getString("item_c"));
            e_1.setText(jsonObject.getString("item_e"));
            t_1.setTag(jsonObject.getString("id"));

            t_2.setText(jsonObject.getString("a"));
            e_2.setText(jsonObject.getString("ae"));

            t_3.setText(jsonObject.getString("b"));
            e_3.setText(jsonObject.getString("be"));

            t_4.setText(jsonObject.getString("c"));
            e_4.setText(jsonObject.getString("ce"));

            t_5.setText(jsonObject.getString("d"));
            e_5.setText(jsonObject.getString("de"));

        }catch (Exception e){
            System.out.println(e.toString());
        }


        // The key is plain concatenation, e.g. uid "12", lid "3" and catid "45" give "12345".
        String anwser_Str = sharedPreferences_answer.getString(uid+lid+catid,"");

        //处理答案
        try {
            JSONTokener jsonTokener = new JSONTokener(anwser_Str);
            anwser_json = (JSONArray) jsonTokener.nextValue();

        }catch (Exception e){
            System.out.println(e.toString());
        }

        // Only the first entry whose page matches is restored. A letter other than A to D leaves
        // nothing highlighted. Restoring goes through setClick, so it also rewrites the stored
        // array.
        for(int j=0;j<anwser_json.length();j++)
        {
            JSONObject jsonObject;
            try {
                jsonObject = anwser_json.getJSONObject(j);
                String j_page = jsonObject.getString("page");
                if(j_page.equals(page)){

                    String anwser=jsonObject.getString("anwser");
                    if(anwser.equals("A")){
                        setClick(1);
                    }else if(anwser.equals("B")){
                        setClick(2);
                    }else if(anwser.equals("C")){
                        setClick(3);
                    }else if(anwser.equals("D")){
                        setClick(4);
                    }
                    break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The row handlers map p_2 to p_5 onto choices 1 to 4, i.e. letters A to D.
     */
    void p_2(){
        setClick(1);
    }

    void p_3(){
        setClick(2);
    }

    void p_4(){
        setClick(3);
    }

    void p_5(){
        setClick(4);
    }

    /**
     * Clears all four rows first, so at most one row is highlighted. A choice outside 1 to 4
     * leaves all rows cleared and stores an empty answer.
     */
    private void setClick(int choice){



            p_2.setBackgroundColor(Color.WHITE);
            p_3.setBackgroundColor(Color.WHITE);
            p_4.setBackgroundColor(Color.WHITE);
            p_5.setBackgroundColor(Color.WHITE);

            i_2.setImageResource(R.drawable.round_1);
            i_3.setImageResource(R.drawable.round_1);
            i_4.setImageResource(R.drawable.round_1);
            i_5.setImageResource(R.drawable.round_1);

            // Opaque mid-grey marker text for unselected options.
            i_2_t.setTextColor(0xff666666);
            i_3_t.setTextColor(0xff666666);
            i_4_t.setTextColor(0xff666666);
            i_5_t.setTextColor(0xff666666);

        String answer="";

        if(choice==1){
            p_2.setBackgroundColor(0xffeeeeee);

            i_2.setImageResource(R.drawable.round_2);
            i_2_t.setTextColor(Color.WHITE);
            answer="A";
        }else if(choice==2){
            p_3.setBackgroundColor(0xffeeeeee);

            i_3.setImageResource(R.drawable.round_2);
            i_3_t.setTextColor(Color.WHITE);
            answer="B";
        }else if(choice==3){
            p_4.setBackgroundColor(0xffeeeeee);
             i_4.setImageResource(R.drawable.round_2);
            i_4_t.setTextColor(Color.WHITE);
            answer="C";
        }else if(choice==4){
            p_5.setBackgroundColor(0xffeeeeee);
            i_5.setImageResource(R.drawable.round_2);
            i_5_t.setTextColor(Color.WHITE);
            answer="D";
        }

        // Only the first entry with this page is updated. It is removed and appended again, so it
        // moves to the end of the array. If no entry matches, nothing is added and the array is
        // saved unchanged.
        for(int j=0;j<anwser_json.length();j++)
        {
            JSONObject jsonObject;
            try {
                jsonObject = anwser_json.getJSONObject(j);
                String j_page = jsonObject.getString("page");

                if(j_page.equals(page)){

                    jsonObject.remove("anwser");
                    jsonObject.put("anwser",answer);

                    anwser_json.remove(j);
                    anwser_json.put(jsonObject);


                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // commit writes synchronously. Its boolean result is not checked.
        SharedPreferences.Editor editor = sharedPreferences_answer.edit();
        editor.putString(uid+lid+catid, anwser_json.toString());
        editor.commit();


        // Prints every entry to standard output after saving.
        for(int j=0;j<anwser_json.length();j++)
        {
            JSONObject jsonObject;
            try {
                jsonObject = anwser_json.getJSONObject(j);

                System.out.println(jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


}
