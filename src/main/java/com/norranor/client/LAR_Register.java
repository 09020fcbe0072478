/*
 * Registers an account in two server calls on one form. getcode posts the phone to the msgSend
 * route, and submit posts phone, code, password and real name to the register route. Both run on
 * background threads and report through UI-thread callbacks that dismiss the progress dialog and
 * show a toast. A successful code request starts a countdown thread that posts the remaining
 * seconds to timeHandler, which rewrites the getcode label; a successful registration closes the
 * screen. recLen is written by both the countdown thread and the UI thread.
 */
package com.norranor.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.EditText;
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
 * AndroidAnnotations generates LAR_Register_, which binds lar_register; LAR_Login and LAR_Login_Re
 * start that generated class.
 */
@EActivity(R.layout.lar_register)
public class LAR_Register extends Activity {
    private Activity activity;
    private ProgressDialog progressDialog;

    /**
     * page_return and page_return_2 are two separate back controls, and both only call finish().
     */
    @ViewById
    LinearLayout page_return;

    @ViewById
    TextView page_return_2;

    @ViewById
    TextView getcode;

    @ViewById
    LinearLayout submit;

    @ViewById
    EditText phone;

    @ViewById
    EditText code;

    @ViewById
    EditText password;

    @ViewById
    EditText realname;

    /**
     * Seconds left in the countdown. It is volatile because the countdown thread decrements it
     * while startCountdown and onDestroy set it on the UI thread.
     */
    private volatile int recLen = 60;

    @AfterViews
    void afterViews() {
        init();

        // handler() must run here, before any countdown can begin, because the countdown thread
        // sends to timeHandler. A countdown starts only after a server reply, so this order holds.
        handler();
    }

    private Handler timeHandler;
    private void handler() {
        // The no-argument Handler binds to the looper of the thread that creates it, here the UI
        // thread. That is why handleMessage may change getcode even though messages come from the
        // countdown thread.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);


                // arg1 of -1 marks the end and restores the default label at 12dip. Any other
                // value shows the remaining seconds at 8dip.
                if(msg.arg1 == -1) {
                    getcode.setText("获取验证码");
                    getcode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                }
                else{
                    getcode.setText("请稍候(" + msg.arg1 + "秒)");
                    getcode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                }


            }
        };
    }

    /**
     * This object is never started itself. Only its run() is used, as the Runnable inside each new
     * countdown thread.
     */
    private Thread thread =new Thread(){
        public void run() {
            super.run();
            // Each pass sleeps, decrements, then posts. Starting from 60, the posted values are
            // 59, 58 and so on down to 0, then -1. After -1 the loop test fails, so the label
            // resets about 61 seconds after the start.
            while(recLen>-1){
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                recLen--;
                Message msg = new Message();
                msg.arg1 = recLen;
                timeHandler.sendMessage(msg);

            }

        }
    };

    /** Runs thread's countdown; a Thread runs only once, so each countdown gets a new one. */
    private Thread countdown;

    /** Starts the 60 s countdown unless it still runs. */
    private void startCountdown() {
        // A second successful code request while a countdown is alive leaves it running untouched.
        // recLen is reset only when a new thread is created.
        if (countdown == null || !countdown.isAlive()) {
            recLen = 60;
            countdown = new Thread(thread);
            countdown.start();
        }
    }

    /** Leaving the screen ends the countdown after its current second. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // At 0, the next pass decrements to -1, posts that value and leaves the loop.
        recLen = 0;
    }

    private void init() {
        activity = this;

        new StatusBar(this);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);

        // The dialog is shared by both requests and is dismissed by every callback below.
        progressDialog = new ProgressDialog(this);
    }

    @Click
    void page_return(){
        finish();
    }

    @Click
    void page_return_2(){
        finish();
    }

    @Click
    void getcode(){
        // The phone is sent as typed, without a format check. show() follows the background call
        // because the callbacks are queued to the UI thread and run only after this returns.
        String phone_str = phone.getText().toString();
        HttpSendMessage(phone_str);
        progressDialog.show();
    }

    @Click
    void submit(){
        // All four fields are read on the UI thread and passed as typed. Only the password is
        // transformed, inside HttpSubmit.
        HttpSubmit(phone.getText().toString(), code.getText().toString(), password.getText().toString(), realname.getText().toString());
        progressDialog.show();
    }



    /**
     * This takes the data first and the message second, the reverse of returnSuccessSend and
     * returnSubmitSuccess; only the message is shown.
     */
    @UiThread
    void returnSuccess(String json_data, String message) {
        progressDialog.dismiss();

        MyToast.showTheToast(activity, message);
    }

    @UiThread
    void returnSuccess(String message) {
        progressDialog.dismiss();

        MyToast.showTheToast(activity, message);
    }

    /**
     * Both returnSuccessSend variants behave the same way and ignore any data. The countdown
     * starts only after status "1", so a failed request leaves the label as it was.
     */
    @UiThread
    void returnSuccessSend(String message, String json_data) {
        progressDialog.dismiss();

        MyToast.showTheToast(activity, message);
        startCountdown();
    }

    @UiThread
    void returnSuccessSend(String message) {
        progressDialog.dismiss();

        MyToast.showTheToast(activity, message);
        startCountdown();
    }

    /**
     * Used only by the code request. It closes the dialog and leaves the label and the countdown
     * unchanged.
     */
    @UiThread
    void returnError(String message) {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, message);
    }

    @Background
    void HttpSendMessage(String phone_num){
        // Posts only the phone, with the same 10000 ms connect and read limits and the same "aptk"
        // header as the register request.
        String url = PubFunction.app + "app.php?s=/Login/msgSend.html";
        HttpPost httpPost = new HttpPost(url);
        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                10000);
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

        Header header_token = new Header() {
            @Override
            public String getName() {
                return "aptk";
            }

            @Override
            public String getValue() {
                // The header value is computed when the client reads it, not when the header
                // object is created.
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

        try {
            HttpEntity entity = new UrlEncodedFormEntity(parameters, "utf-8");
            httpPost.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse
                        .getEntity());

                JSONTokener jsonParser = new JSONTokener(responseContent);
                // The cast assumes a JSON object body. Anything else throws into the catch block
                // and shows the fixed error text.
                JSONObject json_all = (JSONObject) jsonParser.nextValue();
                System.out.println(json_all);

                String status = json_all.getString("status");
                String message = json_all.getString("msg");

                // Status "1", as a number or a string since getString coerces, starts the
                // countdown whether or not data is present. Any other status shows the server's
                // msg. A missing status or msg key throws into the catch block.
                if (status.equals("1")) {
                    if(json_all.has("data")) {
                        String data = json_all.getString("data");
                        returnSuccessSend(message, data);
                    }
                    else{
                        returnSuccessSend(message);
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

    /**
     * On a successful registration, the message is shown and finish() returns to the screen that
     * opened this one. Any data payload is not read.
     */
    @UiThread
    void returnSubmitSuccess(String message, String json_data) {
        progressDialog.dismiss();

        MyToast.showTheToast(activity, message);
        finish();
    }

    @UiThread
    void returnSubmitSuccess(String message) {
        progressDialog.dismiss();

        MyToast.showTheToast(activity, message);
        finish();
    }

    /**
     * Failure keeps the screen and all typed text, so the user can correct the input and submit
     * again.
     */
    @UiThread
    void returnSubmitError(String message) {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, message);
    }

    @Background
    void HttpSubmit(String phone_num, String rcode, String pwd, String realname){
        // The register route is on the same PubFunction.app base as the login and code routes,
        // with the same 10000 ms limits.
        String url = PubFunction.app + "app.php?s=/Login/register.html";
        HttpPost httpPost = new HttpPost(url);
        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                10000);
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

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
        parameters.add(new BasicNameValuePair("code", rcode));
        // The password field is named "pwd" here, while the login requests call it "passwd". Both
        // send the value through Md5.stringToMD5, and the code and real name go as typed.
        parameters.add(new BasicNameValuePair("pwd", Md5.stringToMD5(pwd)));
        parameters.add(new BasicNameValuePair("realname", realname));

        try {
            HttpEntity entity = new UrlEncodedFormEntity(parameters, "utf-8");
            httpPost.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseContent = EntityUtils.toString(httpResponse
                        .getEntity());

                JSONTokener jsonParser = new JSONTokener(responseContent);
                // A reply that is not a JSON object throws and ends in returnSubmitError with the
                // fixed text.
                JSONObject json_all = (JSONObject) jsonParser.nextValue();
                System.out.println(json_all);

                String status = json_all.getString("status");
                String message = json_all.getString("msg");

                // Only status "1" closes the screen. Any other value shows the server's msg
                // through returnSubmitError and keeps the form.
                if (status.equals("1")) {
                    if(json_all.has("data")) {
                        String data = json_all.getString("data");
                        returnSubmitSuccess(message, data);
                    }
                    else{
                        returnSubmitSuccess(message);
                    }
                }
                else{
                    returnSubmitError(message);
                }
            }else {
                returnSubmitError("服务器错误：HttpLogin");
            }
            client.getConnectionManager().shutdown();

        } catch (Exception ex) {
            System.out.println(ex.toString());
            returnSubmitError("json解析错误：HttpLogin");
        }
    }
}
