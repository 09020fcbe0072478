/*
 * Signs a user in with a phone number and password. submit hands the typed values to HttpLogin on
 * a background thread, which posts a form to the login route and sends the JSON reply to one of
 * three UI-thread callbacks. A reply with status "1" and a data object has that object's fields
 * written into the "userInfo" preferences before Main_ opens and this screen closes. Status "1"
 * without data opens Main_ with nothing stored. Any other status, a non-200 reply or any exception
 * shows a toast and leaves the form as it was.
 */
package com.norranor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norranor.client.plug.StatusBar.StatusBar;
import com.norranor.client.pub.Md5;
import com.norranor.client.pub.MyToast;
import com.norranor.client.pub.ProgressDialog;
import com.norranor.client.pub.PubFunction;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * AndroidAnnotations generates the subclass LAR_Login_, which inflates lar_login and wires the
 * annotated members. Code that opens this screen must start that generated class, the same way
 * this one starts LAR_ForgetPassword_, LAR_Register_ and Main_.
 */
@EActivity(R.layout.lar_login)
public class LAR_Login extends Activity {
    private Activity activity;

    @ViewById
    LinearLayout return_page;

    @ViewById
    TextView get_password;

    @ViewById
    TextView register;

    @ViewById
    LinearLayout submit;

    @ViewById
    EditText phone;

    @ViewById
    EditText password;

    @ViewById
    ImageView show_password;

    /**
     * Both are assigned in init, so every click handler and callback depends on afterViews having
     * run first.
     */
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;

    /**
     * Visibility state of the password field: 0 means masked, 1 means plain text.
     */
    int is_show_password = 0;

    @AfterViews
    void afterViews() {
        init();
    }

    private void init() {
        activity = this;

        new StatusBar(this);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);

        // The private "userInfo" store is the one returnSuccess fills after a login that returns
        // data.
        sharedPreferences = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(activity);

    }

    @Click
    void show_password(){
        // A tap at 0 switches to plain text and the open icon, and the next tap restores masking.
        // The icon, the flag and the field always change together.
        if (is_show_password == 0) {
            show_password.setImageResource(R.drawable.icon_open_password);

            is_show_password = 1;

            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            show_password.setImageResource(R.drawable.icon_close_password);

            is_show_password = 0;

            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Click
    void get_password(){
        Intent intent = new Intent(activity, LAR_ForgetPassword_.class);
        startActivity(intent);
    }

    @Click
    void register(){
        Intent intent = new Intent(activity, LAR_Register_.class);
        startActivity(intent);
    }

    @Click
    void submit(){
        // Both values are sent exactly as typed, empty strings included; nothing is checked before
        // the request.
        String phone_str = phone.getText().toString();
        String password_str = password.getText().toString();
        // HttpLogin is @Background, so this call returns at once. Its callbacks are queued to the
        // UI thread and run only after this handler ends, so the show() below still comes before
        // their dismiss().
        HttpLogin(phone_str, password_str);

        progressDialog.show();
    }

    @Click
    void return_page(){
        finish();
    }



    /**
     * Handles status "1" with data. The data text is parsed again as a JSON object, and thirteen
     * of its fields are copied as strings into the preferences.
     */
    @UiThread
    void returnSuccess(String message, String data) {
        progressDialog.dismiss();


        try {
            JSONTokener jsonParser = new JSONTokener(data);
            JSONObject data_obj = (JSONObject) jsonParser.nextValue();

            // Every key is required, because getString throws on the first missing one. In that
            // case commit is never reached, nothing is stored and the user stays here with the
            // parse-error toast. For example, a reply without "sign" saves none of the other
            // twelve values either.
            Editor editor = sharedPreferences.edit();
            editor.putString("userid",data_obj.getString("userid"));
            editor.putString("user_type",data_obj.getString("user_type"));
            editor.putString("vip_type",data_obj.getString("vip_type"));
            editor.putString("mobile",data_obj.getString("mobile"));
            editor.putString("email",data_obj.getString("email"));
            editor.putString("realname",data_obj.getString("realname"));
            editor.putString("nodes",data_obj.getString("nodes"));
            editor.putString("vids",data_obj.getString("vids"));
            editor.putString("class_id",data_obj.getString("class_id"));
            editor.putString("line",data_obj.getString("line"));
            editor.putString("status",data_obj.getString("status"));
            editor.putString("imgurl",data_obj.getString("imgurl"));
            editor.putString("sign",data_obj.getString("sign"));

            // commit writes synchronously on the UI thread, so the values are saved before Main_
            // is started.
            editor.commit();

        } catch (Exception ex) {
            System.out.println(ex.toString());
            MyToast.showTheToast(activity, "json解析错误：HttpLogin");
            return;
        }


        // Main_ opens only after a successful save. finish() takes the login screen off the back
        // stack, so Back from Main_ does not come here.
        Intent intent = new Intent(activity, Main_.class);
        startActivity(intent);

        finish();
    }

    /**
     * Handles status "1" without data: the server's msg is shown and Main_ opens with no
     * preferences written.
     */
    @UiThread
    void returnSuccess(String message) {
        progressDialog.dismiss();

        MyToast.showTheToast(activity, message);

        Intent intent = new Intent(activity, Main_.class);
        startActivity(intent);

        finish();
    }

    /**
     * Called for a non-"1" status, where message is the server's msg, and for HTTP or parse
     * failures, where it is a fixed text. The form stays open for another try.
     */
    @UiThread
    void returnError(String message) {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, message);
    }

    @Background
    void HttpLogin(String phone_num, String password){
        // The URL is the shared base PubFunction.app plus the login route. Connect and read each
        // have a 10000 ms limit, and a stalled connection ends in the catch block.
        String url = PubFunction.app + "app.php?s=/Login/login.html";
        HttpPost httpPost = new HttpPost(url);
        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                10000);
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);


        // The "aptk" value is built in getValue, so a new Md5().getDateToken() is produced each
        // time the client reads the header, not once here.
        Header header_token = new Header() {
            @Override
            public String getName() {
                return "aptk";
            }

            @Override
            public String getValue() {
                return new Md5().getDateToken();
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[0];
            }
        };
        httpPost.addHeader(header_token);


        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("phone", phone_num));
        // The password is sent as Md5.stringToMD5(password), never as typed; the phone goes
        // unchanged. Both are form-encoded as UTF-8.
        parameters.add(new BasicNameValuePair("passwd", Md5.stringToMD5(password)));

        try {
            HttpEntity entity = new UrlEncodedFormEntity(parameters, "utf-8");
            httpPost.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse
                        .getEntity());

                JSONTokener jsonParser = new JSONTokener(responseContent);
                // The cast assumes the body is a JSON object. An array or plain text throws and
                // ends in the catch block with the same toast as a network failure.
                JSONObject json_all = (JSONObject) jsonParser.nextValue();

                // getString coerces values, so a numeric 1 and the string "1" both pass the equals
                // check. A missing status or msg key throws into the catch block.
                String status = json_all.getString("status");
                String message = json_all.getString("msg");

                if (status.equals("1")) {
                    if(json_all.has("data")) {
                        // For a nested object, getString returns its JSON text, which
                        // returnSuccess parses back into an object.
                        String data = json_all.getString("data");
                        returnSuccess(message, data);
                    }
                    else{
                        returnSuccess(message);
                    }
                }
                else{
                    returnError(message);
                }
            }else {
                returnError("服务器错误：HttpLogin");
            }
            client.getConnectionManager().shutdown();

        } catch (Exception ex) {
            System.out.println(ex.toString());
            returnError("json解析错误：HttpLogin");
        }
    }
}
