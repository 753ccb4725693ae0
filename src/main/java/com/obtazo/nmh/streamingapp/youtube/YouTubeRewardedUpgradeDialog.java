/*
 * Specializes the rewarded-ads dialog for the YouTube upgrade prompt: it sets the VIP join texts,
 * uses the YouTube rewarded ad unit and turns the watch button into a "not now" button that
 * dismisses the dialog. The dialog closes itself once at least one reward has been counted, and
 * showDefault reports through OnRewardDismissListener whether any reward was earned.
 */
package com.obtazo.nmh.streamingapp.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.Constants;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.widget.RewardedAdsDialog;

public class YouTubeRewardedUpgradeDialog extends RewardedAdsDialog {
    protected YouTubeRewardedUpgradeDialog(Context context) {
        super(context);
    }

    @Override
    protected void initDefault() {
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtContent = (TextView) findViewById(R.id.txtContent);

        // The extra content line is cleared so only the title and the upgrade text show.
        mUIContentExtra.setText("");
        txtTitle.setText(R.string.join_vip_now);
        txtContent.setText(R.string.youtube_upgrade_to_join_vip);
        mBtnUpgrade.setText(R.string.Join);
    }

    @Override
    protected void UpdateUI() {
        // While an ad is opening the progress bar shows; the enabled flag set here is overridden
        // below, so the button stays enabled.
        if (mInOpeningAds) {
            mBtnWatchVideo.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mBtnWatchVideo.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
        }

        View imgHours = findViewById(R.id.imgHours);
        if(imgHours != null) {
            imgHours.setVisibility(View.GONE);
        }

        mBtnWatchVideo.setEnabled(true);
        mTxtFreeVideoHint.setVisibility(View.GONE);
        mBtnWatchVideo.setText(R.string.not_now);
        mBtnWatchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Each UI update checks the reward count, so the dialog closes on the first update after a
        // reward.
        if(getCountOfRewarded() >= 1) {
            dismiss();
        }

    }

    @Override
    protected String getAdvUnitId() {
        return Constants.Mobile_UNIT_ID_YouTube_RewardedAds;
    }

    public static void showDefault(Activity activity, final OnRewardDismissListener onDismissListener){
        if(activity == null){
            return;
        }

        final RewardedAdsDialog dialog = new YouTubeRewardedUpgradeDialog(activity);
        if(onDismissListener != null){
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(onDismissListener != null){
                        // upgradedVip is true when at least one reward had been counted by the
                        // time the dialog was dismissed.
                        onDismissListener.onDismiss(dialog.getCountOfRewarded() > 0);
                    }
                }
            });
        }
        dialog.show();
    }

    public interface OnRewardDismissListener{
        void onDismiss(boolean upgradedVip);
    }
}
