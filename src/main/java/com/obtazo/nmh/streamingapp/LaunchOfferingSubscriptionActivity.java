/*
 * Shows a subscription paywall where a free-trial checkbox switches between a yearly plan with a
 * trial and a weekly plan. The base activity supplies the product data and the purchase flow. This
 * class tells it which plan is chosen through getOfferToken and getProductDetails, and both follow
 * isTrialChecked. updateSubscriptionInfoInUI rewrites the price line and dismisses the wait
 * screen. Closing the page or pressing back calls startNoTrailLaunchOffering, which may open a
 * follow-up offer screen.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.android.billingclient.api.ProductDetails;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.festival.FestivalOfferActivity;
import com.obtazo.nmh.streamingapp.festival.FestivalOfferManager;

public class LaunchOfferingSubscriptionActivity extends AbstractOfferingSubscriptionActivity {

    View layoutTrial;

    /**
     * Starts true to match chkFreeTrial, which initUI checks before attaching its listener. When
     * true, the yearly product is used for the offer token, the product details and the price
     * text; when false, the weekly product is used.
     */
    boolean isTrialChecked = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startNoTrailLaunchOffering();
    }

    /**
     * Opens the no-trial offer intent from GlobalSettings when one is returned. Only when that
     * intent is null does it fall back to the festival offer screen, and only if
     * FestivalOfferManager allows it, so at most one follow-up screen starts.
     */
    void startNoTrailLaunchOffering(){
        Intent backupOfferingIntent = GlobalSettings.getInstance().getNoTrialLaunchOfferingIntent(LaunchOfferingSubscriptionActivity.this);
        if (backupOfferingIntent != null) {
            startActivity(backupOfferingIntent);
        } else {
            if (FestivalOfferManager.getInstance().canShowFestivalOffer()) {
                startActivity(new Intent(LaunchOfferingSubscriptionActivity.this, FestivalOfferActivity.class));
            }
        }
    }
    @Override
    protected void initUI() {
        findViewById(R.id.imgClosePage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchOfferingSubscriptionActivity.this.finish();
                startNoTrailLaunchOffering();
            }
        });

        CheckBox chkFreeTrial = findViewById(R.id.chkFreeTrial);
        layoutTrial = findViewById(R.id.layoutTrial);
        View layoutNotFreeTrial = findViewById(R.id.layoutNotFreeTrial);
        View layoutFreeTrial = findViewById(R.id.layoutFreeTrial);
        screenWaiting = findViewById(R.id.screenWaiting);

        // The check is set before the listener is attached, so it does not fire onCheckedChanged.
        // The two visibility calls below set the matching layouts by hand instead.
        chkFreeTrial.setChecked(true);
        layoutNotFreeTrial.setVisibility(View.GONE);
        layoutFreeTrial.setVisibility(View.VISIBLE);
        chkFreeTrial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isTrialChecked = isChecked;
                if (isChecked) {
                    layoutNotFreeTrial.setVisibility(View.GONE);
                    layoutFreeTrial.setVisibility(View.VISIBLE);
                }
                else {
                    layoutNotFreeTrial.setVisibility(View.VISIBLE);
                    layoutFreeTrial.setVisibility(View.GONE);
                }

                // Refreshes the price line to follow the new choice; for example, unchecking
                // replaces the yearly trial text with the weekly price.
                updateSubscriptionInfoInUI();

            }
        });
    }


    @Override
    void updateSubscriptionInfoInUI() {
        // Runs through runOnUiThread so callers on any thread can ask for the refresh.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The trial choice stays visible while the yearly data is still missing or when
                // that data offers a trial. The price text is written only for whichever product
                // is loaded, and the wait screen is dismissed in every branch.
                if (yearlyProductDetailData==null || yearlyProductDetailData.hasTrail) {
                    layoutTrial.setVisibility(View.VISIBLE);
                    if (isTrialChecked) {
                        if (yearlyProductDetailData != null) {
                            String subInfoTemplate = getString(R.string.three_day_free_trial_then);
                            // Fills the "[price]" placeholder in the localized trial template with
                            // the yearly price.
                            String subInfo = subInfoTemplate.replace("[price]", yearlyProductDetailData.price);
                            txtSubInfo.setText(subInfo);
                        }
                    }
                    else {
                        if (weeklyProductDetailData!=null) {
                            txtSubInfo.setText(weeklyProductDetailData.price + getString(R.string.slash_week));
                        }
                    }

                    setWaitScreen(false);
                }
                else {
                    // When the yearly product has no trial, the checkbox area is hidden and only
                    // the yearly price per year is shown.
                    layoutTrial.setVisibility(View.GONE);
                    txtSubInfo.setText(yearlyProductDetailData.price + getString(R.string.slash_year));
                    setWaitScreen(false);
                }

            }
        });
    }

    @Override
    String getOfferToken() {
        if (isTrialChecked) {
            return yearlyProductDetailData.offerToken;
        }
        else {
            return weeklyProductDetailData.offerToken;
        }
    }

    @Override
    ProductDetails getProductDetails() {
        if (isTrialChecked){
            return yearlyProductDetailData.productDetails;
        }
        else {
            return weeklyProductDetailData.productDetails;
        }
    }

    @Override
    int getBuyButtonId() {
        return R.id.btnContinue;
    }

    @Override
    int getContentViewId() {
        return R.layout.activity_launch_offering_subscription;
    }

    @Override
    int getSubInfoTextId() {
        return R.id.txtSubInfo;
    }
}
