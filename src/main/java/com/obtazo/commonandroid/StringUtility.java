/*
 * Static string helpers that reverse a string or cut and replace text around the first occurrence
 * of a substring.
 */
package com.obtazo.commonandroid;

public class StringUtility {

    /**
     * Builds the result one char at a time from the end; an empty source gives an empty string and
     * a null source throws NullPointerException.
     */
    public static String ReverseString(String source) {
        String reverseString = "";
        for (int i = 0; i < source.length(); i++) {
            reverseString = reverseString + source.charAt(source.length() - i - 1);
        }
        return reverseString;
    }

    // Returns source with the first occurrence of specified removed.
    public static String getString(String source, String specified) {
        // specified must occur in source, otherwise indexOf returns -1 and substring throws; for
        // example, a-b-c with - gives position 1 and the result ab-c.
        int position = source.indexOf(specified);
        int length = specified.length();
        return source.substring(0, position) + source.substring(position + length, source.length());
    }

    /**
     * Returns the text after the first occurrence; for example, key=value with = gives position 3
     * and length 1, so the result is value.
     */
    public static String getStringAfterTheSpecifiedString(String source, String specified) {
        int position = source.indexOf(specified);
        int length = specified.length();
        return source.substring(position + length, source.length());
    }

    /**
     * For example, a-b-c with - replaced by + gives a+b-c; later occurrences are kept.
     */
    public static String getStringByReplacingTheFirstSpecifiedString(String source, String specified, String replaced) {
        int position = source.indexOf(specified);
        int length = specified.length();
        return source.substring(0, position) + replaced + source.substring(position + length, source.length());
    }
}
