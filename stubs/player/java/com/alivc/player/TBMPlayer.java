package com.alivc.player;

import java.util.Random;

/**
 * Stand-in for the video player SDK: the client random that a VID request carries. It encrypts
 * nothing; the "encrypted" form is the random text reversed.
 */
public class TBMPlayer {

    public static String getClientRand() {
        return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    }

    public static String getEncryptRand(String rand) {
        return new StringBuilder(rand).reverse().toString();
    }
}
