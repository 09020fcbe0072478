package com.aliyun.vodplayer.media;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the video player SDK: what a loaded VID source says about its video. */
public class AliyunMediaInfo {

    private final Map<String, String> qualities = new LinkedHashMap<String, String>();
    private int duration;
    private String title;
    private String status;
    private String videoId;
    private String postUrl;

    public void addQuality(String quality, String url) {
        qualities.put(quality, url);
    }

    /** The url of the given quality, else of the first one, else null. */
    public String getUrl(String quality) {
        if (qualities.containsKey(quality)) {
            return qualities.get(quality);
        }
        return qualities.isEmpty() ? null : qualities.values().iterator().next();
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }
}
