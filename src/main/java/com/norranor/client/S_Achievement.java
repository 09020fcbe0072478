/*
 * Submits the answers saved for one exam section to the server and shows the returned score. After
 * views are bound, init reads the section keys from the launching intent and the user id from
 * preferences. main then builds the answer JSON from the saved answers and starts HttpSubmitExam
 * on a background thread. Its reply arrives on the UI thread in returnSubmitSuccess, which,
 * depending on the returned type, fills either two per-knowledge-point lists or a single summary
 * panel. Each tap that opens the analysis screen passes the paper id p_id stored from that reply.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.pub.Md5;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@EActivity(R.layout.s_achievement)
public class S_Achievement extends FragmentActivity {
    /**
     * Kept so that anonymous listeners and the adapter can use this activity as their context.
     */
    private Activity activity;
    private mySimpleAdapter listAdapter;
    private mySimpleAdapter listAdapter_2;
    /**
     * Row data for list_2, filled by getdataList_5; each call appends to it rather than replacing
     * it.
     */
    private List<Map<String, Object>> listdata = new ArrayList<Map<String, Object>>();
    /**
     * Row data for list_1, filled by getdataList_9.
     */
    private List<Map<String, Object>> listdata_2 = new ArrayList<Map<String, Object>>();
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    private SharedPreferences sharedPreferences_answer;
    /**
     * Section keys taken from the intent in init; together with uid they form the preference key
     * of the saved answers.
     */
    private String lid = "";
    private String catid = "";
    private String uid = "";
    /**
     * Exam time from the intent, sent unchanged as ks_time.
     */
    private String time = "";
    //  试卷pid
    private String p_id = "";
    @ViewById
    ListView list, list_1, list_2;
    @ViewById
    TextView error, success, t_1, t_2, t_3, t_4, t_5, score_view, score_view_2;
    @ViewById
    LinearLayout page_return, panel_1, panel_2;

    @AfterViews
    void afterVies() {
        // init must run first, because main reads uid, lid, catid and the preferences that init
        // sets up.
        init();
        main();
    }

    private void main() {
        // 收集已作答的题目，提交试卷获取成绩
        JSONArray sub_json = new JSONArray();
        // Saved answers are stored under uid+lid+catid. A missing entry yields the empty string,
        // which makes the tokenizer throw, so the outer catch leaves sub_json empty and an empty
        // answer list is still submitted.
        String anwser_Str = sharedPreferences_answer.getString(uid + lid + catid, "");
        try {
            //    要转换成JSON的字符串
            JSONTokener jsonTokener = new JSONTokener(anwser_Str);
            //    返回值	JSON的类型对象
            JSONArray anwser_json = (JSONArray) jsonTokener.nextValue();
            // Each entry looks like {"id":"12","anwser":"A"} and becomes {"12":"A"}; entries with
            // an empty anwser are dropped, so [{"id":"12","anwser":"A"},{"id":"13","anwser":""}]
            // gives chose = [{"12":"A"}].
            for (int j = 0; j < anwser_json.length(); j++) {
                // A malformed entry is skipped without stopping the loop.
                try {
                    JSONObject entry = anwser_json.getJSONObject(j);
                    String anwser = entry.getString("anwser");
                    String id = entry.getString("id");
                    if (!anwser.equals("")) {
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put(id, anwser);
                        sub_json.put(jsonObject);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        } catch (Exception e) {
            // Stored text that is not a JSON array also lands here, through the failed cast.
            System.out.println(e.toString());

        }
        // Final payload is {"ks_time": time, "chose": [...]}, sent as the form field data.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ks_time", time);
            jsonObject.put("chose", sub_json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //    提交试卷
        HttpSubmitExam(lid, catid, jsonObject.toString());

        //        开启进度条
        progressDialog.show();
    }

    private void init() {
        activity = this;
        lid = getIntent().getStringExtra("lid");
        catid = getIntent().getStringExtra("catid");
        time = getIntent().getStringExtra("time");
        new StatusBar(this);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);
//        系统栏着色
        progressDialog = new ProgressDialog(this);
//        进度条
        sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        // Answers live in a preferences file separate from the user info.
        sharedPreferences_answer = getSharedPreferences("userInfo_answer", Activity.MODE_PRIVATE);
        //        从 sharedPreferences 读取用户ID
        uid = sharedPreferences.getString("userid", "");
    }

    @Click
    void page_return() {
        finish();
    }

    /**
     * Sizes a list so that all rows show at once: it measures row 0 with unspecified constraints
     * and multiplies by length, so every row is taken to be as tall as the first. For example, a
     * 60px row and 4 items give 240px. Dividers are not counted, which is why callers set the
     * divider height to 0 first. An exception, such as one from an empty adapter, is caught and
     * leaves the height unchanged.
     */
    public static void setListViewHeight(ListView listView, int length) {
        try {
            View listItem = listView.getAdapter().getView(0, null, listView);
            if (listItem != null) {
                // 测量item
                listItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                listItem.measure(0, 0);
                // 每个item的高
                int height = listItem.getMeasuredHeight() * length;

                ViewGroup.LayoutParams params = listView
                        .getLayoutParams();
                params.height = height;
                listView.setLayoutParams(params);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles a successful submission; data is the server's JSON object as a string. Type "1"
     * shows panel_1 with the know9 and know5 lists, and type "2" shows panel_2 with one summary.
     * Any other type leaves both panels as they are. A missing key or parse failure is only
     * printed, after the dialog has already been dismissed.
     */
    @UiThread
    void returnSubmitSuccess(String msg, String data) {
        progressDialog.dismiss();

        try {
            JSONTokener jsonTokener = new JSONTokener(data);
            final JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            final String type = jsonObject.getString("type");
            if (type.equals("1")) {
                panel_1.setVisibility(View.VISIBLE);
                panel_2.setVisibility(View.GONE);
                //  总分
                score_view.setText(jsonObject.getString("score"));
                //  试卷PID
                p_id = jsonObject.getString("id");

                // know9 feeds list_1 and know5 feeds list_2; both use the same row layout and
                // field mapping.
                JSONArray jsonArray_know9 = jsonObject.getJSONArray("know9");
                listAdapter = new mySimpleAdapter(this,
                        getdataList_9(jsonArray_know9), R.layout.s_achievement_p1_item,
                        new String[]{"t_1", "t_2", "t_3", "t_4", "t_5"},
                        new int[]{R.id.t_1, R.id.t_2, R.id.t_3,
                                R.id.t_4, R.id.t_5});
//                设置listView的Adapter
                list_1.setAdapter(listAdapter);
                // Row clicks do nothing; taps are handled by the per-row success and error views
                // that the adapter sets up.
                list_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                    }
                });
                list_1.setDividerHeight(0);
                // The array length is the row count, matching the rows just built from it.
                setListViewHeight(list_1, jsonArray_know9.length());

                JSONArray jsonArray_know5 = jsonObject.getJSONArray("know5");
                listAdapter_2 = new mySimpleAdapter(this,
                        getdataList_5(jsonArray_know5), R.layout.s_achievement_p1_item,
                        new String[]{"t_1", "t_2", "t_3", "t_4", "t_5"},
                        new int[]{R.id.t_1, R.id.t_2, R.id.t_3,
                                R.id.t_4, R.id.t_5});
//                设置listView的Adapter
                list_2.setAdapter(listAdapter_2);
                list_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                    }
                });
                list_2.setDividerHeight(0);
                setListViewHeight(list_2, jsonArray_know5.length());


            } else if (type.equals("2")) {
                // p_id must be set before either button is tapped, because the listeners read the
                // field at click time.
                p_id = jsonObject.getString("id");

                panel_2.setVisibility(View.VISIBLE);
                panel_1.setVisibility(View.GONE);
                //  总分
                score_view_2.setText(jsonObject.getString("score"));
                //  总
                JSONObject result = jsonObject.getJSONObject("result");
                //  得分
                t_1.setText(result.getString("score"));
                // 总数量
                t_2.setText(result.getString("total"));
                //  得分率百分比
                t_3.setText(result.getString("rate"));
                // The success and error views set up below open the analysis screen filtered to
                // the correct or wrong questions of p_id.
                t_4.setText("正题：" + result.getString("r_total"));
                t_5.setText("错题：" + result.getString("w_total"));
                //  正确
                success.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, S_Analysis_.class);
                        intent.putExtra("type", "success");
                        intent.putExtra("p_id", p_id);
                        startActivity(intent);
                    }
                });
                //  错误
                error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, S_Analysis_.class);
                        intent.putExtra("type", "error");
                        intent.putExtra("p_id", p_id);
                        startActivity(intent);
                    }
                });
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * SimpleAdapter that also wires the success and error views of each newly inflated row to the
     * analysis screen. The constructor keeps references to its arguments so that getView can
     * inflate the layout and read the success and error counts from the row's map.
     */
    class mySimpleAdapter extends SimpleAdapter {
        private LayoutInflater mInflater;
        private Activity context;
        private List<? extends Map<String, ?>> data;
        private int resource;
        private String[] from;
        private int[] to;
        private S_Achievement.mySimpleAdapter.ViewHolder mHolder;

        public mySimpleAdapter(Activity context,
                               List<? extends Map<String, ?>> data, int resource, String[] from,
                               int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            this.data = data;
            this.resource = resource;
            this.from = from;
            this.to = to;

            // A non-null context is required for getView to inflate new rows.
            if (context != null) {
                mInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // Listeners are attached only when a row is inflated here, and they capture the counts
            // from the map at this position. A count of "0" shows a toast instead of opening the
            // analysis screen. Recycled rows skip this branch.
            if (convertView == null) {
                convertView = mInflater.inflate(resource, null);
                // 正确
                TextView success_view = (TextView) convertView.findViewById(R.id.success);
                final String success_count = data.get(position).get("success").toString();
                final String error_count = data.get(position).get("error").toString();
                success_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (success_count.equals("0")) {
                            MyToast.showTheToast(activity, "没有正题数据！");
                        } else {
                            Intent intent = new Intent(activity, S_Analysis_.class);
                            intent.putExtra("type", "success");
                            intent.putExtra("p_id", p_id);
                            startActivity(intent);
                        }
                    }

                });
//                错误
                TextView error_view = (TextView) convertView.findViewById(R.id.error);
                error_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (error_count.equals("0")) {
                            MyToast.showTheToast(activity, "没有错题数据！");
                        } else {
                            Intent intent = new Intent(activity, S_Analysis_.class);
                            intent.putExtra("type", "error");
                            intent.putExtra("p_id", p_id);
                            startActivity(intent);
                        }
                    }

                });
            } else {
                mHolder = (S_Achievement.mySimpleAdapter.ViewHolder) convertView.getTag();
            }
            // The base class reuses the given view and binds t_1 to t_5 from the row map.
            return super.getView(position, convertView, parent);
        }

        private class ViewHolder {

            ImageView mImageView;
        }

    }


    /**
     * Turns each know5 entry into a row map. t_1 to t_5 hold the display strings, and success and
     * error hold the raw r_total and w_total used by the adapter's tap checks. Rows are appended
     * to listdata, so the returned list also keeps any rows added before.
     */
    private List<Map<String, Object>> getdataList_5(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("t_1", item.getString("name"));
            map.put("t_2", item.getString("rate"));
            map.put("t_3", "总题： " + item.getString("total"));
            map.put("t_4", "错题： " + item.getString("w_total"));
            map.put("t_5", "正题： " + item.getString("r_total"));
            //  正确
            map.put("success", item.getString("r_total"));
            //  错误
            map.put("error", item.getString("w_total"));
            listdata.add(map);
        }

        return listdata;
    }

    /**
     * Same mapping as getdataList_5, applied to know9 and appending to listdata_2.
     */
    private List<Map<String, Object>> getdataList_9(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("t_1", item.getString("name"));
            map.put("t_2", item.getString("rate"));
            map.put("t_3", "总题： " + item.getString("total"));
            map.put("t_4", "错题： " + item.getString("w_total"));
            map.put("t_5", "正题： " + item.getString("r_total"));
            //  正确
            map.put("success", item.getString("r_total"));
            //  错误
            map.put("error", item.getString("w_total"));
            listdata_2.add(map);
        }

        return listdata_2;
    }

    /**
     * Used when the server reports success without a data field: it only shows a toast, and no
     * score is shown.
     */
    @UiThread
    void returnSuccess(String msg) {
        progressDialog.dismiss();
        MyToast.showTheToast(this, msg);
    }

    /**
     * Shows the server message, or a fixed text for HTTP or parse failures.
     */
    @UiThread
    void returnError(String str) {
        progressDialog.dismiss();
        MyToast.showTheToast(this, str);
    }

    /**
     * Posts the exam to saveMokao with 10-second connect and read timeouts. The aptk header
     * carries a token derived from uid by Md5, apud carries uid itself, and the UTF-8 form body
     * holds uid, lid, catid and the JSON payload. A 200 reply is parsed as {status, msg, data}:
     * status "1" with data goes to returnSubmitSuccess, status "1" without data goes to
     * returnSuccess, and anything else goes to returnError.
     */
    @Background
    void HttpSubmitExam(String lid, String catid, String json) {

        String apiUrl = PubFunction.app + "app.php?s=/Test/saveMokao.html";
        HttpPost httpRequest = new HttpPost(apiUrl);// 提交请求到此
        // 设置连接超时和 Socket 超时
        httpRequest.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
        httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                10 * 1000);
        Header aptk = new Header() {

            @Override
            public String getName() {
                return "aptk";
            }

            @Override
            public String getValue() {
                return new Md5().getUidToken(uid);
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }

        };
        httpRequest.addHeader(aptk);

        Header apud = new Header() {

            @Override
            public String getName() {
                return "apud";
            }

            @Override
            public String getValue() {
                return uid;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }

        };
        httpRequest.addHeader(apud);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("lid", lid));
        params.add(new BasicNameValuePair("catid", catid));
        params.add(new BasicNameValuePair("data", json));
        try {
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            httpRequest.setEntity(httpEntity);
            HttpClient httpClient = new DefaultHttpClient();
            // 获取HttpResponse实例
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // Any status other than 200 skips body parsing.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                String strResult = EntityUtils.toString(httpResponse
                        .getEntity());


                JSONTokener jsonTokener = new JSONTokener(strResult);
                final JSONObject jsonObject = (JSONObject) jsonTokener
                        .nextValue();
                System.out.println(jsonObject);
                String code = jsonObject.getString("status");
                String messageString = jsonObject.getString("msg");

                if (code.equals("1")) {
                    if (jsonObject.has("data")) {
                        String data = jsonObject.getString("data");

                        returnSubmitSuccess(messageString, data);
                    } else {
                        returnSuccess(messageString);
                    }
                } else {
                    returnError(messageString);
                }
            } else {
                returnError("服务器错误：HttpExam");
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            // Any network, timeout or JSON failure ends here with one fixed message, so the dialog
            // is still dismissed.
            System.out.println(e.toString());
            returnError("json解析错误：HttpExam");
        }
    }

}
