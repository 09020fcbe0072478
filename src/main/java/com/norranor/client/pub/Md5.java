package com.norranor.client.pub;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * md5 hashing and the request tokens (header aptk) that the course server checks.
 */
public class Md5 {
    private static final String KEY = "norranor";

    /** The token of a call made before login. */
    public String getDateToken() {
        return stringToMD5(KEY + today());
    }

    /** The token of a call made by the logged-in user uid. */
    public String getUidToken(String uid) {
        return stringToMD5(KEY + uid + today());
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static String stringToMD5(String string) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
