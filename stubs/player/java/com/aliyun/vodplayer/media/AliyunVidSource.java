package com.aliyun.vodplayer.media;

/**
 * Stand-in for the video player SDK: a source given by its video id (VID). Unset values are null;
 * the VID loader com.aliyun.vodplayer.b.c.e.a reads them.
 */
public class AliyunVidSource {

    private String vid;
    private String quality;
    private String domainRegion;
    private String domain;
    private String acId;
    private String acKey;
    private String authInfo;
    private String stsToken;
    private String hlsUriToken;
    private boolean fourceQuality;

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getVid() {
        return vid;
    }

    public String getQuality() {
        return quality;
    }

    public boolean isFourceQuality() {
        return fourceQuality;
    }

    public String getDomainRegion() {
        return domainRegion;
    }

    public String getDomain() {
        return domain;
    }

    public String getAcId() {
        return acId;
    }

    public String getAcKey() {
        return acKey;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public String getStsToken() {
        return stsToken;
    }

    public String getHlsUriToken() {
        return hlsUriToken;
    }
}
