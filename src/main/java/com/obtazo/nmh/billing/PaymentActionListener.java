/*
 * Callback that receives a PaymentResult together with the related purchases.
 */
package com.obtazo.nmh.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PaymentActionListener {
    void onPaymentActionResult(PaymentResult result, List<Purchase> purchases);
}
