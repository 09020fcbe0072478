package com.norranor.client;

import com.norranor.client.pub.Md5;
import com.norranor.client.pub.PubFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Leaves the live room (Live/leave): the chat server unbinds the user's connections there and sends
 * the room its new count_user. Nobody waits for the answer; it is only printed.
 */
public class HttpDisLongLink extends Thread {
    private String uid;
    private String roomid;

    public HttpDisLongLink(String uid, String roomid) {
        this.uid = uid;
        this.roomid = roomid;
    }

    @Override
    public void run() {
        HttpPost httpPost = new HttpPost(PubFunction.app + "app.php?s=/Live/leave.html");
        HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(httpPost.getParams(), 10000);
        httpPost.addHeader("aptk", new Md5().getUidToken(uid));
        httpPost.addHeader("apud", uid);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("roomid", roomid));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            System.out.println(EntityUtils.toString(httpResponse.getEntity()));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
