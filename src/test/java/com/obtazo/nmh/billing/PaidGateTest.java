/*
 * Drives the billing singleton two ways: through the splash screen's purchase listener, where a
 * purchase whose signature does not verify must leave the plan Free, and by writing its cached
 * purchase directly, where the product id alone picks the plan. The singleton is shared, so each
 * test resets its cached purchase to null.
 */
package com.obtazo.nmh.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.streamingapp.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The paid gate: a Play purchase counts only when its signature verifies. */
@RunWith(RobolectricTestRunner.class)
public class PaidGateTest {

    /**
     * Builds a bought, acknowledged purchase for one product id, and every purchase here carries
     * the same signature.
     */
    private static Purchase purchase(String product) throws Exception {
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":0,\"acknowledged\":true,"
                + "\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
    }

    @Test
    public void aPurchaseThatDoesNotVerifyLeavesTheAppUnpaid() throws Exception {
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        splash.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase("platinum_yearly_autorenew")));

        // Shows that the fixture's signature fails verification, so the purchase delivered above
        // is one that does not verify.
        assertFalse(Security.verifyPurchase("{}", "c2lnbmF0dXJl"));
        assertEquals(InAppBillingStateManager.PurchaseType.Free, InAppBillingStateManager.getInstance().getPurchaseType());
        assertFalse(InAppBillingStateManager.getInstance().isAllFeaturesAllowed());
    }

    @Test
    public void eachPaidProductMapsToItsPlan() throws Exception {
        InAppBillingStateManager manager = InAppBillingStateManager.getInstance();
        String[][] plans = {{"platinum_monthly_autorenew", "Monthly"}, {"platinum_yearly_autorenew", "Yearly"},
                {"platinum_weekly_autorenew", "Weekly"}, {"platinum_lifetime", "Lifetime"},
                {"vip_festival_nsppro", "Lifetime"}, {"platinum_monthly_autorenew_spe", "Lifetime"}, {"other", "Free"}};
        try {
            for (String[] plan : plans) {
                manager.saveAndUpdateCachedPurchase(purchase(plan[0]));
                // The product id is the failure message; platinum_monthly_autorenew_spe maps to
                // Lifetime, not Monthly, and an unknown id such as other maps to Free.
                assertEquals(plan[0], plan[1], manager.getPurchaseType().name());
                assertEquals(plan[0], !plan[1].equals("Free"), manager.isAllFeaturesAllowed());
            }
        } finally {
            // Clears the cache even when an assert fails, and the last assert checks that clearing
            // it removes all features.
            manager.saveAndUpdateCachedPurchase(null);
        }
        assertFalse(manager.isAllFeaturesAllowed());
    }
}
