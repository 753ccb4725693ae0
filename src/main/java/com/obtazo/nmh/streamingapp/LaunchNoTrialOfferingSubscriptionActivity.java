/*
 * Offer screen without a trial that shows only the monthly plan. It fills the price text, supplies
 * the monthly offer token and product details for the purchase, and gives the base offering
 * activity its layout ids and a close control that finishes the screen.
 */
package com.obtazo.nmh.streamingapp;

import android.view.View;

import com.android.billingclient.api.ProductDetails;

public class LaunchNoTrialOfferingSubscriptionActivity extends AbstractOfferingSubscriptionActivity{

    @Override
    void updateSubscriptionInfoInUI() {
        // Posts to the UI thread so views are only touched there, whichever thread calls this. The
        // wait screen is hidden even when no monthly data is present, and the price text then
        // stays as laid out.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != monthlyProductDetailData) {
                    // The price text has the slash_month string appended; for example, a price of
                    // 4.99 is followed directly by that suffix.
                    String price = monthlyProductDetailData.price + getString(R.string.slash_month);
                    txtSubInfo.setText(price);
                }
                setWaitScreen(false);
            }
        });
    }

    @Override
    String getOfferToken() {
        // Only the monthly offer is bought from this screen; the token and product details both
        // come from the monthly data.
        return monthlyProductDetailData.offerToken;
    }

    @Override
    ProductDetails getProductDetails() {
        return monthlyProductDetailData.productDetails;
    }

    @Override
    protected void initUI() {
        findViewById(R.id.closePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    int getBuyButtonId() {
        return R.id.btnStartBuy;
    }

    @Override
    int getContentViewId() {
        return R.layout.activity_launch_no_trial_offering_subscription;
    }
    @Override
    int getSubInfoTextId() {
        return R.id.txtSubInfo;
    }
}
