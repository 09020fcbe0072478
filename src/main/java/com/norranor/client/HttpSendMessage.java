package com.norranor.client;

import android.os.Handler;

/**
 * Sends a chat message to the live room (Live/send); the chat server hands it to the room as "say".
 * The server's msg goes to okHandler or errorHandler under "msg".
 */
public class HttpSendMessage extends HttpBandLongLink {

    public HttpSendMessage(String roomid, String uid, String content, Handler okHandler, Handler errorHandler) {
        super("Live/send", uid, okHandler, errorHandler, "uid", uid, "roomid", roomid, "content", content);
    }
}
