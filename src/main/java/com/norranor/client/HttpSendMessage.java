package com.norranor.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norranor.client.pub.Md5;
import com.norranor.client.pub.PubFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends a chat message to the live room (Live/send); the chat server hands it to the room as "say".
 * The server's msg goes to okHandler or errorHandler under "msg".
 */
public class HttpSendMessage extends Thread {
    private String roomid;
    private String uid;
    private String content;
    private Handler okHandler;
    private Handler errorHandler;

    public HttpSendMessage(String roomid, String uid, String content, Handler okHandler, Handler errorHandler) {
        this.roomid = roomid;
        this.uid = uid;
        this.content = content;
        this.okHandler = okHandler;
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        HttpPost httpPost = new HttpPost(PubFunction.app + "app.php?s=/Live/send.html");
        HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(httpPost.getParams(), 10000);
        httpPost.addHeader("aptk", new Md5().getUidToken(uid));
        httpPost.addHeader("apud", uid);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("roomid", roomid));
        params.add(new BasicNameValuePair("content", content));
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, "utf-8");
            httpPost.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                JSONObject json = (JSONObject) new JSONTokener(EntityUtils.toString(httpResponse.getEntity())).nextValue();
                answer(json.getString("status").equals("1") ? okHandler : errorHandler, json.getString("msg"));
            } else {
                answer(errorHandler, "服务器错误：HttpSendMessage");
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            answer(errorHandler, "json解析错误：HttpSendMessage");
        }
    }

    private void answer(Handler handler, String msg) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
