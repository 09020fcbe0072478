/*
 * Loads a video's play data for the source taken from the proxy, in two chained steps. b() first
 * runs the overridable a(Context, listener) step, which by default reports success at once. Only
 * on that success does it run the request built in b(Context, listener), filled from the getters
 * i() to p() plus an encrypted fresh client random. The result is kept in b_4 and tagged with the
 * plain random in c. d(), e() and q() read b_4, so they give empty or null data until that request
 * succeeds; a failure at either step is forwarded to a_3 when it is set.
 */
package com.aliyun.vodplayer.b.c.e;

import android.content.Context;

import com.alivc.player.TBMPlayer;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.b.b_2;
import com.aliyun.vodplayer.b.c.a_2;
import com.aliyun.vodplayer.b.c.d.a.c;
import com.aliyun.vodplayer.b.c.d.b;
import com.aliyun.vodplayer.b.e;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunVidSource;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * VID资源的加载类
 */
public class a extends a_2 {

    /**
     * Result of the last successful file-list request; it stays null before that, which is why h()
     * and q() check it.
     */
    protected com.aliyun.vodplayer.b.c.d.a.a b_4;
    /**
     * Client random drawn for the last request: its encrypted form goes out with the request and
     * the plain value is attached to the result on success.
     */
    protected String c;
    /**
     * Held weakly so the loader does not keep the Context alive; get() can return null once it is
     * collected, and that null is passed on as is.
     */
    private WeakReference<Context> e_6;
    private AliyunVidSource d;

    public a(Context context, b_2 dataSourceProxy) {
        e_6 = new WeakReference<>(context);
        d = dataSourceProxy.b();
    }

    @Override
    public void b() {
        // 获取媒资,获取Video的货单
        a(e_6.get(), new a_2.a() {
            @Override
            public void a(int code, String msg, String requestId) {
                if (a_3 != null) {
                    a_3.a(code, msg, requestId);
                }
            }

            // Runs only after the first step succeeded, so the file list is never requested when
            // that step failed.
            @Override
            public void a(String requestId) {
                s();
                // 获取文件, 获取播放文件列表
                r();
            }
        });
    }

    /**
     * 获取文件
     */
    private void r() {
        b(e_6.get(), new a_2.a() {
            @Override
            public void a(int code, String msg, String requestId) {
                if (a_3 != null) {
                    a_3.a(code, msg, requestId);
                }
            }

            @Override
            public void a(String requestId) {
                if (a_3 != null) {
                    a_3.a(requestId);
                }
            }
        });
    }

    private void s() {
        // do nothing
    }

    @Override
    public boolean a() {
        return d.isFourceQuality();
    }

    /**
     * 加载Video的货单
     */
    protected void a(Context context, a_2.a listener) {
        // 默认直接回调成功
        if (listener != null) {
            listener.a("");
        }
    }

    /**
     * 这个方法是加载文件的url列表
     */
    protected void b(final Context context, final a_2.a listener) {
        // c is assigned inside the argument list, before encryption, so the value kept in c is
        // exactly the one whose encrypted form is sent.
        b mediaListRequest = new b(context,
                j(), i(),
                m(), k(), l(), n(), o(),
                TBMPlayer.getEncryptRand(c = TBMPlayer.getClientRand()), p(),
                new com.aliyun.vodplayer.b.c.b_2.a<com.aliyun.vodplayer.b.c.d.a.a>() {
                    @Override
                    public void a(int code, String msg, String requestId) {
                        if (listener != null) {
                            listener.a(code, msg, requestId);
                        }
                    }

                    @Override
                    public void a(com.aliyun.vodplayer.b.c.d.a.a result, String requestId) {
                        // Stored before the listener is told, so h(), q() and d() already see the
                        // new list when the success callback runs.
                        b_4 = result;
                        b_4.a(c);
                        if (listener != null) {
                            listener.a(requestId);
                        }
                    }
                }
        );
        // Applied before b() sends the request, so the setting from g() takes effect on this
        // request.
        mediaListRequest.a(g());

        mediaListRequest.b();
    }


    /**
     * 获得设置的清晰度
     * 如果AliyunVidSource的Quality已经设置,则使用设置的清晰度
     * 默认是"OD"
     */
    @Override
    public String c() {
        // Example: a source with no quality set yields "OD", and with no source at all it also
        // yields "OD".
        return d != null && d.getQuality() != null
                ? d.getQuality() : "OD";
    }


    @Override
    public AliyunMediaInfo d() {
        AliyunMediaInfo mediaInfo = new AliyunMediaInfo();
        c playInfoList = h();
        if (playInfoList != null) {
            List<com.aliyun.vodplayer.b.c.d.a.b> infoList = playInfoList.a();
            int duration = 0;
            if (infoList != null) {
                for (com.aliyun.vodplayer.b.c.d.a.b playInfoListEntity : infoList) {
                    String quality = e.a(playInfoListEntity);
                    VcPlayerLog.d("VidFlow", "quality = " + quality);
                    mediaInfo.addQuality(quality, playInfoListEntity.i());
                    // Overwritten on every pass, so the last entry's b() wins: entries with 120
                    // and 121 give 121, and an empty or null list keeps 0.
                    duration = playInfoListEntity.b();
                }
            }
            // Only reached when a play info list exists; otherwise the media info keeps its
            // default duration.
            mediaInfo.setDuration(duration);
        }
        com.aliyun.vodplayer.b.c.b.a.a.a videoInfo = t();
        if (videoInfo != null) {
            mediaInfo.setTitle(videoInfo.b());
            mediaInfo.setStatus(videoInfo.c());
            mediaInfo.setVideoId(videoInfo.a());
            mediaInfo.setPostUrl(videoInfo.d());
        }
        return mediaInfo;
    }

    @Override
    public e e() {
        c playInfoList = h();
        String clientRand = q();
        VcPlayerLog.w("dev1022", "createQualityChooser = VidFlow");
        // Both arguments are null when no list has been loaded yet; the chooser is built in Mts
        // mode either way.
        return new e(playInfoList, clientRand, e.b.Mts);
    }

    //////////////////////////////内部方法//////////////////

    /**
     * 播放信息是否正确设置
     */
    @Override
    protected boolean f() {
        return d != null;
    }

    /**
     * 获取视频列表
     */
    protected c h() {
        return b_4 != null ? b_4.a() : null;
    }


    private com.aliyun.vodplayer.b.c.b.a.a.a t() {
        return null;
    }


    protected String i() {
        return d != null ? d.getVid() : null;
    }

    protected String j() {
        return d != null ? d.getDomainRegion() : null;
    }


    protected String k() {
        return d != null ? d.getAcId() : null;
    }

    protected String l() {
        return d != null ? d.getAcKey() : null;
    }

    protected String m() {
        return d != null ? d.getAuthInfo() : null;
    }

    protected String n() {
        return d != null ? d.getStsToken() : null;
    }

    protected String o() {
        return d != null ? d.getDomain() : null;
    }

    protected String p() {
        return d != null ? d.getHlsUriToken() : null;
    }

    protected String q() {
        return b_4 != null ? b_4.b() : null;
    }

}
