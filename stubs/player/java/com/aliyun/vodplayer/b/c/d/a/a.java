package com.aliyun.vodplayer.b.c.d.a;

/** Stand-in for the video player SDK: the answer of the media list request. */
public class a {

    private final c playInfoList;
    private String clientRand;

    public a(c playInfoList) {
        this.playInfoList = playInfoList;
    }

    public c a() {
        return playInfoList;
    }

    public void a(String clientRand) {
        this.clientRand = clientRand;
    }

    public String b() {
        return clientRand;
    }
}
