package com.norranor.client.long_link;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpenLongLink {
    private Context context;
    private Handler handler1;//successhandler1
    private Handler handler2;//successhandler2
    private Handler handler3;//successhandler3
    private Handler handler4;//timeHandler
    private Handler handler5;//successhandler5
    String TAG = "LongLink";

    private String client_id;
    private static String address = System.getProperty("norranor.chat", "ws://127.0.0.1:5858");
    WebSocketClient mWebSocketClient;
    volatile int i = 1;
    private volatile int heart_wait_time = 10;//心跳等待时间，10秒收不到心跳包，自动重新连接
    private Thread heartbeat;
    private Thread thread = new Thread() {//开启心跳包线程
        @Override
        public void run() {
            super.run();
            while (i == 1) {
                if (heart_wait_time > 0) heart_wait_time--;
                else {
                    handler4.sendMessage(new Message());
                }
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("LongLink完全关闭！");

        }
    };

    public OpenLongLink(Context context) {
        this.context = context;

    }

    /*
        handler4用于处理接收不到服务器端发来的心跳包情况
     */
    public void connect(Handler successhandler1, Handler successhandler2, Handler successhandler3, Handler successhandler5) {
        this.handler1 = successhandler1;
        this.handler2 = successhandler2;
        this.handler3 = successhandler3;
        this.handler5 = successhandler5;
        handler4 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                heart_wait_time = 10;
                if (mWebSocketClient != null) {
                    closeConnect();
                }
                try {
                    initSocketClient();
                    mWebSocketClient.connect();
                } catch (Exception e) {
                    Log.e(TAG, "initSocketClient" + e);
                }
            }
        };
        try {
            initSocketClient();
        } catch (Exception e) {
            Log.e(TAG, "initSocketClient" + e);
        }

        mWebSocketClient.connect();
    }

    private void sendMessage() {
    }


    private void initSocketClient() throws URISyntaxException {
        if (mWebSocketClient != null) {
            try {
                mWebSocketClient.close();
            } catch (Exception e) {
                System.out.println(e.toString());
            } finally {
                mWebSocketClient = null;
            }

        }
        if (mWebSocketClient == null) {
            mWebSocketClient = new WebSocketClient(new URI(address)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.e(TAG, "onOpen first" + handshakedata.toString());
                }
                @Override
                public void onMessage(String message) {
                    Log.e(TAG, "opened connection" + message);
                    try {
                        JSONTokener jsonParser = new JSONTokener(message);
                        JSONObject person = (JSONObject) jsonParser.nextValue();
                        String type = person.getString("type");
                        if (type.equals("init")) {
                            if (heartbeat == null || !heartbeat.isAlive()) {
                                heartbeat = new Thread(thread);
                                heartbeat.start();
                            }


                            client_id = person.getString("client_id");
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("longLinkId", client_id);
                            msg.setData(bundle);
                            handler1.sendMessage(msg);
                        } else if (type.equals("say")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("say", person.toString());
                            msg.setData(bundle);
                            handler2.sendMessage(msg);
                        } else if (type.equals("auth_say")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("say", person.toString());
                            msg.setData(bundle);
                            handler2.sendMessage(msg);
                        } else if (type.equals("ppt")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("ppt", person.toString());
                            msg.setData(bundle);
                            handler3.sendMessage(msg);
                        } else if (type.equals("count_user")) {//接收人数信息
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("num", person.getString("num"));
                            msg.setData(bundle);
                            handler5.sendMessage(msg);
                        } else if (type.equals("ping")) {
                            heart_wait_time = 10;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e(TAG, "Connection closed by " + (remote ? "remote peer" : "us") + ", info=" + reason);
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "onMessageerror:" + ex);
                }
            };
        }
    }

    public void closeConnect() {
        try {
            if(mWebSocketClient==null)return;
            mWebSocketClient.close();
        } catch (Exception e) {
            Log.e(TAG, "断开 Exception" + e);
            e.printStackTrace();
        } finally {
            mWebSocketClient = null;
        }
    }

    public void setI(int i) {
        this.i = i;
    }
}
