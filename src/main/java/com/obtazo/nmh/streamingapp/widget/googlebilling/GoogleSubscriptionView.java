/*
 * Shows one Google Play billing product as a selectable card. Callers hand a UISubscription and a
 * saved amount to updateUISubscription, which posts refreshUI to the main thread. refreshUI picks
 * the title, the current price and which rows to hide by product id. It then shows a crossed-out
 * reference price, either looked up in PriceConstants by currency or, for the lifetime product,
 * derived from the product's own price. UISubscription wraps a ProductDetails and an optional
 * Purchase, and at construction reduces the details to a ProductDetailData holding the displayed
 * price, currency, micros amount, offer token and trial flag.
 */
package com.obtazo.nmh.streamingapp.widget.googlebilling;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.ProductDetailData;
import com.obtazo.nmh.streamingapp.R;

import java.text.NumberFormat;

public class GoogleSubscriptionView extends LinearLayout {

    /**
     * Context given to the constructor; used only to get the inflater for this view's layout.
     */
    private final Context mContext;

    public TextView mUITitle;
    public TextView mUIPriceFixed;
    public TextView mUIPriceDynamic;
    public TextView mUIMoneySaved;
    public TextView mUIDiscountInfo;
    public TextView mUIThreeDayTrail;

    private UISubscription mUISubscription;

    /**
     * Set by updateUISubscription and read by refreshUI, which divides by 1,000,000 before
     * formatting, so 5,000,000 is shown as 5.00 in the product's currency.
     */
    private double mMoneySaved; // unit: micros

    /**
     * Amounts are kept in micros: 28.99 * 1,000,000 = 28,990,000.
     */
    private final double YearlyOriginalPrice = 28.99 * 1000000.0;
    private final double MonthlyOriginalPrice = 6.99 * 1000000.0;
    private final double WeeklyOriginalPrice = 1.99 * 1000000.0;

    /**
     * One main-looper handler is shared by every instance, so refreshUI always touches the views
     * on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Inflation runs here, so all TextView fields are set before any caller can reach
     * updateUISubscription.
     */
    public GoogleSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }

    public boolean isValid() {
        return mUISubscription != null;
    }

    public UISubscription getUISubscription() {
        return mUISubscription;
    }

    /**
     * Inflates into this LinearLayout itself, so the layout's children become this view's children
     * and findViewById can resolve them. The call to setSelected comes while mUISubscription is
     * still null, so only the view's own state changes.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.controller_google_subscription, this);

        mUITitle = findViewById(R.id.txtTitle);
        mUIPriceFixed = findViewById(R.id.txtPrice_Fixed);
        mUIPriceDynamic = findViewById(R.id.txtPrice_Dynamic);
        mUIMoneySaved = findViewById(R.id.btnMoneySaved);
        mUIDiscountInfo = findViewById(R.id.txtDiscount);
        mUIThreeDayTrail = findViewById(R.id.txtThreeDayTrail);

        setSelected(false);
    }

    /**
     * May be called from any thread: the fields are stored at once, but the views are only updated
     * later in the posted refreshUI, which reads whatever values the fields hold when it runs.
     */
    public void updateUISubscription(UISubscription uiSubscription, double moneySaved) {
        mUISubscription = uiSubscription;
        mMoneySaved = moneySaved;
        handler.post(
            new Runnable() {
                @Override
                public void run() {
                    refreshUI();
                }
            });
    }

    /**
     * Returns without change until a UISubscription is set. originPrice is in major currency
     * units, not micros; it stays 0.0 for an unknown product id and becomes null when the currency
     * has no entry in the matching PriceConstants map.
     */
    private void refreshUI() {
        if (mUISubscription == null) {
            return;
        }
        Double originPrice = 0.0;
        switch (mUISubscription.getSku()) {
            case "platinum_yearly_autorenew":
                originPrice = PriceConstants.sYearlyPrice
                                  .get(mUISubscription.getPriceCurrencyCode());
                mUIPriceDynamic.setText(mUISubscription.getPrice());
                mUITitle.setText(R.string.Yearly);
                if (!mUISubscription.mProductDetailData.hasTrail)
                    mUIThreeDayTrail.setVisibility(GONE);
                break;
            case "platinum_lifetime":
                // The lifetime reference price is 20% above the real price. For example,
                // 10,000,000 micros gives 12.0, which is then shown struck through.
                originPrice = (Double) (mUISubscription.getPriceAmountMicros() * 1.2 / 1000000.0);
                mUIPriceDynamic.setText(mUISubscription.getPrice());
                mUITitle.setText(R.string.lifetime);
                mUIThreeDayTrail.setVisibility(GONE);
                break;
            case "platinum_monthly_autorenew":
                // With an introductory price, that price is shown as the current one, and the
                // regular price is appended to the discount notice. Without one, the discount row
                // is hidden and the reference price comes from the monthly table.
                String IntroductoryPrice = mUISubscription.getIntroductoryPrice();
                if (TextUtils.isEmpty(IntroductoryPrice)) {
                    originPrice = PriceConstants.sMonthlyPrice
                                      .get(mUISubscription.getPriceCurrencyCode());
                    mUIPriceDynamic.setText(mUISubscription.getPrice());
                    mUIDiscountInfo.setVisibility(GONE);
                } else {
                    mUIPriceDynamic.setText(IntroductoryPrice);
                    String discountNotice =
                        getResources().getString(R.string.subscription_monthly_2nd_discount)
                        + mUISubscription.getPrice();
                    mUIDiscountInfo.setText(discountNotice);
                }
                mUITitle.setText(R.string.Monthly);
                // Hidden for monthly products in both branches; setting its text further down does
                // not undo GONE.
                mUIMoneySaved.setVisibility(GONE);
                if (!mUISubscription.mProductDetailData.hasTrail)
                    mUIThreeDayTrail.setVisibility(GONE);
                break;
            case "platinum_weekly_autorenew":
                originPrice = PriceConstants.sWeeklyPrice
                                  .get(mUISubscription.getPriceCurrencyCode());
                mUIPriceDynamic.setText(mUISubscription.getPrice());
                mUITitle.setText(R.string.weekly);
                mUIThreeDayTrail.setVisibility(GONE);
                break;
            default:
                break;
        }

        mUIPriceFixed.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        // The currency symbol comes from the product's ISO currency code, while
        // NumberFormat.getCurrencyInstance applies the device's default locale for grouping and
        // symbol placement.
        final java.util.Currency currency =
            java.util.Currency.getInstance(mUISubscription.getPriceCurrencyCode());
        final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);

        // The reference price is multiplied back to micros for the comparison, so it is shown only
        // when higher than the real price. With USD yearly 18.99, a 14,990,000-micros product
        // shows 18.99 crossed out, while a 18,990,000-micros product leaves the row as laid out.
        if (originPrice != null && mUISubscription.getPriceAmountMicros() < originPrice * 1000000) {
            String formatNumber = numberFormat.format(originPrice);
            mUIPriceFixed.setVisibility(View.VISIBLE);
            mUIPriceFixed.setText(formatNumber);
        }

        // Shows the saving only when it is positive and a currency code exists; otherwise the row
        // keeps its space but is not drawn.
        if (mMoneySaved > 0 && !TextUtils.isEmpty(mUISubscription.getPriceCurrencyCode())) {
            String formatNumber = numberFormat.format(mMoneySaved / 1000000.0);
            mUIMoneySaved.setText(getResources().getString(R.string.Saved) + " " + formatNumber);
        } else {
            mUIMoneySaved.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors the view's selected state into the attached UISubscription, so callers can read the
     * choice from the model through isSelected.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (mUISubscription != null)
            mUISubscription.setSelected(selected);
    }

    /**
     * @note While a ProductDetails is only shown in the UI, the corresponding Purchase is usually
     *       NULL; setPurchase() replaces it once the product has been bought.
     */
    public final static class UISubscription {
        private final ProductDetails mSkuDetails;
        private Purchase mPurchase;
        private boolean mSelected = false;
        private final ProductDetailData mProductDetailData;

        public UISubscription(ProductDetails skuDetails, Purchase purchase) {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SKU subscription MUST not be NULL");
            }

            mSkuDetails = skuDetails;
            mPurchase = purchase;
            mProductDetailData = fillSkuDetailData(skuDetails);
        }

        public String getSku() {
            return mSkuDetails != null ? mSkuDetails.getProductId() : "Unknown";
        }

        public String getPrice() {
            return mProductDetailData != null ? mProductDetailData.price : "";
        }

        public long getPriceAmountMicros() {
            return mProductDetailData != null ? mProductDetailData.originalPrice : -1;
        }

        public ProductDetails getSkuDetails() {
            return mSkuDetails;
        }

        public String getPriceCurrencyCode() {
            return mProductDetailData != null ? mProductDetailData.currency : "";
        }

        public Purchase getPurchase() {
            return mPurchase;
        }

        /**
         * Returns the token from the last non-trial pricing phase, or the trial offer's token when
         * fillSkuDetailData marked a trial. It stays at ProductDetailData's default for products
         * that have neither.
         */
        public String getOfferToken() {
            return mProductDetailData.offerToken;
        }

        public void setPurchase(Purchase purchase) {
            mPurchase = purchase;
        }

        public boolean isPurchased() {
            return mPurchase != null;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        /**
         * For subscriptions it walks every offer and pricing phase in order. Each phase whose
         * billing period is not P3D (three days) overwrites the price, currency, micros and offer
         * token, so the last such phase wins. A P3D phase records its offer's token as the trial
         * token. The trial token replaces the offer token, and hasTrail is set, only when some
         * phase had a P3D period and no phase anywhere had a P1W (one week) period. In-app
         * products copy their one-time offer. Any other product type, or a subscription with no
         * offers, leaves the data at its defaults.
         */
        private ProductDetailData fillSkuDetailData(ProductDetails productDetail) {
            ProductDetailData skuDetailData = new ProductDetailData();
            if (productDetail != null) {
                if (productDetail.getProductType().equals(BillingClient.ProductType.SUBS)
                    && productDetail.getSubscriptionOfferDetails() != null
                    && productDetail.getSubscriptionOfferDetails().size() > 0) {
                    String freeTrailToken = "";
                    boolean hasNoWeeklySubPeriod = true;
                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails :
                         productDetail.getSubscriptionOfferDetails()) {
                        for (ProductDetails.PricingPhase pricingPhase :
                             subscriptionOfferDetails.getPricingPhases().getPricingPhaseList()) {
                            if (pricingPhase.getBillingPeriod().equalsIgnoreCase("P1W")) {
                                hasNoWeeklySubPeriod = false;
                            }
                            if (!pricingPhase.getBillingPeriod().equalsIgnoreCase("P3D")) {
                                skuDetailData.price = pricingPhase.getFormattedPrice();
                                skuDetailData.currency = pricingPhase.getPriceCurrencyCode();
                                skuDetailData.originalPrice = pricingPhase.getPriceAmountMicros();
                                skuDetailData.offerToken =
                                    subscriptionOfferDetails.getOfferToken();
                            } else {
                                freeTrailToken = subscriptionOfferDetails.getOfferToken();
                            }
                        } // pricingPhase
                    }     // subscriptionOfferDetails
                    if (!freeTrailToken.isEmpty() && hasNoWeeklySubPeriod) {
                        skuDetailData.offerToken = freeTrailToken;
                        skuDetailData.hasTrail = true;
                    }
                } else if (productDetail.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    skuDetailData.price =
                        productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    skuDetailData.currency =
                        productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    skuDetailData.originalPrice =
                        productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                }
            }
            return skuDetailData;
        }

        /**
         * Always returns an empty string, so refreshUI takes the branch without an introductory
         * price.
         */
        public String getIntroductoryPrice() {
            return "";
        }
    }
}
