package com.norranor.client;

import com.norranor.client.pub.PubFunction;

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
        try {
            System.out.println(PubFunction.post("Live/leave", uid, "uid", uid, "roomid", roomid));
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
