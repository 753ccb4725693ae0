/*
 * Shows a full-screen festival offer that sells one one-time product through Google Play Billing.
 * Beside its price, a second product's price appears struck through. onCreate builds the page from
 * FestivalOfferManager values and then starts billing. A successful connection queries both
 * product ids, fills the two ProductDetailData fields, checks what the user already owns and
 * writes the prices. The Continue button launches the purchase flow for the festival product. New
 * purchases from onPurchasesUpdated and owned ones from refreshPurchasesAsync both pass through
 * processPurchaseList, which checks signatures, acknowledges, caches each valid purchase and
 * closes the page. Failures are only recorded in mProgressResult.
 */
package com.obtazo.nmh.streamingapp.festival;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.obtazo.nmh.streamingapp.AbstractOfferingSubscriptionActivity;
import com.obtazo.nmh.streamingapp.GoogleSubscriptionActivity;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.NotchUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class FestivalOfferActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {
    private static Logger log4j = Logger.getLogger(FestivalOfferActivity.class);
    /**
     * This logger is named after AbstractOfferingSubscriptionActivity and is used only for the
     * missing Google services message.
     */
    private static Logger Log4j = org.apache.log4j.Logger.getLogger(AbstractOfferingSubscriptionActivity.class);

    private BillingClient billingClient;
    /**
     * Filled by initIABilling and read by queryInAppProductDetailsAsync to build the product
     * query.
     */
    private final List<String> inAppSKUs = new ArrayList<>();
    /**
     * Null until onProductDetailsResponse finds the festival product;
     * launchSubscriptionPurchaseFlow returns early while it is null.
     */
    ProductDetailData festivalProductDetailData;
    /**
     * Its price is the one drawn struck through as the regular price.
     */
    ProductDetailData platformProductDetailData;
    /**
     * Set true only in onBillingSetupFinished after an OK result; refreshPurchasesAsync does
     * nothing while it is false.
     */
    boolean mBillingClientInitialized;
    View screenWaiting;
    /**
     * Starts as a success and is replaced with the code and message of the most recent billing
     * failure.
     */
    private GoogleSubscriptionActivity.ProgressResult mProgressResult = GoogleSubscriptionActivity.ProgressResult.createSuccessfulResult();
    private TextView txtFestivalPrice;
    private TextView txtOriginalPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // On notched screens, API 28 and later lets the layout extend into the cutout on the short
        // edges; on older versions the attributes are written back unchanged.
        if (NotchUtils.hasNotchInScreen(FestivalOfferActivity.this)) {
            Window window = this.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            window.setAttributes(lp);
        }

        int uiOptions;
        uiOptions = this.getWindow().getDecorView().getSystemUiVisibility();
        // The existing flags are OR-ed in so that system UI settings already in place are kept
        // while the bars are hidden.
        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_festival_offer);
        findViewById(R.id.imgClosePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FestivalOfferActivity.this.finish();
            }
        });

        ImageView imgFestival = findViewById(R.id.imgFestival);

        ViewGroup.LayoutParams layoutParams = imgFestival.getLayoutParams();
        layoutParams.width = MainApplication.getInstance().getScreenWidth();
        // This keeps the background's aspect ratio at full screen width, multiplying before the
        // integer divide. For example, width 1080 and an image of 1200x600 give 1080*600/1200 =
        // 540.
        layoutParams.height = MainApplication.getInstance().getScreenWidth() * FestivalOfferManager.getInstance().getBackgroundImageHeight() / FestivalOfferManager.getInstance().getBackgroundImageWidth();
        imgFestival.setLayoutParams(layoutParams);

        ImageLoader.getInstance().displayImage(FestivalOfferManager.getInstance().getFestivalBackgroundUrl(), imgFestival, (DisplayImageOptions) null);

        txtFestivalPrice = findViewById(R.id.txtFestivalPrice);

        txtOriginalPrice = findViewById(R.id.txtOriginalPrice);
        // setFlags replaces the paint's flags, leaving only strike-through and anti-aliasing.
        txtOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        screenWaiting = findViewById(R.id.screenWaiting);

        String percentageOnNow = getString(R.string.save_percentage_now);
        String expiresDays = getString(R.string.offer_expires_days);
        // Each placeholder token is swapped for the manager's value; the day count is turned into
        // text by appending it to an empty string.
        percentageOnNow = percentageOnNow.replace("[percentage]", FestivalOfferManager.getInstance().getPercentageOff());
        expiresDays = expiresDays.replace("[days]", FestivalOfferManager.getInstance().getDaysLeft() + "");
        TextView txtSavePercentage = findViewById(R.id.txtSavePercentage);
        TextView txtDaysLeft = findViewById(R.id.txtDaysLeft);

        txtSavePercentage.setText(percentageOnNow);
        txtDaysLeft.setText(expiresDays);

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSubscriptionPurchaseFlow();
            }
        });

        TextView txtPrivacy = findViewById(R.id.txtPrivacy);
        txtPrivacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NeroContract.DisplayPrivateStatement(FestivalOfferActivity.this);
            }
        });

        TextView txtTerms = findViewById(R.id.txtTerms);
        txtTerms.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NeroContract.DisplayTermsOfService(FestivalOfferActivity.this);
            }
        });

        // Billing starts last because its callbacks write to the price views found above.
        initIABilling();
    }

    private void initIABilling() {
        // Without Play Services no client is built, so the product data stays null and the
        // Continue button does nothing.
        if (!Utility.checkGooglePlayServices(this, this, Integer.MIN_VALUE)) {
            Log4j.debug("Google services are missing");
            // Google Play Services not available, cannot check for subscription
            mProgressResult = GoogleSubscriptionActivity.ProgressResult.createResult(false, -1, getResources().getString(R.string.authentication_billing));
            return;
        }

        // Clearing first keeps a repeated call from querying the same ids twice.
        inAppSKUs.clear();

        inAppSKUs.add("vip_festival_nsppro");
        inAppSKUs.add("platinum_lifetime");


        mBillingClientInitialized = false;

        // Registering this activity as the listener routes the results of launchBillingFlow to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous; its result arrives in onBillingSetupFinished, which
        // starts the product query.
        billingClient.startConnection(FestivalOfferActivity.this);
    }


    private void launchSubscriptionPurchaseFlow() {
        // product details are only available once the query has finished
        if (festivalProductDetailData == null || festivalProductDetailData.productDetails == null) {
            return;
        }
        ProductDetails productDetails = festivalProductDetailData.productDetails;

        BillingFlowParams billingFlowParams;
        BillingResult responseCode;
        // Only one-time products can be bought here, and productDetails is set only for such
        // products by fillSkuDetailData.
        if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.INAPP)) {
            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();

// Set the parameters for the billing flow:
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParams);
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            responseCode = this.billingClient.launchBillingFlow(this, billingFlowParams);

        } else {
            return;
        }

        // This code only says whether the flow could open; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            this.failedOnMainThread(responseCode.getResponseCode(), responseCode.getDebugMessage());
            FestivalOfferActivity.log4j.info("Billing failed: + " + responseCode.getDebugMessage());
        }
    }

    private void queryInAppProductDetailsAsync() {
        //inapp
        List<QueryProductDetailsParams.Product> inApps = new ArrayList<>();

        // Every id is queried as a one-time in-app product.
        for (String s : inAppSKUs) {
            QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
            builder.setProductId(s);
            builder.setProductType(BillingClient.ProductType.INAPP);

            inApps.add(builder.build());
        }

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(inApps);

        // The result is delivered to onProductDetailsResponse on this activity.
        this.billingClient.queryProductDetailsAsync(params.build(), this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        // After a failed setup no product query is made, so the prices stay unset.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            this.failedOnMainThread(responseCode, billingResult.getDebugMessage());
            return;
        }

        mBillingClientInitialized = true;
        this.queryProductDetailsAsync();
    }

    private void queryProductDetailsAsync() {
        this.queryInAppProductDetailsAsync();
    }

    /**
     * Only the recorded result changes; nothing is shown to the user here.
     */
    private void failedOnMainThread(int responseCode, String errMsg) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mProgressResult = GoogleSubscriptionActivity.ProgressResult.createResult(false, responseCode, errMsg);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();

        // Java matches case labels by value, so placing default first does not matter. An OK
        // result with a list processes it, a cancellation is only logged, an item already owned
        // closes the page, and any other code is ignored.
        switch(responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if(purchases != null) {
                    this.processPurchaseList(purchases, null);

                    return;
                } else {
                    FestivalOfferActivity.log4j.info("Null Purchase List Returned from OK response!");
                    return;
                }
            default:
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                FestivalOfferActivity.log4j.info("onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                FestivalOfferActivity.log4j.info("onPurchasesUpdated: The user already owns this item");
                this.finish();
        }

    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch(responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK result with an empty or null list falls through to the failure record
                // below.
                if (productDetailsList != null && !productDetailsList.isEmpty()) {
                    ProductDetails gapsvip = null;
                    ProductDetails platinum = null;

                    // Ids are compared ignoring case; any other returned product is skipped.
                    for (ProductDetails pd : productDetailsList) {
                        String sku = pd.getProductId();
                        if (sku.equalsIgnoreCase("vip_festival_nsppro")) {
                            gapsvip = pd;
                        } else {
                            if (sku.equalsIgnoreCase("platinum_lifetime")) {
                                platinum = pd;
                            }
                        }
                    }

                    // A product missing from the response leaves its field as it was.
                    if (gapsvip != null) {
                        festivalProductDetailData = this.fillSkuDetailData(gapsvip);
                    }

                    if (platinum != null) {
                        platformProductDetailData = this.fillSkuDetailData(platinum);
                    }


                    // Purchases the user already holds are checked before the prices are shown, so
                    // an existing purchase closes the page through refreshPurchased.
                    this.refreshPurchasesAsync();
                    this.updateSubscriptionInfoInUI();
                    return;
                }


                this.failedOnMainThread(responseCode, billingResult.getDebugMessage());
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                FestivalOfferActivity.log4j.info("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                break;
            // These codes fall through together: each is logged and recorded as a failure.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                FestivalOfferActivity.log4j.info("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                this.failedOnMainThread(responseCode, debugMessage);
        }

    }

    /**
     * runOnUiThread lets this run from the billing callback. It reads both data fields, which
     * onProductDetailsResponse fills just before calling it.
     */
    void updateSubscriptionInfoInUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtFestivalPrice.setText(festivalProductDetailData.price);
                txtOriginalPrice.setText(platformProductDetailData.price);
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
    }


    /**
     * Asks the client for owned one-time products and sends them to processPurchaseList only when
     * the query succeeded.
     */
    public void refreshPurchasesAsync() {
        //IAB should already be initialized.
        if (!mBillingClientInitialized) {
            return;
        }

        //inapp
        this.refreshPurchasedInfo(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (paymentResult, purchaseList) -> {
            List<Purchase> purchaseInAppList = new ArrayList<>();
            // A null or empty result becomes an empty list, which processPurchaseList treats as
            // owning nothing and answers with refreshPurchased(null).
            if (purchaseList != null && purchaseList.size() > 0) {
                purchaseInAppList.addAll(purchaseList);
            }

            if (paymentResult == PaymentResult.Successful) {
                processPurchaseList(purchaseInAppList, null);
            }
        });

    }

    /**
     * Only purchases in the PURCHASED state are handled, so pending ones are skipped. A bad
     * signature records a failure. An unacknowledged purchase is acknowledged first and cached
     * only after an OK result, while an acknowledged one is cached at once. A non-empty list with
     * no purchased entries triggers no refresh at all.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> androidRemovedOldSkuList) {
        if (purchases != null) {
            Iterator<Purchase> iterator = purchases.iterator();

            while (iterator.hasNext()) {
                final Purchase purchase = iterator.next();
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    if (!this.isSignatureValid(purchase)) {
                        FestivalOfferActivity.log4j.info("Invalid signature on purchase. Check to make sure your public key is correct.");
                        this.failedOnMainThread(-1, "Invalid signature on purchase. Check to make sure your public key is correct.");
                    } else if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // Acknowledging is asynchronous, so the purchase reaches the cache and the
                        // page closes only after the callback returns OK.
                        this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                            // Purchase acknowledged
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Purchase successful. Provide ownership of paid content to the user.

                                Set<String> productIdSet = new HashSet<>();
                                // The set serves only to check that the purchase names at least
                                // one product; duplicate ids collapse into one entry.
                                for (String productId : purchase.getProducts()) {
                                    productIdSet.add(productId);
                                }

                                if (productIdSet.size() > 0) {
                                    refreshPurchased(purchase);
                                }
                            }
                        });
                    } else {
                        this.refreshPurchased(purchase);
                    }
                }
            }

            if (purchases.size() == 0) {
                this.refreshPurchased((Purchase) null);
            }

        } else {
            this.refreshPurchased((Purchase) null);
        }
    }


    private boolean isSignatureValid(Purchase purchase) {
        // The raw purchase JSON is checked against its signature by Security.verifyPurchase.
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Work runs on the UI thread and is skipped once the page is finishing. After the first
     * non-null purchase calls finish, later purchases posted in the same pass are not cached here.
     * A null purchase updates the cache but keeps the page open.
     */
    private void refreshPurchased(Purchase purchase) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    updatePurchase(purchase);
                    if (purchase != null) {
                        FestivalOfferActivity.this.finish();
                    }
                }
            }
        });
    }


    private void updatePurchase(Purchase purchase) {
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(purchase);
    }

    /**
     * Wraps the purchase query in a PaymentActionListener. A non-OK code reports
     * ServiceNotAvailable with a null list, and OK reports Successful with the returned list.
     */
    private void refreshPurchasedInfo(QueryPurchasesParams queryPurchasesParams, PaymentActionListener listener) {
        FestivalOfferActivity.this.billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                FestivalOfferActivity.log4j.info("Problem getting subscriptions: " + billingResult.getDebugMessage());
                listener.onPaymentActionResult(PaymentResult.ServiceNotAvailable, null);
            } else {
                listener.onPaymentActionResult(PaymentResult.Successful, purchasesList);
            }
        });
    }

    /**
     * A null argument returns an empty data object. Subscriptions take their price from offer
     * phases, and one-time products from the single offer.
     */
    private ProductDetailData fillSkuDetailData(ProductDetails productDetails) {
        ProductDetailData skuDetailData = new ProductDetailData();
        if (productDetails != null) {
            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0) {

                    String trialOfferToken = "";
                    boolean noFree = true;

                    // Every phase whose billing period is not P3D overwrites the price and offer
                    // token, so the last such phase wins. P3D phases only record a trial token,
                    // and any P1W phase marks the product as having no free trial.
                    for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                        for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
                            if (pricingPhase.getBillingPeriod().equalsIgnoreCase("P1W")) {
                                noFree = false;
                            }

                            if (!pricingPhase.getBillingPeriod().equalsIgnoreCase("P3D")) {
                                skuDetailData.price = pricingPhase.getFormattedPrice();
                                skuDetailData.currency = pricingPhase.getPriceCurrencyCode();
                                skuDetailData.originalPrice = pricingPhase.getPriceAmountMicros();
                                skuDetailData.offerToken = offer.getOfferToken();

                            } else {
                                trialOfferToken = offer.getOfferToken();
                            }
                        }
                    }

                    // Take offer A with phases P3D and P1Y: the price comes from P1Y and the trial
                    // token is A. With no P1W phase anywhere, the trial token is chosen and
                    // hasTrail becomes true.
                    if (!trialOfferToken.isEmpty() && noFree) {
                        skuDetailData.offerToken = trialOfferToken;
                        skuDetailData.hasTrail = true;
                    }
                }
            } else if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                // The micros amount is the price times one million, so 4.99 becomes 4990000.
                skuDetailData.price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                skuDetailData.currency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                skuDetailData.originalPrice = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                // Only one-time products keep their ProductDetails, which
                // launchSubscriptionPurchaseFlow needs to start a purchase.
                skuDetailData.productDetails = productDetails;
            }
        }

        return skuDetailData;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
