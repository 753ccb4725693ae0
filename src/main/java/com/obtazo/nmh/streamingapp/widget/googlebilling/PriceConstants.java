/*
 * Holds the reference prices that refreshUI shows struck through for yearly, monthly and weekly
 * subscriptions. Each is a map from ISO 4217 currency code to an amount in major units, not
 * micros. The maps are filled once, in static initializers, when the class is first used. They are
 * read with the product's currency code, and a missing code gives null, which makes refreshUI skip
 * the crossed-out price. The fields are public, static and mutable, so any change made to them at
 * run time affects every view that refreshes afterwards.
 */
package com.obtazo.nmh.streamingapp.widget.googlebilling;

import java.util.HashMap;

public class PriceConstants {
    /**
     * Yearly reference prices. refreshUI multiplies the amount by 1,000,000 before comparing it
     * with the product's micros, so USD 18.99 is compared as 18,990,000.
     */
    public static HashMap<String, Double> sYearlyPrice = new HashMap<>();
    /**
     * Monthly reference prices, used only when the monthly product has no introductory price.
     */
    public static HashMap<String, Double> sMonthlyPrice = new HashMap<>();
    /**
     * Weekly reference prices, in the same units as the other two maps.
     */
    public static HashMap<String, Double> sWeeklyPrice = new HashMap<>();

    static {
        sYearlyPrice.put("AED", 51.99);
        sYearlyPrice.put("AUD", 19.0);
        sYearlyPrice.put("BGN", 33.49);
        sYearlyPrice.put("BRL", 43.5);
        sYearlyPrice.put("CAD", 18.99);
        sYearlyPrice.put("CHF", 26.0);
        // Currencies with no minor unit in common use, such as CLP, JPY, KRW or VND, hold whole
        // amounts; NumberFormat decides how many decimals to print from the Currency set in
        // refreshUI.
        sYearlyPrice.put("CLP", 8700.0);
        sYearlyPrice.put("CNY", 78.8);
        sYearlyPrice.put("COP", 60000.0);
        sYearlyPrice.put("CZK", 459.0);
        sYearlyPrice.put("EUR", 18.99);
        sYearlyPrice.put("DKK", 349.0);
        sYearlyPrice.put("EGP", 149.9);
        sYearlyPrice.put("GBP", 18.99);
        sYearlyPrice.put("HKD", 283.0);
        sYearlyPrice.put("HUF", 6390.0);
        sYearlyPrice.put("IDR", 135000.0);
        sYearlyPrice.put("INR", 689.0);
        sYearlyPrice.put("ILS", 57.9);
        sYearlyPrice.put("JPY", 1760.0);
        sYearlyPrice.put("KZT", 2990.0);
        sYearlyPrice.put("KRW", 16500.0);
        sYearlyPrice.put("MXN", 176.0);
        sYearlyPrice.put("MYR", 48.5);
        sYearlyPrice.put("NGN", 7700.0);
        sYearlyPrice.put("NOK", 349.0);
        sYearlyPrice.put("NZD", 19.0);
        sYearlyPrice.put("PKR", 1449.0);
        sYearlyPrice.put("PEN", 43.5);
        sYearlyPrice.put("PHP", 610.0);
        sYearlyPrice.put("PLN", 59.0);
        sYearlyPrice.put("QAR", 51.99);
        sYearlyPrice.put("RON", 59.0);
        sYearlyPrice.put("RUB", 585.0);
        sYearlyPrice.put("SAR", 51.99);
        sYearlyPrice.put("VND", 235000.0);
        sYearlyPrice.put("ZAR", 244.99);
        sYearlyPrice.put("USD", 18.99);
        sYearlyPrice.put("TZS", 23900.0);
        sYearlyPrice.put("TWD", 870.0);
        sYearlyPrice.put("TRY", 149.9);
        sYearlyPrice.put("THB", 610.0);
        sYearlyPrice.put("SEK", 349.0);
        sYearlyPrice.put("SGD", 17.48);
    }

    static {
        // Keys are case-sensitive ISO codes and must match the product's currency code exactly;
        // putting the same code twice keeps only the last value.
        sMonthlyPrice.put("AED", 11.00);
        sMonthlyPrice.put("AUD", 3.00);
        sMonthlyPrice.put("BGN", 3.39);
        sMonthlyPrice.put("BRL", 9.50);
        sMonthlyPrice.put("CAD", 2.99);
        sMonthlyPrice.put("CHF", 3.50);
        sMonthlyPrice.put("CLP", 1900.0);
        sMonthlyPrice.put("CNY", 13.80);
        sMonthlyPrice.put("COP", 12500.0);
        sMonthlyPrice.put("CZK", 38.00);
        sMonthlyPrice.put("EUR", 2.99);
        sMonthlyPrice.put("DKK", 38.00);
        sMonthlyPrice.put("EGP", 25.99);
        sMonthlyPrice.put("GBP", 2.99);
        sMonthlyPrice.put("HKD", 37.00);
        sMonthlyPrice.put("HUF", 1200.0);
        sMonthlyPrice.put("IDR", 20000.0);
        sMonthlyPrice.put("INR", 125.0);
        sMonthlyPrice.put("ILS", 12.50);
        sMonthlyPrice.put("JPY", 400.0);
        sMonthlyPrice.put("KZT", 240.0);
        sMonthlyPrice.put("KRW", 3200.0);
        sMonthlyPrice.put("MXN", 40.0);
        sMonthlyPrice.put("MYR", 9.00);
        sMonthlyPrice.put("NGN", 420.0);
        sMonthlyPrice.put("NOK", 38.00);
        sMonthlyPrice.put("NZD", 3.00);
        sMonthlyPrice.put("PKR", 209.0);
        sMonthlyPrice.put("VND", 40000.0);
        sMonthlyPrice.put("ZAR", 30.0);
        sMonthlyPrice.put("USD", 2.99);
        sMonthlyPrice.put("TZS", 4000.0);
        sMonthlyPrice.put("TWD", 125.0);
        sMonthlyPrice.put("TRY", 25.99);
        sMonthlyPrice.put("THB", 120.0);
        sMonthlyPrice.put("SEK", 38.00);
        sMonthlyPrice.put("SGD", 2.98);
        sMonthlyPrice.put("SAR", 11.00);
        sMonthlyPrice.put("RUB", 130.0);
        sMonthlyPrice.put("RON", 12.00);
        sMonthlyPrice.put("QAR", 11.00);
        sMonthlyPrice.put("PLN", 12.00);
        sMonthlyPrice.put("PHP", 120.0);
        sMonthlyPrice.put("PEN", 9.50);
    }

    static {
        // Any currency missing here leaves the weekly card without a crossed-out price, while its
        // current price is still shown.
        sWeeklyPrice.put("AED", 7.49);
        sWeeklyPrice.put("AUD", 2.00);
        sWeeklyPrice.put("BGN", 2.29);
        sWeeklyPrice.put("BRL", 6.00);
        sWeeklyPrice.put("CAD", 1.99);
        sWeeklyPrice.put("CHF", 2.30);
        sWeeklyPrice.put("CLP", 1290.0);
        sWeeklyPrice.put("CNY", 8.50);
        sWeeklyPrice.put("COP", 8000.0);
        sWeeklyPrice.put("CZK", 27.00);
        sWeeklyPrice.put("EUR", 1.99);
        sWeeklyPrice.put("DKK", 25.00);
        sWeeklyPrice.put("EGP", 17.99);
        sWeeklyPrice.put("GBP", 1.99);
        sWeeklyPrice.put("HKD", 24.00);
        sWeeklyPrice.put("HUF", 800.0);
        sWeeklyPrice.put("IDR", 13500.0);
        sWeeklyPrice.put("INR", 80.0);
        sWeeklyPrice.put("ILS", 8.00);
        sWeeklyPrice.put("JPY", 270.0);
        sWeeklyPrice.put("KZT", 179.0);
        sWeeklyPrice.put("KRW", 1900.0);
        sWeeklyPrice.put("MXN", 27.0);
        sWeeklyPrice.put("MYR", 6.00);
        sWeeklyPrice.put("NGN", 300.0);
        sWeeklyPrice.put("NOK", 25.00);
        sWeeklyPrice.put("NZD", 2.00);
        sWeeklyPrice.put("PKR", 140.0);
        sWeeklyPrice.put("PEN", 6.00);
        sWeeklyPrice.put("VND", 27000.0);
        sWeeklyPrice.put("USD", 1.99);
        sWeeklyPrice.put("TZS", 2700.0);
        sWeeklyPrice.put("TWD", 79.0);
        sWeeklyPrice.put("TRY", 17.99);
        sWeeklyPrice.put("THB", 80.0);
        sWeeklyPrice.put("SEK", 25.00);
        sWeeklyPrice.put("SGD", 1.99);
        sWeeklyPrice.put("SAR", 7.49);
        sWeeklyPrice.put("RUB", 89.0);
        sWeeklyPrice.put("RON", 8.00);
        sWeeklyPrice.put("QAR", 7.49);
        sWeeklyPrice.put("PLN", 8.00);
        sWeeklyPrice.put("PHP", 80.0);
        sWeeklyPrice.put("ZAR", 20.0);
    }
}
