package com.obtazo.oauth;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * OAuth2.0 Encode of Client's configure info 
 */
final class OAuthUtils {

    /**
     * The default charset for encoding and decoding parameter names and values.
     */
    private static final String ENCODING = "UTF-8";

    private static final String PARAMETER_SEPARATOR = "&";

    private static final String NAME_VALUE_SEPARATOR = "=";

    /**
     * encode.
     * 
     * @param content content
     * @param charset charset
     * @return encode string
     */
    public static String encode(String content, String charset) {
        try {
            // A null charset falls back to UTF-8, and an unsupported one yields null. Spaces
            // become "+".
            return URLEncoder.encode(content, charset == null ? ENCODING : charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * urlDecode.
     * 
     * @param content content
     * @return decode string
     */
    public static String decode(String content) {
        try {
            // Turns "+" back into a space and "%XX" back into bytes. Returns null only if UTF-8
            // were unsupported.
            return URLDecoder.decode(content, ENCODING);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * BASE64Encode.
     * 
     * @param data data
     * @return data BASE64 encode value
     */
    public static String encodeBase64(String data) {
        // Null or empty input returns null, not "".
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String result = null;
        try {
            result = Base64.encodeToString(data.getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * BASE64URLEncode.
     * 
     * @param data data
     * @return data BASE64URL value
     */
    public static String encodeBase64URL(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String result = null;
        try {
            // URL-safe alphabet with no padding and no line breaks. For example, "ab" gives "YWI"
            // instead of "YWI=".
            result = Base64.encodeToString(data.getBytes("utf-8"), Base64.NO_WRAP | Base64.URL_SAFE
                    | Base64.NO_PADDING);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * BASE64URLDecode.
     *
     * @param data data
     * @return data BASE64 decode value
     */
    public static String decodeBase64(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Expects the URL-safe alphabet produced by encodeBase64URL, not the output of
            // encodeBase64.
            return new String(Base64.decode(data, Base64.NO_WRAP | Base64.URL_SAFE
                    | Base64.NO_PADDING), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*********************************************
     * tool function of String
     *********************************************/
    /**
     * SHA256 hex digest
     * 
     * @param data String
     * @return String
     */
    public static String string2SHA256(String data) {

        MessageDigest md;
        try {
            // Returns "" rather than null if no provider knows the "SHA256" name.
            md = MessageDigest.getInstance("SHA256");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }

        // Each char is cut to its low byte, so only text up to U+00FF hashes as its Latin-1 bytes;
        // for example, "é" (U+00E9) becomes 0xE9.
        char[] chars = data.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        byte[] hash = md.digest(bytes);

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Values below 16 get a leading "0", so every byte is two hex digits and the result is
            // always 64 chars.
            int v = hash[i] & 0xFF;
            if (v < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(v));
        }
        return hexString.toString();
    }

    /**
     * SHA256 digest, BASE64URL encoded
     *
     * @param data String
     * @return String
     */
    public static String string2SHA256WithBASE64URL(String data) {

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA256");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }

        // Uses the platform charset, unlike string2SHA256. For an ASCII code verifier, the result
        // is the S256 code challenge form.
        md.update((data).getBytes());

        String s = Base64.encodeToString(md.digest(), Base64.NO_WRAP | Base64.URL_SAFE
                | Base64.NO_PADDING);

        return s;
    }
}
