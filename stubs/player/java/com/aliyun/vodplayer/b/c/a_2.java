package com.aliyun.vodplayer.b.c;

import com.aliyun.vodplayer.b.e;
import com.aliyun.vodplayer.media.AliyunMediaInfo;

/**
 * Stand-in for the video player SDK: base of the source loaders. A player sets the listener with
 * a(listener) and calls b(); the loader answers a(requestId) once d() can give the media info,
 * or a(code, msg, requestId) on failure.
 */
public abstract class a_2 {

    protected a a_3;

    public interface a {
        void a(int code, String msg, String requestId);

        void a(String requestId);
    }

    public void a(a listener) {
        a_3 = listener;
    }

    public abstract void b();

    /** Whether the quality is forced. */
    public abstract boolean a();

    /** The quality to play. */
    public abstract String c();

    public abstract AliyunMediaInfo d();

    public abstract e e();

    /** Whether the source is set. */
    protected abstract boolean f();

    /** The quality the play list request asks for. */
    protected String g() {
        return c();
    }
}
