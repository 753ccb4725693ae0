/*
 * Holds a billing client and a ready flag; initIABilling does nothing.
 */
package com.obtazo.nmh.billing;

import com.android.billingclient.api.BillingClient;

public class GooglePayment {
    private BillingClient billingClient;

    boolean mBillingClientInitialized;

    void initIABilling() {}
}
