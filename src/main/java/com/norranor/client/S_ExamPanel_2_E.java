/*
 * Shows a question title with a text box and keeps the typed answer for this page in a JSON array
 * in the "userInfo_answer" preferences, under key "2"+uid+lid. afterVies first runs init, which
 * fills the title and puts any saved answer into the box, and then builds the static
 * saveDataHandler. A message to that handler saves the current text into the matching entry and
 * commits it. It then forwards an empty message to S_ExamPanel's next, previous or submit handler,
 * chosen by the message's "type" value.
 */
package com.norranor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.norranor.client.pub.ProgressDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@EFragment(R.layout.s_exam_panel_2_e)
public class S_ExamPanel_2_E extends Fragment {
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private SharedPreferences sharedPreferences_answer;
    /**
     * Static, so each panel that runs afterVies replaces it, and messages reach the most recently
     * set up panel.
     */
    public static Handler saveDataHandler;
    /**
     * Array of "page"/"anwser" objects, parsed in init and rewritten by saveDataHandler.
     */
    private JSONArray anwser_json;
    private String uid = "";
    private String lid = "";
    private String page = "";
    private String catid = "";

    /**
     * These fields are bound by id from the layout before afterVies runs.
     */
    @ViewById
    TextView t_1;

    @ViewById
    TextView e_1;

    @ViewById
    EditText ed_1;

    @AfterViews
    void afterVies(){

        // init must come first, because the handler's code reads page and anwser_json, which init
        // sets.
        init();
        handler();
    }

    private void handler(){


        saveDataHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Reads the box when the message is handled, so the saved answer is whatever text
                // is present at that moment.
                String answer = ed_1.getText().toString();

                // The first entry whose page matches gets the text and is moved to the end of the
                // array. With no match, nothing is added.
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

                SharedPreferences.Editor editor = sharedPreferences_answer.edit();
                // Same key that init reads. It has no catid.
                editor.putString("2"+uid+lid, anwser_json.toString());
                editor.commit();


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

                // Senders must put a "type" string in the message Bundle. "n" means next, "p"
                // previous and "b" submit. Any other value only saves.
                String action = msg.getData().getString("type");
                if(action.equals("n")){
                    S_ExamPanel.type_2_next.sendMessage(new Message());
                }else if(action.equals("p")){
                    S_ExamPanel.type_2_previous.sendMessage(new Message());
                }else if(action.equals("b")){
                    S_ExamPanel.type_2_submit.sendMessage(new Message());
                }

            }
        };



    }

    private void init(){

        progressDialog = new ProgressDialog(getActivity());

        sharedPreferences = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        sharedPreferences_answer = getActivity().getSharedPreferences("userInfo_answer", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("userid","");

        // No catid is read here, unlike the single-choice panel.
        String data_str = getArguments().getString("data");
        page = getArguments().getString("page");
        lid=getArguments().getString("lid");

        try{
            JSONTokener jsonTokener = new JSONTokener(data_str);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // For example, page "2" and title "T" give "2. T". The tag keeps the question id.
            t_1.setText(page+". "+jsonObject.getString("title"));

            t_1.setTag(jsonObject.getString("id"));

        }catch (Exception e){
            System.out.println(e.toString());
        }


        String anwser_Str = sharedPreferences_answer.getString("2"+uid+lid,"");

        //处理答案
        try {
            JSONTokener jsonTokener = new JSONTokener(anwser_Str);
            anwser_json = (JSONArray) jsonTokener.nextValue();
            // Copies the answer of the first entry with this page into ed_1. A parse or key
            // failure is caught after whatever was already done.
            for(int i = 0; i<anwser_json.length(); i++){
                JSONObject jsonObject = anwser_json.getJSONObject(i);
                String entry_page = jsonObject.getString("page");
                if(entry_page.equals(page)){
                    ed_1.setText(jsonObject.getString("anwser"));
                    break;
                }
            }
        }catch (Exception e){
            System.out.println(e.toString());
        }


        // Prints the loaded answer array to standard output.
        System.out.println(anwser_json.toString());

    }
}
