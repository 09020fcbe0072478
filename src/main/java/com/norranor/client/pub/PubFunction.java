package com.norranor.client.pub;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Values and small helpers that every screen shares.
 */
public class PubFunction {
    /** The course server's base URL, ending in "/"; system property norranor.app points it elsewhere. */
    public static String app = System.getProperty("norranor.app", "http://127.0.0.1:8787/");
    /** The service line that the phone dialog dials. */
    public static String phone = "4008001234";
    /** Set to 1 when a login happened outside Main, so that Main refreshes every tab on resume. */
    public static int has_other_login = -1;
    /** The play url of the live class now showing. */
    public static String noew_live_path = "";

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    // POST to app.php?s=/<action>.html with the aptk / apud headers (uid "" gives the date token)
    // and the form fields given as name, value pairs; the reply, or null when the server answers
    // other than 200. An unreachable server or a reply that is no JSON object throws.
    public static JSONObject post(String action, String uid, String... fields) throws Exception {
        HttpPost httpPost = new HttpPost(app + "app.php?s=/" + action + ".html");
        httpPost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
        httpPost.addHeader("aptk", new Md5().getUidToken(uid));
        httpPost.addHeader("apud", uid);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }
        return (JSONObject) new JSONTokener(EntityUtils.toString(httpResponse.getEntity())).nextValue();
    }
}
