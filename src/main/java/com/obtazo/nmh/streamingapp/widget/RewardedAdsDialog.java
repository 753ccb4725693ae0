/*
 * Lets a free user either upgrade or watch rewarded ads until a configured number of rewards is
 * earned, then records the unlock and closes. Clicking the watch button loads an ad through
 * RewardedAd.load and shows it as soon as it loads. Each earned reward bumps mCountOfRewarded and
 * refreshes the UI. Once the count reaches the target, UpdateUI stores the current time under
 * KEY_UNLOCK_MILLIS and dismisses. mInOpeningAds blocks overlapping loads and drives the button
 * and spinner state. Ad callbacks reach the UI only through the owning activity's runOnUiThread,
 * so the ad flow does nothing when the context is not an Activity.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.obtazo.commonandroid.Configuration;
import com.obtazo.commonandroid.MobileAds.AdsConsentHelper;
import com.obtazo.commonandroid.PreferenceUtility;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Constants;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.Utility;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;

import org.apache.log4j.Logger;

public class RewardedAdsDialog extends Dialog {
    private static Logger Log4j = Logger.getLogger(RewardedAdsDialog.class);

    protected TextView mTxtFreeVideoHint;
    protected TextView mUIContentExtra;
    protected Button mBtnUpgrade;
    protected Button mBtnWatchVideo;
    private ImageButton mBtnClose;
    protected ProgressBar mProgressBar;
    /**
     * True while an ad request is in flight. Clicks are ignored and the button is disabled until
     * it clears.
     */
    protected boolean mInOpeningAds = false;
    private Context mOwner;
    private RewardedAd mRewardedAd;
    private final RewardedAdsDialog mFinalRewardedAdsDialog = this;
    /**
     * The number of rewards needed to unlock, read once from Configuration.RewardAdCount when the
     * dialog is built.
     */
    private final long mTotalCountToUnlock = Configuration.RewardAdCount;
    /**
     * Kept only in this instance, so closing the dialog drops any partial progress.
     */
    private int mCountOfRewarded = 0;

    /**
     * Returns the owner only when it is an Activity. Callers treat null as a reason to skip, which
     * disables loading and showing ads, toasts and main-thread UI refreshes.
     */
    private Activity getActivity() {
        if (mOwner != null && mOwner instanceof Activity)
            return (Activity) mOwner;
        else
            return null;
    }

    /**
     * Protected, so other code opens the dialog through showDefault or a subclass, which can
     * override initDefault, getAdvUnitId and UpdateUI.
     */
    protected RewardedAdsDialog(Context context) {
        super(context, R.style.upgradeDialog);
        mOwner = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_rewarded_ads);

        // With outside taps disabled, progress can only be lost through the close button or back,
        // and both go through onBackPressed's confirmation.
        this.setCanceledOnTouchOutside(false);

        mTxtFreeVideoHint = findViewById(R.id.txtFreeVideoHint);
        mUIContentExtra = findViewById(R.id.txtContentExtra);

        String strContentExtra = mOwner.getString(R.string.rewarded_ads_description2);
        // Replaces the [VIDEO_COUNT] placeholder with the target, e.g. a RewardAdCount of 3 puts
        // "3" into the text.
        strContentExtra = strContentExtra.replace("[VIDEO_COUNT]", String.valueOf(mTotalCountToUnlock));

        mUIContentExtra.setText(strContentExtra);

        mBtnUpgrade = findViewById(R.id.btnUpgrade);
        mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.TriggerUpgrade(getContext());
                dismiss();
            }
        });

        mBtnWatchVideo = findViewById(R.id.btnWatchVideo);
        mBtnWatchVideo.setOnClickListener(showAdsClickListener);


        mBtnClose = findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mProgressBar = findViewById(R.id.progressBar);
        final ImageView uiFlag = findViewById(R.id.flag);
        // Once laid out, push the main wrapper down by half the flag's height
        uiFlag.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    LinearLayout wrapper = findViewById(R.id.mainWrapper);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)wrapper.getLayoutParams();
                    // The flag's height is only known after layout, e.g. a 120-pixel flag gives a
                    // 60-pixel top margin. The cast requires the wrapper's parent to be a
                    // RelativeLayout.
                    int margins = uiFlag.getHeight()/2;
                    params.topMargin = margins;
                    wrapper.setLayoutParams(params);
                } catch (Exception ex) {} finally {
                    // The listener is removed in finally, so the margin is applied once. Any
                    // exception leaves the layout's default margin.
                    uiFlag.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // This must run after every findViewById call, because initDefault sets mBtnUpgrade's text
        // and UpdateUI touches the watch button, spinner and hint. With a target of zero or less,
        // this first UpdateUI already unlocks and dismisses.
        initDefault();

        UpdateUI();
    }

    public int getCountOfRewarded() {
        return mCountOfRewarded;
    }

    @Override
    public void onBackPressed() {
        // After at least one reward, closing asks for confirmation. The "resume" button only
        // closes the alert and leaves this dialog open. The "close" button dismisses it and
        // discards the count.
        if (mCountOfRewarded >= 1) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(mOwner);
            dlg.setTitle(R.string.common_ask_close_now);
            dlg.setMessage(R.string.common_lose_reward);
            dlg.setPositiveButton(R.string.common_resume, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlg.setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            dlg.create().show();
        } else {
            dismiss();
        }
    }

    protected void initDefault() {
        TextView txtTitle = findViewById(R.id.txtTitle);
        TextView txtContent = findViewById(R.id.txtContent);
        txtTitle.setText(R.string.join_vip_now);
        txtContent.setText(R.string.Upgrade_to_subscription_to_enjoy);
        mBtnUpgrade.setText(R.string.Join);
    }

    protected String getAdvUnitId() {
        return Constants.Mobile_UNIT_ID_RewardedAds;
    }

    private View.OnClickListener showAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mInOpeningAds)
                return;
            createAndLoadRewardedAd();
        }
    };

    private void createAndLoadRewardedAd() {
        if (getActivity() == null) {
            return;
        }

        // A loaded but unshown ad is reused. Otherwise a new one is requested with the consent
        // helper's AdMob extras.
        if (mRewardedAd != null) {
           showAds();
        } else {
            mInOpeningAds = true;
            // This disables the watch button and shows the spinner before the asynchronous load
            // starts.
            UpdateUI();

            AdRequest adRequest = new AdRequest.Builder().
                    addNetworkExtrasBundle(AdMobAdapter.class, AdsConsentHelper.getInstance().getAdRequestExtra()).
                    build();

            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dismissal and show failure both clear the ad, so the next click loads a
                    // fresh one.
                    mRewardedAd = null;
                    mInOpeningAds = false;
                    updateUIOnMain();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mRewardedAd = null;
                    mInOpeningAds = false;
                    showToastOnMain(R.string.subscription_error_common_content);
                    updateUIOnMain();
                }
            };

            RewardedAd.load(getContext(), getAdvUnitId(), adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    mRewardedAd = rewardedAd;
                    // The full-screen callback is attached before showing, so dismissal and show
                    // failures reset the state. The flag is cleared here without a UI refresh, so
                    // the button stays disabled until a reward or dismissal triggers one.
                    mRewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                    mInOpeningAds = false;
                    showAds();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // On a load failure the user sees a generic error toast and the button becomes
                    // clickable again.
                    showToastOnMain(R.string.subscription_error_common_content);
                    mInOpeningAds = false;
                    updateUIOnMain();
                }
            });
        }
    }

    private void showToastOnMain(int sid) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), mOwner.getString(sid), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void showAds() {
        final OnUserEarnedRewardListener userEarnedRewardListener = new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // Each earned reward counts once, and the refresh that follows may trigger the
                // unlock in UpdateUI.
                mCountOfRewarded++;
                updateUIOnMain();
            }
        };

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ad is shown from the main thread, with the owning activity as host.
                    mRewardedAd.show(getActivity(), userEarnedRewardListener);
                }
            });
        }
    }

    private void updateUIOnMain() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateUI();
                }
            });
        }
    }

    /**
     * The entry point does nothing for a null activity or when the purchase type is anything but
     * Free. The optional listener runs whenever the dialog closes, by any path.
     */
    public static void showDefault(Activity activity, OnDismissListener listener) {
        if (activity == null)
            return;

        if (InAppBillingStateManager.PurchaseType.Free != InAppBillingStateManager.getInstance().getPurchaseType())
            return;

        RewardedAdsDialog dlg = new RewardedAdsDialog(activity);
        if (listener != null)
            dlg.setOnDismissListener(listener);
        dlg.show();
    }

    protected void UpdateUI() {
        if (mInOpeningAds) {
            mBtnWatchVideo.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mBtnWatchVideo.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
        }

        // The free-video hint is always hidden here.
        mTxtFreeVideoHint.setVisibility(View.GONE);

        // Builds the counter label, e.g. one reward out of 3 gives the watch-video text followed
        // by "(1/3)".
        String strWatchVideo = mOwner.getString(R.string.common_watch_video) + "(%1$d/%2$d)";
        strWatchVideo = String.format(strWatchVideo, mCountOfRewarded, mTotalCountToUnlock);
        mBtnWatchVideo.setText(strWatchVideo);

        if (mCountOfRewarded >= mTotalCountToUnlock) {
            // Reaching the target stores the current time in milliseconds under KEY_UNLOCK_MILLIS
            // and passes true to GlobalSettings.getIsRewardedFor24H. It then closes the dialog,
            // which also fires showDefault's dismiss listener.
            PreferenceUtility.commitLong("KEY_UNLOCK_MILLIS", System.currentTimeMillis());
            GlobalSettings.getInstance().getIsRewardedFor24H(true);
            dismiss();
        }
    }
}
