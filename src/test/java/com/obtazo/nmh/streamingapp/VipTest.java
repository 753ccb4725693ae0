/*
 * Robolectric tests of the VIP screen, the launch paywalls, the upgrade and rewarded-ads dialogs
 * and the paid checks, all for an unpaid user. No Play Store exists here, so billing fails and
 * screens show their error view; to test the plans, a test calls the screen's billing callbacks
 * itself with ProductDetails built from JSON through the class's non-public constructor. setUp
 * accepts the agreement, turns off the video tutorial and asserts the user starts unpaid; close
 * clears the cached purchase and logs out, so paid state from one test cannot reach the next.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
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
import com.obtazo.nmh.streamingapp.widget.RewardedAdsDialog;
import com.obtazo.nmh.streamingapp.widget.UpgradeDialog;
import com.obtazo.oauth.AccountApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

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

    /**
     * A new Host for each test, since JUnit builds a new instance per test.
     */
    private final Host host = new Host();

    @Before
    public void unpaid() {
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        // Turned off so no tutorial screen opens over home or the paywalls.
        RenderSettings.getInstance().setVideoTutorial(false);
        // Every test here relies on an unpaid start; a paid state left by another test fails this
        // at once.
        assertFalse(InAppBillingStateManager.getInstance().isAllFeaturesAllowed());
    }

    @After
    public void close() {
        host.close();
        // Clearing the cached purchase and logging out reset the two sources of paid state these
        // tests touch.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        AccountApplication.getInstance().setLogout();
    }

    private static ProductDetails product(String json) throws Exception {
        // ProductDetails has no public constructor, so the one taking a JSON string is opened by
        // reflection.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    /** A subscription whose offers are given as "period micros price", one phase each. */
    private static ProductDetails subscription(String id, String... offers) throws Exception {
        // Builds one subscription with one offer per argument, each holding a single pricing
        // phase. "P1M 4990000 $4.99" splits into billing period P1M, 4990000 micros (4.99 dollars)
        // and formatted price $4.99. Each offer's token is the product id plus its index, so the
        // first offer of platinum_yearly_autorenew gets platinum_yearly_autorenew0. The formatted
        // price cannot contain a space, since the string is split on spaces.
        StringBuilder json = new StringBuilder("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"subscriptionOfferDetails\":[");
        for (int i = 0; i < offers.length; i++) {
            String[] phase = offers[i].split(" ");
            // A comma goes before every offer after the first, keeping the JSON array valid.
            json.append(i > 0 ? "," : "").append("{\"offerIdToken\":\"").append(id).append(i)
                    .append("\",\"basePlanId\":\"b\",\"offerTags\":[],\"pricingPhases\":[{\"billingPeriod\":\"").append(phase[0])
                    .append("\",\"priceAmountMicros\":").append(phase[1]).append(",\"formattedPrice\":\"").append(phase[2])
                    .append("\",\"priceCurrencyCode\":\"USD\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}");
        }
        // Closes the offer array and the product object.
        return product(json.append("]}").toString());
    }

    private static BillingResult ok() {
        // An OK result, as Play would send with a successful answer.
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    @Test
    public void closingTheTrialPaywallOpensTheNoTrialPaywallOnTheFirstLaunch() {
        // For an unpaid user, home opens the trial paywall over itself on start.
        host.start(new Intent(host.app, MainActivity.class)).run(300);
        assertEquals(LaunchOfferingSubscriptionActivity.class, host.top().getClass());
        // No Play Store here: the paywall shows its error view with a retry button.
        assertTrue(host.screen().contains("Try again"));

        // Backing out of the trial paywall is what opens the no-trial paywall.
        host.top().onBackPressed();
        host.run(300);
        assertEquals(LaunchNoTrialOfferingSubscriptionActivity.class, host.top().getClass());

        host.top().findViewById(R.id.closePage).performClick();
        // The close button finishes the no-trial paywall.
        assertTrue(host.top().isFinishing());
        // Handed out once: a second close of the trial paywall opens nothing more.
        assertNull(GlobalSettings.getInstance().getNoTrialLaunchOfferingIntent(host.app));
    }

    @Test
    public void theVipScreenFromSettingsAndTheMenuShowsTheErrorViewAndRetries() {
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        // The learn-more link in settings opens the VIP screen.
        host.top().findViewById(R.id.tv_learnmore).performClick();
        host.run(300);
        GoogleSubscriptionActivity vip = (GoogleSubscriptionActivity) host.top();
        assertEquals(View.VISIBLE, vip.mUIScreenError.getVisibility());
        assertTrue(host.screen().contains(host.app.getString(R.string.authentication_billing)));

        // Retrying sets up billing again, which fails again here, so the error view stays.
        assertTrue(host.tap("Try again"));
        host.run(300);
        assertEquals(View.VISIBLE, vip.mUIScreenError.getVisibility());
        host.close();

        host.start(new Intent(host.app, MainActivity.class)).run(300);
        // Finishing the trial paywall that home opened brings home back to the top for the menu
        // click below.
        host.top().finish();
        host.run(300);
        ((MainActivity) host.top()).onMenuItemClick(new RoboMenuItem(R.id.menu_main_upgrade));
        host.run(300);
        // The upgrade menu item opens the same VIP screen as the settings link.
        assertEquals(GoogleSubscriptionActivity.class, host.top().getClass());
    }

    @Test
    public void thePlansShowTheirPricesTheYearlySavingAndTheFreePlan() throws Exception {
        host.start(new Intent(host.app, GoogleSubscriptionActivity.class)).run(300);
        GoogleSubscriptionActivity vip = (GoogleSubscriptionActivity) host.top();
        // What Play would answer: the plans, then no purchases.
        vip.onProductDetailsResponse(ok(), Arrays.asList(
                subscription("platinum_monthly_autorenew", "P1M 4990000 $4.99"),
                subscription("platinum_yearly_autorenew", "P1Y 39990000 $39.99"),
                subscription("platinum_weekly_autorenew", "P1W 990000 $0.99")));
        // An empty purchase list leaves the user unpaid, so the plans for sale are shown.
        vip.onPurchasesUpdated(ok(), Collections.<Purchase>emptyList());
        host.run(300);

        String screen = host.screen();
        // With plans loaded the main view replaces the error view.
        assertEquals(View.VISIBLE, vip.mUIScreenMain.getVisibility());
        assertTrue(screen.contains("Professional"));
        assertTrue(screen.contains("$39.99"));
        // 12 x 4.99 - 39.99 = 19.89
        assertEquals("Save $19.89", vip.mUIYearlyView.mUIMoneySaved.getText().toString());
        // Below the reference price for USD (1.99 a week), which is shown struck through.
        assertEquals("$1.99", vip.mUIWeeklyView.mUIPriceFixed.getText().toString());
        // The struck-through reference price is shown only when the weekly price is below it.
        assertEquals(View.VISIBLE, vip.mUIWeeklyView.mUIPriceFixed.getVisibility());
        // Yearly is the default choice.
        assertTrue(vip.mUIYearlyView.isSelected());
    }

    @Test
    public void theTrialPaywallOffersTheYearlyTrialOrTheWeeklyPlan() throws Exception {
        host.start(new Intent(host.app, LaunchOfferingSubscriptionActivity.class)).run(300);
        LaunchOfferingSubscriptionActivity paywall = (LaunchOfferingSubscriptionActivity) host.top();
        // A three-day phase makes the yearly plan a trial; a weekly phase anywhere rules it out.
        paywall.onProductDetailsResponse(ok(), Arrays.asList(
                subscription("platinum_yearly_autorenew", "P3D 0 Free", "P1Y 39990000 $39.99"),
                subscription("platinum_weekly_autorenew", "P3D 0 Free", "P1W 990000 $0.99")));
        host.run(100);
        // The yearly plan's first offer has the three-day free phase, so its token (id plus index
        // 0) is chosen.
        assertEquals("platinum_yearly_autorenew0", paywall.getOfferToken());
        // The weekly plan's chosen offer is its second one, index 1, whose only phase is weekly,
        // so it carries no trial.
        assertTrue(paywall.weeklyProductDetailData.offerToken.endsWith("1"));
        assertFalse(paywall.weeklyProductDetailData.hasTrail);
        // The summary combines the trial length with the yearly offer's formatted price.
        assertEquals("3 days free, then $39.99/year", paywall.txtSubInfo.getText().toString());

        ((CheckBox) paywall.findViewById(R.id.chkFreeTrial)).setChecked(false);
        // Unchecking the free trial moves the choice to the weekly plan, and the summary and
        // product follow.
        host.run(100);
        assertEquals("$0.99/week", paywall.txtSubInfo.getText().toString());
        assertEquals("platinum_weekly_autorenew", paywall.getProductDetails().getProductId());
    }

    @Test
    public void theRewardedAdsDialogSaysWhenNoAdLoadsAndLeadsToTheVipScreen() {
        host.start(new Intent(host.app, SettingsActivity.class)).run(100);
        // The dialog is shown over the settings screen.
        RewardedAdsDialog.showDefault(host.top(), null);
        // No ad is ever served here: the dialog says so and offers the button again.
        assertTrue(host.tap("Watch video(0/3)"));
        host.run(100);
        // The toast uses the common subscription error text.
        assertEquals(host.app.getString(R.string.subscription_error_common_content), ShadowToast.getTextOfLatestToast());
        // The counter stays at 0 of 3, since no ad was watched.
        assertTrue(host.screen().contains("Watch video(0/3)"));

        assertTrue(host.tap(host.app.getString(R.string.Join)));
        host.run(300);
        // The join button leaves the dialog for the VIP screen.
        assertEquals(GoogleSubscriptionActivity.class, host.top().getClass());
    }

    @Test
    public void theUpgradeDialogOfTheAdvancedPlayerLeadsToTheVipScreen() {
        // The option list is started with option 4 in its "option" extra.
        host.start(new Intent(host.app, OptionListActivity.class).putExtra("option", 4)).run(100);
        ListView options = host.top().findViewById(R.id.optionlist);
        // For an unpaid user, clicking the item at position 1 brings up the upgrade dialog instead
        // of setting the option.
        assertTrue(shadowOf(options).performItemClick(1));
        assertTrue(UpgradeDialog.isBeingShowed());
        assertTrue(host.screen().contains(host.app.getString(R.string.join_vip_unlock)));

        assertTrue(host.tap(host.app.getString(R.string.Join)));
        host.run(300);
        // Joining closes the upgrade dialog before the VIP screen opens.
        assertFalse(UpgradeDialog.isBeingShowed());
        assertEquals(GoogleSubscriptionActivity.class, host.top().getClass());
    }

    @Test
    public void anAccountWithMoreVideoIsPaidButMadeUpSerialNumbersAreNot() {
        // Play purchases are covered by PaidGateTest.
        InAppBillingStateManager billing = InAppBillingStateManager.getInstance();
        // A login holding only an access token does not make the user paid.
        HashMap<String, String> login = new HashMap<>();
        login.put("access_token", "a");
        AccountApplication.getInstance().setLogin(login);
        assertFalse(billing.isAllFeaturesAllowed());
        // Adding "more_video" with "true" to the account's login makes the account paid.
        login.put("more_video", "true");
        AccountApplication.getInstance().setLogin(login);
        assertTrue(billing.isAllFeaturesAllowed());
        // The VIP screen then shows the account's plan instead of the plans for sale.
        host.start(new Intent(host.app, GoogleSubscriptionActivity.class)).run(300);
        GoogleSubscriptionActivity vip = (GoogleSubscriptionActivity) host.top();
        // A paid account hides the plans for sale and shows the account's plan on the main view.
        assertEquals(View.GONE, vip.mUIWrapperSubscriptions.getVisibility());
        assertEquals(View.VISIBLE, vip.mUIScreenMain.getVisibility());
        assertTrue(host.screen().contains(host.app.getString(R.string.platinum_subscription)));
        // Logging out here means the final check below depends on the serial numbers alone.
        AccountApplication.getInstance().setLogout();

        // A serial number must match its pattern and seed; made-up ones are refused.
        assertFalse(SerialNumberManager.getInstance().setSerialNumber("ABCD-EFGH"));
        assertFalse(SerialNumberManager.getInstance().setSerialNumber("WWWW-WWWW-WWWW-WWWW"));
        assertFalse(billing.isAllFeaturesAllowed());
    }
}
