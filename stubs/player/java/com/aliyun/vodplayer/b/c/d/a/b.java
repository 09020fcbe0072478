package com.aliyun.vodplayer.b.c.d.a;

/** Stand-in for the video player SDK: one play list entry (quality, url, seconds). */
public class b {

    private final String quality;
    private final String url;
    private final int duration;

    public b(String quality, String url, int duration) {
        this.quality = quality;
        this.url = url;
        this.duration = duration;
    }

    public String a() {
        return quality;
    }

    public int b() {
        return duration;
    }

    public String i() {
        return url;
    }
}
