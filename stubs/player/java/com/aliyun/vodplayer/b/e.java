package com.aliyun.vodplayer.b;

/** Stand-in for the video player SDK: the quality chooser over a play list. */
public class e {

    public enum b { Mts }

    private final com.aliyun.vodplayer.b.c.d.a.c playInfoList;
    private final String clientRand;
    private final b kind;

    public e(com.aliyun.vodplayer.b.c.d.a.c playInfoList, String clientRand, b kind) {
        this.playInfoList = playInfoList;
        this.clientRand = clientRand;
        this.kind = kind;
    }

    /** The quality name of a play list entry. */
    public static String a(com.aliyun.vodplayer.b.c.d.a.b entry) {
        return entry.a();
    }
}
