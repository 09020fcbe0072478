/*
 * Loads one course's summary from the server, shows it in three text views, and tells the course
 * screen which bottom bar to show. afterViews runs init, which reads the course id from the
 * fragment arguments and the user id from the "userInfo" preferences, and then starts
 * HttpMainCourse on a background thread. That request posts uid and lid and passes its outcome to
 * returnSuccess or returnError on the UI thread, and each of these dismisses the progress dialog.
 * The uid and id fields are shared by both threads and are set before the request starts.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.norranor.client.pub.Md5;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

@EFragment(R.layout.main_course_right)
public class MainCourseRight extends Fragment {

    /**
     * Bound by the view ids of the same names once the layout is inflated, and used only from the
     * UI-thread callback.
     */
    @ViewById
    TextView t_1, t_2, t_3;

    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;
    /**
     * Stays empty when no user id is stored, and the empty value is then still sent as both the
     * form field and a header.
     */
    private String uid = "";
    private String id = "";

    @AfterViews
    void afterViews() {
        // init must run first, because the request reads id and uid and every callback dismisses
        // progressDialog.
        init();
        main();
    }

    //main
    private void main() {
        HttpMainCourse(id);
    }

    //data init
    private void init() {
        // The fragment must be created with arguments; without them getArguments() returns null
        // and this throws before any request is sent.
        id = getArguments().getString("id");
        progressDialog = new ProgressDialog(getActivity());
        sharedPreferences = getActivity().getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        uid = sharedPreferences.getString("userid", "");
    }

    @UiThread
    void returnSuccess(String msg, String data) {
        progressDialog.dismiss();

        // A missing key or non-object value throws and is only printed; views already set before
        // the failing key keep their text, and no bottom-bar message is sent.
        try {
            JSONTokener jsonTokener = new JSONTokener(data);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // Only the info object inside data is used:
            // {"info":{"name":"A","videoNum":"12","about":"x","is_buy":"2"}} fills the three
            // views, puts 12 in the lesson-count label and sends type "2".
            jsonObject = jsonObject.getJSONObject("info");
            t_1.setText(jsonObject.getString("name"));
            t_2.setText("共 " + jsonObject.getString("videoNum") + " 课时");
            t_3.setText(jsonObject.getString("about"));

            //is buy
            String is_buy = jsonObject.getString("is_buy");
            // Only "1" and "2" notify MainCourse, and any other value leaves the bottom bar alone.
            // A fresh Message and Bundle are built for each send because a sent Message belongs to
            // the handler's queue.
            if(is_buy.equals("1")){
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("type","1");
                message.setData(bundle);
                MainCourse.changeBottomHandler.sendMessage(message);
            }else if(is_buy.equals("2")){
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("type","2");
                message.setData(bundle);
                MainCourse.changeBottomHandler.sendMessage(message);
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @UiThread
    void returnSuccess(String msg) {
        progressDialog.dismiss();
        MyToast.showTheToast(getActivity(), msg);
    }

    @UiThread
    void returnError(String msg) {
        progressDialog.dismiss();
    }

    @Background
    void HttpMainCourse(String lid) {
        String path = PubFunction.app + "app.php?s=/play/videoAbout.html";
        HttpPost httpPost = new HttpPost(path);

        HttpParams httpParams = httpPost.getParams();
        // The connect and read waits are each capped at 10 seconds; a timeout throws and ends in
        // returnError.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);

        // getValue computes the token from uid each time the header is read; neither header is
        // parsed into elements.
        Header header_token = new Header() {
            @Override
            public String getName() {
                return "aptk";
            }

            public String getValue() {
                Md5 md5 = new Md5();
                return md5.getUidToken(uid);
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        httpPost.addHeader(header_token);

        Header header_uid = new Header() {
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
        httpPost.addHeader(header_uid);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("lid", lid));

        try {
            HttpEntity httpEntity = new UrlEncodedFormEntity(params, "utf-8");
            httpPost.setEntity(httpEntity);

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                JSONTokener jsonTokener = new JSONTokener(result);
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                System.out.println(jsonObject);
                // Both status and msg are required, so a reply missing either one ends in
                // returnError.
                String code = jsonObject.getString("status");
                String msg = jsonObject.getString("msg");
                if (code.equals("1")) {
                    if (jsonObject.has("data")) {
                        // getString returns a nested object as its JSON text, which returnSuccess
                        // parses again on the UI thread.
                        String data = jsonObject.getString("data");
                        returnSuccess(msg, data);
                    } else {
                        returnSuccess(msg);
                    }
                } else {
                    returnError(msg);
                }
            } else {
                returnError("服务器错误：HttpLogin");
            }
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            System.out.println(e.toString());
            returnError("json解析错误：HttpLogin");
        }
    }

}
