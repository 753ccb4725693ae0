package com.obtazo.oauth.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * String helpers of the account protocol.
 */
public class CommonUtil {

    /**
     * MD5 digest of the UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String string2MD5(String data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        byte[] hash = md.digest(data.getBytes(Charset.forName("UTF-8")));

        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Masking makes the byte unsigned: -1 becomes 255, printed "ff".
            int v = b & 0xFF;
            // Pads to two digits, e.g. 10 prints "0a", keeping the result 32 characters long.
            if (v < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(v));
        }
        return hexString.toString();
    }
}
