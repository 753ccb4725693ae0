/*
 * Static helpers that turn raw counts into short readable text: a millisecond duration into an
 * hours, minutes, seconds and milliseconds string, and a byte count into a size in the largest
 * fitting binary unit.
 */
package com.obtazo.nmh.streamingapp.smb.iobridge.bmds.utils;

import java.text.DecimalFormat;
import java.util.Locale;

public class Utils {
    /**
     * Splits the input with division and remainder, so 3723456 gives ms=456, sec=3, min=2, hour=1
     * and the result "1h2m03.456". Hours and minutes are left out when zero; seconds and
     * milliseconds always appear, padded to two and three digits.
     */
    public static String formatDuration(long durationMs) {
        long ms = durationMs % 1000;
        long sec = durationMs / 1000;
        long min = sec / 60;

        sec = sec % 60;
        long hour = min / 60;
        min = min % 60;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            sb.append(hour);
            sb.append('h');
        }

        if (min > 0) {
            sb.append(min);
            sb.append('m');
        }

        sb.append(String.format(Locale.ENGLISH, "%02d.%03d", sec, ms));
        return sb.toString();
    }

    /**
     * Divides by 1024 until the value drops below 1, then multiplies back once to report in the
     * previous unit: 1536 gives 1.5, then 0.0015, so "1.50 KB". Under 1024 yields plain "N Bytes";
     * TB is the top unit.
     */
    public static String formatFileSize(long size) {
        String fileSize;
        double tempSize = (double) size / 1024;
        if (tempSize >= 1) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            tempSize = tempSize / 1024;
            if (tempSize >= 1) {
                tempSize = tempSize / 1024;
                if (tempSize >= 1) {
                    tempSize = tempSize / 1024;
                    if (tempSize >= 1) {
                        fileSize = decimalFormat.format(tempSize).concat(" TB");
                    } else {
                        fileSize = decimalFormat.format(tempSize * 1024).concat(" GB");
                    }
                } else {
                    fileSize = decimalFormat.format(tempSize * 1024).concat(" MB");
                }
            } else {
                fileSize = decimalFormat.format(tempSize * 1024).concat(" KB");
            }
        } else {
            fileSize = Long.toString(size).concat(" Bytes");
        }
        return fileSize;
    }
}
