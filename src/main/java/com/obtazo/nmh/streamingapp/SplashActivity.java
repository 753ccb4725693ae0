/*
 * Decides what follows app launch. Without a stored agreement it hands off to ProtocolActivity;
 * otherwise it subscribes to messaging topics, updates the launch counter and connects to Google
 * Play Billing. Once setup succeeds it queries subscription and in-app purchases, verifies and
 * acknowledges them, saves the result in InAppBillingStateManager and schedules MainActivity after
 * ShowImageTime milliseconds. Ad callbacks, which InterstitialAdRunnable routes here, set the
 * delay to zero so MainActivity opens at once. openingMainActivity must be set before any finish()
 * meant to move on, since onDestroy otherwise calls System.exit.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdError;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obtazo.commonandroid.MobileAds.InterstitialMobileAdListener;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.PaymentActionListener;
import com.obtazo.nmh.billing.PaymentResult;
import com.obtazo.nmh.billing.Security;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streamingapp.statement.activity.ProtocolActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements InterstitialMobileAdListener, PurchasesUpdatedListener, BillingClientStateListener {
    static final String TAG = "SplashActivity";

    /**
     * Bound to the main looper, so every posted runnable, including the delayed launch, runs on
     * the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only after billing setup reports OK; refreshPurchasesAsync does nothing until then.
     */
    boolean mBillingClientInitialized;

    /**
     * Delay in milliseconds before MainActivity opens; onStart sets 2000, and ad callbacks and
     * InterstitialAdRunnable reset it to 0.
     */
    long ShowImageTime =0;
    private BillingClient billingClient;
    /**
     * Marks that this activity is finishing to move to another screen; onDestroy ends the process
     * while it is still false.
     */
    private boolean openingMainActivity = false;
    public static boolean mIsNeedShowReceiveMessageDialog= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isAgree = SharedInfoService.getInstance(this).getIsAgree();
        // The flag is set before finish() so that onDestroy does not exit the process while the
        // user is sent to ProtocolActivity.
        if (!isAgree) {
            openingMainActivity = true;
            Intent i1 = new Intent(this, ProtocolActivity.class);
            startActivity(i1);
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            FirebaseMessaging.getInstance().subscribeToTopic("android");
            FirebaseMessaging.getInstance().subscribeToTopic("nsppro");
        } catch (Exception e) {

        }
        // The dialog flag is reset on each start and is still false after this block in every
        // branch.
        mIsNeedShowReceiveMessageDialog = false;
        boolean mCanReceiveMessage = RenderSettings.getInstance().getCanReceiveMessage();
        if(!mCanReceiveMessage) {
            boolean mNeedTenTimes = RenderSettings.getInstance().getIsNeedCheckTenTimes();
            // Counts this launch. The stored count only grows while below the threshold, which is
            // 10 when the ten-times check is set and 3 otherwise. For example, a stored 1 without
            // the check gives 2, which is saved, while a stored 2 gives 3 and nothing is saved.
            int mAppRunCount = RenderSettings.getInstance().getAppLaunchCount() +1;
            if((mNeedTenTimes  && mAppRunCount >=10) || (!mNeedTenTimes && mAppRunCount >= 3)) {
                mIsNeedShowReceiveMessageDialog = false;
            } else {
                RenderSettings.getInstance().setAppLaunchCount(mAppRunCount);
            }
        }

        // A two-second splash delay is used by delayToOpenMainActivity unless an ad callback
        // zeroes it first.
        ShowImageTime =2000l;
        initIABilling();
    }

    protected void initIABilling() {
        // A client already built by an earlier onStart is reused, so returning to this screen does
        // not open a second billing connection.
        if (billingClient != null) {
            return;
        }
        mBillingClientInitialized = false;
        billingClient = BillingClient.newBuilder(this).setListener(this)
                .enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!openingMainActivity){
            // Leaving the splash any way other than through openMainActivity or the agreement
            // hand-off ends the whole process.
            System.exit(0);
        }
    }

    final void delayToOpenMainActivity() {
        // The delay is read when this is called, so setting ShowImageTime to 0 beforehand makes
        // the launch run on the next main-loop pass.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        }, ShowImageTime);
    }

    private void openMainActivity(){
        openingMainActivity = true;
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }


    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            mBillingClientInitialized = true;
            refreshPurchasesAsync();
        } else {
            // If billing setup fails, the app still moves on to MainActivity after the normal
            // delay.
            delayToOpenMainActivity();
        }
    }

    public void refreshPurchasesAsync() {
        if (!mBillingClientInitialized) {
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(
                        BillingClient.ProductType.SUBS)
                .build();
        QueryPurchasesParams params2 = QueryPurchasesParams.newBuilder().setProductType(
                BillingClient.ProductType.INAPP).build();
        // Subscriptions are queried first and in-app products inside its callback, so both results
        // are at hand together. Their lists are merged and processed only when both queries
        // succeeded.
        refreshPurchasedInfo(params, (result, purchases) -> refreshPurchasedInfo(params2,
                (result2, purchases2) -> {
                    List<Purchase> allPurchases = new ArrayList<Purchase>();
                    if (purchases != null && purchases.size() > 0) {
                        allPurchases.addAll(purchases);
                    }

                    if (purchases2 != null && purchases2.size() > 0) {
                        allPurchases.addAll(purchases2);
                    }

                    if (result == PaymentResult.Successful && result2
                            == PaymentResult.Successful) {
                        processPurchaseList(allPurchases);
                    }
                }));
    }

    private void refreshPurchasedInfo(QueryPurchasesParams params, PaymentActionListener listener) {
        // Turns the billing result into a PaymentResult: any non-OK code reports
        // ServiceNotAvailable with a null list.
        billingClient.queryPurchasesAsync(params, (result, purchaseList) -> {
            int responseCode = result.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Problem getting subscriptions: " + result.getDebugMessage());
                listener.onPaymentActionResult(PaymentResult.ServiceNotAvailable, null);
            } else {
                listener.onPaymentActionResult(PaymentResult.Successful, purchaseList);
            }
        });
    }

    private boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    private void processPurchaseList(List<Purchase> purchases) {
        if (null != purchases) {
            for (final Purchase purchase : purchases) {
                // Only purchases in the PURCHASED state with a valid signature update the cached
                // purchase; pending or badly signed ones are skipped.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                if (!isSignatureValid(purchase)) {
                    Log.d(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                    continue;
                }
                // An unacknowledged purchase is acknowledged first, and the cache is updated only
                // after Play answers OK and the purchase lists at least one product.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            HashSet<String> allSkus = new HashSet<>();
                            List<String> skuList = purchase.getProducts();
                            for (String sku : skuList) {
                                allSkus.add(sku);
                            }
                            int purchasedSkuSize = allSkus.size();
                            if (purchasedSkuSize > 0) {
                                refreshPurchased(purchase);
                            }
                        }
                    });
                } else {
                    refreshPurchased(purchase);
                }
            }
            // An empty list still calls refreshPurchased(null), so the cached purchase is set to
            // null and the launch is scheduled.
            if (purchases.size() == 0) {
                refreshPurchased(null);
            }
        } else {
            refreshPurchased(null);
        }
    }

    private void refreshPurchased(Purchase currentPurchase) {
        // Posting to the main-looper handler runs the cache update and the launch scheduling on
        // the UI thread, whichever thread delivered the billing callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(currentPurchase);
                delayToOpenMainActivity();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK response with a non-null list changes state; the other codes are just logged.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    processPurchaseList(purchases);
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.d(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                break;
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // Once the interstitial cannot be shown, the splash delay is dropped and MainActivity
        // opens at once.
        ShowImageTime =0l;
        delayToOpenMainActivity();
    }

    @Override
    public void onAdShowedFullScreenContent() {

    }

    @Override
    public void onAdImpression() {

    }

    @Override
    public void onAdDismissedFullScreenContent(){
        // The same immediate launch happens when the user closes the ad.
        ShowImageTime =0l;
        delayToOpenMainActivity();
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
