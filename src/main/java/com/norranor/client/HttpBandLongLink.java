package com.norranor.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norranor.client.pub.PubFunction;

import org.json.JSONObject;

/**
 * Binds the chat connection longLinkId to the user and the live room (Live/bind); the chat server then
 * sends the room its new count_user. HttpSendMessage makes another such call.
 * The server's msg goes to okHandler or errorHandler under "msg".
 */
public class HttpBandLongLink extends Thread {
    private String action;
    private String uid;
    private String[] fields;
    private Handler okHandler;
    private Handler errorHandler;

    public HttpBandLongLink(String longLinkId, String uid, String roomid, Handler okHandler, Handler errorHandler) {
        this("Live/bind", uid, okHandler, errorHandler, "uid", uid, "roomid", roomid, "client_id", longLinkId);
    }

    HttpBandLongLink(String action, String uid, Handler okHandler, Handler errorHandler, String... fields) {
        this.action = action;
        this.uid = uid;
        this.fields = fields;
        this.okHandler = okHandler;
        this.errorHandler = errorHandler;
    }

    @Override
    public void run() {
        String name = getClass().getSimpleName();
        try {
            JSONObject json = PubFunction.post(action, uid, fields);
            if (json == null) {
                answer(errorHandler, "服务器错误：" + name);
            } else {
                answer(json.getString("status").equals("1") ? okHandler : errorHandler, json.getString("msg"));
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            answer(errorHandler, "json解析错误：" + name);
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
