package com.aliyun.vodplayer.b.c;

/** Stand-in for the video player SDK: the callback of its requests. */
public class b_2 {

    public interface a<T> {
        void a(int code, String msg, String requestId);

        void a(T result, String requestId);
    }
}
