/*
 * Keeps a WebSocket connection to the chat server and turns its JSON messages into Android Handler
 * messages for the caller. connect stores four caller handlers, builds the client in
 * initSocketClient and starts it; onMessage dispatches on the type field and starts a watchdog
 * thread on init. The watchdog counts heart_wait_time down once a second and, at zero, asks
 * reconnectHandler to close and rebuild the client, while each ping resets the count.
 * setRunning(0) ends the watchdog loop and closeConnect drops the client.
 */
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
    private Handler initHandler;
    private Handler sayHandler;
    private Handler pptHandler;
    private Handler reconnectHandler;
    private Handler countHandler;
    String TAG = "LongLink";

    private String client_id;
    /**
     * Server address comes from the norranor.chat system property, with a local default.
     */
    private static String address = System.getProperty("norranor.chat", "ws://127.0.0.1:5858");
    WebSocketClient mWebSocketClient;
    /**
     * 1 keeps the watchdog loop going and any other value ends it on its next check; volatile
     * because the caller's thread writes it while the watchdog thread reads it.
     */
    volatile int running = 1;
    private volatile int heart_wait_time = 10;//心跳等待时间，10秒收不到心跳包，自动重新连接
    private Thread heartbeat;
    /**
     * Its run body is executed by a new Thread that wraps this object in onMessage. Starting at 10
     * with no ping, ten ticks bring the count to 0 and the eleventh sends a reconnect, and one is
     * sent every second after that until a ping or reconnectHandler resets it.
     */
    private Thread thread = new Thread() {//开启心跳包线程
        @Override
        public void run() {
            super.run();
            while (running == 1) {
                if (heart_wait_time > 0) heart_wait_time--;
                else {
                    // The message is handled on the thread that called connect, so the rebuild
                    // runs there and not on this thread.
                    reconnectHandler.sendMessage(new Message());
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
        reconnectHandler用于处理接收不到服务器端发来的心跳包情况
     */
    public void connect(Handler initHandler, Handler sayHandler, Handler pptHandler, Handler countHandler) {
        this.initHandler = initHandler;
        this.sayHandler = sayHandler;
        this.pptHandler = pptHandler;
        this.countHandler = countHandler;
        // Created on the caller's thread, which must have a Looper; the watchdog only starts after
        // an init message, so this handler exists before it can be used.
        reconnectHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Reset first so the watchdog waits a full count before trying again.
                heart_wait_time = 10;
                if (mWebSocketClient != null) {
                    closeConnect();
                }
                try {
                    // A new client object is built because the old one was closed and nulled
                    // above.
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
        // Any existing client is closed and discarded first, so each call leaves one new client
        // that is not yet connected; the caller still has to call connect.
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
                    // Runs on the WebSocket library's own thread; every branch hands data to a
                    // Handler instead of touching the caller's objects directly.
                    Log.e(TAG, "opened connection" + message);
                    try {
                        JSONTokener jsonParser = new JSONTokener(message);
                        JSONObject json = (JSONObject) jsonParser.nextValue();
                        String type = json.getString("type");
                        if (type.equals("init")) {
                            // The watchdog starts only when none is alive, so init messages after
                            // reconnects do not stack extra loops.
                            if (heartbeat == null || !heartbeat.isAlive()) {
                                heartbeat = new Thread(thread);
                                heartbeat.start();
                            }


                            // client_id is passed on as longLinkId, which the receiver sends in
                            // its bind request.
                            client_id = json.getString("client_id");
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("longLinkId", client_id);
                            msg.setData(bundle);
                            initHandler.sendMessage(msg);
                        } else if (type.equals("say")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("say", json.toString());
                            msg.setData(bundle);
                            sayHandler.sendMessage(msg);
                        } else if (type.equals("auth_say")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("say", json.toString());
                            msg.setData(bundle);
                            sayHandler.sendMessage(msg);
                        } else if (type.equals("ppt")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("ppt", json.toString());
                            msg.setData(bundle);
                            pptHandler.sendMessage(msg);
                        } else if (type.equals("count_user")) {//接收人数信息
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            // Only the num field is passed on, not the whole JSON as for say and
                            // ppt.
                            bundle.putString("num", json.getString("num"));
                            msg.setData(bundle);
                            countHandler.sendMessage(msg);
                        } else if (type.equals("ping")) {
                            // A ping only resets the countdown; nothing is sent back.
                            heart_wait_time = 10;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // A close only logs; recovery depends on the watchdog running out of time
                    // without pings.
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
            // Returns at once when there is no client; otherwise the finally block nulls the field
            // even if close throws.
            if(mWebSocketClient==null)return;
            mWebSocketClient.close();
        } catch (Exception e) {
            Log.e(TAG, "断开 Exception" + e);
            e.printStackTrace();
        } finally {
            mWebSocketClient = null;
        }
    }

    /**
     * Passing 0 stops the watchdog within about a second but does not close the socket, so callers
     * also call closeConnect.
     */
    public void setRunning(int running) {
        this.running = running;
    }
}
