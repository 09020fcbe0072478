package com.aliyun.vodplayer.b.c.d.a;

import java.util.List;

/** Stand-in for the video player SDK: the play list. */
public class c {

    private final List<b> list;

    public c(List<b> list) {
        this.list = list;
    }

    public List<b> a() {
        return list;
    }
}
