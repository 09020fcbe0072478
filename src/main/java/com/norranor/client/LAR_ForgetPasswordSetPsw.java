/*
 * Sets a new password for the phone number passed in the starting Intent. Tapping submit shows
 * progressDialog and posts the phone and the MD5 hashes of both password fields to the reset
 * endpoint on a background thread. Status "1" closes the screen and shows the server's message.
 * Any other status, a non-200 reply or any exception leaves the screen open and shows an error
 * toast through returnError.
 */
package com.norranor.client;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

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

@EActivity(R.layout.lar_forgetpassword_setpsw)
public class LAR_ForgetPasswordSetPsw extends Activity
{
    //变量
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Replaced in init by the Intent's "phone" extra, which is null when the starting Intent lacks
     * it.
     */
    private String phone_str="";
    //变量

    //控件变量
    @ViewById
    EditText pswd;
    @ViewById
    EditText pswd_re;
    @ViewById
    LinearLayout submit;
    @ViewById
    LinearLayout page_return;
    //控件变量

    /**
     * 加载
     * */
    @AfterViews
    void afterViews(){init();}

    /**
     * 初始化变量
     * */
    private void init()
    {
        activity=this;
        progressDialog=new ProgressDialog(activity);
        phone_str=getIntent().getStringExtra("phone");
        /*透明状态栏*/
        new StatusBar(this);
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);// 激活状态栏设置
        mTintManager.setStatusBarTintResource(0);// 把状态栏设置为透明
        /*透明状态栏*/
    }

    @Click
    void page_return(){finish();}

    @Click
    void submit()
    {
        progressDialog.show();
        // Arguments are taken in order, so pswd is sent as pwd and pswd_re as newPwd.
        HttpSubmit(phone_str,pswd.getText().toString(),pswd_re.getText().toString());
    }

    /**
     * 返回
     * */
    @UiThread
    void returnError(String str)
    {
        progressDialog.dismiss();
        MyToast.showTheToast(activity, str);
    }

    @UiThread
    void returnSubmitSuccess(String data,String str)
    {
        progressDialog.dismiss();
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

    /**
     * 提交
     * */
    @Background
    void HttpSubmit(String mobile ,String pwd,String newPwd)
    {
        //创建网络请求
        String path= PubFunction.app+"app.php?s=/Login/exeResetPwd.html";
        HttpPost httpPost=new HttpPost(path);
        // 10,000 ms connect and socket timeouts; a timeout ends in the catch below.
        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,10000);
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,10000);
        // Value recomputed by Md5().getDateToken() each time the header is read.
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
        params.add(new BasicNameValuePair("phone",mobile));
        params.add(new BasicNameValuePair("pwd",Md5.stringToMD5(pwd)));
        // Both values are MD5 hashes; this screen does not check that the two fields match.
        params.add(new BasicNameValuePair("newPwd",Md5.stringToMD5(newPwd)));
        try {
            HttpEntity entity=new UrlEncodedFormEntity(params,"utf-8");
            httpPost.setEntity(entity);
            HttpClient client=new DefaultHttpClient();
            HttpResponse httpResponse=client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                String result= EntityUtils.toString(httpResponse.getEntity());
                JSONTokener jsonTokener=new JSONTokener(result);
                // A body that is not a JSON object, or that lacks status or msg, throws into the
                // catch below.
                JSONObject jsonObject=(JSONObject)jsonTokener.nextValue();
                System.out.println(jsonObject);
                String status=jsonObject.getString("status");
                String msg=jsonObject.getString("msg");
                // "1" as a string is the only success value; otherwise the server's msg is shown
                // as an error.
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
            // Every exception, network failure included, shows the same parse-error message.
            System.out.println(e.toString());
            returnError("json解析错误：HttpLogin");
        }
    }
}
