package com.aliyun.vodplayer.b.c.b.a.a;

/** Stand-in for the video player SDK: a video's info (id, title, status, cover url). */
public interface a {

    String a();

    String b();

    String c();

    String d();
}
