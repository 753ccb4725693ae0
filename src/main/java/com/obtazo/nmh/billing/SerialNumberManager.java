/*
 * Stores a redeemed serial number in its own preferences file and decides whether it is still
 * valid. A serial has four dash-separated groups of four uppercase letters or digits.
 * setSerialNumberPri maps each character back through a fixed table to a hex digit and XORs the
 * two 8-digit halves into a time in seconds. It then checks a fixed two-character marker, reads a
 * type digit and compares that time with now. The singleton loads the saved serial and expiry at
 * construction, and setSerialNumber persists only serials that pass.
 */
package com.obtazo.nmh.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.obtazo.nmh.streamingapp.MainApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialNumberManager {
    private static final String KEY_SERIANNUMBER_PREF = "KEY_SERIANNUMBER_PREF";                        //Shared preference tag
    public static final String KEY_SERIANNUMBER = "KEY_SERIANNUMBER";                                    //Shared preference - Serial Number
    public static final String KEY_SERIANNUMBER_EXP = "KEY_SERIANNUMBER_EXP";                            //Shared preference - expiration date

    private String mSerialNumber;

    private static SerialNumberManager sInstance = new SerialNumberManager();
    private final String superSeed = "d3";
    private int type;
    private int month;
    private int day;
    private int year;
    /**
     * Milliseconds since the epoch. 0 means no expiry is stored; hasValidSerialNumber then accepts
     * any serial, and expirationDate replaces it with a date one month or one year ahead.
     */
    private long expDateTimeInterval = 0;    //from 00:00:00 UTC 1 January 1970

    /**
     * sbox maps each hex digit to one serial character. Its 16 values are distinct, so rbox, built
     * as the inverse in the constructor, loses no entry; convert uses rbox.
     */
    Map<String, String> sbox = new HashMap<String, String>();
    Map<String, String> rbox = new HashMap<String, String>();

    private SerialNumberManager() {
        SharedPreferences settings = MainApplication.getInstance().getSharedPreferences(KEY_SERIANNUMBER_PREF, Context.MODE_PRIVATE);
        mSerialNumber = settings.getString(KEY_SERIANNUMBER, null);
        expDateTimeInterval = settings.getLong(KEY_SERIANNUMBER_EXP, 0);

        sbox.put("0", "W");
        sbox.put("1", "X");
        sbox.put("2", "C");
        sbox.put("3", "P");
        sbox.put("4", "Y");
        sbox.put("5", "T");
        sbox.put("6", "H");
        sbox.put("7", "M");
        sbox.put("8", "N");
        sbox.put("9", "5");
        sbox.put("a", "9");
        sbox.put("b", "2");
        sbox.put("c", "7");
        sbox.put("d", "F");
        sbox.put("e", "K");
        sbox.put("f", "E");

        for (Map.Entry<String, String> entry : sbox.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            rbox.put(value, key);
        }

        // Re-parsing fills type, month, day and year; mSerialNumber keeps the stored value
        // whatever the parse returns.
        if (null != mSerialNumber && !TextUtils.isEmpty(mSerialNumber)) {
            setSerialNumberPri(mSerialNumber);
        }
    }

    public static SerialNumberManager getInstance() {
        return sInstance;
    }

    /**
     * Maps each character through rbox and returns null at the first one missing from the table.
     * The pattern allows 36 characters but the table holds 16, so, for example, any serial
     * containing 0 yields null.
     */
    private String convert(String serial) {
        String output = "";
        String input = "";
        int len = serial.length();
        for (int i=0; i<len; ++i) {
            input = "" + serial.charAt(i);
            if (rbox.get(input) == null) {
                return null;
            }
            output += rbox.get(input);
        }
        return output;
    }

    /**
     * Saves only serials that pass setSerialNumberPri, using commit so the write finishes before
     * it returns. The expiry preference is not written here.
     */
    public boolean setSerialNumber(String number) {
        if (setSerialNumberPri(number)) {
            mSerialNumber = number;

            //Keep serial number
            SharedPreferences settings = MainApplication.getInstance().getSharedPreferences(KEY_SERIANNUMBER_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(KEY_SERIANNUMBER, mSerialNumber);
            editor.commit();

            return  true;
        }
        return  false;
    }

    /**
     * When the full check fails, it falls back to whether month, day and year are positive.
     * setSerialNumberPri fills these once the marker matches, even if the date check then fails,
     * so a well-formed expired serial still returns true; they may also remain from an earlier
     * parse.
     */
    public boolean isNSPSerialNumber(String number) {
        //Check by serial number algorithm
        if (setSerialNumberPri(number)) {
            return true;
        }
        //Check NSP serial number algorithm
        boolean ret = month > 0 && day > 0 && year > 0;
        return ret;
    }

    /**
     * @return true - yearly
     *         false - monthly or others
     */
    public boolean isYearlySubscription() {
        // type is the digit read from the decoded serial; the value 1 means yearly, and every
        // other value means monthly here.
        return type==1;
    }
    public boolean hasSerialNumber() {
        return mSerialNumber != null || !TextUtils.isEmpty(mSerialNumber);
    }
    /**
     * A null serial is invalid, and an expiry of 0 or less accepts any serial. Otherwise one day
     * of grace is allowed, so an expiry of midnight still passes until midnight the next day.
     */
    public boolean hasValidSerialNumber() {
        if (mSerialNumber == null && TextUtils.isEmpty(mSerialNumber)) {
            return false;
        }
        if (expDateTimeInterval <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        // 60*60*24*1000 = 86400000 ms, one day.
        if (now <= (expDateTimeInterval + 60 * 60 * 24 * 1000)) {
            return true;
        }
        return false;
    }

    /**
     * On the first call with no stored expiry, it sets one year ahead when type is 1 and one month
     * ahead otherwise, then saves it, so the date stays fixed after it is first shown. The date is
     * formatted in the device time zone.
     */
    public String expirationDate() {
        if (expDateTimeInterval == 0) {
            Calendar cal = Calendar.getInstance();
            if (isYearlySubscription()) {
                cal.add(Calendar.YEAR, 1);
            } else {
                cal.add(Calendar.MONTH, 1);
            }
            expDateTimeInterval = cal.getTimeInMillis();
            //save
            SharedPreferences settings = MainApplication.getInstance().getSharedPreferences(KEY_SERIANNUMBER_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(KEY_SERIANNUMBER_EXP, expDateTimeInterval);
            editor.commit();
        }

        Date mDate = new Date(expDateTimeInterval);

        return DateFormat.format("yyyy-MM-dd", mDate).toString();
    }

    /**
     * Returns true only if the format matches, all 16 characters are in the table, the marker
     * matches and the decoded time lies at least 86399 seconds after now. For example, at now =
     * 1000000 s the time must be 1086399 or later. Type and date fields are set even when the
     * final comparison fails.
     */
    public boolean setSerialNumberPri(String number) {
        boolean ret = Pattern.matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}", number);
        if (ret == false) {
            return ret;
        }

        Pattern pattern = Pattern.compile("([A-Z0-9]{4})-([A-Z0-9]{4})-([A-Z0-9]{4})-([A-Z0-9]{4})");
        Matcher matcher = pattern.matcher(number);

        if (matcher.find() == true) {
            // sub1 is the first two groups (8 characters), sub2 the last two.
            String sub1 = matcher.group(1) + matcher.group(2);
            String sub2 = matcher.group(3) + matcher.group(4);
            sub1 = convert(sub1);
            sub2 = convert(sub2);
            if (sub1 == null || sub2 == null) {
                return false;
            }

            try
            {
                // Eight hex digits are at most 0xFFFFFFFF, so the parse fits in a long and cannot
                // overflow.
                Long sub1_L = Long.parseLong(sub1, 16);
                Long sub2_L = Long.parseLong(sub2, 16);

                Long seconds = sub1_L ^ sub2_L;

                // Characters 7 and 8 of the decoded first half must equal superSeed, ignoring
                // case.
                if (! sub1.substring(6, 8).equalsIgnoreCase(superSeed)) {
                    return false;
                }

                // Character 6 is the type. A hex letter there makes Integer.valueOf throw
                // NumberFormatException, which the catch below turns into false.
                type = Integer.valueOf(sub1.substring(5, 6));
                Calendar calendar = Calendar.getInstance();
                // GMT keeps the date fields independent of the device zone; Calendar.MONTH counts
                // from 0, hence the +1 below.
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));            //Convert to GMT
                long millis = seconds * 1000;                                //To millis
                calendar.setTimeInMillis(millis);
                month = 1 + calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                year = calendar.get(Calendar.YEAR);

                //One day
                final long oneDayLeft = 60*60*24-1;
                long current = System.currentTimeMillis();
                current /= 1000;
                current += oneDayLeft;
                return current <= seconds;

            } catch (Exception ex) {
               ex.printStackTrace();
            }
        }
        return false;
    }
}
