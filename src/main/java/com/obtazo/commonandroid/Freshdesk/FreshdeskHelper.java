package com.obtazo.commonandroid.Freshdesk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paging and the locally kept requester details for the ticket screens.
 */
public class FreshdeskHelper {
    /** The support group the app's tickets are filed in; the ticket list shows only this group. */
    public static final long SUPPORT_GROUP_ID = 2043001283548L;

    private static final String PREFERENCES_NAME = "common_freshdesk";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";

    /**
     * Captures the rel value, quoted or not, up to a quote or semicolon. For example, rel="next
     * prev" captures "next prev".
     */
    private static final Pattern REL_PATTERN = Pattern.compile("rel\\s*=\\s*\"?([^\";]*)\"?");

    private static volatile FreshdeskHelper instance = null;

    private FreshdeskHelper() {
    }

    public static FreshdeskHelper getInstance() {
        if (instance == null) {
            synchronized (FreshdeskHelper.class) {
                if (instance == null) {
                    instance = new FreshdeskHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The query parameters of the rel="next" address in an HTTP "link" header, e.g.
     * {@code <https://host/api/v2/tickets?page=2&email=a%40b.c>; rel="next"} gives page=2 and
     * email=a@b.c. A null header, or one without a next address, gives an empty map: the last page.
     * The map is new on each call and may be changed.
     */
    public Map<String, Object> getNextLinkQueryMap(String link) {
        Map<String, Object> queryMap = new HashMap<>();
        if (TextUtils.isEmpty(link)) {
            return queryMap;
        }

        String nextUrl = null;
        // The header is split only at commas followed by '<', so a comma inside an address does
        // not break it. For example, "<a?x=1,2>; rel=next, <b>" gives two parts.
        for (String part : link.split(",(?=\\s*<)")) {
            int start = part.indexOf('<');
            // The '>' is searched for after the '<', so a stray '>' before the address is ignored.
            int end = part.indexOf('>', start + 1);
            if (start < 0 || end < 0) {
                continue;
            }
            Matcher rel = REL_PATTERN.matcher(part.substring(end + 1));
            if (!rel.find()) {
                // a lone address without rel counts as the next one
                if (nextUrl == null) {
                    // Only the first lone address is kept, and a later rel="next" entry still
                    // replaces it.
                    nextUrl = part.substring(start + 1, end).trim();
                }
                continue;
            }
            // rel can list several space-separated types. The first entry that includes "next"
            // wins and ends the scan.
            if (Arrays.asList(rel.group(1).trim().split("\\s+")).contains("next")) {
                nextUrl = part.substring(start + 1, end).trim();
                break;
            }
        }
        if (nextUrl == null) {
            return queryMap;
        }

        int question = nextUrl.indexOf('?');
        // An address ending in '?' has no parameters, so the result is the same as for the last
        // page.
        if (question < 0 || question == nextUrl.length() - 1) {
            return queryMap;
        }
        String query = nextUrl.substring(question + 1);
        // A '#' fragment is not part of the query and is dropped before the split.
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            // A parameter without '=' maps to an empty value. For example, "a&b=1" gives a="" and
            // b="1".
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            queryMap.put(decode(key), decode(value));
        }
        return queryMap;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * The requester details saved by the last created ticket, or null when none were saved.
     */
    public CachedData getCachedData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String email = preferences.getString(KEY_EMAIL, null);
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        return new CachedData(email, preferences.getString(KEY_NAME, ""));
    }

    public void saveCachedData(Context context, CachedData data) {
        // apply writes to disk in the background, but the in-memory values are updated at once, so
        // a getCachedData call right after sees them.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_EMAIL, data.getEmailAddress())
                .putString(KEY_NAME, data.getUserName())
                .apply();
    }
}
