package com.aliyun.vodplayer.b;

import com.aliyun.vodplayer.media.AliyunVidSource;

/** Stand-in for the video player SDK: hands a VID source to its loader. */
public class b_2 {

    private final AliyunVidSource source;

    public b_2(AliyunVidSource source) {
        this.source = source;
    }

    public AliyunVidSource b() {
        return source;
    }
}
