package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.SerialNumberManager;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streamingapp.widget.UpgradeDialog;
import com.obtazo.oauth.AccountApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VIP screen, the launch paywalls, the upgrade dialog and the paid rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

    private final Host host = new Host();

    @Before
    public void unpaid() {
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        RenderSettings.getInstance().setVideoTutorial(false);
        assertFalse(InAppBillingStateManager.getInstance().isAllFeaturesAllowed());
    }

    @After
    public void close() {
        host.close();
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        AccountApplication.getInstance().setLogout();
    }

    private boolean reached(Class<?> screen) {
        return host.history.stream().anyMatch(a -> a.getClass() == screen);
    }

    private static ProductDetails product(String json) throws Exception {
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    private static ProductDetails subscription(String id, long micros, String price, String period) throws Exception {
        return product("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"subscriptionOfferDetails\":[{"
                + "\"offerIdToken\":\"t-" + id + "\",\"basePlanId\":\"b\",\"offerTags\":[],\"pricingPhases\":[{"
                + "\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"" + price
                + "\",\"billingPeriod\":\"" + period + "\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}");
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    @Test
    public void closingTheTrialPaywallOpensTheNoTrialPaywallOnTheFirstLaunch() {
        host.start(new Intent(host.app, MainActivity.class)).run(300);
        assertEquals(LaunchOfferingSubscriptionActivity.class, host.top().getClass());
        // No Play Store here: the paywall shows its error view with a retry button.
        assertTrue(host.screen().contains("Try again"));

        host.top().onBackPressed();
        host.run(300);
        assertEquals(LaunchNoTrialOfferingSubscriptionActivity.class, host.top().getClass());

        host.top().findViewById(R.id.closePage).performClick();
        assertTrue(host.top().isFinishing());
        // Handed out once: a second close of the trial paywall opens nothing more.
        assertNull(GlobalSettings.getInstance().getNoTrialLaunchOfferingIntent(host.app));
    }

    @Test
    public void theVipScreenFromSettingsAndTheMenuShowsTheErrorViewAndRetries() {
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        host.top().findViewById(R.id.tv_learnmore).performClick();
        host.run(300);
        GoogleSubscriptionActivity vip = (GoogleSubscriptionActivity) host.top();
        assertEquals(View.VISIBLE, vip.mUIScreenError.getVisibility());
        assertTrue(host.screen().contains(host.app.getString(R.string.authentication_billing)));

        assertTrue(host.tap("Try again"));
        host.run(300);
        assertEquals(View.VISIBLE, vip.mUIScreenError.getVisibility());
        host.close();

        host.start(new Intent(host.app, MainActivity.class)).run(300);
        host.top().finish();
        host.run(300);
        ((MainActivity) host.top()).onMenuItemClick(new RoboMenuItem(R.id.menu_main_upgrade));
        host.run(300);
        assertEquals(GoogleSubscriptionActivity.class, host.top().getClass());
    }

    @Test
    public void thePlansShowTheirPricesTheYearlySavingAndTheFreePlan() throws Exception {
        host.start(new Intent(host.app, GoogleSubscriptionActivity.class)).run(300);
        GoogleSubscriptionActivity vip = (GoogleSubscriptionActivity) host.top();
        // What Play would answer: the plans, then no purchases.
        vip.onProductDetailsResponse(ok(), Arrays.asList(
                subscription("platinum_monthly_autorenew", 4990000, "$4.99", "P1M"),
                subscription("platinum_yearly_autorenew", 39990000, "$39.99", "P1Y"),
                subscription("platinum_weekly_autorenew", 990000, "$0.99", "P1W")));
        vip.onPurchasesUpdated(ok(), Collections.<Purchase>emptyList());
        host.run(300);

        String screen = host.screen();
        assertEquals(View.VISIBLE, vip.mUIScreenMain.getVisibility());
        assertTrue(screen.contains("Professional"));
        assertTrue(screen.contains("$39.99"));
        // 12 x 4.99 - 39.99 = 19.89
        assertEquals("Save $19.89", vip.mUIYearlyView.mUIMoneySaved.getText().toString());
        // Below the reference price for USD (1.99 a week), which is shown struck through.
        assertEquals("$1.99", vip.mUIWeeklyView.mUIPriceFixed.getText().toString());
        assertEquals(View.VISIBLE, vip.mUIWeeklyView.mUIPriceFixed.getVisibility());
        // Yearly is the default choice.
        assertTrue(vip.mUIYearlyView.isSelected());
    }

    @Test
    public void theUpgradeDialogOfTheAdvancedPlayerLeadsToTheVipScreen() {
        host.start(new Intent(host.app, OptionListActivity.class).putExtra("option", 4)).run(100);
        ListView options = host.top().findViewById(R.id.optionlist);
        assertTrue(shadowOf(options).performItemClick(1));
        assertTrue(UpgradeDialog.isBeingShowed());
        assertTrue(host.screen().contains(host.app.getString(R.string.join_vip_unlock)));

        assertTrue(host.tap(host.app.getString(R.string.Join)));
        host.run(300);
        assertFalse(UpgradeDialog.isBeingShowed());
        assertEquals(GoogleSubscriptionActivity.class, host.top().getClass());
    }

    @Test
    public void everySourceOfPaidStateAllowsAllFeatures() throws Exception {
        InAppBillingStateManager billing = InAppBillingStateManager.getInstance();
        for (String id : new String[]{"platinum_weekly_autorenew", "platinum_lifetime", "vip_festival_nsppro"}) {
            billing.saveAndUpdateCachedPurchase(new Purchase("{\"productId\":\"" + id + "\",\"purchaseState\":1}", "s"));
            assertTrue(id, billing.isAllFeaturesAllowed());
        }
        billing.saveAndUpdateCachedPurchase(new Purchase("{\"productId\":\"other\"}", "s"));
        assertFalse(billing.isAllFeaturesAllowed());
        billing.saveAndUpdateCachedPurchase(null);

        HashMap<String, String> login = new HashMap<>();
        login.put("access_token", "a");
        AccountApplication.getInstance().setLogin(login);
        assertFalse(billing.isAllFeaturesAllowed());
        login.put("more_video", "true");
        AccountApplication.getInstance().setLogin(login);
        assertTrue(billing.isAllFeaturesAllowed());
        AccountApplication.getInstance().setLogout();

        // A serial number must match its pattern and seed; made-up ones are refused.
        assertFalse(SerialNumberManager.getInstance().setSerialNumber("ABCD-EFGH"));
        assertFalse(SerialNumberManager.getInstance().setSerialNumber("WWWW-WWWW-WWWW-WWWW"));
        assertFalse(billing.isAllFeaturesAllowed());
    }
}
