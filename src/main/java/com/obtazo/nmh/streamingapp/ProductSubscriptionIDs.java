/*
 * Collects six product identifier strings as shared constants, so billing code can refer to the
 * lifetime purchases and the weekly, monthly and yearly subscriptions by name.
 */
package com.obtazo.nmh.streamingapp;

public class ProductSubscriptionIDs {
    public static final String INAPP_ID_PLATINUM_LIFETIME = "platinum_lifetime";
    public static final String INAPP_ID_PLATINUM_LIFETIME_FESTIVAL = "vip_festival_nsppro";
    public static final String SUBSCRIPTION_ID_PLATINUM_MONTHLY = "platinum_monthly_autorenew";
    public static final String SUBSCRIPTION_ID_PLATINUM_MONTHLY_SPE = "platinum_monthly_autorenew_spe";
    public static final String SUBSCRIPTION_ID_PLATINUM_WEEKLY = "platinum_weekly_autorenew";
    public static final String SUBSCRIPTION_ID_PLATINUM_YEARLY = "platinum_yearly_autorenew";
}
