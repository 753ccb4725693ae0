/*
 * Base activity that connects to the Play Billing library, looks up two subscription products and
 * reads back the user's current subscriptions. initIABilling builds a client that uses this
 * activity as its purchase listener and connection listener, then starts the connection. When
 * setup reports OK, the ready flag is set and product details and purchases are both queried
 * asynchronously. Purchases from either the query or a purchase flow pass through
 * processPurchaseList, which checks signatures, acknowledges new purchases and then calls
 * queryFinished on the UI thread. purchasedFinished, purchaseDialogCanceled and queryFinished are
 * empty here, and subclasses can override them to react.
 */
package com.obtazo.nmh.billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obtazo.nmh.streamingapp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BillingHandlerActivity extends Activity implements PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener {
    static final String TAG = "BillingHandlerActivity";

    /**
     * Product IDs for the subscription queries; initIABilling clears the list and refills it, and
     * querySkuDetailsAsync reads it.
     */
    private final List<String> knownSKUs = new ArrayList<>();

    /**
     * Set true only by an OK result in onBillingSetupFinished and reset to false by initIABilling;
     * buyRemoveAds and refreshPurchasesAsync check it before touching the client.
     */
    boolean mBillingClientInitialized;
    private BillingClient billingClient;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Always returns true in this class; subclasses may override it.
     */
    public boolean shouldHandleBilling(){
        return true;
    }

    /**
     * With no client, or before setup has succeeded, it shows the in_app_failed toast, calls
     * purchasedFinished and returns without contacting Play. Otherwise it launches the flow; the
     * purchase outcome arrives later in onPurchasesUpdated, not here.
     */
    public void buyRemoveAds() {
        if (null == billingClient || !mBillingClientInitialized) {
            Toast.makeText(this, R.string.in_app_failed, Toast.LENGTH_SHORT).show();
            purchasedFinished();
            return;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

        // This result only tells whether the flow could be launched; a non-OK code is logged and
        // toasted here.
        BillingResult billingResult = billingClient.launchBillingFlow(this, builder.build());
        // Handle the result.
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Billing failed: + " + billingResult.getDebugMessage());
            Toast.makeText(this, R.string.in_app_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void purchasedFinished() {

    }

    public void purchaseDialogCanceled() {

    }

    /**
     * This class calls it only on the UI thread and always passes false, both after a
     * product-details answer and after a purchase list has been processed.
     */
    public void queryFinished(boolean purchased) {

    }

    /**
     * Must run before any purchase or query call. It resets the product list, clears the ready
     * flag and builds a new client. startConnection reports back through onBillingSetupFinished or
     * onBillingServiceDisconnected.
     */
    protected void initIABilling() {
        knownSKUs.clear();
        knownSKUs.add("platinum_monthly_autorenew");
        knownSKUs.add("platinum_yearly_autorenew");

        // Cleared before the new client connects, so calls made in the meantime treat billing as
        // not ready.
        mBillingClientInitialized = false;
        // The library's builder needs enablePendingPurchases before build, and setListener routes
        // purchase-flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(this);
    }

    @Override
    protected void onDestroy() {
        System.gc();

        super.onDestroy();
    }

    /**
     * This only logs. The client is not reconnected here, and mBillingClientInitialized keeps its
     * value.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * On failure it logs the code and shows the authentication_billing toast through
     * showToastOnMain. On OK it sets the flag before starting the queries, because
     * refreshPurchasesAsync returns at once while the flag is false.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
            showToastOnMain(R.string.authentication_billing);
        } else {
            // The billing client is ready. You can query purchases here.
            mBillingClientInitialized = true;
            querySkuDetailsAsync();
            refreshPurchasesAsync();
        }
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from a billing callback on any
     * thread.
     */
    private void showToastOnMain(final int resID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BillingHandlerActivity.this, resID, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Asks for subscription-type details of every ID in knownSKUs; the answer arrives in
     * onSkuDetailsResponse, since this activity is the listener.
     */
    private void querySkuDetailsAsync() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(knownSKUs);
        billingClient.querySkuDetailsAsync(params.build(), this);
    }

    /**
     * Returns silently before setup has succeeded. Otherwise it asks Play for the user's
     * subscriptions. An OK answer goes to processPurchaseList, and any other code is only logged,
     * so queryFinished is not called on that path.
     */
    public void refreshPurchasesAsync() {

        if (!mBillingClientInitialized) {
            return;
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult
                                                                 billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Problem getting subscriptions: " +
                                    billingResult.getDebugMessage());
                        } else {
                            processPurchaseList(purchases, knownSKUs);
                        }
                    }
                });
    }

    /**
     * Passes the purchase's raw JSON and its signature to Security.verifyPurchase; the purchase is
     * kept only if that returns true.
     */
    private boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(purchase.getOriginalJson(),
                purchase.getSignature());
    }

    /**
     * Only PURCHASED entries count, so pending ones are skipped, and an entry that fails the
     * signature check is logged and skipped. Unacknowledged entries are acknowledged
     * asynchronously; acknowledged ones add their SKUs to updatedSkus. refreshPurchased runs at
     * the end even for a null or empty list. For example, one acknowledged and one new purchase
     * give a queryFinished call now and another when the acknowledgement returns OK.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> skusToUpdate) {
        final HashSet<String> updatedSkus = new HashSet<>();
        if (purchases != null) {
            for (final Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    if (!isSignatureValid(purchase)) {
                        Log.d(TAG, "Invalid signature on purchase. Check to " +
                                "make sure your public key is correct.");
                        continue;
                    }
                    // Play expects each new purchase to be acknowledged; the callback refreshes
                    // only when the acknowledgement succeeds, and a failed one produces no
                    // refresh.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            final HashSet<String> result = new HashSet<>();
                                            for (String sku : purchase.getSkus()) {
                                                result.add(sku);
                                            }
                                            // A purchase with no SKUs triggers no refresh from the
                                            // acknowledgement path.
                                            if (result.size() > 0) {
                                                refreshPurchased(result);
                                            }
                                        }
                                    }
                                });

                    } else {
                        for (String sku : purchase.getSkus()) {
                            updatedSkus.add(sku);
                        }
                    }

                }
            }
        }

        refreshPurchased(updatedSkus);
    }

    /**
     * Hops to the UI thread and reports completion through queryFinished(false), so it can be
     * called from billing callbacks.
     */
    private void refreshPurchased(final HashSet<String> updatedSkus) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BillingHandlerActivity.this.queryFinished(false);
            }
        });
    }

    /**
     * Every listed non-OK code is only logged, and codes not listed do nothing. On OK with a
     * non-empty list it walks the details and posts queryFinished(false) to the UI thread. An OK
     * with a null or empty list calls nothing.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetails.getSku();
                        skuDetails.getPrice();
                    }

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            queryFinished(false);
                        }
                    });
                }

                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
        }
    }

    /**
     * Receives the outcome of a purchase flow. Only OK with a non-null list is processed, with
     * null passed as the SKU list. Cancellation, already-owned and developer error are only
     * logged, and other codes are ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    processPurchaseList(purchases, null);
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // Developer error means that Google Play does not recognize the configuration. If
                // you are just getting started, make sure you have configured the application
                // correctly in the Google Play Console. The SKU product ID must match and the APK
                // you are using must be signed with release keys.
                Log.d(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the Google " +
                        "Play Console. The SKU product ID must match and the APK you are using " +
                        "must be signed with release keys.");
                break;
        }
    }
}
