/*
 * Resets a password with an SMS code. Tapping getcode posts the phone number to the code-sending
 * endpoint; on success a 60-second countdown starts, and its thread posts each remaining second to
 * timeHandler, which rewrites the getcode label. Tapping submit posts the phone, the code and the
 * MD5 hashes of both password fields to the reset endpoint, and closes the screen when the server
 * answers status "1". Both requests run on background threads and report through @UiThread methods
 * that dismiss progressDialog and show a toast. handler() runs in afterViews before any countdown
 * can start, because the countdown thread sends to timeHandler.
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

@EActivity(R.layout.lar_forgetpassword)
public class LAR_ForgetPassword extends Activity
{
    //变量
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Volatile because the UI thread resets it and onDestroy zeroes it while the countdown thread
     * decrements it.
     */
    private volatile int recLen = 60;//保存计算的秒数
    //变量

    //控件变量
    @ViewById
    LinearLayout page_return;
    @ViewById
    EditText phone;
    @ViewById
    EditText code;
    @ViewById
    EditText pswd;
    @ViewById
    EditText pswd_re;
    @ViewById
    TextView getcode;
    @ViewById
    TextView page_return_2;
    @ViewById
    LinearLayout submit;
    //控件变量

    //倒计时
    private Handler timeHandler;
    /**
     * Used only as a Runnable: startCountdown wraps it in a fresh Thread, so this object itself is
     * never started and only its run() is reused.
     */
    private Thread thread = new Thread(){
        @Override
        public void run() {
            super.run();
            // Trace from 60: after 1 s the label shows 59 and after 60 s it shows 0. One more
            // second takes recLen to -1, whose message restores the label and ends the loop, about
            // 61 s in all.
            while(recLen>-1){
                try{
                    sleep(1000);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
                recLen--;
                timeHandler.sendMessage(timeHandler.obtainMessage(0, recLen, 0));
            }
        }
    };

    /** Runs thread's countdown; a Thread runs only once, so each countdown gets a new one. */
    private Thread countdown;

    /** Starts the 60 s countdown unless it still runs. */
    private void startCountdown()
    {
        if (countdown == null || !countdown.isAlive()) {
            // Reset before the new thread starts, since a finished countdown leaves recLen at -1.
            recLen = 60;
            countdown = new Thread(thread);
            countdown.start();
        }
    }

    /** Leaving the screen ends the countdown after its current second. */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Zero makes the running loop's next decrement reach -1, which sends the last label-reset
        // message and stops the thread; with no countdown running this changes nothing.
        recLen = 0;
    }
    //倒计时

    @AfterViews
    void afterViews()
    {
        init();
        handler();
    }

    /**
     * 初始化
     */
    private void init()
    {
        activity=this;
        progressDialog=new ProgressDialog(activity);
        new StatusBar(this);
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);// 激活状态栏设置
        mTintManager.setStatusBarTintResource(0);// 把状态栏设置为透明
    }

    /**
     * 倒计时
     */
    private void handler()
    {
        // Created with no Looper argument, so it binds to the thread running afterViews, the UI
        // thread. That lets handleMessage touch getcode although the messages come from the
        // countdown thread.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // -1 is the loop's last value and marks the end of the countdown; the label shows
                // 8 dip during the count and goes back to 12 dip here.
                if(msg.arg1==-1){
                    getcode.setText("获取验证码");
                    getcode.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                }else{
                    getcode.setText("请稍候("+msg.arg1+"秒)");
                    getcode.setTextSize(TypedValue.COMPLEX_UNIT_DIP,8);
                }
            }
        };
    }

    /**
     * 返回
     */
    @Click
    void page_return() { finish(); }

    @Click
    void page_return_2(){ finish();}

    /**
     * GET CODE
     */
    @Click
    void getcode()
    {
        progressDialog.show();
        // Returns at once because the request runs on a background thread; the result handlers
        // dismiss the dialog.
        HttpSendMessage(phone.getText().toString());
    }

    /**
     * SUBMIT
     */
    @Click
    void submit()
    {
        // HttpSubmit is queued on a background thread and returns at once, so the dialog shows
        // while the request runs.
        HttpSubmit(phone.getText().toString(),code.getText().toString(),pswd.getText().toString(),pswd_re.getText().toString());
        progressDialog.show();
    }

    /**
     * 成功回调
     */
    @UiThread
    void returnSuccess(String data,String str)
    {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, str);
    }

    @UiThread
    void returnSuccess(String str)
    {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, str);
    }

    @UiThread
    void returnError(String str)
    {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, str);
    }

    @UiThread
    void returnSuccessSend(String data,String str)
    {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, str);
        // The countdown starts only after the server accepted the send request, not on the tap
        // itself.
        startCountdown();
    }

    @UiThread
    void returnSuccessSend(String str)
    {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, str);
        startCountdown();
    }


    /**
     * send message
     * */
    @Background
    void HttpSendMessage(String phone_num)
    {
        //创建网络请求
        String path= PubFunction.app+"app.php?s=/Login/msgSend.html";
        HttpPost httpPost=new HttpPost(path);
        // 10,000 ms for both connecting and waiting on the socket; a timeout lands in the catch
        // below.
        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,10000);
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,10000);
        // The header's value is recomputed by Md5().getDateToken() each time the client reads it;
        // it offers no parsed elements.
        Header aptk=new Header() {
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
        httpPost.addHeader(aptk);
        List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone",phone_num));
        try {
            HttpEntity entity=new UrlEncodedFormEntity(params,"utf-8");
            httpPost.setEntity(entity);
            HttpClient client=new DefaultHttpClient();
            HttpResponse httpResponse=client.execute(httpPost);
            // Any status but 200 is reported with a fixed message and the body is not read.
            if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                String result= EntityUtils.toString(httpResponse.getEntity());
                JSONTokener jsonTokener=new JSONTokener(result);
                // The cast assumes the body's top-level value is a JSON object; a non-object body,
                // or a missing status or msg key, throws into the catch below.
                JSONObject jsonObject=(JSONObject)jsonTokener.nextValue();
                System.out.println(jsonObject);
                String status=jsonObject.getString("status");
                String msg=jsonObject.getString("msg");
                // Status is compared as the string "1"; any other value shows the server's msg as
                // an error.
                if(status.equals("1")){
                    if(jsonObject.has("data")){
                        String data=jsonObject.getString("data");
                        returnSuccessSend(data,msg);
                    }else{
                        returnSuccessSend(msg);
                    }
                }else{
                    returnError(msg);
                }
            }else{
                returnError("服务器错误：HttpLogin");
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            System.out.println(e.toString());
            returnError("json解析错误：HttpLogin");
        }
    }

    /**
     * SUBMIT
     * */
    @UiThread
    void returnSubmitSuccess(String data,String str)
    {
        progressDialog.dismiss();
        // On success the screen closes; on failure returnError keeps it open so the user can
        // retry.
        finish();
        MyToast.showTheToast(activity, str);
    }

    @UiThread
    void returnSubmitSuccess(String str)
    {
        progressDialog.dismiss();
        finish();
        MyToast.showTheToast(activity, str);
    }

    @Background
    void HttpSubmit(String phone,String code,String pswd,String pswd_re)
    {
        //创建网络请求
        String path= PubFunction.app+"app.php?s=/Login/ResetPwd.html";
        HttpPost httpPost=new HttpPost(path);
        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,10000);
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,10000);
        Header aptk=new Header() {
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
        httpPost.addHeader(aptk);
        List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone",phone));
        params.add(new BasicNameValuePair("code",code));
        // Both password fields are hashed and sent; this screen does not compare them itself.
        params.add(new BasicNameValuePair("newPwd",Md5.stringToMD5(pswd)));
        params.add(new BasicNameValuePair("pwd",Md5.stringToMD5(pswd_re)));
        try {
            HttpEntity entity=new UrlEncodedFormEntity(params,"utf-8");
            httpPost.setEntity(entity);
            HttpClient client=new DefaultHttpClient();
            HttpResponse httpResponse=client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                String result= EntityUtils.toString(httpResponse.getEntity());
                JSONTokener jsonTokener=new JSONTokener(result);
                JSONObject jsonObject=(JSONObject)jsonTokener.nextValue();
                System.out.println(jsonObject);
                String status=jsonObject.getString("status");
                String msg=jsonObject.getString("msg");
                if(status.equals("1")){
                    if(jsonObject.has("data")){
                        String data=jsonObject.getString("data");
                        returnSubmitSuccess(data,msg);
                    }else{
                        returnSubmitSuccess(msg);
                    }
                }else{
                    returnError(msg);
                }
            }else{
                returnError("服务器错误：HttpLogin");
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            System.out.println(e.toString());
            returnError("json解析错误：HttpLogin");
        }
    }
}
