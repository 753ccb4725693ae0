/*
 * Shows a subscription offer screen and runs the Play Billing flow behind it. onCreate sets up a
 * fullscreen layout, wires the retry, buy, privacy and terms views, shows the waiting panel and
 * starts billing. Once the client connects, product details are queried for three subscriptions
 * and one one-time product. Matching subscription details become ProductDetailData fields that
 * subclasses display. Existing purchases are then queried, verified, acknowledged and handed to
 * InAppBillingStateManager. Subclasses supply the layout, view ids, chosen product, offer token
 * and UI refresh. A recorded purchase or a failure reported through failedOnMainThread closes the
 * activity.
 */
package com.obtazo.nmh.streamingapp;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obtazo.commonandroid.NeroContract;
import com.obtazo.commonandroid.Utility;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.PaymentActionListener;
import com.obtazo.nmh.billing.PaymentResult;
import com.obtazo.nmh.billing.ProductDetailData;
import com.obtazo.nmh.billing.Security;
import com.obtazo.nmh.streamingapp.Utility.NotchUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractOfferingSubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {

    /**
     * Reset to false by each initIABilling and set true only when setup reports OK;
     * refreshPurchasesAsync returns early until then.
     */
    boolean mBillingClientInitialized;

    /**
     * Starts as a success result and is replaced only when the Play services check fails;
     * setWaitScreen reads it to choose between the error and main panels.
     */
    private GoogleSubscriptionActivity.ProgressResult mProgressResult = GoogleSubscriptionActivity.ProgressResult.createSuccessfulResult();
    /**
     * Both product id lists are cleared and refilled on every initIABilling, so pressing retry
     * does not add duplicate ids to later queries.
     */
    private final List<String> subSKUs = new ArrayList<>();
    private final List<String> inAppSKUs = new ArrayList<>();

    /**
     * Overlapping panels: after any setWaitScreen call, exactly one of waiting, main or error is
     * visible.
     */
    View screenErrorUI, screenMainUI, screenWaiting;

    TextView txtSubInfo;
    /**
     * Filled in onProductDetailsResponse; each field stays null if its product id is missing from
     * the response.
     */
    ProductDetailData monthlyProductDetailData, yearlyProductDetailData, weeklyProductDetailData;
    Button btnTryAgain, btnContinue;
    static final String TAG = "LaunchOfferingSub";
    private BillingClient billingClient;
    private static Logger Log4j = Logger.getLogger(AbstractOfferingSubscriptionActivity.class);

    /**
     * The returned layout must also contain screenErrorUI, screenWaiting, screenMainUI,
     * btnTryAgain, txtPrivacy and txtTerms, because onCreate looks them up and uses them without
     * null checks.
     */
    abstract int getContentViewId();

    abstract int getSubInfoTextId();
    abstract int getBuyButtonId();
    abstract void initUI();
    /**
     * Must return non-null when the buy button is tapped, since launchSubscriptionPurchaseFlow
     * calls getProductType on the result directly.
     */
    abstract ProductDetails getProductDetails();
    abstract String getOfferToken();
    /**
     * Called after the detail fields are filled; it runs once for each detail response that
     * arrives with a non-empty OK list.
     */
    abstract void updateSubscriptionInfoInUI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // The window flag hides the status bar; the decor-view flags below also hide navigation
        // and let the layout extend under the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(NotchUtils.hasNotchInScreen(this)){
            //check notch on the top
            WindowManager.LayoutParams lp = window.getAttributes();
            // layoutInDisplayCutoutMode exists only from API 28 (P), so older notched devices only
            // get their attributes written back unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            window.setAttributes(lp);
        }
        // The current visibility bits are read and OR-ed so that flags already set on the decor
        // view are kept.
        int uiOptions = window.getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(uiOptions);

        // The view must be set before any findViewById below, or every lookup returns null.
        setContentView(getContentViewId());

        screenErrorUI = findViewById(R.id.screenErrorUI);
        screenWaiting = findViewById(R.id.screenWaiting);
        screenMainUI = findViewById(R.id.screenMainUI);

        txtSubInfo = findViewById(getSubInfoTextId());

        screenWaiting = findViewById(R.id.screenWaiting);
        btnTryAgain = findViewById(R.id.btnTryAgain);
        // Retry puts the waiting panel back and builds a brand-new billing client from scratch
        // instead of reusing the previous one.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaitScreen(true);
                initIABilling();
            }
        });

        btnContinue = findViewById(getBuyButtonId());

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the purchase; its outcome arrives later through onPurchasesUpdated.
                launchSubscriptionPurchaseFlow();
            }
        });

        TextView txtPrivate = findViewById(R.id.txtPrivacy);
        txtPrivate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NeroContract.DisplayPrivateStatement(AbstractOfferingSubscriptionActivity.this);
            }
        });

        TextView txtTerm = findViewById(R.id.txtTerms);
        txtTerm.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NeroContract.DisplayTermsOfService(AbstractOfferingSubscriptionActivity.this);
            }
        });

        // Runs after the shared views are bound and before billing starts, so subclasses can use
        // those fields but not the product details yet.
        initUI();

        setWaitScreen(true);

        initIABilling();
    }

    private void initIABilling() {
        // Without Play services, a failure result is stored and setWaitScreen(false) shows the
        // error panel with its retry button; no billing client is created.
        if (!Utility.checkGooglePlayServices(this, this, Integer.MIN_VALUE)) {
            Log4j.debug("Google services are missing");
            mProgressResult = GoogleSubscriptionActivity.ProgressResult.createResult( false, -1, this.getResources().getString(R.string.authentication_billing));
            setWaitScreen(false);
            return;
        }

        subSKUs.clear();
        // These ids must match the literals compared in onProductDetailsResponse, or the matching
        // detail field is never filled.
        subSKUs.add("platinum_monthly_autorenew_spe");
        subSKUs.add("platinum_yearly_autorenew");
        subSKUs.add("platinum_weekly_autorenew");

        inAppSKUs.clear();
        inAppSKUs.add("platinum_lifetime");

        mBillingClientInitialized = false;

        // Registering this activity as listener routes purchase results to onPurchasesUpdated;
        // startConnection answers through onBillingSetupFinished.
        billingClient = BillingClient .newBuilder(this) .setListener(this) .enablePendingPurchases() .build();
        billingClient.startConnection(this);
    }

    private void launchSubscriptionPurchaseFlow() {
        ProductDetails productDetails = getProductDetails();
        String offerToken =  getOfferToken();
        // Only subscription-type details start a billing flow; for any other type the tap does
        // nothing.
        String productType = productDetails.getProductType();
        if (productType.equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // launchBillingFlow reports only whether the flow could open; a non-OK code here
            // closes the activity through failedOnMainThread.
            BillingResult billingResult  = billingClient.launchBillingFlow(this, billingFlowParams);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                failedOnMainThread(billingResult.getResponseCode(), billingResult.getDebugMessage());
                Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Example: set=false with a failed mProgressResult hides main and waiting and shows error;
     * set=true hides main and error and shows waiting.
     */
    void setWaitScreen(boolean set) {
        if (!set) {
            if (!mProgressResult.isSuccess()) {
                screenMainUI.setVisibility(View.GONE);
                screenErrorUI.setVisibility(View.VISIBLE);
            } else {
                screenMainUI.setVisibility(View.VISIBLE);
                screenErrorUI.setVisibility(View.GONE);
            }
        } else {
            screenMainUI.setVisibility(View.GONE);
            screenErrorUI.setVisibility(View.GONE);
        }
        screenWaiting.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            failedOnMainThread(responseCode, billingResult.getDebugMessage());
        } else {
            // The flag is raised before the queries so the refreshPurchasesAsync call made from
            // the detail callback is not skipped.
            mBillingClientInitialized = true;
            queryProductDetailsAsync();
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // A cancel leaves the offer screen open, an already-owned item closes it, and OK sends the
        // purchases through the same path as the refresh. Other codes are ignored.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d(TAG, "onPurchasesUpdated: The user already owns this item");
                finish();
                break;
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    processPurchaseList(purchases, null);
                } else {
                    Log.d(TAG,"Null Purchase List Returned from OK response!");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Response codes not listed in the switch leave the method with no action.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                failedOnMainThread(responseCode, debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                // An OK answer with no products is treated like a failure and closes the activity.
                if (list == null || list.isEmpty()) {
                    failedOnMainThread(responseCode, billingResult.getDebugMessage());
                    break;
                } else {
                    ProductDetails monthlySub = null, yearlySub=null, weeklySub = null;
                    for(ProductDetails productDetails: list) {
                        String productID = productDetails.getProductId();
                        // Ids are compared ignoring case. An id matching none of the three, such
                        // as the one-time product, is skipped, so the fields keep their earlier
                        // values.
                        if(productID.equalsIgnoreCase("platinum_monthly_autorenew_spe")) {
                            monthlySub = productDetails;
                        } else if (productID.equalsIgnoreCase("platinum_yearly_autorenew")) {
                            yearlySub = productDetails;
                        } else if (productID.equalsIgnoreCase("platinum_weekly_autorenew")) {
                            weeklySub = productDetails;
                        }
                    }

                    if (yearlySub != null) {
                        yearlyProductDetailData = fillSkuDetailData(yearlySub);
                    }
                    if (weeklySub != null) {
                        weeklyProductDetailData = fillSkuDetailData(weeklySub);
                    }
                    if (monthlySub != null) {
                        monthlyProductDetailData = fillSkuDetailData(monthlySub);
                    }
                    // The purchase refresh runs on each detail response, so existing purchases can
                    // be processed more than once per connection.
                    refreshPurchasesAsync();

                    updateSubscriptionInfoInUI();
                }
                break;
        }
    }

    /**
     * The subscription and one-time products are sent as two queries, each carrying a single
     * product type.
     */
    private void queryProductDetailsAsync(){
        querySubProductDetailsAsync();
        queryInAppProductDetailsAsync();
    }

    private void querySubProductDetailsAsync() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Subscription products, queried with the productType BillingClient.ProductType.SUBS
        for(String productId: subSKUs) {
            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            builder.setProductId(productId);
            builder.setProductType(BillingClient.ProductType.SUBS);
            productList.add(builder.build());
        }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(productList);
        billingClient.queryProductDetailsAsync( builder.build(), this);
    }

    private void queryInAppProductDetailsAsync() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // One-time products
        for(String productId: inAppSKUs) {
            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            builder.setProductId(productId);
            builder.setProductType(BillingClient.ProductType.INAPP);
            productList.add(builder.build());
        }

        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(productList);
        billingClient.queryProductDetailsAsync( builder.build(), this);
    }

    /**
     * Posts finish() to the UI thread, so callers on any thread can close the activity through
     * this method.
     */
    private void failedOnMainThread(final int responseCode, final String debugMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * The in-app purchase query starts only inside the subscription query's callback. The combined
     * list is processed only if both queries succeeded; otherwise nothing is saved or finished.
     */
    public void refreshPurchasesAsync() {
        if (!mBillingClientInitialized) {
            return;
        }

        QueryPurchasesParams querySubscriptionPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        QueryPurchasesParams queryInappPurchasesParams =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        refreshPurchasedInfo(querySubscriptionPurchasesParams, (result1, sub)-> {
            refreshPurchasedInfo(queryInappPurchasesParams, (result2, inapp)-> {
                List<Purchase> list = new ArrayList<>();
                // Null or empty results add nothing, so the combined list may be empty;
                // processPurchaseList then records a null purchase.
                if(sub != null && sub.size() > 0) {
                    list.addAll(sub);
                }
                if (inapp != null && inapp.size() > 0) {
                    list.addAll(inapp);
                }
                if (result1 == PaymentResult.Successful && result2 == PaymentResult.Successful) {
                    processPurchaseList(list, null);
                }
            });
        });
    }

    /**
     * Adapts queryPurchasesAsync to PaymentActionListener: a non-OK code becomes
     * ServiceNotAvailable with a null list, and OK passes the purchases through.
     */
    private void refreshPurchasedInfo(QueryPurchasesParams queryPurchasesParams, PaymentActionListener listener) {
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases)-> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                listener.onPaymentActionResult(PaymentResult.ServiceNotAvailable, null);
            } else {
                listener.onPaymentActionResult(PaymentResult.Successful, purchases);
            }
        });
    }
    /**
     * Only PURCHASED entries are handled, so pending ones are skipped. Example: a list holding one
     * pending purchase calls nothing at all, because the list is not empty and its only entry is
     * not PURCHASED.
     */
    private void processPurchaseList(@Nullable List<Purchase> purchases, @Nullable List<String> skusToUpdate) {
        if (null != purchases) { 
            for (Purchase purchase : purchases) {
                // For products that have been purchased.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // A bad signature closes the activity, but the loop still continues with the
                    // remaining purchases.
                    if (!isSignatureValid(purchase)) {
                        Log.d(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                        failedOnMainThread(-1, "Invalid signature on purchase. Check to make sure your public key is correct.");
                        continue;
                    }

                    // Acknowledge the purchase if that has not been done yet
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult-> {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                HashSet<String> productList = new HashSet<>();
                                for(String p: purchase.getProducts()) {
                                    productList.add(p);
                                }
                                if (productList.size() > 0) {
                                    refreshPurchased(purchase);
                                }
                            }
                        });
                    } else {
                        // refresh the purchased state
                        refreshPurchased(purchase);
                    }
                }
            }
            // An empty list records "no purchase" through refreshPurchased(null), which updates
            // the cached state without closing the screen.
            if(purchases.size() == 0) {
                refreshPurchased(null);
            }
        } else {
            // if no purchase, need to refresh the status.
            refreshPurchased(null);
        }
    }

    private boolean isSignatureValid(Purchase purchase) {
        // Checks the signature against the purchase's original JSON, which is the exact payload
        // that was signed.
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Work is posted to the UI thread. After a non-null purchase calls finish(), isFinishing() is
     * true, so later posts return early and further purchases from the same batch are not saved
     * here.
     */
    private void refreshPurchased(Purchase purchase) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()) {
                    return;
                }
                updatePurchase(purchase);
                if (purchase != null) {
                    finish();
                }
            }
        });
    }

    private void updatePurchase(Purchase purchase) {
        // A null purchase is passed straight on and stands for "no current purchase".
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(purchase);
    }

    /**
     * A null input returns an empty object. A non-subscription product gets only productDetails
     * set, with no price or token.
     */
    private ProductDetailData fillSkuDetailData(ProductDetails productDetails){
        ProductDetailData productDetailData = new ProductDetailData();
        if(productDetails != null) {
            productDetailData.productDetails = productDetails;
            String productType = productDetails.getProductType();
            if (productType.equals(BillingClient.ProductType.SUBS)) {
                String trailToken = "";
                boolean hasTrail = true;
                if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0 ) {
                    // Every offer and pricing phase is walked. Each phase whose ISO 8601 period is
                    // not P3D overwrites price, currency, micros and offer token, so the last such
                    // phase across all offers wins. A P3D (three-day) phase only records its
                    // offer's token as the trial token.
                    for(ProductDetails.SubscriptionOfferDetails offerDetails: productDetails.getSubscriptionOfferDetails()) {
                        List<ProductDetails.PricingPhase> pricingPhaseList = offerDetails.getPricingPhases().getPricingPhaseList();
                        for(ProductDetails.PricingPhase pricingPhase: pricingPhaseList) {
                            // A P1W (one-week) phase in any offer turns off the trial for the
                            // whole product, even if a P3D phase was found.
                            if (pricingPhase.getBillingPeriod().equalsIgnoreCase("P1W")) {
                                hasTrail = false;
                            }
                            if(pricingPhase.getBillingPeriod().equalsIgnoreCase("P3D")) {
                                trailToken = offerDetails.getOfferToken();
                                continue;
                            } else {
                                productDetailData.price = pricingPhase.getFormattedPrice();
                                productDetailData.currency = pricingPhase.getPriceCurrencyCode();
                                productDetailData.originalPrice = pricingPhase.getPriceAmountMicros();
                                productDetailData.offerToken = offerDetails.getOfferToken();
                            }
                        }
                    }
                    // Example: offer A has phases P3D free then P1Y 50, and offer B has only P1Y
                    // 60. After A, the trial token is A's and the price is 50; after B, the price
                    // is 60 and the token is B's. The trial check then sets the token back to A's
                    // and hasTrail to true, while the price stays 60.
                    if(!trailToken.isEmpty() && hasTrail) {
                        productDetailData.offerToken = trailToken;
                        productDetailData.hasTrail = true;
                    }
                }
            }
        }
        return productDetailData;
    }
}
