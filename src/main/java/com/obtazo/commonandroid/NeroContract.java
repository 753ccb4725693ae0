/*
 * Opens either the end-user agreement or the privacy statement in whatever app can view a web
 * address, picking the localized page from the device's default locale. Both public methods follow
 * the same steps: return on a null context, build a view intent, walk an if-else chain of locale
 * tests in a fixed order, fall back to the English page, then start the activity. The chains mix
 * two kinds of test: the private isEqual helper for language-and-country pairs, and prefix checks
 * on Locale.toString for the rest. No state is kept between calls.
 */
package com.obtazo.commonandroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/**
 * Only static members; the RootUrl_ constants feed DisplayTermsOfService and the PrivacyUrl_
 * constants feed DisplayPrivateStatement, one constant per locale group.
 */
public class NeroContract {
    //root
    private static final String RootUrl_EN = "http://www.vendor.example/eng/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_DE = "http://www.vendor.example/deu/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_ES = "http://www.vendor.example/esp/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_FR = "http://www.vendor.example/fra/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_IT = "http://www.vendor.example/ita/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_JP = "http://www.vendor.example/jpn/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_KO = "http://www.vendor.example/kor/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_NL = "http://www.vendor.example/nld/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_PL = "http://www.vendor.example/plk/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_BR = "http://www.vendor.example/ptb/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_RU = "http://www.vendor.example/rus/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_CN = "http://www.vendor.example/chs/corp-legal/end-user-agreement.php?viewmode=blank";
    private static final String RootUrl_TW = "http://www.vendor.example/cht/corp-legal/end-user-agreement.php?viewmode=blank";

    //Privacy
    private static final String PrivacyUrl = "http://www.vendor.example/enu/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_EN = "http://www.vendor.example/eng/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_DE = "http://www.vendor.example/deu/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_FR = "http://www.vendor.example/fra/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_ES = "http://www.vendor.example/esp/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_IT = "http://www.vendor.example/ita/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_JP = "http://www.vendor.example/jpn/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_KO = "http://www.vendor.example/kor/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_NL = "http://www.vendor.example/nld/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_PL = "http://www.vendor.example/plk/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_BR = "http://www.vendor.example/ptb/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_RU = "http://www.vendor.example/rus/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_CN = "http://www.vendor.example/chs/corp-legal/privacy.php?viewmode=blank";
    private static final String PrivacyUrl_TW = "http://www.vendor.example/cht/corp-legal/privacy.php?viewmode=blank";


    /**
     * Matches two locales on country and language only, so the variant is ignored; a null on
     * either side gives false. Because the country must match too, a language-only constant such
     * as Locale.GERMAN, whose country is empty, matches plain de but not de_AT.
     */
    private static boolean isEqual(Locale locale1, Locale locale2) {
        if (locale1 == null || locale2 == null) {
            return false;
        }
        return (locale1.getCountry().equals(locale2.getCountry())) && (locale1.getLanguage().equals(locale2.getLanguage()));
    }

    /**
     * A null context returns without doing anything; an ActivityNotFoundException from
     * startActivity, raised when no app can view the address, is not caught here.
     */
    public static void DisplayTermsOfService(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        // This literal is the value of Intent.ACTION_VIEW, which lets the system hand the parsed
        // address to a browser.
        intent.setAction("android.intent.action.VIEW");
        // Read on every call, so a locale change takes effect the next time the page is opened.
        Locale locale = Locale.getDefault();
        // The first test that passes decides the page. For example, en_US takes this branch, en_AU
        // takes the next, and en_GB reaches the final else; all three open the English page.
        if (isEqual(locale, Locale.US)) {
            intent.setData(Uri.parse(RootUrl_EN));
        } else if (locale.toString().startsWith("en_AU")) {
            intent.setData(Uri.parse(RootUrl_EN));
        } else if (isEqual(locale, Locale.GERMANY)||isEqual(locale, Locale.GERMAN)) {
            intent.setData(Uri.parse(RootUrl_DE));
        } else if (locale.toString().startsWith("es_ES")) {
            intent.setData(Uri.parse(RootUrl_ES));
        } else if (isEqual(locale, Locale.FRENCH) || isEqual(locale, Locale.FRANCE)) {
            intent.setData(Uri.parse(RootUrl_FR));
        } else if (locale.equals(Locale.CANADA_FRENCH)) {
            intent.setData(Uri.parse(RootUrl_FR));
        } else if (isEqual(locale, Locale.ITALIAN) || isEqual(locale, Locale.ITALY)) {
            intent.setData(Uri.parse(RootUrl_IT));
        } else if (isEqual(locale, Locale.JAPANESE) || isEqual(locale, Locale.JAPAN)) {
            intent.setData(Uri.parse(RootUrl_JP));
        } else if (isEqual(locale, Locale.KOREAN) || isEqual(locale, Locale.KOREA)) {
            intent.setData(Uri.parse(RootUrl_KO));
        } else if (locale.toString().startsWith("nl_NL") || locale.toString().startsWith("nl_AW")) {
            intent.setData(Uri.parse(RootUrl_NL));
        } else if (locale.toString().startsWith("pl_PL")) {
            intent.setData(Uri.parse(RootUrl_PL));
        } else if (locale.toString().startsWith("pt_BR")) {
            intent.setData(Uri.parse(RootUrl_BR));
        } else if (locale.toString().startsWith("ru_RU")) {
            intent.setData(Uri.parse(RootUrl_RU));
        } else if (isEqual(locale, Locale.SIMPLIFIED_CHINESE)) {
            intent.setData(Uri.parse(RootUrl_CN));
        } else if (isEqual(locale, Locale.TAIWAN)) {
            intent.setData(Uri.parse(RootUrl_TW));
        }else{
            intent.setData(Uri.parse(RootUrl_EN));
        }
        context.startActivity(intent);
    }

    /**
     * Same steps and locale order as DisplayTermsOfService, but each branch selects the matching
     * PrivacyUrl_ constant; a locale added to one chain does not reach the other unless both are
     * edited.
     */
    public static void DisplayPrivateStatement(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Locale locale = Locale.getDefault();
        if (isEqual(locale, Locale.US)) {
            intent.setData(Uri.parse(PrivacyUrl_EN));
        } else if (locale.toString().startsWith("en_AU")) {
            intent.setData(Uri.parse(PrivacyUrl_EN));
        } else if (isEqual(locale, Locale.GERMANY)||isEqual(locale, Locale.GERMAN)) {
            intent.setData(Uri.parse(PrivacyUrl_DE));
        } else if (locale.toString().startsWith("es_ES")) {
            intent.setData(Uri.parse(PrivacyUrl_ES));
        } else if (isEqual(locale, Locale.FRENCH) || isEqual(locale, Locale.FRANCE)) {
            intent.setData(Uri.parse(PrivacyUrl_FR));
        } else if (locale.equals(Locale.CANADA_FRENCH)) {
            intent.setData(Uri.parse(PrivacyUrl_FR));
        } else if (isEqual(locale, Locale.ITALIAN) || isEqual(locale, Locale.ITALY)) {
            intent.setData(Uri.parse(PrivacyUrl_IT));
        } else if (isEqual(locale, Locale.JAPANESE) || isEqual(locale, Locale.JAPAN)) {
            intent.setData(Uri.parse(PrivacyUrl_JP));
        } else if (isEqual(locale, Locale.KOREAN) || isEqual(locale, Locale.KOREA)) {
            intent.setData(Uri.parse(PrivacyUrl_KO));
        } else if (locale.toString().startsWith("nl_NL") || locale.toString().startsWith("nl_AW")) {
            intent.setData(Uri.parse(PrivacyUrl_NL));
        } else if (locale.toString().startsWith("pl_PL")) {
            intent.setData(Uri.parse(PrivacyUrl_PL));
        } else if (locale.toString().startsWith("pt_BR")) {
            intent.setData(Uri.parse(PrivacyUrl_BR));
        } else if (locale.toString().startsWith("ru_RU")) {
            intent.setData(Uri.parse(PrivacyUrl_RU));
        } else if (isEqual(locale, Locale.SIMPLIFIED_CHINESE)) {
            intent.setData(Uri.parse(PrivacyUrl_CN));
        } else if (isEqual(locale, Locale.TAIWAN)) {
            intent.setData(Uri.parse(PrivacyUrl_TW));
        }else{
            intent.setData(Uri.parse(PrivacyUrl_EN));
        }
        context.startActivity(intent);
    }
}
