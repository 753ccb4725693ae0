/*
 * Renders a card describing the user's subscription from a billing Purchase.
 * setPurchasedSubscription stores the purchase and rebuilds the title, subtitle, status text,
 * colors and background through refreshUI; a null purchase gives the free layout. For a purchase,
 * its first SKU picks a tier. Account and billing-source singletons then decide between an
 * expiration line and the auto-renew state. onMeasure keeps the card at a fixed 343:81
 * width-to-height ratio.
 */
package com.obtazo.nmh.streamingapp.widget.googlebilling;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.SerialNumberManager;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.oauth.AccountApplication;

public class GoogleSubscriptionInfoView extends LinearLayout {
    /**
     * Size of the reference design; onMeasure uses only their ratio, so the card scales to any
     * width.
     */
    private final  int WIDTH_DEFAULT = 343;
    private final  int HEIGHT_DEFAULT = 81;
    private final Context mContext;
    private Purchase mPurchase;
    private  TextView mTitle;
    private  TextView mSubtitle;
    private TextView mStatus;

    public GoogleSubscriptionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.controller_google_subscription_info, this);
        mTitle = findViewById(R.id.title_sub_info);
        mSubtitle = findViewById(R.id.subtitle_sub_info);
        mStatus = findViewById(R.id.tvProfile);
    }

    /**
     * Each call rebuilds the views, so passing null or another purchase switches the card's
     * content. refreshUI runs on the calling thread.
     */
    public void setPurchasedSubscription(Purchase purchasedSubscription) {
        mPurchase = purchasedSubscription;
        refreshUI();
    }

    /**
     * UI must be updated by UI Thread.
     */
    private void refreshUI() {
        // The title's layout params are edited in place and reapplied, so the top margin differs
        // between the free and VIP layouts.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTitle.getLayoutParams();
        if (mPurchase == null) {
            mTitle.setText(mContext.getString(R.string.Professional));
            params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.google_subscription_info_title_margin_top_free);
            mTitle.setLayoutParams(params);
            mSubtitle.setText("");
            mStatus.setText("");
            setBackgroundResource(R.drawable.ad_free_bg);
        } else {
            mTitle.setText("VIP");
            params.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.google_subscription_info_title_margin_top_normal);
            mTitle.setLayoutParams(params);
            // Only the first SKU picks the branch. A SKU that matches no case changes only the
            // title and margin, and the subtitle, status and background keep their earlier
            // contents.
            String sku = mPurchase.getSkus().get(0);
            switch (sku) {
                case "platinum_weekly_autorenew":
                    // Each timed tier has three paths. A platinum account shows the platinum
                    // expiration text with an empty status. A Google-store purchase, or one not
                    // bought by serial number, shows auto-renew text plus a tier or Cancelled
                    // status. Otherwise the serial number's expiration date is shown.
                    if (AccountApplication.getInstance().isPlatinumAccount()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + mContext.getString(R.string.platinum_subscription));
                        setBackgroundResource(R.mipmap.week_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#04A9A9"));
                    } else {
                        // The inner break leaves the whole switch, so the serial-number lines
                        // below run only when this condition is false.
                        if(InAppBillingStateManager.getInstance().boughtFromGoogleStore() || !InAppBillingStateManager.getInstance().boughtFromSerialNumber()) {
                            mSubtitle.setText(mContext.getString(R.string.Auto_renew_weekly));
                            // A purchase that no longer auto-renews gets the disabled background
                            // and a Cancelled status in a neutral color instead of the tier color.
                            if (mPurchase.isAutoRenewing()) {
                                setBackgroundResource(R.mipmap.week_bg);
                                mStatus.setText(R.string.weekly);
                                mStatus.setTextColor(Color.parseColor("#04A9A9"));
                            } else {
                                setBackgroundResource(R.mipmap.subs_disable_bg);
                                mStatus.setText(R.string.Cancelled);
                                mStatus.setTextColor(Color.parseColor("#333333"));
                            }
                            break;
                        }
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + SerialNumberManager.getInstance().expirationDate());
                        setBackgroundResource(R.mipmap.week_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#04A9A9"));
                    }
                    break;

                // Both monthly SKUs share one branch with the monthly background and text color,
                // using the same three-path logic as the weekly case.
                case "platinum_monthly_autorenew":
                case "platinum_monthly_autorenew_spe":
                    if (AccountApplication.getInstance().isPlatinumAccount()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + mContext.getString(R.string.platinum_subscription));
                        setBackgroundResource(R.mipmap.month_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#6B14A0"));
                    } else {
                        if(InAppBillingStateManager.getInstance().boughtFromGoogleStore() || !InAppBillingStateManager.getInstance().boughtFromSerialNumber()) {
                            mSubtitle.setText(mContext.getString(R.string.Auto_renew_monthly));
                            if (mPurchase.isAutoRenewing()) {
                                setBackgroundResource(R.mipmap.month_bg);
                                mStatus.setText(R.string.Monthly);
                                mStatus.setTextColor(Color.parseColor("#6B14A0"));
                            } else {
                                setBackgroundResource(R.mipmap.subs_disable_bg);
                                mStatus.setText(R.string.Cancelled);
                                mStatus.setTextColor(Color.parseColor("#333333"));
                            }
                            break;
                        }
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + SerialNumberManager.getInstance().expirationDate());
                        setBackgroundResource(R.mipmap.month_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#6B14A0"));
                    }
                    break;

                // Same three-path logic as the weekly case, with the yearly strings, background
                // and color.
                case "platinum_yearly_autorenew":
                    if (AccountApplication.getInstance().isPlatinumAccount()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + mContext.getString(R.string.platinum_subscription));
                        setBackgroundResource(R.mipmap.year_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#735C0F"));
                    } else {
                        if(InAppBillingStateManager.getInstance().boughtFromGoogleStore() || !InAppBillingStateManager.getInstance().boughtFromSerialNumber()) {
                            mSubtitle.setText(mContext.getString(R.string.Auto_renew_yearly));
                            if (mPurchase.isAutoRenewing()) {
                                setBackgroundResource(R.mipmap.year_bg);
                                mStatus.setText(R.string.Yearly);
                                mStatus.setTextColor(Color.parseColor("#735C0F"));
                            } else {
                                setBackgroundResource(R.mipmap.subs_disable_bg);
                                mStatus.setText(R.string.Cancelled);
                                mStatus.setTextColor(Color.parseColor("#333333"));
                            }
                            break;
                        }
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + SerialNumberManager.getInstance().expirationDate());
                        setBackgroundResource(R.mipmap.year_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#735C0F"));
                    }
                    break;

                // Lifetime SKUs skip the account and billing-source checks and never set the
                // subtitle, which keeps whatever text it had before.
                case "platinum_lifetime":
                case "vip_festival_nsppro":
                    setBackgroundResource(R.mipmap.lifetime_bg);
                    mStatus.setText(R.string.lifetime);
                    mStatus.setTextColor(Color.parseColor("#9D3B02"));
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST and 0 for UNSPECIFIED, so
        // the width follows the parent's limit.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        width = MeasureSpec.getSize(childWidthSpec);
        // Height is derived from width by integer division. For example, a 1080 px width gives
        // 1080*81/343 = 87480/343 = 255 px, truncated from about 255.04.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(width * HEIGHT_DEFAULT / WIDTH_DEFAULT, MeasureSpec.EXACTLY);
        // Passing both sizes as EXACTLY makes LinearLayout measure its children inside this fixed
        // box, and its result replaces the dimensions set above.
        super.onMeasure(childWidthSpec, childHeightSpec);
    }
}
