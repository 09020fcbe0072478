package com.aliyun.vodplayer.b.c.d;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the video player SDK: the media list request of a VID source. It calls no server:
 * it answers at once with a play list built from its own inputs, one entry of the asked quality
 * whose url is vod://(domain, else region, else "vod")/vid/quality and which lasts DURATION seconds.
 */
public class b {

    public static final int DURATION = 600;

    private final String region;
    private final String vid;
    private final String domain;
    private final com.aliyun.vodplayer.b.c.b_2.a<com.aliyun.vodplayer.b.c.d.a.a> callback;
    private String quality = "OD";

    public b(Context context, String region, String vid, String authInfo, String acId, String acKey,
             String stsToken, String domain, String encryptRand, String hlsUriToken,
             com.aliyun.vodplayer.b.c.b_2.a<com.aliyun.vodplayer.b.c.d.a.a> callback) {
        this.region = region;
        this.vid = vid;
        this.domain = domain;
        this.callback = callback;
    }

    /** The quality to ask for. */
    public void a(String quality) {
        this.quality = quality;
    }

    public void b() {
        String requestId = "stand-in-" + vid;
        if (vid == null || vid.isEmpty()) {
            callback.a(400, "no vid", requestId);
            return;
        }
        String host = domain != null && !domain.isEmpty() ? domain
                : region != null && !region.isEmpty() ? region : "vod";
        List<com.aliyun.vodplayer.b.c.d.a.b> list = new ArrayList<com.aliyun.vodplayer.b.c.d.a.b>();
        list.add(new com.aliyun.vodplayer.b.c.d.a.b(quality,
                "vod://" + host + "/" + vid + "/" + quality, DURATION));
        callback.a(new com.aliyun.vodplayer.b.c.d.a.a(new com.aliyun.vodplayer.b.c.d.a.c(list)), requestId);
    }
}
